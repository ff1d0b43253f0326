package com.bridenia.lazylist;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The pictures kept on the device: one file an address, in the app's external cache folder (the
 * internal one when there is no external storage), so that ImageLoader needn't fetch a picture
 * twice and screens can hand the file to an image viewer.
 */
public class FileCache {

	private final Context context;
	private final File cacheDir;

	public FileCache(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		File dir = context.getExternalCacheDir();
		cacheDir = new File(dir != null ? dir : context.getCacheDir(), "pictures");
		cacheDir.mkdirs();
	}

	/** Where the picture at url is kept, whether or not it is there yet. */
	File fileFor(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/** The kept picture of url, or null when it has not been stored. */
	public File getFile(String url) {
		if (url == null) {
			return null;
		}
		File file = fileFor(url);
		return file.exists() ? file : null;
	}

	public void remove(File file) {
		if (file != null) {
			file.delete();
		}
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Copies the picture at uri (a file or content uri, as a chooser or the camera gives it) into
	 * the cache and answers the copy's file uri; on failure the given uri is answered unchanged.
	 */
	public String saveImageToSD(String uri) {
		File copy = fileFor(uri);
		try {
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
			try {
				copy(in, copy);
			} finally {
				in.close();
			}
			return Uri.fromFile(copy).toString();
		} catch (Exception e) {
			e.printStackTrace();
			copy.delete();
			return uri;
		}
	}

	/** Writes in to file, whole or not at all. */
	static void copy(InputStream in, File file) throws Exception {
		File part = File.createTempFile("get", ".part", file.getParentFile());
		OutputStream out = new FileOutputStream(part);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
		if (!part.renameTo(file)) {
			part.delete();
			throw new java.io.IOException("cannot store " + file);
		}
	}
}

package com.bridenia.lazylist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shows pictures given by address without holding up the screen. A picture is taken from memory,
 * else from the FileCache, else fetched (http or https, or a content or file uri such as a
 * contact's photo) on one of the loader's threads and stored there; it is decoded and set on the
 * UI thread. A view that a list recycles shows only the last picture asked for it.
 *
 * The int of DisplayImage's longest form is the width to scale the picture to (0: as decoded); the
 * constructor's int is how many pictures are fetched at once (1 by default). The two booleans the
 * screens pass to every form don't show what they change, and are not acted on.
 */
public class ImageLoader {

	/** Pictures are sampled down by powers of two while both sides stay at least this size. */
	private static final int REQUIRED_SIZE = 360;

	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	/** The address each view waits for: the last one asked. */
	private static final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private static final Handler uiThread = new Handler(Looper.getMainLooper());

	private final Context context;
	private final FileCache fileCache;
	private final ExecutorService executor;

	public ImageLoader(Context context) {
		this(context, 1);
	}

	public ImageLoader(Context context, int threads) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		fileCache = new FileCache(context);
		ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "ImageLoader");
				thread.setDaemon(true);
				return thread;
			}
		});
		pool.allowCoreThreadTimeOut(true);
		executor = pool;
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		display(url, imageView, 0, false);
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView, boolean flag1, boolean flag2) {
		display(url, imageView, 0, false);
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView, boolean flag1, boolean flag2, int width) {
		display(url, imageView, width, false);
	}

	/** Shows a picture the screen already has; a fetch still running for the view no longer lands there. */
	public void DisplayImage(Drawable drawable, Activity activity, ImageView imageView) {
		wanted.remove(imageView);
		imageView.setImageDrawable(drawable);
	}

	/** As DisplayImage, fading the picture in and hiding the spinner (a ProgressBar beside the view) once it is there. */
	public void DisplayImageAnim(String url, Activity activity, ImageView imageView, boolean flag) {
		display(url, imageView, 0, true);
	}

	/** The picture at url, fetched if need be: blocks, so not for the UI thread. Null if it can't be had. */
	public Bitmap getBitmap(String url, boolean flag1, boolean flag2) {
		return load(url, 0);
	}

	/** The picture at url if it is in memory or stored on the device, else null: never fetches. */
	public Bitmap getFileBimap(String url, boolean flag1, boolean flag2) {
		if (url == null) {
			return null;
		}
		Bitmap bitmap = memory.get(url);
		if (bitmap == null) {
			File file = fileCache.getFile(url);
			if (file != null) {
				bitmap = decodeFile(file, url, 0);
			}
		}
		return bitmap;
	}

	/** A picture on the device (a chooser's or the camera's uri), sampled down as the fetched ones are. */
	public static Bitmap decodeUri(Uri uri, Context context, boolean flag1, boolean flag2) throws FileNotFoundException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return decode(read(in), 0);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	private void display(final String url, final ImageView imageView, final int width, final boolean fade) {
		if (url == null || url.length() == 0) {
			wanted.remove(imageView);
			return;
		}
		wanted.put(imageView, url);
		Bitmap bitmap = memory.get(key(url, width));
		if (bitmap != null) {
			show(imageView, bitmap, fade);
			return;
		}
		imageView.setImageDrawable(null);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url, width);
				uiThread.post(new Runnable() {
					public void run() {
						if (url.equals(wanted.get(imageView))) {
							show(imageView, bitmap, fade);
						}
					}
				});
			}
		});
	}

	private static void show(ImageView imageView, Bitmap bitmap, boolean fade) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		if (fade) {
			if (imageView.getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) imageView.getParent();
				for (int i = 0; i < parent.getChildCount(); i++) {
					if (parent.getChildAt(i) instanceof ProgressBar) {
						parent.getChildAt(i).setVisibility(View.GONE);
					}
				}
			}
			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(300);
			imageView.startAnimation(fadeIn);
		}
	}

	private Bitmap load(String url, int width) {
		if (url == null) {
			return null;
		}
		Bitmap bitmap = memory.get(key(url, width));
		if (bitmap != null) {
			return bitmap;
		}
		File file = fileCache.fileFor(url);
		try {
			if (!file.exists()) {
				InputStream in = open(url);
				try {
					FileCache.copy(in, file);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return decodeFile(file, url, width);
	}

	private InputStream open(String url) throws IOException {
		if (url.startsWith("http:") || url.startsWith("https:")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			return connection.getInputStream();
		}
		Uri uri = Uri.parse(url);
		InputStream in = url.startsWith(ContactsContract.Contacts.CONTENT_URI.toString())
				? ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri)
				: context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException(url);
		}
		return in;
	}

	/** Decodes a stored picture and keeps it in memory; null if it isn't a picture. */
	private static Bitmap decodeFile(File file, String url, int width) {
		try {
			InputStream in = new FileInputStream(file);
			Bitmap bitmap;
			try {
				bitmap = decode(read(in), width);
			} finally {
				in.close();
			}
			if (bitmap != null) {
				memory.put(key(url, width), bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Sampled down while both sides stay at least REQUIRED_SIZE (the width stays at least width, if given), then scaled to width. */
	private static Bitmap decode(byte[] data, int width) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		int scale = 1;
		while (width > 0 ? bounds.outWidth / (scale * 2) >= width
				: bounds.outWidth / (scale * 2) >= REQUIRED_SIZE && bounds.outHeight / (scale * 2) >= REQUIRED_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap != null && width > 0 && bitmap.getWidth() != width) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
		}
		return bitmap;
	}

	private static String key(String url, int width) {
		return width > 0 ? url + "#" + width : url;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}

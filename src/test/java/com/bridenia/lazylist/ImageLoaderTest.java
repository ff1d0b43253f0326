/*
 * Checks ImageLoader against pictures the backend serves: loading one directly, and DisplayImage,
 * which sets pictures on views once the loader's thread has them, leaving a view asked twice with
 * the second picture.
 */
package com.bridenia.lazylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bridenia.mitmi.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

public class ImageLoaderTest extends AppTestBase {

	/** Backend pictures reach their views from the loader's thread, a recycled view keeping the last one asked. */
	@Test
	public void aRecycledViewKeepsTheLastPictureAsked() throws Exception {
		// The two pictures differ in size, 400x300 and 200x100, so a bitmap's width tells which
		// one a view shows.
		String first = backend.savePicture(png(400, 300));
		String last = backend.savePicture(png(200, 100));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView view = new ImageView(activity);
		final ImageView other = new ImageView(activity);
		ImageLoader loader = new ImageLoader(activity);
		// Nothing has been fetched yet, so the file lookup returns null, while getBitmap loads the
		// picture: height 100 is the second one.
		assertNull(loader.getFileBimap(last, false, true));
		assertEquals(100, loader.getBitmap(last, true, false).getHeight());

		loader.DisplayImage(first, activity, view);
		// The same view is asked again right away; the check below expects it to end with the
		// 200-wide picture, not the first.
		loader.DisplayImage(last, activity, view, true, false);
		loader.DisplayImage(first, activity, other);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return other.getDrawable() != null;
			}
		});
		assertEquals(400, ((BitmapDrawable) other.getDrawable()).getBitmap().getWidth());
		assertEquals(200, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes for the backend to store.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
		return bytes.toByteArray();
	}
}

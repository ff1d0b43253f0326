package com.bridenia.mitmi.auxClases;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * The app's fonts by name ("helvetica", "helvetica_bold", "helvetica_italic", "helvetica_light"),
 * loaded once from assets/fonts/NAME.ttf and kept, since every list row asks for them again.
 */
public class Typefaces {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static Typeface get(Context context, String name) {
		synchronized (cache) {
			Typeface typeface = cache.get(name);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
				cache.put(name, typeface);
			}
			return typeface;
		}
	}
}

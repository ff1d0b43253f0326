package com.bridenia.mitmi.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the framework's own TabHost run (Robolectric's default shadow starts no tab content). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** The framework's own TabSpec, for the same reason. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}

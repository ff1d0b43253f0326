package com.bridenia.mitmi.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Lets the framework's own TabActivity run (Robolectric's default shadow hands out a detached TabHost). */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}

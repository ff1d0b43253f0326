/*
 * Stand-in for the Aviary SDK's FeatherActivity, a photo editor that cannot be had here. The
 * app names it only in code that nothing calls, so it is a plain activity.
 */
package com.aviary.android.feather;

import android.app.Activity;

public class FeatherActivity extends Activity {
}

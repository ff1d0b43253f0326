/*
 * Only shows the privacy layout; it reads no extras and sets no result.
 */
package com.bridenia.mitmi;

import android.app.Activity;
import android.os.Bundle;

/**
 * The terms of service.
 */
public class Privacy extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);
	}
}

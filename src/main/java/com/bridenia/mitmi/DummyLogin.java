package com.bridenia.mitmi;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by Mitmi once Facebook has signed the user in: it closes at once, so that Mitmi
 * resumes and shows the terms of service before the Facebook login reaches the backend.
 */
public class DummyLogin extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}

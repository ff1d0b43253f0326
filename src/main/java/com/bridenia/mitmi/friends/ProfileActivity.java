/*
 * Bare activity that only calls the base onCreate and sets no layout.
 */
package com.bridenia.mitmi.friends;

import android.app.Activity;
import android.os.Bundle;

public class ProfileActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
}

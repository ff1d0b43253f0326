package com.bridenia.mitmi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bridenia.mitmi.friends.AddFriends;

/**
 * The introduction shown after sign-up (and from the settings): it goes on to adding friends.
 */
public class Tutorial extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);

		findViewById(R.id.buttonTutorialStart).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AddFriends.class);
				intent.putExtra("fromTutorial", true);
				startActivity(intent);
				finish();
			}
		});
	}
}

package com.bridenia.mitmi.feed;

import android.app.Activity;
import android.os.Bundle;

import com.bridenia.mitmi.c2dm.Prefs;

import standin.twitter.TwitterSignIn;

/**
 * Connects the user's Twitter account: signs in with Twitter and keeps the access token and
 * secret in the preferences "twitterToken" and "twitterTokenSecret", which the callers read.
 */
public class ConnectTwitter extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TwitterSignIn.signIn(new TwitterSignIn.Listener() {
			@Override
			public void onSignedIn(String token, String tokenSecret) {
				Prefs.get(ConnectTwitter.this).edit().putString("twitterToken", token)
						.putString("twitterTokenSecret", tokenSecret).commit();
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}

/*
 * When the screen opens, restores the signed-in user from preferences if the static Login.mUserMe
 * is null, then shows the current status. The button runs a background SaveState task that sends
 * the trimmed text to the server as a PUT of "status_content" on the user's record. Only when the
 * server answers does the task update mUserMe, store it again in preferences, and finish with the
 * new state.
 */
package com.bridenia.mitmi.friends;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;

import java.util.HashMap;

/**
 * Edits the signed-in user's state (the bio line of the profile): saves it on the server, keeps it
 * in Login.mUserMe and hands it back to the caller as "state".
 */
public class ChangeState extends Activity {

	private EditText editState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_state);
		SharedPreferences prefs = Prefs.get(this);
		if (Login.mUserMe == null) {
			String stored = prefs.getString("Login.mUserMe", "");
			// An empty stored string means no user was saved, so a new Person is used and the
			// field starts blank.
			Login.mUserMe = stored.equals("") ? new Person() : (Person) SerializeObjects.stringToObject(stored);
		}
		editState = (EditText) findViewById(R.id.editTextChangeState);
		// The literal text "null" is treated as no status, so it is not shown.
		if (Login.mUserMe.getStatus() != null && !Login.mUserMe.getStatus().equals("null"))
			editState.setText(Login.mUserMe.getStatus());
		findViewById(R.id.buttonChangeState).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SaveState().execute(editState.getText().toString().trim());
			}
		});
	}

	private class SaveState extends AsyncTask<String, Void, String> {
		private String state;

		@Override
		protected String doInBackground(String... params) {
			state = params[0];
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("status_content", state);
			try {
				return Connection.postMultiPart(Connection.URL_MITMI_SERVER + "/" + Prefs.get(getApplicationContext()).getString("userID", ""),
						data, "PUT", getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means the request threw. The screen stays open with the typed text, so
			// the user can press the button again.
			if (result == null)
				return;
			Login.mUserMe.setStatus(state);
			Prefs.get(ChangeState.this).edit().putString("Login.mUserMe", SerializeObjects.objectToString(Login.mUserMe)).commit();
			setResult(RESULT_OK, new Intent().putExtra("state", state));
			finish();
		}
	}
}

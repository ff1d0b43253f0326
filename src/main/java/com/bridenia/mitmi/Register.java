/*
 * On Enter, checks name, email and password in that order and shows the message of the first that
 * fails; otherwise shows a modal progress dialog and runs register on a new thread. That thread
 * POSTs the account, stores the answered user id with the email and password in the default shared
 * preferences, fetches the user's info for Login.fillUser, registers for push messages and posts
 * startPhoneNumber. An empty id or any exception posts registerProblem instead. Both runnables run
 * on the UI thread through mHandler and dismiss the dialog.
 */
package com.bridenia.mitmi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.c2dm.C2DMessaging;
import com.bridenia.mitmi.c2dm.DeviceRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * Sign-up with name, email and password: creates the account on the backend, signs in with
 * it and goes on to PhoneNumber (firstTime).
 */
public class Register extends Activity {

	private EditText editName;
	private EditText editEmail;
	private EditText editPassword;
	/**
	 * Shown just before register starts and dismissed by whichever of registerProblem or
	 * startPhoneNumber runs.
	 */
	private ProgressDialog progressDialog;
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		mHandler = new Handler();

		editName = (EditText) findViewById(R.id.editTextRegisterName);
		editEmail = (EditText) findViewById(R.id.editTextRegisterEmail);
		editPassword = (EditText) findViewById(R.id.editTextRegisterPassword);

		Button buttonRegister = (Button) findViewById(R.id.buttonRegisterEnter);
		buttonRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = editName.getText().toString().trim();
				String email = editEmail.getText().toString().trim();
				// Not trimmed, unlike name and email: spaces count as part of the password, and
				// only an empty one is refused.
				String password = editPassword.getText().toString();
				if (name.length() == 0) {
					Toast.makeText(getApplicationContext(), R.string.registerCorrectName, Toast.LENGTH_SHORT).show();
				} else if (!EmailValidator.getInstance().isValid(email)) {
					Toast.makeText(getApplicationContext(), R.string.registerCorrectEmail, Toast.LENGTH_SHORT).show();
				} else if (password.length() == 0) {
					Toast.makeText(getApplicationContext(), R.string.registerCorrectPassword, Toast.LENGTH_SHORT).show();
				} else {
					// Shown before the thread starts, so the dialog is always there when a
					// runnable dismisses it.
					progressDialog = ProgressDialog.show(Register.this, null, getString(R.string.connecting), true);
					register(name, email, password);
				}
			}
		});
	}

	private void register(final String name, final String email, final String password) {
		new Thread(new Runnable() {
			public void run() {
				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("name", name);
					data.put("email", email);
					data.put("password", password);
					// Locale.toString gives a form such as en_US, and the zone is sent as its id.
					data.put("language", Locale.getDefault().toString());
					data.put("timezone", TimeZone.getDefault().getID());
					data.put("platform", "ANDROID");
					// The answer body is taken as the new user id; an empty answer means no
					// account was made, and a null one would throw in equals and also end in
					// registerProblem.
					String userID = Connection.postMethod(Connection.URL_MITMI_SERVER, data, "POST", prefs);
					if (userID.equals("")) {
						mHandler.post(registerProblem);
						return;
					}
					// Stored before the info fetch; commit writes synchronously, and these values
					// stay written even if a later step fails.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("userID", userID);
					editor.putString("userEMAIL", email);
					editor.putString("userPASSWORD", password);
					editor.commit();

					// The info is looked up by the new user id and passed to Login.fillUser with a
					// fresh empty list.
					String info = Connection.getURLContent(Connection.URL_MITMI_SERVER + "/info?user_id=" + userID, prefs);
					Login.fillUser(info, new ArrayList<Person>(), getApplicationContext());
					// Push registration uses DeviceRegistrar.SENDER_ID; an exception from here on
					// still posts registerProblem.
					C2DMessaging.register(getApplicationContext(), DeviceRegistrar.SENDER_ID);
					mHandler.post(startPhoneNumber);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(registerProblem);
				}
			}
		}).start();
	}

	private Runnable registerProblem = new Runnable() {
		public void run() {
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), R.string.registerProblem, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Opens PhoneNumber marked firstTime, then finishes with RESULT_OK and closeMain set to true,
	 * for a screen that started Register for a result to read.
	 */
	private Runnable startPhoneNumber = new Runnable() {
		public void run() {
			progressDialog.dismiss();
			Intent intent = new Intent(getApplicationContext(), PhoneNumber.class);
			intent.putExtra("firstTime", true);
			startActivity(intent);

			Intent result = new Intent();
			result.putExtra("closeMain", true);
			setResult(RESULT_OK, result);
			finish();
		}
	};
}

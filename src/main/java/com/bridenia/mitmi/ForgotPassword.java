/*
 * Checks the typed email on the UI thread, then sends it as a PUT to the server's /password path
 * on a new thread and reports the outcome through a Handler created on the UI thread.
 */
package com.bridenia.mitmi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bridenia.mitmi.c2dm.Prefs;

import java.util.HashMap;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * Asks the backend to send a new password to the account's email.
 */
public class ForgotPassword extends Activity {

	private EditText editEmail;
	/**
	 * Made in onCreate on the UI thread, so sent and problem run there, where toasts and finish
	 * must happen.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		mHandler = new Handler();

		editEmail = (EditText) findViewById(R.id.editTextForgotPasswordEmail);
		Button buttonSend = (Button) findViewById(R.id.buttonForgotPasswordSend);
		buttonSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed first; an address EmailValidator refuses shows a message and sends
				// nothing.
				final String email = editEmail.getText().toString().trim();
				if (!EmailValidator.getInstance().isValid(email)) {
					Toast.makeText(getApplicationContext(), R.string.registerCorrectEmail, Toast.LENGTH_SHORT).show();
					return;
				}
				new Thread(new Runnable() {
					public void run() {
						// Stays empty when postMethod throws, so a failed request ends in problem.
						String result = "";
						try {
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("email", email);
							result = Connection.postMethod(Connection.URL_MITMI_SERVER + "/password", data, "PUT", Prefs.get(getApplicationContext()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Sent only when the backend accepted the request ("true").
						mHandler.post(result != null && result.contains("true") ? sent : problem);
					}
				}).start();
			}
		});
	}

	/**
	 * Posted for any answer without "true", an empty result included.
	 */
	private Runnable problem = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.textErrorOcurrido, Toast.LENGTH_LONG).show();
		}
	};

	private Runnable sent = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.forgotPasswordSent, Toast.LENGTH_LONG).show();
			finish();
		}
	};
}

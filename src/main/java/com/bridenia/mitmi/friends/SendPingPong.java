/*
 * Sends a short text message to one friend, whose id comes from the intent extra "userID".
 * onCreate resolves the friend from a cached serialized list or from Login.fillFriends, and only
 * then wires the send button. A click posts sendPingPong on the main thread, which shows a
 * progress dialog and starts a background thread for the POST. That thread posts pingPongSent and
 * finishes the activity on success, or re-enables sending and posts connectionProblem on failure.
 */
package com.bridenia.mitmi.friends;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;

import java.util.ArrayList;
import java.util.HashMap;

public class SendPingPong extends Activity {

	private TextView userName;
	private Handler mHandler;
	private Handler mHandler2;
	private EditText textMessage;
	private Button buttonSend;
	private String userID;
	private String userMeID = "";
	/**
	 * Guards against sending twice: it is cleared when a send starts and set again only when the
	 * request throws.
	 */
	private boolean canSendPingPong;
	/**
	 * Set in onResume and cleared in onPause; dialogoProgreso falls back to this activity when it
	 * is null.
	 */
	private Activity mActivity;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Window window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_ping_pong);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		@SuppressWarnings("unchecked")
		String mFriendsString = prefs.getString("Login.mFriend", "");
		ArrayList<Person> mFriend;
		// An empty string means no cached friends, which gives an empty list so the lookup below
		// falls through to Login.fillFriends.
		if (!mFriendsString.equals(""))
			mFriend = (ArrayList<Person>) SerializeObjects.stringToObject(mFriendsString);
		else
			mFriend = new ArrayList<Person>();
		canSendPingPong = true;
		userMeID = prefs.getString("userID", "");
		if (getIntent() != null && getIntent().getExtras() != null)
			userID = getIntent().getExtras().getString("userID");
		if (userID != null && !userID.equals("")) {
			userName = (TextView) findViewById(R.id.textSendPingPongUserName);
			Person user = Person.findPersonByid(mFriend, userID);
			if (user == null)
				user = Login.fillFriends(userID, getApplicationContext());
			// If the friend cannot be resolved, the send button gets no listener and no name is
			// shown.
			if (user != null) {
				userName.setText(user.getName());
				mHandler = new Handler();
				mHandler2 = new Handler();
				textMessage = (EditText) findViewById(R.id.editTextSendPingPong);
				buttonSend = (Button) findViewById(R.id.buttonSendPingPong);
				buttonSend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mHandler.post(sendPingPong);
					}
				});
			}
		}
	}

	@Override
	protected void onResume() {
		mActivity = SendPingPong.this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Read again on resume so the sender id in the request path reflects the latest stored
		// value.
		userMeID = prefs.getString("userID", "");
		super.onResume();
	}

	@Override
	protected void onPause() {
		mActivity = null;
		super.onPause();
	}

	// Muestra el dialogo de progreso mientras se envia el mensaje
	private Runnable dialogoProgreso = new Runnable() {
		public void run() {
			if (mActivity == null) {
				mActivity = SendPingPong.this;
			}
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setMessage(getResources().getString(R.string.creatingPingPong));
			progressDialog.setIndeterminate(true);
			// A failure to show the dialog is printed and ignored, so the send still goes ahead.
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Runnable sendPingPong = new Runnable() {
		@Override
		public void run() {
			final String message = textMessage.getText().toString();
			// An empty message, or a send already in progress, makes the click do nothing.
			if (!message.equals("") && canSendPingPong) {
				canSendPingPong = false;
				mHandler2.post(dialogoProgreso);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							canSendPingPong = false;
							HashMap<String, String> data = new HashMap<String, String>();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							// Coordinates default to 0.0 when none are stored; a stored 40.5f is
							// sent as "40.5".
							data.put("lat", new StringBuilder().append(prefs.getFloat("lat", 0.0f)).toString());
							data.put("lon", new StringBuilder().append(prefs.getFloat("lon", 0.0f)).toString());
							data.put("message", message);
							data.put("friend_id", userID);
							Connection.postMethod("https://social-api.example/AppServer/api/user/" + userMeID + "/message", data, "POST", prefs);
							mHandler2.post(pingPongSent);
							// Runs right after the success toast is queued; canSendPingPong stays
							// false, so no second send can start from this screen.
							SendPingPong.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
							canSendPingPong = true;
							// Sending is re-enabled before the toast is posted, so the user can
							// retry with the same text.
							mHandler2.post(connectionProblem);
						}
					}
				}).start();
			}
		}
	};

	private Runnable connectionProblem = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null)
				progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
		}
	};

	private Runnable pingPongSent = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null)
				progressDialog.dismiss();
			Toast.makeText(SendPingPong.this, getApplicationContext().getResources().getString(R.string.textPingPongSent), Toast.LENGTH_SHORT).show();
		}
	};
}

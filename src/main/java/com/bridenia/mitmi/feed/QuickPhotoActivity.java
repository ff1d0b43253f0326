/*
 * Lets the user post a photo, with an optional message and place, to the general feed or to one
 * channel, optionally passing stored Facebook and Twitter tokens along. onCreate reads the channel
 * and the image URI from the intent and wires the buttons only when extras are present. The
 * Facebook toggle starts a logout-then-authorize sequence unless a token with the current
 * permission list is already stored. The Twitter toggle opens ConnectTwitter, and onResume then
 * sets the toggle from whether a Twitter token got stored. onActivityResult records the picked
 * place and saves Facebook credentials. Save runs SendPhoto, which builds a multipart form from
 * the fields and preferences, posts it, and finishes with RESULT_OK on success.
 */
package com.bridenia.mitmi.feed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Mitmi;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.ActivityWhereNew;
import com.bridenia.mitmi.auxClases.Channels;
import com.bridenia.mitmi.c2dm.Prefs;

import java.util.HashMap;

public class QuickPhotoActivity extends Activity {
	private EditText editContent;
	private ToggleButton toggleFacebook;
	private ToggleButton toggleTwitter;
	private ImageView imagePhoto;
	private Button buttonSave;
	private Button buttonSelectPlace;

	private Channels interest;

	private SendPhoto sendPhoto;

	/**
	 * Set when ConnectTwitter is launched so onResume knows to re-check the stored token on
	 * return.
	 */
	private boolean twitterPressed;

	/**
	 * Request code for the place picker. The Twitter screen uses 20, which onActivityResult has no
	 * case for; its outcome is read in onResume instead.
	 */
	private final int SELECT_PLACE = 95;
	/**
	 * Zero means no place chosen; SendPhoto omits a coordinate whose value is exactly 0.
	 */
	private double placeLat = 0;
	private double placeLon = 0;

	/**
	 * These start empty rather than null, so before a place is picked SendPhoto still sends
	 * place_id, place_source and place_name as empty strings.
	 */
	private String placeName = "", placeAddress = "", placeId = "", placeSource = "";

	/**
	 * Set once onActivityResult has saved the Facebook credentials, so
	 * LoginDialogListener.onComplete does not save them a second time.
	 */
	private boolean registerFacebook;

	private Handler mHandler;

	private Facebook mFacebook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_photo);

		twitterPressed = false;
		registerFacebook = false;

		mHandler = new Handler();

		editContent = (EditText) findViewById(R.id.editTextQuickPhoto);
		toggleFacebook = (ToggleButton) findViewById(R.id.toggleButtonQuickPhotoFacebook);
		toggleTwitter = (ToggleButton) findViewById(R.id.toggleButtonQuickPhotoTwitter);
		imagePhoto = (ImageView) findViewById(R.id.imageViewQuickPhoto);
		buttonSave = (Button) findViewById(R.id.buttonQuickPhotoSave);
		buttonSelectPlace = (Button) findViewById(R.id.buttonPhotoSelectPlace);

		// Without extras none of the listeners below are attached, so the buttons do nothing.
		if (getIntent() != null)
			if (getIntent().getExtras() != null) {
				interest = (Channels) getIntent().getSerializableExtra("interest");
				final SharedPreferences prefs = Prefs.get(this);

				final String fotoUri = getIntent().getStringExtra("image");

				if (fotoUri != null) {
					try {
						imagePhoto.setImageBitmap(ImageLoader.decodeUri(Uri.parse(fotoUri), getApplicationContext(),
								false, false));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				buttonSave.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// cancel(false) lets a running upload finish its network call but skips
						// its onPostExecute, so only the newest task can finish the activity.
						if (sendPhoto != null) {
							sendPhoto.cancel(false);
							sendPhoto = null;
						}

						sendPhoto = new SendPhoto();
						sendPhoto.execute(fotoUri);
					}
				});

				toggleFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						if (isChecked) {
							String fbPermissions = "";

							// Builds a comma-joined list with a trailing comma, e.g. "a,b," for
							// two permissions. It must match the format saved in onActivityResult
							// and LoginDialogListener for the comparison to succeed.
							for (String facebookPermission : Mitmi.mPermissions) {
								fbPermissions += facebookPermission + ",";
							}

							String savedPermission = prefs.getString("fbPermissions", "");

							boolean isSamePermission = savedPermission.equals(fbPermissions);

							// Login is skipped only when a token exists and was granted for
							// exactly the current permission list; otherwise facebook() runs.
							if (!prefs.getString("facebookAccessToken", "").equals("") && isSamePermission)
								return;
							else
								facebook();

						}
					}
				});

				toggleTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							if (!prefs.getString("twitterToken", "").equals(""))
								return;
							else {
								twitterPressed = true;
								Intent twitter = new Intent(getApplicationContext(), ConnectTwitter.class);
								startActivityForResult(twitter, 20);
							}
						}
					}
				});

				buttonSelectPlace.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent selectPlace = new Intent(getApplicationContext(), ActivityWhereNew.class);

						selectPlace.putExtra("fromPhoto", true);

						startActivityForResult(selectPlace, SELECT_PLACE);
					}
				});
			}
	}

	/**
	 * Replaces mFacebook on every call, starts an asynchronous logout, then opens authorization
	 * with the current permissions. The result comes back either through onActivityResult or
	 * through LoginDialogListener.
	 */
	private void facebook() {
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

		SessionEvents.onLogoutBegin();

		final AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);

		asyncRunner.logout(getApplicationContext(), new LogoutRequestListener());

		mFacebook.authorize(this, Mitmi.mPermissions, new LoginDialogListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final SharedPreferences prefs = Prefs.get(getApplicationContext());

		switch (requestCode) {
		case SELECT_PLACE:
			if (resultCode == RESULT_OK) {
				// Any of these may be null; the button shows the name if present, else the
				// address, and keeps its old label if both are null.
				placeAddress = data.getStringExtra("address");
				placeLat = data.getDoubleExtra("lat", 0);
				placeLon = data.getDoubleExtra("lon", 0);
				placeName = data.getStringExtra("name");
				placeId = data.getStringExtra("id");
				placeSource = data.getStringExtra("source");

				if (placeName != null) {
					buttonSelectPlace.setText(placeName);
				} else {
					if (placeAddress != null)
						buttonSelectPlace.setText(placeAddress);
				}
			}
			break;
		// result of the Facebook authorize dialog
		case 32665:
			if (resultCode == RESULT_OK) {

				registerFacebook = true;
				// Created here if missing so authorizeCallback and the token read have an instance
				// to work on.
				if (mFacebook == null)
					mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

				// registerFacebook is already true at this point, so if the callback reaches
				// LoginDialogListener.onComplete, that method skips its own save.
				mFacebook.authorizeCallback(requestCode, resultCode, data);
				SessionStore.save(mFacebook, getApplicationContext());
				mFacebook.isSessionValid();

				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("facebookAccessToken", mFacebook.getAccessToken());

				String fbPermissions = "";

				for (String facebookPermission : Mitmi.mPermissions) {
					fbPermissions += facebookPermission + ",";
				}

				editor.putString("fbPermissions", fbPermissions);
				editor.commit();

				SessionEvents.onLoginSuccess();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Only after a Twitter attempt: the toggle stays on if a token was stored and is reset
		// otherwise. The flag stays set until a token appears.
		if (twitterPressed) {
			final SharedPreferences prefs = Prefs.get(this);

			if (!prefs.getString("twitterToken", "").equals("")) {
				toggleTwitter.setChecked(true);
				twitterPressed = false;
			} else
				toggleTwitter.setChecked(false);

		}
		super.onResume();
	}

	private final class LoginDialogListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			// Saves credentials only when onActivityResult has not already done so. This path
			// writes to the default preferences, not to Prefs.get.
			if (!registerFacebook) {
				SessionStore.save(mFacebook, getApplicationContext());

				mFacebook.isSessionValid();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("facebookAccessToken", mFacebook.getAccessToken());

				String fbPermissions = "";

				for (String facebookPermission : Mitmi.mPermissions) {
					fbPermissions += facebookPermission + ",";
				}

				editor.putString("fbPermissions", fbPermissions);
				editor.commit();

				SessionEvents.onLoginSuccess();
			}
		}

		@Override
		public void onFacebookError(FacebookError error) {
			// Posted to mHandler so the toast is shown from the handler's thread.
			mHandler.post(connectionProblem);
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onError(DialogError error) {
			mHandler.post(connectionProblem);
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response, final Object state) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	private Runnable connectionProblem = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
		}
	};

	private class SendPhoto extends AsyncTask<String, Void, String> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(QuickPhotoActivity.this);
			progressDialog.setMessage(getString(R.string.textSendQuickPhoto));

			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... paramPositions) {
			String isSend = null;
			SharedPreferences prefs = Prefs.get(getApplicationContext());

			String url;

			if (interest == null)
				url = "https://api.photofeed.example/AppServer/api/feed/photo";
			else
				url = "https://api.photofeed.example/AppServer/api/channel/" + interest.getId() + "/photo";

			HashMap<String, String> data = new HashMap<String, String>();

			data.put("picture", paramPositions[0]);

			if (editContent != null)
				data.put("message", editContent.getText().toString());

			data.put("user_id", prefs.getString("userID", ""));

			if (toggleFacebook.isChecked())
				data.put("fb_token", prefs.getString("facebookAccessToken", ""));

			if (toggleTwitter.isChecked()) {
				data.put("twitter_token", prefs.getString("twitterToken", ""));
				data.put("twitter_token_secret", prefs.getString("twitterTokenSecret", ""));
			}

			if (placeLat != 0)
				data.put("place_lat", placeLat + "");

			if (placeLon != 0)
				data.put("place_lon", placeLon + "");

			if (placeId != null)
				data.put("place_id", placeId);

			if (placeSource != null)
				data.put("place_source", placeSource);

			// The place name falls back to the address when no name was returned.
			if (placeName != null)
				data.put("place_name", placeName);
			else if (placeAddress != null)
				data.put("place_name", placeAddress);

			try {
				// Any failure leaves isSend null, which onPostExecute reports as an error instead
				// of finishing.
				isSend = Connection.postMultiPart(url, data, "POST", getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return isSend;
		}

		@Override
		protected void onPostExecute(String isSend) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (isSend != null) {
				// When hosted inside a parent activity, the result is set on the parent instead.
				if (getParent() == null)
					setResult(RESULT_OK);
				else
					getParent().setResult(RESULT_OK);

				finish();
			} else
				Toast.makeText(getApplicationContext(), R.string.textQuickPhotoError, Toast.LENGTH_SHORT).show();

			super.onPostExecute(isSend);
		}
	}
}

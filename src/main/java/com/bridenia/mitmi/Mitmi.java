/*
 * Runs the app's entry screen, which either goes straight to the Tabs screen when an email,
 * password and user id are already saved in the default SharedPreferences, or shows the main
 * layout with terms, register, login and Facebook buttons. On the Facebook path, the button logs
 * out and then authorizes. The resulting token and permission list are saved and DummyLogin is
 * started. On the next onResume a terms dialog is shown, and accepting it shows a progress dialog
 * and posts postAccessToken. That runnable sends the token to the server on a worker thread, and
 * facebookParser stores the returned id and credentials. getInfoAndCreateArray then fills mFriend,
 * opens Tabs, registers for C2DM and finishes with a closeMain result. Failures are routed through
 * mHandler2 to dismiss the progress dialog and show an alert.
 */
package com.bridenia.mitmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.C2DMessaging;
import com.bridenia.mitmi.c2dm.DeviceRegistrar;
import com.bridenia.mitmi.c2dm.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class Mitmi extends Activity  {

	private TextView textViewTermsOfService;
	private Button registerButton;
	private Button enterButton;
	/**
	 * Owner for dialogs: set to this in onResume and cleared in onPause; the dialog helpers reset
	 * it to this when it is null.
	 */
	private Activity mActivity;
	/**
	 * Shared by dialogoProgreso, quitarDialogoProgreso and the alert's accept button, which
	 * cancels it.
	 */
	private ProgressDialog progressDialog;
	private Handler mHandler;
	/**
	 * Used by worker threads to post the progress dismissal and the alert back to the UI thread;
	 * it is created in onCreate, so posts run on the main looper.
	 */
	private Handler mHandler2;
	/**
	 * Assigned only when LoginAsync is created; onBackPressed treats a non-null value as a running
	 * login to cancel.
	 */
	private LoginAsync login;
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private SessionListener mSessionListener = new SessionListener();
	private Button mLoginButton;
	private Facebook mFacebook;
	/**
	 * Set in onActivityResult for request code 32665; once true, LoginDialogListener.onComplete
	 * does nothing, so the token handling is not run twice.
	 */
	private boolean registerFacebook;
	/**
	 * Cleared on a Facebook button tap and restored one second later or in onResume, which
	 * debounces repeated taps.
	 */
	private boolean enableFacebookButton;
	private String access_token = "";
	/**
	 * Gate for LoginDialogListener.onComplete. It is cleared when token handling starts and set
	 * back to true five seconds after the terms are accepted, or at once if the terms dialog is
	 * cancelled.
	 */
	private boolean canLoginFacebook;
	/**
	 * Friend list filled by Login.fillUser; it survives pause and resume as a serialized string
	 * under "Login.mFriend".
	 */
	private ArrayList<Person> mFriend;
	/**
	 * Set after a Facebook token is saved; onResume consumes it and shows the terms dialog once.
	 */
	private boolean registerWithFacebookToken;
	/**
	 * Filled by facebookParser from the server's "id"; postAccessToken empties it first, so an
	 * empty value after parsing means the login failed.
	 */
	private String userID = "";
	
	/**
	 * Passed to authorize and also joined into the "fbPermissions" preference with a trailing
	 * comma after each entry, e.g. the first two give "email,publish_stream,".
	 */
	public static final String[] mPermissions = new String[] {
		"email",
		"publish_stream",
		"create_event",
		"user_events",
		"friends_events",
		"read_stream",
		"publish_stream",
		"rsvp_event",
		"user_birthday",
		"user_photos",
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Inicializando handlers */
		mHandler = new Handler();
		mHandler2 = new Handler();

		/** Inicializando valores */
		registerFacebook = false;
		enableFacebookButton = true;
		canLoginFacebook = true;
		registerWithFacebookToken = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		/** Reiniciar una única vez los permisos de facebook guardados */
		boolean fixedPermissions = prefs.getBoolean("fixedPermissions", false);
		// One-time reset: on the first launch the flag is false, so the saved permissions are
		// emptied and the flag is stored as true, which skips this block on later launches.
		if (!fixedPermissions) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("fbPermissions", "");
			editor.putBoolean("fixedPermissions", true);
			editor.commit();

		}
		
		// All three saved values must be present to skip the main screen; if any one is missing,
		// setMain shows the buttons.
		if (prefs.getString("userEMAIL", null) != null &&
				prefs.getString("userPASSWORD", null) != null &&
				prefs.getString("userID", null) != null) {
			setContentView(R.layout.initial_background);
			userID = prefs.getString("userID", null);
			if (userID != null) {
				Intent intent = new Intent(getApplicationContext(), Tabs.class);
				intent.putExtra("userID", userID);
				// Request code 2; when Tabs returns, onActivityResult reads closeMain and
				// stayInMainActivity from its extras.
				startActivityForResult(intent, 2);

				C2DMessaging.register(getApplicationContext(), DeviceRegistrar.SENDER_ID);

				Intent intent2 = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("closeMain", true);
				intent2.putExtras(bundle);
				// The closeMain result goes to the parent when this activity is embedded,
				// otherwise to this activity's own caller, before finishing.
				if (getParent() == null) {
					setResult(Activity.RESULT_OK, intent2);
				} else {
					getParent().setResult(Activity.RESULT_OK, intent2);
				}
				finish();
			} else {
				login = new LoginAsync();
				login.execute(0);
			}
		} else {
			setMain();
		}
	}
	
	/**
	 * Builds the main screen and its listeners; it is also called from the alert's accept button
	 * to return to this screen after a failed login.
	 */
	private void setMain() {
		setContentView(R.layout.main);
		
		textViewTermsOfService = (TextView) findViewById(R.id.textViewTermsOfService);
		textViewTermsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(getApplicationContext(), Privacy.class);
                startActivity(intent);
            }
        });
		
		registerButton = (Button) findViewById(R.id.buttonRegister);
		registerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), Register.class);
				// Register and Login use request code 1; their extras are handled by the generic
				// branch of onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		enterButton = (Button) findViewById(R.id.buttonLogin);
		enterButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
				startActivityForResult(intent, 1);
			}
		});

		/** Inicializando dialogo de progreso */
		progressDialog = new ProgressDialog(this);

		/** Inicializando Requisitos para usar facebook */
		mFacebook = new Facebook(APP_ID);
		// Restores any stored session into the new Facebook object and registers mSessionListener,
		// so a finished logout clears the stored session.
		SessionStore.restore(mFacebook, this);
		SessionEvents.addAuthListener(mSessionListener);

		/** Setear botón login de facebook */
		mLoginButton = (Button) findViewById(R.id.buttonFacebook);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (enableFacebookButton) {
					enableFacebookButton = false;
					// Logs out before authorizing so each tap starts a fresh authorization;
					// LogoutRequestListener reports the finish on the UI thread.
					SessionEvents.onLogoutBegin();
					AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
					asyncRunner.logout(getApplicationContext(), new LogoutRequestListener());
					if (mActivity == null)
						mActivity = Mitmi.this;
					// The authorization outcome is handled both in onActivityResult for request
					// code 32665 and in LoginDialogListener, with registerFacebook and
					// canLoginFacebook making only one of them act.
					mFacebook.authorize(mActivity, mPermissions, new LoginDialogListener());
					/** Pequeña pausa para evitar que se apriete el botón rápidamente y 
					 * se ejecuten dos veces seguidas el login.
					 */
					new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(1000);
								enableFacebookButton = true;
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Shows an indeterminate "connecting" dialog owned by mActivity and retries with the parent on
	 * BadTokenException. It then posts postAccessToken whether or not the dialog could be shown.
	 */
	private void dialogoProgreso() {
		if (mActivity == null) {
			mActivity = this;
		}
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setMessage(getResources().getString(R.string.connecting));
		progressDialog.setIndeterminate(true);
		try {
			progressDialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
			try {
				Activity mActivityParent = getParent();
				if (mActivityParent != null) {
					progressDialog = new ProgressDialog(mActivityParent);
					progressDialog.setMessage(getResources().getString(R.string.connecting));
					progressDialog.setIndeterminate(true);
					progressDialog.show();
				}
			} catch (WindowManager.BadTokenException e2) {
				e2.printStackTrace();
			}
		}
		mHandler.post(postAccessToken);
	}

	/**
	 * Runs on the UI thread through mHandler but starts a worker thread, so the network call stays
	 * off the main thread. Timezone is sent only when present, together with the token, the locale
	 * string and the platform.
	 */
	private Runnable postAccessToken = new Runnable() {
		public void run() {
			
			new Thread(new Runnable() {
				public void run() {
					try {
						HashMap<String, String> data = new HashMap<String, String>();
						
						String timezone = TimeZone.getDefault().getID();
						if (timezone != null)
							data.put("timezone", timezone);
						
						data.put("access_token", access_token);
						String language = Locale.getDefault().toString();
						data.put("language", language);
						data.put("platform", "ANDROID");
						String dataFacebook = Connection.postMethod("https://api.service.example/AppServer/api/user/fb_login", data, "PUT",
								Prefs.get(getApplicationContext()));
						
						// Cleared before parsing so an id from an earlier attempt is not mistaken
						// for success.
						userID = "";
						facebookParser(dataFacebook);
						// A missing id ends in the catch block, which posts the progress dismissal
						// and then the alert, in that order.
						if (userID == null || userID.equals(""))
							throw new Exception("Invalid login response");
						
						mHandler.post(getInfoAndCreateArray);
					} catch(Exception e) {
						e.printStackTrace();
						mHandler2.post(quitarDialogoProgreso);
						mHandler2.post(crearDialogoAlerta);
					}
				}
			}).start();
		}
	};

	
	/**
	 * Writes id, email and password to preferences only for the keys present in the reply, and
	 * commits even if none is present. A parse failure is swallowed and leaves userID empty for
	 * the caller to detect. The saved values make the next onCreate skip the main screen.
	 */
	private void facebookParser(String dataFacebook) {
		try {
			/** Parseando el string obtenido desde el servidor */
			JSONObject objectFacebook = new JSONObject(dataFacebook);
			
			/**
			 * Guardar los datos del usuario en las preferencias,
			 * para que la próxima vez que ingrese a la aplicación
			 * se vuelva a loguear automáticamente
			 */
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = prefs.edit();

			if (objectFacebook.has("id")) {
				editor.putString("userID", objectFacebook.getString("id"));
				userID = objectFacebook.getString("id");
			}
			if (objectFacebook.has("email"))
				editor.putString("userEMAIL", objectFacebook.getString("email"));
			if (objectFacebook.has("password"))
				editor.putString("userPASSWORD", objectFacebook.getString("password"));
			editor.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same hand-off to Tabs as the other success paths, except that no userID extra is added and a
	 * failure only shows the alert.
	 */
	private Runnable startTabFriends = new Runnable() {
		public void run() {
			
			new Thread(new Runnable() {
				public void run() {
					try {
						Intent intent = new Intent(getApplicationContext(), Tabs.class);
						startActivityForResult(intent, 2);

						C2DMessaging.register(getApplicationContext(), DeviceRegistrar.SENDER_ID);

						Intent intent2 = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean("closeMain", true);
						intent2.putExtras(bundle);
						if (getParent() == null) {
							setResult(Activity.RESULT_OK, intent2);
						} else {
							getParent().setResult(Activity.RESULT_OK, intent2);
						}
						finish();
					} catch(Exception e) {
						e.printStackTrace();
						mHandler2.post(crearDialogoAlerta);
					}
				}
			}).start();
			
		}
	};

	private Runnable quitarDialogoProgreso = new Runnable() {
		public void run() {
			try {
				// Wrapped because the dialog may no longer be attached to a window when the post
				// runs.
				progressDialog.dismiss();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows the login-problem alert on mActivity and, if that window token is invalid, builds a
	 * fresh alert on the parent activity.
	 */
	private void dialogoAlerta() {
		if (mActivity == null) {
			mActivity = this;
		}
		AlertDialog.Builder alertDialog = createAlertDialog(mActivity);
		AlertDialog alert = alertDialog.create();
		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
			Activity mActivityParent = getParent();
			if (mActivityParent != null) {
				try {
					alertDialog = createAlertDialog(mActivityParent);
					alert = alertDialog.create();
					alert.show();
				} catch (WindowManager.BadTokenException e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Accepting rebuilds the main screen through setMain, which is needed when onCreate showed
	 * only the background layout, and then cancels the alert and any progress dialog.
	 */
	private AlertDialog.Builder createAlertDialog(Activity activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.loginProblem));
		alertDialog.setPositiveButton(getApplicationContext().getResources().getString(R.string.textAccept),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setMain();
						dialog.cancel();
						if (progressDialog != null) {
							progressDialog.cancel();
						}
					}
				});
		alertDialog.setCancelable(true);
		return alertDialog;
	}
	/**
	 * Accepting the terms starts the server login through dialogoProgreso and re-arms
	 * canLoginFacebook after five seconds. The negative button and the back key both cancel the
	 * dialog, and the cancel listener re-arms it at once. If the dialog cannot be shown, the login
	 * continues without it.
	 */
	private void dialogoAlertaTerminos() {
		if (mActivity == null) {
			mActivity = this;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
		alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.textDialogTermsOfService));
		alertDialog.setPositiveButton(getApplicationContext().getResources().getString(R.string.textAccept),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						dialogoProgreso();
						/** Pequeña pausa para evitar que se apriete el botón rápidamente y 
						 * se ejecuten dos veces seguidas el login.
						 */
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(5000);
									canLoginFacebook = true;
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				});
		alertDialog.setNegativeButton(getApplicationContext().getResources().getString(R.string.buttonCancelTerms),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alertDialog.setCancelable(true);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				canLoginFacebook = true;
			}
		});
		AlertDialog alert = alertDialog.create();
		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
			dialogoProgreso();
		}
	}

	private Runnable crearDialogoAlerta = new Runnable() {
		public void run() {
			dialogoAlerta();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without extras are ignored here but are still passed to super.
		if (data != null && data.getExtras() != null) {
			// Mirrors LoginDialogListener.onComplete: registerFacebook set to true stops the
			// listener from repeating this, and canLoginFacebook stays false until the terms
			// dialog re-arms it.
			if (requestCode == 32665) {
				registerFacebook = true;
				canLoginFacebook = false;
				if (mFacebook == null) {
					mFacebook = new Facebook(APP_ID);
				}
				mFacebook.authorizeCallback(requestCode, resultCode, data);
				SessionStore.save(mFacebook, getApplicationContext());
				access_token = mFacebook.getAccessToken();

				mFacebook.isSessionValid();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("facebookAccessToken", mFacebook.getAccessToken());
				String permisos = "";
				for (String permiso : mPermissions) {
					permisos += permiso + ",";
				}
				editor.putString("fbPermissions", permisos);
				editor.commit();
				registerWithFacebookToken = true;
				// While DummyLogin is in front, this activity pauses. On its next onResume,
				// registerWithFacebookToken triggers the terms dialog.
				Intent intent = new Intent(getApplicationContext(), DummyLogin.class);
				startActivity(intent);
			} else {
				// Missing booleans read as false, so the activity finishes only when closeMain is
				// true and stayInMainActivity is absent or false.
				boolean closeMain = data.getExtras().getBoolean("closeMain");
				boolean stayInMainActivity = data.getExtras().getBoolean("stayInMainActivity");
				if (!stayInMainActivity && closeMain) {
					finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onBackPressed() {

		// With a login task present, the task is cancelled and the whole process exits. Otherwise
		// the activity finishes, and super.onBackPressed runs in both cases.
		if (login != null) {
			try {
				login.cancel(true);
				System.exit(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
				finish();
		}
		super.onBackPressed();
	}
	
	/**
	 * Callback del login de facebook.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Acts only when the gate is open and onActivityResult has not already handled the
			// token; it closes the gate first, so a second callback is ignored.
			if (canLoginFacebook && !registerFacebook) {
				canLoginFacebook = false;
				SessionStore.save(mFacebook, getApplicationContext());
				access_token = mFacebook.getAccessToken();

				mFacebook.isSessionValid();
				SessionEvents.onLoginSuccess();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("facebookAccessToken", mFacebook.getAccessToken());
				String permisos = "";
				for (String permiso : mPermissions) {
					permisos += permiso + ",";
				}
				editor.putString("fbPermissions", permisos);
				editor.commit();
				registerWithFacebookToken = true;
				Intent intent = new Intent(getApplicationContext(), DummyLogin.class);
				startActivity(intent);
			}
		}
		/**
		 * Each failure is reported to SessionEvents as a login error; cancellation uses a fixed
		 * message.
		 */
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread, not the background
			// thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	/**
	 * Only the logout finish has an effect, clearing the stored session; the other callbacks are
	 * empty.
	 */
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {}
		public void onAuthFail(String error) {}
		public void onLogoutBegin() {}
		public void onLogoutFinish() {
			SessionStore.clear(getApplicationContext());
		}
	}

	@Override
	protected void onResume() {
		mActivity = this;
		enableFacebookButton = true;
		// mFacebook is null when setMain never ran, as on the saved-credential path, so it is
		// created here before the token extension.
		if (mFacebook == null) {
			mFacebook = new Facebook(APP_ID);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mFacebook.extendAccessTokenIfNeeded(this, null);
		
		// The flag is cleared before the dialog is shown, so later resumes do not show the terms
		// again.
		if (registerWithFacebookToken) {
			/** Avisar primero los términos del servicio */
			registerWithFacebookToken = false;
			dialogoAlertaTerminos();
		}

		/** Recuperando valores guardados de persistencia */
		/** mFriend */
		if (mFriend == null) {
			String recover = prefs.getString("Login.mFriend", "");
			// An empty string means nothing was saved and gives an empty list; otherwise the
			// stored string is deserialized.
			if (!recover.equals(""))
				mFriend = (ArrayList<Person>) SerializeObjects.stringToObject(recover);
			else
				mFriend = new ArrayList<Person>();
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Cleared so dialog helpers fall back to this until the next onResume sets it.
		mActivity = null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		
		/** Hacer persistentes los valores que lo necesitasen */
		/** mFriend */
		if (mFriend != null && mFriend.size() > 0) {
			String save = SerializeObjects.objectToString(mFriend);
			editor.putString("Login.mFriend", save);
			editor.commit();
			mFriend = null;
		}

		super.onPause();
	}

	/**
	 * Worker-thread step after a successful Facebook login. It fetches the user info for userID,
	 * fills a new mFriend, opens Tabs and registers for C2DM. It then posts the progress
	 * dismissal, sets the closeMain result and finishes. Any exception posts the dismissal and the
	 * alert.
	 */
	private Runnable getInfoAndCreateArray = new Runnable() {
		public void run() {
			
			new Thread(new Runnable() {
				public void run() {
					try {
						String url = "https://api.service.example/AppServer/api/user/info?user_id=" + userID;
						if (url != null && !url.equals("")) {
							String data = Connection.getURLContent(url, Prefs.get(getApplicationContext()));
							mFriend = new ArrayList<Person>();
							Login.fillUser(data, mFriend, getApplicationContext());

							Intent intent = new Intent(getApplicationContext(), Tabs.class);
							startActivityForResult(intent, 2);

							C2DMessaging.register(getApplicationContext(), DeviceRegistrar.SENDER_ID);

							Intent intent2 = new Intent();
							Bundle bundle = new Bundle();
							bundle.putBoolean("closeMain", true);
							intent2.putExtras(bundle);

							mHandler2.post(quitarDialogoProgreso);
							if (getParent() == null) {
								setResult(Activity.RESULT_OK, intent2);
							} else {
								getParent().setResult(Activity.RESULT_OK, intent2);
							}
							finish();
						} else {
							dialogoAlerta();
						}
					} catch(Exception e) {
						e.printStackTrace();
						mHandler2.post(quitarDialogoProgreso);
						mHandler2.post(crearDialogoAlerta);
					}
				}
			}).start();
		}
	};

	/** Hilo para permitir en segundo plano el loginAsync */
	private class LoginAsync extends AsyncTask<Integer, Void, Integer> {

		/**
		 * Logs in with the saved email and password and treats any non-empty reply as the user id,
		 * storing it and fetching the user info into mFriend. It forwards notification extras to
		 * Tabs, with messageNote taking precedence over messagePingPong. A null or empty reply, or
		 * an exception, posts the alert. It always returns null.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				HashMap<String, String> data = new HashMap<String, String>();
				String email = prefs.getString("userEMAIL", "");
				String password = prefs.getString("userPASSWORD", "");
				data.put("email", email);
				data.put("password", password);
				data.put("platform", "ANDROID");
				String language = Locale.getDefault().toString();
				data.put("language", language);
				String timezone = TimeZone.getDefault().getID();
				if (timezone != null)
					data.put("timezone", timezone);
				String answer = Connection.postMethod("https://api.service.example/AppServer/api/user/login", data, "PUT", prefs);
				if (answer != null && !answer.equals("")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("userID", answer);
					editor.commit();

					String url = "https://api.service.example/AppServer/api/user/info?user_id=" + answer;
					if (url != null && !url.equals("")) {
						String info = Connection.getURLContent(url, prefs);
						mFriend = new ArrayList<Person>();
						Login.fillUser(info, mFriend, getApplicationContext());

					}
					Intent intent = new Intent(getApplicationContext(), Tabs.class);
					intent.putExtra("userID", answer);
					if (getIntent() != null && getIntent().getExtras() != null
							&& getIntent().getExtras().getBoolean("fromNotification")) {
						intent.putExtra("currentTab", getIntent().getExtras().getInt("currentTab"));
						intent.putExtra("fromNotification", true);
						boolean note = getIntent().getExtras().getBoolean("messageNote");
						boolean pingPong = getIntent().getExtras().getBoolean("messagePingPong");
						if (note) {
							intent.putExtra("messageNote", true);
						} else if (pingPong){
							intent.putExtra("messagePingPong", true);
						}
					}
					startActivityForResult(intent, 2);

					C2DMessaging.register(getApplicationContext(), DeviceRegistrar.SENDER_ID);

					Intent intent2 = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("closeMain", true);
					intent2.putExtras(bundle);
					if (getParent() == null) {
						setResult(Activity.RESULT_OK, intent2);
					} else {
						getParent().setResult(Activity.RESULT_OK, intent2);
					}
					finish();
				} else {
					mHandler2.post(crearDialogoAlerta);
				}
			} catch (Exception e) {
				mHandler2.post(crearDialogoAlerta);
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Posts a short toast with the connection-problem text when run.
	 */
	private Runnable connectionProblem = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
		}
	};
}

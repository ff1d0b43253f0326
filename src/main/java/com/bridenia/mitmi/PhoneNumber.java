/*
 * Screen where the user enters or changes a phone number, a country and its dialing prefix. The
 * country field autocompletes from display names built from Iso2Phone. Choosing or leaving the
 * field fills in the prefix from the same map. Save checks the three fields and then runs
 * ChangePhoneNumber, which sends them to the server off the UI thread. On success it updates
 * Login.mUserMe and opens the tutorial or the feed. onPause serializes Login.mUserMe into
 * preferences, which is the same key that is read back when the in-memory user is null.
 */
package com.bridenia.mitmi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridenia.mitmi.auxClases.Iso2Phone;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.auxClases.Typefaces;
import com.bridenia.mitmi.c2dm.LauncherUtils;
import com.bridenia.mitmi.c2dm.Prefs;
import com.bridenia.mitmi.feed.FeedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PhoneNumber extends Activity {
	private ProgressBar progressBar;
	private TextView textTitle, text1, text2;
	private Button buttonSave;
	private EditText editNumber, editPrefix;
	private AutoCompleteTextView editCountry;
	private SharedPreferences prefs;
	/**
	 * Set only when the starting intent has extras, and then it defaults to true. An intent
	 * without extras leaves it false, which sends the user to the feed after saving.
	 */
	private boolean firstTime;

	// esto lo usamos para prefijos en base al paÃ­s
	private HashMap<String, String> countriesAndPrefixes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_number);

		buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setTypeface(Typefaces.get(this, "helvetica"));
		editNumber = (EditText) findViewById(R.id.editTextPhoneNumber);
		editNumber.setTypeface(Typefaces.get(this, "helvetica"));

		if (Login.mUserMe != null && Login.mUserMe.getPhone() != null)
			editNumber.setText(Login.mUserMe.getPhone());

		progressBar=(ProgressBar)findViewById(R.id.progressBarTab);
		textTitle = (TextView) findViewById(R.id.textViewTitlePhone);
		textTitle.setTypeface(Typefaces.get(this, "helvetica_bold"));
		text1 = (TextView) findViewById(R.id.enterPhone1);
		text1.setTypeface(Typefaces.get(this, "helvetica_bold"));
		text2 = (TextView) findViewById(R.id.enterPhone2);
		text2.setTypeface(Typefaces.get(this, "helvetica"));

		prefs = Prefs.get(this);

		// esto para saber si llama el tutorial
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			firstTime = getIntent().getBooleanExtra("firstTime", true);
		}

		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = editNumber.getText().toString();
				// Save needs three things: LauncherUtils must accept the number, and the prefix
				// and country fields must both be non-empty. A prefix such as "+34" is sent as
				// "34". The array order of phone, prefix and country is the order doInBackground
				// reads.
				if (LauncherUtils.parseTelephoneNumber(mobile) != null && editPrefix.getText().toString().length() > 0 && editCountry.getText().toString().length() > 0) {
					ChangePhoneNumber changePhoneNumber = new ChangePhoneNumber();
					changePhoneNumber.execute(new String[] { mobile, editPrefix.getText().toString().replace("+", ""), editCountry.getText().toString() });
				} else {
					Toast.makeText(getApplicationContext(), R.string.registerPhone, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// AutoComplete de paÃ­s:
		editCountry = (AutoCompleteTextView) findViewById(R.id.editTextCountry);
		editCountry.setTypeface(Typefaces.get(this, "helvetica"));
		editCountry.setValidator(new AutoCompleteTextView.Validator() {
			@Override
			public boolean isValid(CharSequence text) {
				// Only an exact match against a display-name key is valid, so typed text that
				// differs in case or spacing fails.
				if (countriesAndPrefixes != null && countriesAndPrefixes.get(text.toString()) != null) {
					return true;
				} else {
					// The toast is posted to the handler so it runs after validation returns, not
					// inside it.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.registerCorrectCountry, Toast.LENGTH_SHORT).show();
						}
					});

					return false;
				}
			}

			@Override
			public CharSequence fixText(CharSequence invalidText) {
				// Returning an empty string makes performValidation clear an invalid entry. The
				// focus listener then finds an empty field and leaves the prefix as it was.
				return "";
			}
		});

		// buscamos correspondencia con un paÃ­s y rellenamos el prefijo
		editCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Work happens only when focus leaves the field. The text is validated first, so
				// the lookup that follows sees either a known country or an empty string.
				if (!hasFocus) {
					if (countriesAndPrefixes != null) {
						((AutoCompleteTextView) v).performValidation();

						String mCountryFound = editCountry.getText().toString();

						if (mCountryFound != null & mCountryFound.length() > 0) {
							String mPrefix = countriesAndPrefixes.get(mCountryFound);
							if (mPrefix != null && mPrefix.length() > 0)
								editPrefix.setText(mPrefix);
						}
					}
				}
			}
		});

		editCountry.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// Picking a suggestion fills the prefix straight away, without waiting for the
				// field to lose focus.
				if (countriesAndPrefixes != null) {
					String mCountryFound = editCountry.getText().toString();

					if (mCountryFound != null & mCountryFound.length() > 0) {
						String mPrefix = countriesAndPrefixes.get(mCountryFound);
						if (mPrefix != null && mPrefix.length() > 0)
							editPrefix.setText(mPrefix);
					}
				}
			}
		});

		Map<String, String> map = Iso2Phone.getAll();

		countriesAndPrefixes = new HashMap<String, String>();
		ArrayList<String> countries = new ArrayList<String>();
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				// Each key is used as a region code with no language. getDisplayCountry names it
				// in the device's default language, so the list and the map keys change with the
				// phone's locale.
				Locale loc = new Locale("", e.getKey());
				countries.add(loc.getDisplayCountry());
				// If two codes give the same display name, the list shows it twice and the map
				// keeps the prefix of whichever entry is iterated last.
				countriesAndPrefixes.put(loc.getDisplayCountry(), e.getValue());
			}
			Collections.sort(countries);
		}
		// A null map from Iso2Phone still leaves an empty adapter and an empty lookup map.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, countries);
		editCountry.setAdapter(adapter);

		// editPrefix is assigned only at the end of onCreate. The listeners above that use it run
		// on user input, which comes after onCreate has finished.
		editPrefix = (EditText) findViewById(R.id.editTextPhonePrefix);
		editPrefix.setTypeface(Typefaces.get(this, "helvetica"));
	}

	private class ChangePhoneNumber extends AsyncTask<String, Void, String> {
		private String phone = "";
		private String prefix = "";
		/**
		 * The values sent are kept here so that onPostExecute can copy them into the user object
		 * once the request succeeds.
		 */
		private String country = "";

		@Override
		protected void onPreExecute() {
			if (progressBar != null)
				progressBar.setVisibility(android.view.View.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				phone = params[0];
				prefix = params[1];
				country = params[2];

				HashMap<String, String> data = new HashMap<String, String>();
				data.put("phone", params[0]);
				data.put("dialing_code", params[1]);
				data.put("country", params[2]);

				// The request is a multipart PUT to the user resource, addressed by the stored
				// "userID"; a missing ID leaves the path ending at "user/". Any exception is
				// printed and leaves the result null.
				result = Connection.postMultiPart("https://api.example/AppServer/api/user/" + prefs.getString("userID", ""), data, "PUT", getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressBar != null)
				progressBar.setVisibility(android.view.View.INVISIBLE);

			// Any non-null response counts as success. Null covers both a thrown exception and
			// whatever Connection.postMultiPart returns as null.
			if (result != null) {
				// When the in-memory user is gone, it is rebuilt from the string that onPause
				// saved. If nothing was saved, a blank Person is used.
				if (Login.mUserMe == null) {
					String userString = prefs.getString("Login.mUserMe", "");
					if (!userString.equals("")) {
						Login.mUserMe = (Person) SerializeObjects.stringToObject(userString);
					} else {
						Login.mUserMe = new Person();
					}
				}

				Login.mUserMe.setPhone(phone);
				Login.mUserMe.setCountryCode(prefix);
				Login.mUserMe.setCountry(country);

				// el tutorial solo aparece la primera vez detrÃ¡s del mÃ³vil.
				Intent intent;

				if (firstTime)
					intent = new Intent(getApplicationContext(), Tutorial.class);
				else
					intent = new Intent(getApplicationContext(), FeedActivity.class);

				startActivity(intent);

				// The screen is finished so that Back does not return to number entry.
				finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onPause() {
		// The user is saved to the default shared preferences under "Login.mUserMe", only when one
		// exists, so a null user leaves the earlier saved copy in place.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();

		String myUserString;
		if (Login.mUserMe != null) {
			myUserString = SerializeObjects.objectToString(Login.mUserMe);
			editor.putString("Login.mUserMe", myUserString);
			editor.commit();
		}

		super.onPause();
	}
}

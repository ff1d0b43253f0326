/*
 * Lets the signed-in user edit their profile (name, email, phone, password, country and dialing
 * prefix, birthday, hometown, interests and picture) and send the changes to the server. onCreate
 * loads the shared Login.mUserMe, restoring it from preferences if it is null, fills the form from
 * it and wires pickers that return through onActivityResult or the date listener into fields read
 * at submit time. The accept button checks the inputs, then on a background thread updates
 * Login.mUserMe, sends a multipart PUT and either finishes with an "update" result or restores the
 * earlier profile. onPause writes Login.mUserMe back to preferences, so later screens and a fresh
 * onCreate see the edits.
 */
package com.bridenia.mitmi.friends;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.bridenia.lazylist.FileCache;
import com.bridenia.lazylist.ImageLoader;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.CreateActivity;
import com.bridenia.mitmi.auxClases.Iso2Phone;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.LauncherUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.validator.routines.EmailValidator;

public class EditProfile extends FragmentActivity {
	private ImageButton imageButton;
	private Button buttonAccept;
	private EditText editName, editEmail, editNumber, editPassword, editPrefix;
	private Uri selectedImage;
	private ImageLoader imageLoader;
	/**
	 * Stays true from onCreate onward, so the picture is sent whenever selectedImage is non-null.
	 */
	private boolean imageChanged;
	private ProgressDialog progressDialog;
	private Handler mHandler;
	//Result codes
	public static final int FROM_GALLERY = 20;
	public static final int FROM_CAMERA = 25;
	public static final int PICKER = 30;
	private CheckBox showPassword;
	/**
	 * Tappable rows that open the hometown search, the date picker and the interests screen.
	 */
	private LinearLayout linearHometown, linearBirthday, linearInterests;
	private TextView textHometown, textBirthday, textNumberInterests;
	/**
	 * Both are set only from the city search result, and the submit step sends the hometown only
	 * when both are non-null.
	 */
	private String city, cityReference;
	/**
	 * Birthday chosen in this session, in seconds since the epoch; 0 means none was picked, and
	 * submit then leaves the stored birthday alone.
	 */
	private long BIRTHDAY;
	private AutoCompleteTextView editCountry;
	/**
	 * Maps each country's display name in the device language to its dialing prefix; the country
	 * validator and the prefix autofill both look names up here.
	 */
	private HashMap<String, String> countriesAndPrefixes;
	/**
	 * The user ID from preferences; it is used in the update URL and as the analytics user ID in
	 * onStart, which runs after onCreate has set it.
	 */
	private String userMeID="";
	private final int SEARCH_CITY = 35;
	private final int SELECT_INTERESTS = 40;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mHandler = new Handler();
		// The static profile can be null after the process is recreated, so it is rebuilt from the
		// copy onPause serialized; an empty stored string gives a blank Person instead.
		if (Login.mUserMe == null){
			String serializedMUserMe = prefs.getString("Login.mUserMe", "");
			if (!serializedMUserMe.equals("")) { 
				Login.mUserMe = (Person) SerializeObjects.stringToObject(serializedMUserMe);
			}
			else Login.mUserMe = new Person();
		}
		imageChanged = true;
		userMeID = prefs.getString("userID", "");
		editName = (EditText) findViewById(R.id.editTextRegisterName);
		editName.setText(Login.mUserMe.getName());
		editEmail = (EditText) findViewById(R.id.editTextEditProfileEmail);
		editEmail.setText(Login.mUserMe.getEmail());
		editNumber = (EditText) findViewById(R.id.editTextEditProfileNumber);
		if (Login.mUserMe.getPhone()!=null){
			// A stored phone of the literal text "null" is treated as no phone, leaving the field
			// empty.
			if (!Login.mUserMe.getPhone().equals("null")){
				editNumber.setText(Login.mUserMe.getPhone());
			}
		}
		editPassword = (EditText) findViewById(R.id.editTextEditProfilePassword);
		// The password field starts with the password saved at login or by an earlier edit, so an
		// unchanged form still passes the non-empty password check.
		editPassword.setText(prefs.getString("userPASSWORD", ""));
		editPassword.setOnEditorActionListener(new DoneOnEditorActionListener());

		showPassword = (CheckBox) findViewById(R.id.checkBoxEditProfileShowPassword);
		showPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked){
					// A null transformation shows the password as plain text; unchecking puts the
					// masking back.
					editPassword.setTransformationMethod(null);
				}
				else{
					editPassword.setTransformationMethod(new PasswordTransformationMethod());		
				}
			}
		});
        //Download the image from url and display on ImageView
        imageLoader = new ImageLoader(getApplicationContext());
		imageButton = (ImageButton) findViewById(R.id.buttonEditProfilePhoto);
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ChoosePicture.class );
				startActivityForResult(intent, PICKER);
			}
		});

//		select date and city
		linearHometown = (LinearLayout) findViewById(R.id.linearEditHometown);
		linearHometown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AutocompleteCity.class);
				startActivityForResult(intent, SEARCH_CITY);
			}
		});

		linearBirthday = (LinearLayout) findViewById(R.id.linearEditBirthday);
		linearBirthday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The -1 values are passed when the profile has no birthday.
				int day = -1;
				int month = -1;
				int year = -1;
				if (Login.mUserMe != null){
					if (Login.mUserMe.getBirthday()> 0){
						Calendar c = Calendar.getInstance();
						// Profile birthdays are in seconds, so they are multiplied by 1000 for
						// Calendar; 1,000,000,000 s becomes 1,000,000,000,000 ms.
						c.setTimeInMillis((long) (Login.mUserMe.getBirthday()*1000));
						day = c.get(Calendar.DAY_OF_MONTH);
						month = c.get(Calendar.MONTH);
						year = c.get(Calendar.YEAR);
					}
				}

				DialogFragment newFragment = new DatePickerFragment(year, month, day, dateListener);
				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});

		textBirthday = (TextView) findViewById(R.id.textEditProfileBirthday);
		if (Login.mUserMe != null){
			if (Login.mUserMe.getBirthday()>0){
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd'/'MMM'/'yyyy");
				textBirthday.setText(dateFormat.format(Login.mUserMe.getBirthday()*1000));
			}
		}

		textHometown = (TextView) findViewById(R.id.textEditProfileHometown);
		if (Login.mUserMe != null){
			if (Login.mUserMe.getHometown()!= null){
				textHometown.setText(Login.mUserMe.getHometown());
			}
		}

		linearInterests = (LinearLayout) findViewById(R.id.linearEditInterests);
		linearInterests.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SelectInterests.class);
				startActivityForResult(intent, SELECT_INTERESTS);
			}
		});
		textNumberInterests = (TextView) findViewById(R.id.textEditProfileInterests);
		textNumberInterests.setText(""+Login.mUserMe.getInterestsCount());


	
		// Accepts only names that are keys of countriesAndPrefixes; for anything else the widget
		// calls fixText, which clears the text, and a toast asks for a valid country.
		final class CustomValidator implements AutoCompleteTextView.Validator {
			@Override
			public boolean isValid(CharSequence text) {
				boolean isValid = false;

				// Only allow known countries.
				if ( countriesAndPrefixes != null && 
						countriesAndPrefixes.get( text.toString()) != null )
				{
					isValid = true;
				}
				else new Handler().post(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								R.string.registerCorrectCountry, Toast.LENGTH_SHORT)
								.show();
					}
				});
				return isValid;
			}

			@Override
			public CharSequence fixText(CharSequence invalidText) {
				/* Clear invalid text. */
				return "";
			}
		}
		
		editCountry = (AutoCompleteTextView) findViewById(R.id.editTextEditProfileCountry);
		if (Login.mUserMe != null) if (Login.mUserMe.getCountry() != null)	editCountry.setText(Login.mUserMe.getCountry());
		editCountry.setValidator( new CustomValidator() );
		
		editCountry.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On leaving the country field, validation runs first, so an unknown name is
				// cleared before the prefix lookup and leaves the prefix field as it was.
				if (!hasFocus && countriesAndPrefixes != null){
					//Prefix check to match the country on the prefix field
					((AutoCompleteTextView) v).performValidation();
					
					String strCountry = editCountry.getText().toString();
					boolean badCountry = strCountry!=null&strCountry.length()>0;
					
					if (badCountry){
						String prefix = countriesAndPrefixes.get(strCountry);
						if (prefix != null&&prefix.length()> 0){
							editPrefix.setText(prefix);
						}
					}
				}
			}
		});

		editCountry.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a suggestion fills the prefix from the same map, so country and prefix
				// match without waiting for a focus change.
				if (countriesAndPrefixes != null){
					String strCountry = editCountry.getText().toString();
					boolean badCountry = strCountry!=null&strCountry.length()>0;
					
					if (badCountry){
						String prefix = countriesAndPrefixes.get(strCountry);
						if (prefix != null&&prefix.length()> 0){
							editPrefix.setText(prefix);
						}
					}
				}
			}
		});
		Map<String, String> prefixes = Iso2Phone.getAll();

		countriesAndPrefixes = new HashMap<String, String>();
		ArrayList<String> countries = new ArrayList<String>();
		// Loop through all countries
		if (prefixes != null) {
			// Each ISO code becomes a Locale whose display name is the visible country; if two
			// codes share a display name, both appear in the list but the map keeps the prefix of
			// whichever came last.
			for (Entry<String, String> entry : prefixes.entrySet() ){
				final Locale locale = new Locale("", entry.getKey() );
				countries.add(locale.getDisplayCountry());
				countriesAndPrefixes.put(locale.getDisplayCountry(), entry.getValue());
			}
			Collections.sort(countries);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_dropdown_item_1line,
				countries);
		editCountry.setAdapter(adapter);

		editPrefix = (EditText) findViewById(R.id.editTextEditProfilePrefix);
		// The prefix field is only looked up later by the listeners, which run after this
		// assignment because they need user input.
		if (Login.mUserMe != null) if (Login.mUserMe.getCountryCode() != null) editPrefix.setText(Login.mUserMe.getCountryCode());

		progressDialog = new ProgressDialog(this);
        // Image Loader
        imageLoader.DisplayImage(Login.mUserMe.getPicture(),this, imageButton);

		//Edit button
		buttonAccept = (Button)findViewById(R.id.buttoneditTextEditProfileAccept);
		buttonAccept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name, email, number, pass, country, prefix;
				name = editName.getText().toString();
				email = editEmail.getText().toString();
				number = editNumber.getText().toString();
				pass = editPassword.getText().toString();
				country = editCountry.getText().toString();
				prefix = editPrefix.getText().toString();

				//Fields filled correctly
				boolean filled_correctly = true, 
						badName = false, 
						badEmail= false, 
						badNumber = false, 
						badPass = false, 
						badCountry = false, 
						badPrefix = false ;

					// Each "bad" flag is true when its field passes, and all must be true for the
					// update to go ahead.
					if (name == null||name.equals("")) badName = false;
					else badName = true;

					if (email == null||!EmailValidator.getInstance().isValid(email)) badEmail = false;
					else badEmail = true;
					// An empty phone passes; a non-empty one passes only if
					// LauncherUtils.parseTelephoneNumber returns non-null.
					if (number == null||(LauncherUtils.parseTelephoneNumber(number)==null&&number.length()!=0)) badNumber = false;
					else badNumber = true;

					if (pass == null||pass.equals("")) badPass = false;
					else badPass = true;
					
					if (country.length()>0) badCountry = true;
					else badCountry = false;
					
					if (prefix.length()>0) badPrefix = true;
					else badPrefix = false;			
					

					if (badName == false){
						Toast.makeText(getApplicationContext(),
								R.string.registerCorrectName, Toast.LENGTH_SHORT)
								.show();
					}
					if (badEmail == false){
						Toast.makeText(getApplicationContext(),
								R.string.registerCorrectEmail, Toast.LENGTH_SHORT)
								.show();
					}
					if (badNumber == false){
						Toast.makeText(getApplicationContext(),
								R.string.registerCorrectNumber, Toast.LENGTH_SHORT)
								.show();
					}
					if (badPass == false){
						Toast.makeText(getApplicationContext(),
								R.string.registerCorrectPassword, Toast.LENGTH_SHORT)
								.show();
					}
					// Country and prefix share one message, shown if either is empty.
					if ((badCountry != true)||(badPrefix != true)){
						Toast.makeText(getApplicationContext(),
								R.string.registerCorrectCountry, Toast.LENGTH_SHORT)
								.show();
					}
					// Non-short-circuit AND of all flags; every failing field has already shown
					// its own toast, so several can show for one tap.
					filled_correctly = badName&badEmail&badNumber&badPass&badCountry&badPrefix;
					if (filled_correctly){
						new Thread(new Runnable() {
							public void run() {
								// The dialog is shown through mHandler so the UI change runs on
								// the main thread while the network call runs on this thread.
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										try {
											progressDialog.setMessage(getResources().getString(R.string.editingProfile));
											progressDialog.show();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}});

								//Analytics tracker
								try {
									FlurryAgent.logEvent("Ajustes: cambiar datos");
								} catch (Exception e) {
									e.printStackTrace();
								}
								// A serialized snapshot taken before the fields below change the
								// shared profile, so a failed request can restore it exactly.
								final String userMeBefore = SerializeObjects.objectToString(Login.mUserMe);
								//SEND pass, name, email, photo and phone to server (with user id)
								HashMap<String, String> keys = new HashMap<String, String>();
								// Only non-empty values are sent and copied into the profile; an
								// emptied field keeps its old server value.
								if (name != null && !name.equals("")){
									keys.put("name", name);
									Login.mUserMe.setName(name);
								}
								if (email != null && !email.equals("")){
									keys.put("email", email);
									Login.mUserMe.setEmail(email);
								}
								if (number != null && !number.equals("")){
									keys.put("phone", number);
									Login.mUserMe.setPhone(number);
								}
								if (pass != null && !pass.equals("")){
									keys.put("password", pass);
								}
								if (prefix != null && !prefix.equals("")){
									// The server gets the prefix without "+", for example "+34"
									// becomes "34", while the profile keeps the text as typed.
									keys.put("dialing_code", prefix.replace("+", ""));
									Login.mUserMe.setCountryCode(prefix);
								}
								if (country != null && !country.equals("")){
									keys.put("country", country);
									Login.mUserMe.setCountry(country);
								}
								if (BIRTHDAY>0){
									keys.put("birthday", ""+BIRTHDAY);
									Login.mUserMe.setBirthday(BIRTHDAY);
								}
								if (city != null && cityReference != null){
									keys.put("hometown_name", city);
									keys.put("hometown_reference", cityReference);
									Login.mUserMe.setHometown(city);
								}
								// Before switching the profile to the local picture, the cached
								// file stored under the profile's current picture key is removed,
								// so the image loader cannot serve an old copy.
								if (imageChanged && selectedImage != null) {
									keys.put("picture", selectedImage.toString());
									FileCache fileCache = new FileCache(getApplicationContext());
				                    File f = fileCache.getFile(Login.mUserMe.getPicture());
				                    fileCache.remove(f);
									Login.mUserMe.setPictureFromSD(selectedImage.toString());
								}
								try {
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
									// Any exception here, including from postMultiPart, goes to
									// the catch below, which puts back the snapshot and shows the
									// connection toast instead of finishing.
									Connection.postMultiPart("https://api.example/server/api/user/"+userMeID, keys, "PUT",getApplicationContext());
									SharedPreferences.Editor edit = prefs.edit();
									
									// The password, with the email, is saved to preferences only
									// after the request succeeds and only when a password was
									// entered.
									if (pass != null && !pass.equals("")) edit.putString("userPASSWORD", pass);
									if (pass != null && !pass.equals("")) edit.putString("userEMAIL", email);
									edit.commit();
								}catch (Exception e) {
									e.printStackTrace();
									Login.mUserMe = (Person) SerializeObjects.stringToObject(userMeBefore);
									mHandler.post(connectionProblem);
									try {
										progressDialog.cancel();
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									return;
								}
								try {
									progressDialog.cancel();
								} catch (Exception e) {
									e.printStackTrace();
								}
								Intent closeMain = new Intent();
								Bundle bundle = new Bundle();
								bundle.putBoolean("update", true);
								closeMain.putExtras(bundle);
								// When this screen is hosted inside a parent activity, the result
								// goes to the parent, so the caller still sees "update" set to
								// true.
								if (getParent() == null) setResult(Activity.RESULT_OK, closeMain); 
								else getParent().setResult(Activity.RESULT_OK, closeMain);
								mHandler.post(new Runnable(){
									public void run(){
										Toast.makeText(getApplicationContext(),
												R.string.editProfileSuccess, Toast.LENGTH_SHORT)
												.show();
									}
								});
								finish();
							}
						}).start();
					}
				}
		});
	}
	/**
	 * Stores the picked day as seconds and shows it with the same day/month/year pattern used in
	 * onCreate; the time of day is the current clock time, because only the date fields are set.
	 */
	final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd'/'MMM'/'yyyy");
			BIRTHDAY = (long)(c.getTimeInMillis()/1000);
			textBirthday.setText(dateFormat.format(c.getTimeInMillis()));
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		switch(requestCode) { 
		// Three shapes of picker result are handled: an "imageString" extra, a "uriCamera" extra,
		// or neither, which falls back to the last image path from CreateActivity. Each sets
		// selectedImage and both picture fields on the shared profile and draws a thumbnail.
		case PICKER:
			if(resultCode == RESULT_OK){  
				if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null && imageReturnedIntent.getExtras().getString("imageString") != null){
					//Analytics tracker
					try {
						FlurryAgent.logEvent("Ajustes: cambiar foto perfil");
					} catch (Exception e) {
						e.printStackTrace();
					}
					selectedImage = Uri.parse(imageReturnedIntent.getExtras().getString("imageString"));
					// The profile points at the local image at once, so onPause persists it even
					// if the user leaves without saving.
					Login.mUserMe.setPicture(selectedImage.toString());
					Login.mUserMe.setPictureBig(selectedImage.toString());
					imageChanged = true;
					try{
						//Display image on imageButton
						Bitmap yourSelectedImage = decodeUri(selectedImage);
						Drawable drawable = new BitmapDrawable(yourSelectedImage);
						imageLoader.DisplayImage(drawable, this, imageButton);
						System.gc();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null && imageReturnedIntent.getExtras().getString("uriCamera") != null){
					//Analytics tracker
					try {
						FlurryAgent.logEvent("Ajustes: cambiar foto perfil");
					} catch (Exception e) {
						e.printStackTrace();
					}
					selectedImage = Uri.parse(imageReturnedIntent.getExtras().getString("uriCamera"));
					Login.mUserMe.setPicture(selectedImage.toString());
					Login.mUserMe.setPictureBig(selectedImage.toString());
					imageChanged = true;
					try{
						//Display image on imageButton
						Bitmap yourSelectedImage = decodeUri(selectedImage);
						Drawable drawable = new BitmapDrawable(yourSelectedImage);
						imageLoader.DisplayImage(drawable, this, imageButton);
						System.gc();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else{
					try {
						FlurryAgent.logEvent("Ajustes: cambiar foto perfil");
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// An exception from this path or file lookup is caught below and leaves
						// selectedImage as it was.
						File f = new File(CreateActivity.getLastImage(this.getApplicationContext()));
						selectedImage = Uri.fromFile(f);
						Login.mUserMe.setPicture(selectedImage.toString());
						Login.mUserMe.setPictureBig(selectedImage.toString());
						imageChanged = true;
						if (selectedImage != null){
							try{
								//Display image on imageButton
								Bitmap yourSelectedImage = decodeUri(selectedImage);
								Drawable drawable = new BitmapDrawable(yourSelectedImage);
								imageLoader.DisplayImage(drawable, this, imageButton);
								System.gc();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			break;
		case SEARCH_CITY:

			if(resultCode == RESULT_OK  && imageReturnedIntent != null && imageReturnedIntent.getExtras() != null){  



				// The search screen returns a name and a reference; the label changes only when
				// both are present.
				city = imageReturnedIntent.getStringExtra("hometown_name");
				cityReference = imageReturnedIntent.getStringExtra("hometown_reference");
				if (city != null && cityReference != null) {
					textHometown.setText(city);
				}
			}
			break;

		case SELECT_INTERESTS:
			// Refreshed whatever the result code, since the count is read from the shared profile,
			// which the interests screen can change.
			if (textNumberInterests != null){
				textNumberInterests.setText(""+Login.mUserMe.getInterestsCount());
			}
			break;
		default:
			break;
		} 
	}

	/**
	 * Makes a small thumbnail in two passes: a bounds-only decode to read the size, then a decode
	 * with a power-of-two sample size. The returned bitmap is null if the second decode fails or
	 * runs out of memory.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
		BitmapFactory.Options  options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		options.inInputShareable = true;
		InputStream boundsStream = getContentResolver().openInputStream(selectedImage);
		try {
			BitmapFactory.decodeStream(boundsStream, null, options);
		} finally {
			Connection.closeQuietly(boundsStream);
		}
		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;
		// Halves until another halving would take either side below 30 px; 400x300 goes to
		// 200x150, 100x75 and 50x37, then stops, giving scale 8. A failed bounds decode leaves
		// negative sizes, which stop at once with scale 1.
		while(true){
			if(width_tmp/2 < 30 || height_tmp/2 < 30)
				break;
			width_tmp/=2;
			height_tmp/=2;
			scale*=2;
		}
		BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
		scaleOptions.inSampleSize = scale;
		scaleOptions.inPurgeable = true;
		scaleOptions.inInputShareable = true;
		Bitmap bitmapScaled = null;
		InputStream scaledStream = null;
		try {
			// The first stream was used up by the bounds decode, so the URI is opened again for
			// the real decode.
			scaledStream = getContentResolver().openInputStream(selectedImage);
			bitmapScaled = BitmapFactory.decodeStream(scaledStream, null, scaleOptions);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Connection.closeQuietly(scaledStream);
		}
		return bitmapScaled;
	}

	private class DoneOnEditorActionListener implements OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// The Done key only hides the soft keyboard; returning true marks the event as
			// handled, other actions fall through.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				handled = true;
			}
			return handled;
		}
	}
	@Override
	protected void onPause() {
		Person userMe = Login.mUserMe;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		//Persist the current user
		SharedPreferences.Editor editor = prefs.edit(); 
		// Saving on every pause keeps edits made here, such as a picked picture, across process
		// death; onCreate reads the same "Login.mUserMe" key.
		if (userMe != null){
			String serializedMUserMe = SerializeObjects.objectToString(userMe); 
			editor.putString("Login.mUserMe", serializedMUserMe);
			editor.commit();
		}
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics sessions start here and end in onStop, so each visible period of the screen
		// counts as one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setUserId(userMeID);
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance().activityStop(this);
	}
	/**
	 * Posted to mHandler from the worker thread, because a toast must be created on the main
	 * thread.
	 */
	private Runnable connectionProblem = new Runnable(){
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
		}};
}

/*
 * Shows a booking form for one deal at a place, prefilled from the user's profile, and sends the
 * reservation to the server. `onCreate` first rebuilds the static `TabPlaces` and `Login` fields
 * from default shared preferences if they are null. It then fills the summary from the intent
 * extras and the selected deal, and checks the contact fields when confirm is tapped. A valid form
 * starts `BookTable`, which posts the reservation. On a reply containing "true" it opens
 * `CreateActivity` with a one-hour window from `getHourMillis`, returns "close" to its caller and
 * finishes.
 */
package com.bridenia.mitmi.places;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.Login;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.CreateActivity;
import com.bridenia.mitmi.auxClases.Person;
import com.bridenia.mitmi.auxClases.Places;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.LauncherUtils;
import com.bridenia.mitmi.c2dm.Prefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.validator.routines.EmailValidator;

public class BookMenu extends Activity {
	
	private TextView textRestaurant, textPrice, textPersons, textDate;
	private EditText editName, editLastName, editPhone, editEmail;
	private Button buttonConfirmReservation;
	
	private ProgressBar progressBar;
	
	private BookTable bookTable;
	
	/**
	 * Created only when extras exist; the confirm listener posts its validation toasts through it.
	 */
	private Handler mHandler;
	
	/**
	 * Raw date and hour from the intent, kept so `onPostExecute` can build the time window for
	 * `CreateActivity`.
	 */
	private String dateFinal, hourFinal;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_menu);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Without extras the activity finishes at once in the else branch and no view is filled.
		if (getIntent() != null && getIntent().getExtras() != null) {
			mHandler = new Handler();
			
			//Recover data that not arrive by parameter
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			//place
			if (TabPlaces.placeFound == null) {
				// Each null static field is rebuilt from a serialized string stored under a key
				// named after it. When the key is absent it gets a fresh object, so the code below
				// never reads a null.
				String uselessVar = prefs.getString("TabPlaces.placeFound", "");
				if (!uselessVar.equals(""))
					TabPlaces.placeFound = (Places)SerializeObjects.stringToObject(uselessVar);
				else
					TabPlaces.placeFound = new Places();
			}
			//mUserMe
			if (Login.mUserMe == null) {
				// Same recovery for the signed-in user, falling back to an empty `Person`.
				String uselessVar = prefs.getString("Login.mUserMe", "");
				if (!uselessVar.equals(""))
					Login.mUserMe = (Person)SerializeObjects.stringToObject(uselessVar);
				else
					Login.mUserMe = new Person();
			}
			//allDealsByPlace
			if (TabPlaces.arrayDeals == null) {
				// Same recovery for the deal list, falling back to an empty list.
				String uselessVar = prefs.getString("TabPlaces.arrayDeals", "");
				if (!uselessVar.equals(""))
					TabPlaces.arrayDeals = (ArrayList)SerializeObjects.stringToObject(uselessVar);
				else
					TabPlaces.arrayDeals = new ArrayList<>();
			}			
			
			String hour = getIntent().getStringExtra("hour");
			String date = getIntent().getStringExtra("date");
			String dateLegible = getIntent().getStringExtra("dateLegible");
			String dinners = getIntent().getStringExtra("dinners");
			// Index of the chosen deal in `TabPlaces.arrayDeals`, defaulting to 0; it must lie
			// inside the list, or `get` throws.
			final int position = getIntent().getIntExtra("deal_pos", 0);
			final String menuID = TabPlaces.arrayDeals.get(position).getId();
			dateFinal = date;
			hourFinal = hour;
			
			progressBar = (ProgressBar)findViewById(R.id.progressBarTab);
			
			textRestaurant = (TextView)findViewById(R.id.textViewBookMenuRestaurant);
			textRestaurant.setText(TabPlaces.placeFound.getPlaceName());
			textPrice = (TextView)findViewById(R.id.textViewBookMenuPrice);
			textPrice.setText(TabPlaces.arrayDeals.get(position).getFinalPrice() + getResources().getString(R.string.euro));
			textPersons = (TextView)findViewById(R.id.textViewBookMenuPersons);
			textPersons.setText(dinners);
			textDate = (TextView)findViewById(R.id.textViewBookMenuDate);
			// Summary shows the readable date, a dash and the hour, for example "dateLegible -
			// 21:30".
			textDate.setText(dateLegible + " - " + hour);
			
			editName = (EditText)findViewById(R.id.editTextBookMenuContactName);
			editLastName = (EditText)findViewById(R.id.editTextBookContactLastName);
			String fullNameMe = Login.mUserMe.getName();
			String nameMe = null;
			String lastnameMe = null;
			if (fullNameMe != null) {
				// Splits at the first space, so "A B C" gives name "A" and last name "B C". A
				// single word gives that word and an empty last name.
				nameMe = fullNameMe.split(" ")[0];
				lastnameMe = fullNameMe.indexOf(" ") < 0 ? "" : fullNameMe.substring(
						fullNameMe.indexOf(" ") + 1, fullNameMe.length());
	
				editName.setText(nameMe);
				editLastName.setText(lastnameMe);
			}
			editPhone = (EditText)findViewById(R.id.editTextBookContactPhone);
			// A phone stored as the literal text "null" is treated as absent and the field stays
			// empty.
			if (Login.mUserMe.getPhone() != null && !Login.mUserMe.getPhone().equals("null"))
				editPhone.setText(Login.mUserMe.getPhone());
			editEmail = (EditText)findViewById(R.id.editTextBookContactEmail);
			editEmail.setText(Login.mUserMe.getEmail());
			
			buttonConfirmReservation = (Button)findViewById(R.id.buttonBookMenuConfirm);
			
			buttonConfirmReservation.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String name = editName.getText().toString();
					String lastname = editLastName.getText().toString();
					String phone = LauncherUtils.parseTelephoneNumber(editPhone.getText().toString());
					String email = editEmail.getText().toString();
					
					boolean nameCorrect = true;
					boolean lastNameCorrect = true;
					boolean correctPhone = true;
					boolean correctMail = true;
					
					if(name.equals("")) {
						nameCorrect = false;
					}
					if(lastname.equals("")) {
						lastNameCorrect = false;
					}
					// A null result from `parseTelephoneNumber` marks the phone as invalid.
					if(LauncherUtils.parseTelephoneNumber(phone) == null) {
						correctPhone = false;
					}
					// The email format is checked with the Apache Commons `EmailValidator`.
					if(!EmailValidator.getInstance().isValid(email)) {
						correctMail = false;
					}
					
					// Each failing group shows its own toast, so several may appear at once; the
					// request starts only when all four checks pass.
					if (!nameCorrect || !lastNameCorrect) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.registerCorrectName, Toast.LENGTH_SHORT).show();
							}
						});
					}
					if (!correctPhone) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.registerPhone, Toast.LENGTH_SHORT).show();
							}
						});
					}
					if (!correctMail) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.registerCorrectEmail, Toast.LENGTH_SHORT).show();
							}
						});
					}
					
					if(nameCorrect && lastNameCorrect && correctPhone && correctMail) {
						// Taps are ignored while an earlier `BookTable` is pending or running, so
						// repeated taps cannot send duplicate reservations.
						if (bookTable != null && bookTable.getStatus() != AsyncTask.Status.FINISHED) {
							return;
						}
						bookTable = new BookTable();
						// The argument order must match the indices `doInBackground` reads: menu
						// id, diners, date, hour, name, last name, email, phone.
						bookTable.execute(menuID, dinners, date, hour, name, lastname, email, phone);
						
						// Analytics errors are caught and printed, so logging cannot stop the
						// booking flow.
						try {
							FlurryAgent.logEvent("Pantalla reserva: confirmar reserva");
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}
			});
		}
		else {
			finish();
		}
	}
	
	/**
	 * Posts the reservation fields to the deal endpoint. It either moves on to creating an
	 * activity for the booked slot or shows a failure toast.
	 */
	private class BookTable extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Starts as "false" so that an exception is treated as a failed booking; a null reply
			// fails too.
			String response = "false";
			try {
				HashMap<String, String> datosConexion = new HashMap<String, String>();
				datosConexion.put("menu_id", params[0]);
				datosConexion.put("diners", params[1]);
				datosConexion.put("date", params[2]);
				datosConexion.put("hour", params[3]);
				datosConexion.put("name", params[4]);
				datosConexion.put("surname", params[5]);
				datosConexion.put("email", params[6]);
				datosConexion.put("phone", params[7]);
				response = Connection.postMethod("https://api.service.example/AppServer/api/deal/make_reservation", datosConexion, "POST", Prefs.get(getApplicationContext()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(View.GONE);
			// Success is any reply whose text contains "true".
			if (result != null && result.contains("true")) {
				//show the next screen
				long[] startEnd = getHourMillis(dateFinal + " " + hourFinal);
				Intent intentCreate = new Intent(getApplicationContext(), CreateActivity.class);
				intentCreate.putExtra("fromDeal", true);
				intentCreate.putExtra("timeStart", startEnd[0]);
				intentCreate.putExtra("timeEnd", startEnd[1]);
				startActivity(intentCreate);
				overridePendingTransition( R.anim.slide_in_up, R.anim.slide_out_up );
				
				Intent returnIntent = new Intent();
				Bundle bundle = new Bundle();
				// The "close" flag tells the caller that booking finished, alongside the new
				// `CreateActivity` started above.
				bundle.putBoolean("close", true);
				returnIntent.putExtras(bundle);
				// When hosted inside a parent activity, the result goes to the parent so that the
				// caller receives it.
				if (getParent() == null) {
				    setResult(Activity.RESULT_OK,returnIntent);
				} else {
				    getParent().setResult(Activity.RESULT_OK, returnIntent);
				}
				finish();
			}
			else {
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.toastCheckReservationFailure, Toast.LENGTH_SHORT).show();
					}
				});
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Parses "yyyy-MM-dd kk:mm" in the default time zone, where kk is the hour of day from 1 to
	 * 24. It returns start and end in milliseconds, with the end one hour after the start. A parse
	 * failure is printed and null is returned.
	 */
	private long[] getHourMillis(String date) {
		try {
			long[] startEnd = new long[2]; //[timeStart, timeEnd]
			//transforma los params a fecha
			SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd kk':'mm");
			Date date0 = ft.parse(date);
			
			Calendar cal = Calendar.getInstance( Locale.getDefault() );
			cal.setTime(date0);
			// `Calendar.add` rolls over the day, so a start of 23:30 gives an end of 00:30 on the
			// next date.
			cal.add(Calendar.HOUR_OF_DAY, 1);
			
			startEnd[0] = date0.getTime(); //hora inicio
			startEnd[1] = cal.getTimeInMillis(); //hora fin, 1 hora mas
			return startEnd;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
}

/*
 * Lets the user pick a party size and a date-and-hour slot for the deal held in
 * SelectMenu.dealBook. It asks the server whether that slot is free, and on a positive answer
 * opens BookMenu with the choices. onCreate fills the two spinners from the deal's person limits
 * and its parallel date and hour arrays. The accept button stores the selections in fields and
 * runs CheckReservation, whose onPostExecute reads those same fields to build the BookMenu intent.
 * A new click or onPause cancels any running check and dismisses its dialog, and a close result
 * from BookMenu also finishes this screen.
 */
package com.bridenia.mitmi.places;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CheckMenu extends Activity {
	
	private Button buttonAccept;
	private ProgressDialog progressDialog;
	/**
	 * Request code for BookMenu; onActivityResult acts only on results carrying this code.
	 */
	private int BOOK_MENU = 1002;
	
	private Spinner spinnerPersons;
	private Spinner spinnerDate;
	
	/**
	 * Index of the deal in TabPlaces.arrayDeals; its id goes into the availability URL, and the
	 * index is passed on to BookMenu as deal_pos.
	 */
	private int positionInArray;
	
	/**
	 * Set by the accept click and read later by CheckReservation.onPostExecute, so they always
	 * hold the values of the most recent click.
	 */
	private String dinners;
	private String date;
	private String hour;
	private String dateLegible;
 
	
	private CheckReservation checkReservation;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.check_menu);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		
		// The static list may be null when the process was recreated. It is restored from its
		// serialized copy in preferences, or set to an empty list so later reads don't hit null.
		if (TabPlaces.arrayDeals == null) {
			String serializedSelectedActivity = prefs.getString("TabPlaces.arrayDeals", "");
			if (!serializedSelectedActivity.equals("")) {
				TabPlaces.arrayDeals = (ArrayList) SerializeObjects.stringToObject(serializedSelectedActivity);
			} else {
				TabPlaces.arrayDeals = new ArrayList<>();
			}
		}
		
		// A missing extra and the value -1 both fall back to the first deal.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getIntExtra("deal_pos", -1) != -1) {
			positionInArray = getIntent().getIntExtra("deal_pos", 0);
		} else {
			positionInArray = 0;
		}

		
		spinnerPersons = (Spinner) findViewById(R.id.spinnerPersons);
		SpinnerAdapter adapterPerson = new SpinnerAdapter(this, R.layout.spinner_person, R.id.spinnerTextPerson, minMaxPersons(SelectMenu.dealBook.getMinPersons(), SelectMenu.dealBook.getMaxPersons()));
		adapterPerson.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPersons.setAdapter(adapterPerson);
		
		// With a minimum of 1 the list starts at "1", so index 1 preselects two diners; otherwise
		// index 0 preselects the minimum.
		if (SelectMenu.dealBook.getMinPersons() == 1) {
			spinnerPersons.setSelection(1);
		} else {
			spinnerPersons.setSelection(0);
		}
		
		spinnerDate = (Spinner) findViewById(R.id.spinnerHour);
		// Each entry joins the readable day and the hour at the same index, so spinner positions
		// match indexes into getDate() and getHour().
		SpinnerAdapter adapterDate = new SpinnerAdapter(this, R.layout.spinner_date, R.id.spinnerTextDate, getDate(SelectMenu.dealBook.getDate(), SelectMenu.dealBook.getHour()));
		adapterDate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDate.setAdapter(adapterDate);
		
		spinnerDate.setSelection(0);
		
		
		buttonAccept = (Button) findViewById(R.id.buttonAcceptCheckMenu);
		
		buttonAccept.setOnClickListener(new View.OnClickListener() {
			
			String url;
			
			@Override
			public void onClick(View v) {
				try {
					
					dinners = spinnerPersons.getSelectedItem().toString();
					// The spinner position indexes both arrays in the same order in which getDate
					// built the entries.
					hour = SelectMenu.dealBook.getHour()[spinnerDate.getSelectedItemPosition()];
					date = SelectMenu.dealBook.getDate()[spinnerDate.getSelectedItemPosition()];
					dateLegible = convertDate(SelectMenu.dealBook.getDate())[spinnerDate.getSelectedItemPosition()];
				
					// Any failure while reading the selections or building the URL, such as no
					// selection or a bad deal index, lands in the outer catch and shows the
					// failure toast.
					url = "https://api.example/Server/api/deal/check_reservation?menu_id=" + TabPlaces.arrayDeals.get(positionInArray).getId() + "&diners=" + dinners + "&date=" + date + "&hour=" + hour;
					
					// Cancels an earlier check that is still running, so two results can't each
					// open BookMenu.
					if (checkReservation != null) {
						checkReservation.cancel(true);
						checkReservation = null;
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
					
					checkReservation = new CheckReservation();
					checkReservation.execute(url);
					
					try {
						FlurryAgent.logEvent("Pantalla reserva: siguiente");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.toastCheckReservationFailure, Toast.LENGTH_SHORT).show();
				}

			}
		});
	}
	
	
	
	/**
	 * Reformats each yyyy-MM-dd string as the full weekday name, the day number and the short
	 * month name in the default locale. An entry that fails to parse stays null in the result, so
	 * indexes still line up.
	 */
	private String[] convertDate(String[] dateObject) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formatNew = new SimpleDateFormat("EEEE d MMM");
		Date date;
		
		String[] dateFinal = new String[dateObject.length];
		
		for (int i = 0; i < dateFinal.length; i++) {
			try {
				date = format.parse(dateObject[i]);
				dateFinal[i] = formatNew.format(date);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return dateFinal;
	}
	
	
	/**
	 * Builds the inclusive range as strings: min 2 and max 4 give "2", "3", "4".
	 */
	private String[] minMaxPersons(int minPersons, int maxPersons) {
		String[] minMax = new String[(maxPersons - minPersons) + 1];
		
		for(int i = 0; i < minMax.length; i++) {
			try {
				minMax[i] = String.valueOf((i + minPersons));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		return minMax;
	}
	
	/**
	 * Null arrays count as empty. The loop length comes from the dates, and each hour is read at
	 * the same index as its date, so a day and 21:00 become the readable day, a dash and 21:00.
	 */
	private String[] getDate(String[] date, String[] hour) {
		String[] dateNew;
		String[] dateFinal;

		
		if (date == null) {
			date = new String[0];
		}
		
		if (hour == null) {
			hour = new String[0];
		}
		
		dateNew = convertDate(date);
		
		dateFinal = new String[dateNew.length];
		
		for (int i = 0; i < dateFinal.length; i++) {
			dateFinal[i] = dateNew[i] + " - " + hour[i];
			
			
		}
		
		return dateFinal;
	}
	
	@Override
	protected void onPause() {
		// Stops a running check when the screen leaves the foreground, so its result can't start
		// BookMenu later.
		if (checkReservation != null) {
			checkReservation.cancel(true);
			checkReservation = null;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		super.onPause();
	}
	
	
	/**
	 * Runs the availability request off the main thread and shows a progress dialog while it
	 * waits.
	 */
	private class CheckReservation extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {		
			progressDialog = new ProgressDialog(CheckMenu.this);
			progressDialog.setTitle(R.string.checkingAvailability);
			
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... url) {
			
			// Stays empty when the request throws, and onPostExecute treats an empty reply as a
			// failed check.
			String response = "";
			
			try {
				response = Connection.getURLContent(url[0], Prefs.get(getApplicationContext()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				progressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// Any reply that contains the text true counts as available.
			if (result != null && result.contains("true")) {
				Intent intent = new Intent(getApplicationContext(), BookMenu.class);
				intent.putExtra("hour", hour);
				intent.putExtra("date", date);
				intent.putExtra("dateLegible", dateLegible);
				intent.putExtra("dinners", dinners);
				intent.putExtra("deal_pos", positionInArray);
				startActivityForResult(intent, BOOK_MENU);
			} else {
				new Handler().post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.toastCheckReservationFailure, Toast.LENGTH_SHORT).show();

					}
				});
			}
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// When BookMenu returns close=true, this screen finishes and forwards the same flag, to
		// the parent activity if it is embedded in one, so the screens behind can close too.
		if (data != null && data.getExtras() != null && requestCode == BOOK_MENU) {
			boolean closeMain = data.getExtras().getBoolean("close");
			
			if (closeMain) {
				Intent close = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("close", true);
				close.putExtras(bundle);
				
				if (getParent() == null) {
					setResult(RESULT_OK, close);
				} else {
					getParent().setResult(RESULT_OK, close);
				}
				finish();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Uses the given layout for both the closed spinner and its drop-down rows, and puts the
	 * string at each position into the given TextView.
	 */
	public class SpinnerAdapter extends ArrayAdapter<String> {
		private int layoutResourceId;
		private int textViewResourceId;
		
		private String[] objects;
		     
		public SpinnerAdapter(Context context, int layoutResourceId, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
			this.layoutResourceId = layoutResourceId;
			this.textViewResourceId = textViewResourceId;
			
			this.objects = objects;
		}
		 
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		 
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			// Inflates a new row on every call; convertView is not reused.
			View row = inflater.inflate(layoutResourceId, parent, false);
			TextView label = (TextView) row.findViewById(textViewResourceId);
			label.setText(objects[position]);
			 
			return row;
		}
	}
}

/*
 * Shows one deal from TabPlaces.arrayDeals, chosen by the "deals_pos" intent extra, and rebuilds
 * that shared list from default shared preferences when it is null. Tapping the book button runs
 * CheckReservation, which fetches this deal's details in the background. Its result goes through
 * dealParser into the static dealBook, and on success CheckMenu is opened for the same position.
 * When CheckMenu returns close=true, the close flag is passed up to the parent activity, or to
 * this one, and the screen finishes. onPause cancels any request still in flight.
 */
package com.bridenia.mitmi.places;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Deals;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectMenu extends Activity {

	/**
	 * Replaced by dealParser once the response is valid JSON; fields absent from the response keep
	 * whatever a new Deals holds by default.
	 */
	public static Deals dealBook;

	private CheckReservation checkReservation;
	private TextView textMenuName, textMenuContent, textMenuPrice, textMenuProvider, textMenuDiscount;
	private Button buttonBook;
	private ProgressBar progressBar;
	private int positionInArray;
	/**
	 * Request code that onActivityResult matches to recognise results coming back from CheckMenu.
	 */
	private int CHECK_MENU = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_menu);

		// A missing extra reads as -1, so a launch without "deals_pos" falls through to finish().
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getIntExtra("deals_pos", -1) != -1) {

			final int position = getIntent().getIntExtra("deals_pos", 0);
			positionInArray = position;

			progressBar = (ProgressBar) findViewById(R.id.progressBarTab);		

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			// The shared list is rebuilt only when the static is null; an empty stored string
			// yields an empty list.
			if (TabPlaces.arrayDeals == null){
				String serializedSelectedActivity = prefs.getString("TabPlaces.arrayDeals", "");			
				if (serializedSelectedActivity.equals(""))
					TabPlaces.arrayDeals =  new ArrayList<Deals>();				
				else
					TabPlaces.arrayDeals =  (ArrayList<Deals>) SerializeObjects.stringToObject(serializedSelectedActivity);
			}

			textMenuName = (TextView) findViewById(R.id.textViewSelectMenuName);
			textMenuName.setText(TabPlaces.arrayDeals.get(position).getName());

			textMenuContent = (TextView) findViewById(R.id.textViewSelectMenuContent);
			// The description is parsed as HTML, so markup in it is rendered rather than shown
			// literally.
			textMenuContent.setText(Html.fromHtml(TabPlaces.arrayDeals.get(position).getDescription()));
			
			textMenuPrice = (TextView) findViewById(R.id.textViewSelectMenuPrice);
			textMenuPrice.setText(TabPlaces.arrayDeals.get(position).getFinalPrice() + getResources().getString(R.string.euro));

			textMenuDiscount = (TextView) findViewById(R.id.textViewSelectMenuDiscount);
			textMenuDiscount.setText(TabPlaces.arrayDeals.get(position).getDiscount() + "%");

			textMenuProvider = (TextView) findViewById(R.id.textViewSelectMenuProvider);
			textMenuProvider.setText(TabPlaces.arrayDeals.get(position).getSource());
			
			buttonBook = (Button) findViewById(R.id.buttonSelectMenuBook);
			buttonBook.setOnClickListener(new View.OnClickListener() {							
				@Override
				public void onClick(View v) {														
					// Any earlier request is cancelled first, so repeated taps leave only the
					// newest check running.
					if (checkReservation != null){
						checkReservation.cancel(true);
						checkReservation = null;
					}
					checkReservation = new CheckReservation();
					checkReservation.execute(position);
					// An analytics failure is caught here so it cannot interrupt the booking flow.
					try { 			
						FlurryAgent.logEvent("Pantalla info oferta: hacer reserva");	        
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		else
			finish();
	}

	private class CheckReservation extends AsyncTask <Integer, Void, String>{

		@Override
		protected void onPostExecute(String dataCheck) {
			//set invisible the progressBarTab animation
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);

			// doInBackground returns "" after any failure, and new JSONObject("") throws, so a
			// failed request never opens CheckMenu.
			if (dealParser(dataCheck)){
					Intent intent = new Intent (getApplicationContext(), CheckMenu.class);
					// The key here is "deal_pos", not the "deals_pos" key this activity reads.
					intent.putExtra("deal_pos", positionInArray);
					startActivityForResult(intent, CHECK_MENU);

			}
			super.onPostExecute(dataCheck);
		}

		@Override
		protected void onPreExecute() {
			//set visible the progressBarTab animation
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... dealPosition) {

			String url = null;
			String data = "";

			try {
				// Produces a two-digit day, two-digit month and four-digit year separated by
				// dashes, for example 07-11-2023.
				DateFormat formatter = new SimpleDateFormat("dd'-'MM'-'yyyy");
				String s = formatter.format(System.currentTimeMillis());

				// The query combines the found place's ID, the deal's ID, today's date and the
				// deal's source.
				url = "https://deals-api.example/AppServer/api/place/" + TabPlaces.placeFound.getPlaceID() + "/deal_info" + 
						"?deal_id=" + TabPlaces.arrayDeals.get(dealPosition[0]).getId() + "&start_date=" + s +	"&source=" + TabPlaces.arrayDeals.get(dealPosition[0]).getSource();
				// Any exception, including one from building the URL, leaves data as "".
				data = Connection.getURLContent(url, Prefs.get(getApplicationContext()));

			} catch (Exception e) {
				e.printStackTrace();
			}			
			return data;
		}
	}

	private boolean dealParser(String dataBook){
		boolean isDone = false;

		try {
			JSONObject objectDeal = new JSONObject(dataBook);			

			dealBook =  new Deals();

			if (objectDeal.has("name"))
				dealBook.setName(objectDeal.getString("name"));

			if (objectDeal.has("id"))
				dealBook.setId(objectDeal.getString("id"));

			if (objectDeal.has("minPersons"))
				dealBook.setMinPersons(objectDeal.getInt("minPersons"));

			if (objectDeal.has("maxPersons"))
				dealBook.setMaxPersons(objectDeal.getInt("maxPersons"));

			if (objectDeal.has("forGroups"))
				dealBook.setForGroups(objectDeal.getBoolean("forGroups"));

			if (objectDeal.has("originalPrice"))
				dealBook.setOriginalPrice(objectDeal.getString("originalPrice"));

			if (objectDeal.has("discount")){
				String discountSplitted = objectDeal.getString("discount");
				// Trims a trailing ".0", so "15.0" becomes "15" while "15.5" is unchanged.
				if (discountSplitted != null && discountSplitted.endsWith(".0")){
					discountSplitted = discountSplitted.substring(0, discountSplitted.length()-2);
				}
				dealBook.setDiscount(discountSplitted);
			}

			if (objectDeal.has("finalPrice")){
				String finalPriceSplitted = objectDeal.getString("finalPrice"); // hay alguno que trae 20.0 en lugar de 20 
				if (finalPriceSplitted != null && finalPriceSplitted.endsWith(".0")){
					finalPriceSplitted = finalPriceSplitted.substring(0, finalPriceSplitted.length()-2);
				}
				dealBook.setFinalPrice(finalPriceSplitted);
			}

			if (objectDeal.has("timeAvailability")){

				JSONArray arrayDeals = objectDeal.getJSONArray("timeAvailability");
				// Both arrays are sized to the slot count. A slot without date or hour stays null,
				// and an exception in one slot skips only that slot.
				dealBook.setDate(new String[arrayDeals.length()]);
				dealBook.setHour(new String[arrayDeals.length()]);				
				for(int i = 0; i < arrayDeals.length(); i++) {
					try {
						JSONObject objects = arrayDeals.getJSONObject(i);

						if (objects.has("date"))
							dealBook.setDate(i, objects.getString("date"));

						if (objects.has("hour"))
							dealBook.setHour(i, objects.getString("hour"));

					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			}		
			// Success needs only a parsable top-level object, so a response with none of the
			// expected keys still returns true.
			isDone = true;


		} catch (Exception e) {
			e.printStackTrace();
		}

		return isDone;
	}

	@Override
	protected void onPause() {

		// A cancelled AsyncTask does not call onPostExecute, so a reply arriving after the pause
		// cannot start CheckMenu.
		if (checkReservation != null) {
			checkReservation.cancel(true);
			checkReservation = null;
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		
		if (data != null && data.getExtras() != null && requestCode == CHECK_MENU){	
			
			
			// getBoolean returns false when "close" is absent, so only an explicit true closes
			// this screen.
			boolean shouldClose = data.getExtras().getBoolean("close");
			
			if (shouldClose){
				Intent dataMainTab = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("close", true);
				dataMainTab.putExtras(bundle);
				// When embedded in a parent activity, the result is set on the parent so the close
				// request reaches whoever started that parent.
				if (this.getParent() == null)
					this.setResult(Activity.RESULT_OK, dataMainTab);
				else
					this.getParent().setResult(Activity.RESULT_OK, dataMainTab);				
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}

/*
 * Lets the user choose when a plan happens, either from a spinner of nine relative periods or
 * through a separate exact-date screen, and hands the choice back in one of several ways depending
 * on intent flags. Spinner labels are turned into fixed codes by getCategory, and getCategoryName
 * turns codes back into labels. On accept, fromEditPlan and futureCheckin return the code and the
 * current epoch seconds in a result intent. Otherwise a normal plan writes into the shared static
 * CreateActivity.activityCreated, while a proposal sends a PUT through the EditTime background
 * task. The exact-date screen's result arrives in onActivityResult and is routed by the same
 * flags.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Activities;
import com.bridenia.mitmi.auxClases.SerializeObjects;
import com.bridenia.mitmi.c2dm.Prefs;

import java.util.HashMap;
import java.util.TimeZone;

/**
 * Pantalla donde el usuario selecciona cuando se va a celebrar su plan/actividad.
 *
 */
public class ActivityWhenSelection extends Activity {

	/**
	 * The current EditTime task; any earlier one is cancelled before a new one starts, so only the
	 * latest request shows its dialog and finishes the screen.
	 */
	private EditTime editTime;
	private Spinner spinnerActivityWhere;
	private Button buttonSelectSpecificHour;
	private Button buttonAccept;
	/**
	 * Code produced by getCategory for the spinner choice, e.g. "ESTA_TARDE"; null until the
	 * spinner listener first fires.
	 */
	private String hourSelected;
	/**
	 * Static and only assigned when the intent has extras, so without extras it keeps the value
	 * left by an earlier instance.
	 */
	public static boolean futureCheckin = false;
	private boolean fromProposal;
	private String activityID;
	private boolean fromEditPlan;
	private boolean editActivity;
	/**
	 * Request code for ActivityWhen, matched in onActivityResult.
	 */
	private final int ACTIVITY_WHEN = 654;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow();
		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_when_selection);
		
		// Restores the shared draft from preferences, or creates an empty one, so the later
		// setters and getters on it need no null check.
		if ((CreateActivity.activityCreated == null)) {
			String serliazedActivityCreated = Prefs.get(this).getString("CreateActivity.activityCreated", "");
	    	if (!serliazedActivityCreated.equals("")) CreateActivity.activityCreated = (Activities) SerializeObjects.stringToObject(serliazedActivityCreated);
	    	else CreateActivity.activityCreated = new Activities();
		}
		
		// With no extras every flag stays false and activityID stays null, which selects the plain
		// create path on accept.
		if (getIntent() != null && getIntent().getExtras() != null) {
			editActivity = getIntent().getBooleanExtra("editActivity", false);
			fromProposal = getIntent().getBooleanExtra("fromProposal", false);
			activityID = getIntent().getStringExtra("activityID");
			futureCheckin = getIntent().getBooleanExtra("futureCheckin", false);
			fromEditPlan = getIntent().getBooleanExtra("fromEditPlan", false);
		}
		
		// Array order gives spinner positions 0–8; getCategory matches by label text, so two
		// labels with the same text would both map to the first match.
		final String[] categories = new String[]{
    			this.getResources().getString(R.string.whenNow), 
    			this.getResources().getString(R.string.whenOneHour), 
    			this.getResources().getString(R.string.whenThisMorning), 
    			this.getResources().getString(R.string.whenThisAfternoon), 
    			this.getResources().getString(R.string.whenThisNight), 
    			this.getResources().getString(R.string.whenTomorrowMorning), 
    			this.getResources().getString(R.string.whenTomorrowAfternoon), 
    			this.getResources().getString(R.string.whenTomorrowNight), 
    			this.getResources().getString(R.string.whenThisWeekend)
            };
		
		
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_when, categories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
		spinnerActivityWhere = (Spinner) findViewById(R.id.spinnerActivityWhen);
		spinnerActivityWhere.setAdapter(adapter);
		spinnerActivityWhere.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// E.g. pos 2 is the whenThisMorning label, which getCategory maps to
				// "ESTA_MANANA".
				if (pos >= 0 && pos < categories.length) hourSelected = getCategory(categories[pos]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		// Preselects the first entry, whose code is "AHORA".
		spinnerActivityWhere.setSelection(0);
		
		buttonSelectSpecificHour = (Button) findViewById(R.id.buttonActivityWhenDate);
		buttonSelectSpecificHour.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Passes on the edit flags so ActivityWhen knows the context; its answer returns
				// through onActivityResult with ACTIVITY_WHEN.
				Intent intent = new Intent(getApplicationContext(), ActivityWhen.class);
				if (editActivity) intent.putExtra("editActivity", true);
				if (fromEditPlan) intent.putExtra("fromEditPlan", true);
				startActivityForResult(intent, ACTIVITY_WHEN);
			}
			
		});
		
		buttonAccept = (Button) findViewById(R.id.buttonAcceptActivityWhen);
		buttonAccept.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The flags are checked in order, so fromEditPlan wins over futureCheckin, and
				// both win over the proposal check. Start is in seconds, e.g. 1700000000123 ms /
				// 1000 = 1700000000.
				if (fromEditPlan) {
					Intent resultIntent = new Intent();
				    resultIntent.putExtra("dateInterval", hourSelected);
				    resultIntent.putExtra("startDate", System.currentTimeMillis() / 1000);
				    setResult(Activity.RESULT_OK, resultIntent);
				    finish();
					return;
				}
				
				if (futureCheckin) {
		    		final Intent resultIntent = new Intent();
	    			final Bundle bundle = new Bundle();
	    			bundle.putString("dateInterval", hourSelected);
	    			bundle.putLong("startDate", System.currentTimeMillis() / 1000);
	    			resultIntent.putExtras(bundle);
	    			// When this screen runs embedded in a parent activity, the result must be set
	    			// on the parent for the caller to receive it.
	    			if (getParent() == null) setResult(Activity.RESULT_OK, resultIntent);
	        		else getParent().setResult(Activity.RESULT_OK, resultIntent);
	        		finish();
		    		return;
		    	}
		    	
		    	// A new plan only updates the shared draft and returns RESULT_OK with no data; the
		    	// caller reads the draft.
		    	if (!fromProposal) {
		    		CreateActivity.activityCreated.setDateInterval(hourSelected);
		        	CreateActivity.activityCreated.setStart(System.currentTimeMillis() / 1000);
		        	if (getParent() == null) ActivityWhenSelection.this.setResult(RESULT_OK);
		        	else getParent().setResult(RESULT_OK);
		        	finish();
		    	} else {
		    		// Cancels a request still in flight so two PUTs never race to finish the
		    		// screen.
		    		if (editTime != null) {
		    			editTime.cancel(true);
		    			editTime = null;
		    		}
		    		editTime = new EditTime();
		    		// Only two parameters, so doInBackground leaves out date_end.
		    		editTime.execute(new String[]{hourSelected, String.valueOf(System.currentTimeMillis()/1000)});
		    	}
				
			}
			
		});
	}
	
	/**
	 * Maps a displayed label to its server code by comparing against each resource string; null or
	 * unknown labels give "".
	 */
	private String getCategory(String category){
		String finalCategory = "";
		
		if (category != null) {
			if (category.equals(this.getResources().getString(R.string.whenNow))){
				finalCategory = "AHORA";
			}else if (category.equals(this.getResources().getString(R.string.whenOneHour))){
				finalCategory = "UNA_HORA";
			}else if (category.equals(this.getResources().getString(R.string.whenThisMorning))){
				finalCategory = "ESTA_MANANA";
			}else if (category.equals(this.getResources().getString(R.string.whenThisAfternoon))){
				finalCategory = "ESTA_TARDE";
			}else if (category.equals(this.getResources().getString(R.string.whenThisNight))){
				finalCategory = "ESTA_NOCHE";
			}else if (category.equals(this.getResources().getString(R.string.whenTomorrowMorning))){
				finalCategory = "MANANA_MANANA";
			}else if (category.equals(this.getResources().getString(R.string.whenTomorrowAfternoon))){
				finalCategory = "MANANA_TARDE";
			}else if (category.equals(this.getResources().getString(R.string.whenTomorrowNight))){
				finalCategory = "MANANA_NOCHE";
			}else if (category.equals(this.getResources().getString(R.string.whenThisWeekend))){
				finalCategory = "FIN_DE_SEMANA";
			}
		}
		return finalCategory;
	}
	
	/**
	 * Inverse of getCategory; a null or unknown code gives "".
	 */
	public static String getCategoryName(String category, Context context){
		String finalCategory = "";
		
		if (category != null) {
			if (category.equals("AHORA")){
				finalCategory = context.getResources().getString(R.string.whenNow);
			}else if (category.equals("UNA_HORA")){
				finalCategory = context.getResources().getString(R.string.whenOneHour);
			}else if (category.equals("ESTA_MANANA")){
				finalCategory = context.getResources().getString(R.string.whenThisMorning);
			}else if (category.equals("ESTA_TARDE")){
				finalCategory = context.getResources().getString(R.string.whenThisAfternoon);
			}else if (category.equals("ESTA_NOCHE")){
				finalCategory = context.getResources().getString(R.string.whenThisNight);
			}else if (category.equals("MANANA_MANANA")){
				finalCategory = context.getResources().getString(R.string.whenTomorrowMorning);
			}else if (category.equals("MANANA_TARDE")){
				finalCategory = context.getResources().getString(R.string.whenTomorrowAfternoon);
			}else if (category.equals("MANANA_NOCHE")){
				finalCategory = context.getResources().getString(R.string.whenTomorrowNight);
			}else if (category.equals("FIN_DE_SEMANA")){
				finalCategory = context.getResources().getString(R.string.whenThisWeekend);
			}
		}
		return finalCategory;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or foreign results skip all branches, so the screen stays open.
		if (requestCode == ACTIVITY_WHEN && resultCode == RESULT_OK) {
			// For plan editing, start and end are forwarded (0 when absent) without a
			// dateInterval.
			if (data != null && data.getExtras() != null && fromEditPlan) {
				Intent resultIntent = new Intent();
				long startDate = data.getLongExtra("startDate", 0);
			    resultIntent.putExtra("startDate", startDate);
			    long endDate = data.getLongExtra("endDate", 0);
			    resultIntent.putExtra("endDate", endDate);
			    setResult(Activity.RESULT_OK, resultIntent);
			    finish();
			} else if (data != null && data.getExtras() != null && data.getBooleanExtra("fromFuture", false)) {
	    		final Intent resultIntent = new Intent();
    			final Bundle bundle = new Bundle();
    			bundle.putLong("startDate", data.getLongExtra("startDate", 0));
    			bundle.putLong("endDate", data.getLongExtra("endDate", 0));
    			resultIntent.putExtras(bundle);
    			if (getParent() == null) setResult(Activity.RESULT_OK, resultIntent);
        		else getParent().setResult(Activity.RESULT_OK, resultIntent);
        		finish();
			}

    		else if (data != null && data.getExtras() != null && data.getBooleanExtra("edit", false)) {
    			// Sends a null interval plus the start and end held in the shared draft, so the
    			// PUT carries date_end.
    			if (editTime != null) {
	    			editTime.cancel(true);
	    			editTime = null;
	    		}
	    		editTime = new EditTime();
	    		editTime.execute(new String[]{null, String.valueOf(CreateActivity.activityCreated.getStart()),String.valueOf(CreateActivity.activityCreated.getEnd()) });
    		} else {
	    		// Any other successful result returns RESULT_OK with no data.
	    		if (getParent() == null) ActivityWhenSelection.this.setResult(RESULT_OK);
	    		else getParent().setResult(RESULT_OK);
	    		finish();
    		}
		}
		
    	// Runs for every result, including ones handled above.
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
	 * Edicion de la hora del plan en el servidor, mostrando un diálogo de progreso mientras tanto.
	 *
	 */
	private class EditTime extends AsyncTask<String, Void, String>{

		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ActivityWhenSelection.this);
            progressDialog.setMessage(getResources().getString(R.string.toastEditPlan));
            // Not cancelable, so the user cannot dismiss the dialog while the request runs.
            progressDialog.setCancelable(false);
            // A failure to show the dialog is only printed; the request still goes ahead.
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
	        super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HashMap<String, String> parameters = new HashMap<String, String>();
				// params[0] is null on the exact-date edit path, so date_interval is then mapped
				// to null.
				parameters.put("date_interval", params[0]);
				parameters.put("date_ini", params[1]);
				// Only the three-parameter call from onActivityResult supplies an end date.
				if (params.length > 2) parameters.put("date_end", params[2]);

				// Enviamos el timezone por defecto del dispositivo del usuario.
				TimeZone tz = TimeZone.getDefault();
				// Sends the zone ID, e.g. "Europe/Madrid", not an offset.
				parameters.put("timezone", tz.getID());
				
				// PUT to the activity resource named by activityID; any exception yields null,
				// which onPostExecute reports as a connection problem.
				return Connection.postMultiPart("https://api.example/server/api/activity/"+ activityID, parameters, "PUT", getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any non-null response counts as success; on failure the screen stays open so the
            // user can retry.
            if (result != null) {
				Toast.makeText(getApplicationContext(), R.string.toastEditPlanDone, Toast.LENGTH_SHORT).show();
				if (getParent() == null) ActivityWhenSelection.this.setResult(RESULT_OK);
				else getParent().setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(result);
		}
	}
}

/*
 * Each edit of the search field starts a SearchCity task and cancels the one before it. The task
 * fetches city predictions for the trimmed text in the background. On the UI thread it refills two
 * parallel lists, names and references, which share indexes, and the adapter shows names. Tapping
 * row i returns names[i] and references[i] to the caller and closes the screen.
 */
package com.bridenia.mitmi.friends;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.c2dm.Prefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up the user's city as it is typed (Google Places autocomplete, cities only) and hands the
 * chosen one back as "hometown_name" and its place reference as "hometown_reference".
 */
public class AutocompleteCity extends Activity implements TextWatcher {

	private static final String URL_AUTOCOMPLETE = "https://maps.googleapis.com/maps/api/place/autocomplete/json?types=(cities)&sensor=true&key=YOUR_GOOGLE_API_KEY&input=";

	/**
	 * Index i here and index i in references describe the same prediction. The two lists are only
	 * changed together, in onPostExecute, so a tapped position points to the same city in both.
	 */
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String> references = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private SearchCity searchCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autocomplete_city);
		((EditText) findViewById(R.id.editTextAutocompleteCity)).addTextChangedListener(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		ListView list = (ListView) findViewById(R.id.listViewAutocompleteCity);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.putExtra("hometown_name", names.get(position));
				result.putExtra("hometown_reference", references.get(position));
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Cancelling stops an older, slower request from overwriting the list after a newer one. A
		// cancelled AsyncTask does not reach onPostExecute.
		if (searchCity != null)
			searchCity.cancel(true);
		searchCity = new SearchCity();
		searchCity.execute(s.toString().trim());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private class SearchCity extends AsyncTask<String, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... input) {
			try {
				// Empty input makes no request and falls through to an empty array, which clears
				// the list. A failed request, or a reply without "predictions", does the same.
				if (input[0].length() > 0)
					return new JSONObject(Connection.getURLContent(URL_AUTOCOMPLETE + Uri.encode(input[0]),
							Prefs.get(getApplicationContext()))).getJSONArray("predictions");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new JSONArray();
		}

		@Override
		protected void onPostExecute(JSONArray predictions) {
			names.clear();
			references.clear();
			for (int i = 0; i < predictions.length(); i++) {
				JSONObject city = predictions.optJSONObject(i);
				names.add(city.optString("description"));
				references.add(city.optString("reference"));
			}
			adapter.notifyDataSetChanged();
		}
	}
}

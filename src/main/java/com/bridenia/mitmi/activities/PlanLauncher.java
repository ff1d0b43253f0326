/*
 * Opens one plan from the "activityID" string extra. onCreate starts a LaunchPlan task, which
 * fetches the plan's info from the server in the background and passes the response and identifier
 * to TabActivities.getActivityInfo. When the task ends, ActivityInfo is opened only if a response
 * arrived and TabActivities.selectedActivity is set; otherwise a connection-problem toast is
 * shown. This activity finishes in both cases.
 */
package com.bridenia.mitmi.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.bridenia.mitmi.Connection;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.c2dm.Prefs;

public class PlanLauncher extends Activity {

	private LaunchPlan launchPlan;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Check if the activity identifier exists.
		if (getIntent().hasExtra("activityID")) {

			// Set content view.
			setContentView(R.layout.initial_background);

			String activityID = getIntent().getStringExtra("activityID");

			if (activityID != null) {

				if (launchPlan != null) {

					launchPlan.cancel(true);
					launchPlan = null;
				}

				launchPlan = new LaunchPlan();
				launchPlan.execute(activityID);
			}
		}
		else {

			// Without the extra, the activity closes before any layout is set.
			finish();
			return;
		}
	}

	/**
	 * Async Task to load the plan information.<BR>
	 * <BR>
	 */
	private class LaunchPlan extends AsyncTask<String, Void, String> {

		/**
		 * Initial configuration.<BR>
		 * <BR>
		 * @param params - Activity identifier.
		 * @return URL response (result).
		 */
		@Override
		protected String doInBackground(String... params) {

			String result = null;

			try {

				String URL = "https://api-server.example/AppServer/api/activity/" + params[0] + "/info";

				result = Connection.getURLContent(URL, Prefs.get(getApplicationContext()));

				if (result != null) {

					// Runs on the background thread and is reached only for a non-null response.
					TabActivities.getActivityInfo(result, getApplicationContext(), params[0]);
				}
			}
			catch (Exception e) {

				e.printStackTrace();
				// Any exception, including one from getActivityInfo, nulls the result so
				// onPostExecute takes the toast path.
				result = null;
			}

			return result;
		}

		/**
		 * After completing the background task.<BR>
		 * <BR>
		 * @param result - Server response.
		 */
		@Override
		protected void onPostExecute(String result) {

			if (result != null && TabActivities.selectedActivity != null) {

				Intent intent = new Intent(getApplicationContext(), ActivityInfo.class);
				startActivity(intent);

				PlanLauncher.this.finish();
			}
			else {

				Toast.makeText(getApplicationContext(), R.string.connectionProblem, Toast.LENGTH_SHORT).show();
				PlanLauncher.this.finish();
			}

			super.onPostExecute(result);
		}
	}
}

/*
 * Counts app launches in shared preferences and, once both a launch threshold and a day threshold
 * since the stored first-launch time are reached, shows a dialog inviting the user to add friends.
 * Either button stores a delay flag, adds five days and five launches to the thresholds, and
 * resets the first-launch time. The launch counter itself is never reset here.
 */
package com.bridenia.mitmi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridenia.mitmi.friends.AddFriends;

public class FriendAdder {

    private final static int DAYS_UNTIL_PROMPT = 1;
    private final static int DAYS_OF_DELAY = 5;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    public static void friendAdder(final Context mContext) {
	SharedPreferences prefs = mContext.getSharedPreferences("apprater",
	        0);
	final SharedPreferences.Editor editor = prefs.edit();

	// Increment launch counter
	long launch_count = prefs.getLong("launch_count", 0) + 1;

	// Adding delay
	long days_until_prompt = DAYS_UNTIL_PROMPT;
	long launches_until_prompt = LAUNCHES_UNTIL_PROMPT;
	// With the delay stored, the thresholds become 3+5=8 launches and 1+5=6 days, while
	// launch_count keeps counting from its old value.
	if (prefs.getBoolean("delay", false)) {
	    launches_until_prompt = launches_until_prompt
		    + prefs.getInt("delayLaunches", 0);
	    days_until_prompt = days_until_prompt
		    + prefs.getInt("delayDay", 0);
	}
	editor.putLong("launch_count", launch_count);

	// Get date of first launch
	Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
	// Zero marks an unset first-launch time, so the current time is stored and the day count
	// starts from this launch.
	if (date_firstLaunch == 0) {
	    date_firstLaunch = System.currentTimeMillis();
	    editor.putLong("date_firstlaunch", date_firstLaunch);
	}

	// Wait at least n days before opening
	if (launch_count >= launches_until_prompt) {
	    // Days are converted to milliseconds; with a 6-day threshold the dialog waits 518,400,000
	    // ms after the stored time.
	    if (System.currentTimeMillis() >= date_firstLaunch
		    + (days_until_prompt * 24 * 60 * 60 * 1000)) {
		showRateDialog(mContext, editor);
	    }
	}

	// Saves the incremented counter; button clicks later commit again through the same editor.
	editor.commit();
    }

    public static void showRateDialog(final Context mContext,
	    final SharedPreferences.Editor editor) {
	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
	        mContext);
	alertDialog.setMessage(R.string.perodicallyAddFriends);
	alertDialog.setPositiveButton(R.string.perodicallyAddFriendsButtonYes,
	        new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int id) {
			    Intent goToAddFriends = new Intent(mContext,
				    AddFriends.class);
			    mContext.startActivity(goToAddFriends);
			    if (editor != null) {
				editor.putBoolean("delay", true);
				editor.putInt("delayDay", DAYS_OF_DELAY);
				// The launch delay reuses DAYS_OF_DELAY, so it adds five launches.
				editor.putInt("delayLaunches", DAYS_OF_DELAY);
				editor.putLong("date_firstlaunch",
				        System.currentTimeMillis());
				editor.commit();
			    }
			    try {
				dialog.dismiss();
			    } catch (Exception e) {
				e.printStackTrace();
			    }
		        }
		    });
	alertDialog.setNegativeButton(R.string.perodicallyAddFriendsButtonNo,
	        new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int id) {
			    try {
				if (editor != null) {
				    editor.putBoolean("delay", true);
				    editor.putInt("delayDay", DAYS_OF_DELAY);
				    editor.putInt("delayLaunches", DAYS_OF_DELAY);
				    editor.putLong("date_firstlaunch",
					    System.currentTimeMillis());
				    editor.commit();
				}
				dialog.dismiss();
			    } catch (Exception e) {
				e.printStackTrace();
			    }
		        }
		    });
	// Cancelling stores no delay, so the dialog returns on the next launch.
	alertDialog.setCancelable(true);

	AlertDialog alert = alertDialog.create();
	try {
	    // Failures from show() are caught and printed so the launch path continues.
	    alert.show();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}

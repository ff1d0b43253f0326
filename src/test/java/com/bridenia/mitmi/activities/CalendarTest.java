/*
 * Checks that choosing the calendar option when going to a plan writes an event into the device
 * calendar. DeviceCalendar is registered under the com.android.calendar authority: its query
 * reports one calendar for the calendars path, and its insert keeps each event in a static list
 * that the test reads back. The plan is reached through ActivityInfoTest.open and tab, so that
 * class's static tabs field is shared.
 */
package com.bridenia.mitmi.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;

import com.bridenia.mitmi.ChooseCalendar;
import com.bridenia.mitmi.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class CalendarTest extends PlansTestBase {

	/** The device's calendar: one calendar, and the events added to it. */
	public static class DeviceCalendar extends ContentProvider {
		/**
		 * Static so the test can read what the app inserted; nothing shown clears it, so get(0) is
		 * the first insert made in the process.
		 */
		static final List<ContentValues> events = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// addRow needs one value per projection column, so a calendars query must ask for
			// exactly two columns, here filled with 7 and Personal; other paths get an empty
			// cursor.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getPath().equals("/calendars")) {
				cursor.addRow(new Object[] { "7", "Personal" });
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			events.add(values);
			// Returns the given uri with the 1-based count of events appended, so the first insert
			// yields a uri ending in 1.
			return Uri.withAppendedPath(uri, String.valueOf(events.size()));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void addsAPlanToTheCalendar() throws Exception {
		// The provider is registered before any screen queries the calendar.
		Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
		JSONObject host = newUser("Host Eight");
		JSONObject guest = newUser("Guest Eight");
		String plan = createPlan(host, "Concert", "date_ini", seconds(7200), "date_end", seconds(10800), "user_ids", guest.getString("id"));
		signIn(guest);

		Activity info = ActivityInfoTest.tab(ActivityInfoTest.open("Concert"), 0);
		info.findViewById(R.id.buttonTabActivityInfoGo).performClick();
		// The positive button leads to the calendar chooser, started as the next activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] calendar = new Intent[1];
		await(() -> (calendar[0] = shadowOf(context()).getNextStartedActivity()) != null);
		ChooseCalendar choose = Robolectric.buildActivity(ChooseCalendar.class, calendar[0]).setup().get();
		ListView calendars = (ListView) choose.findViewById(R.id.listViewChooseCalendar);
		await(() -> calendars.getChildCount() == 1);
		// Clicking the only row, at position 0, picks calendar 7, whose event is checked below.
		calendars.performItemClick(calendars.getChildAt(0), 0, 0);

		ContentValues event = DeviceCalendar.events.get(0);
		assertEquals("7", event.getAsString("calendar_id"));
		assertEquals("Concert", event.getAsString("title"));
		// The backend holds times in seconds and the event in milliseconds, hence the factor of
		// 1000.
		assertEquals(backend.table("plans").get(plan).getLong("dateStart") * 1000, (long) event.getAsLong("dtstart"));
		assertEquals(backend.table("plans").get(plan).getLong("dateEnd") * 1000, (long) event.getAsLong("dtend"));
	}
}

/*
 * Queries the calendar provider for each calendar's id and display name, lists the names, and on a
 * tap inserts one event from the intent's extras into the tapped calendar, then closes. The
 * calendars and names lists are filled in the same order, so a list position picks its calendar.
 * Without any calendar the screen shows a message and closes before a list is set up.
 */
package com.bridenia.mitmi;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bridenia.mitmi.auxClases.CalendarArray;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Adds a plan to one of the device's calendars: lists the calendars and, on a tap, writes the
 * event from the extras "beginTime" and "endTime" (long, milliseconds), "title" and
 * "eventLocation".
 */
public class ChooseCalendar extends Activity {

	private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

	/**
	 * Filled once in onCreate in cursor order; index i is the calendar shown on row i.
	 */
	private ArrayList<CalendarArray> calendars = new ArrayList<CalendarArray>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_calendar);

		// Column 0 is the id and column 1 the display name, read by index below; a null cursor is
		// handled as no calendars.
		Cursor cursor = getContentResolver().query(CALENDARS, new String[] {"_id", "calendar_displayName"}, null, null, null);
		ArrayList<String> names = new ArrayList<String>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CalendarArray calendar = new CalendarArray();
				calendar.setCalendarID(cursor.getString(0));
				calendar.setCalendarName(cursor.getString(1));
				calendars.add(calendar);
				names.add(calendar.getCalendarName());
			}
			cursor.close();
		}
		// Reached with an empty list or a null cursor alike; nothing is inserted.
		if (calendars.isEmpty()) {
			Toast.makeText(this, R.string.textNoCalendar, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		ListView list = (ListView) findViewById(R.id.listViewChooseCalendar);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes calendars directly because names was built alongside it.
				addEvent(calendars.get(position));
			}
		});
	}

	private void addEvent(CalendarArray calendar) {
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendar.getCalendarID());
		event.put("title", getIntent().getStringExtra("title"));
		event.put("eventLocation", getIntent().getStringExtra("eventLocation"));
		// A missing beginTime or endTime extra gives 0, the epoch, since getLongExtra falls back
		// to its default.
		event.put("dtstart", getIntent().getLongExtra("beginTime", 0));
		event.put("dtend", getIntent().getLongExtra("endTime", 0));
		// The event's zone is the device's current default zone id.
		event.put("eventTimezone", TimeZone.getDefault().getID());
		// insert answers the new event's uri, or null when the provider refuses it; the screen
		// closes after the toast either way.
		Uri added = getContentResolver().insert(EVENTS, event);
		Toast.makeText(this, added != null ? R.string.textAddedToCalendar : R.string.textCalendarNotAdded, Toast.LENGTH_LONG).show();
		finish();
	}
}

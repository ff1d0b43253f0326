/*
 * Robolectric tests of the check-in and proposal screen that the feed's arc menu opens, with a
 * fake device calendar registered before each test so the app's calendar queries and inserts have
 * a database to use. Each test opens FutureCheckinActivity either from an intent the feed starts
 * or from one built with the extras another screen would pass, answers the screens it starts with
 * receiveResult, then saves. The outcome is checked on the plan that myPlan() finds on the
 * backend, on the result code, and in the feed once the feed gets the result of the screen it
 * started.
 */
package com.bridenia.mitmi.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.ChooseCalendar;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.ActivityWhenSelection;
import com.bridenia.mitmi.activities.ActivityWhereNew;
import com.bridenia.mitmi.activities.TabActivityWho;
import com.bridenia.mitmi.friends.ChoosePicture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Check-ins and proposals from the feed's arc menu: saved on the backend and shown in the feed. */
public class FutureCheckinTest extends AppTestBase {

	/** The device's calendar: tables "events" and "calendars" that the app queries by SQL. */
	public static class Calendar extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) gives an in-memory database, one per provider instance, so
		 * each test starts with no events.
		 */
		final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			// The columns are the ones the conflict test fills in for an event.
			db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, allDay INTEGER, calendar_id TEXT, title TEXT, dtstart INTEGER, dtend INTEGER, eventLocation TEXT, eventTimezone TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the URI with the new row id appended, for example .../events/1 for the first
			// insert.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getLastPathSegment(), null, values)));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates and deletes change nothing and report zero rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Kept so a test can write events straight into the provider's database.
	 */
	private Calendar calendar;
	private JSONObject me;

	@Before
	public void signedIn() throws Exception {
		// Registering under the com.android.calendar authority routes the app's calendar calls to
		// this provider, before each test.
		calendar = Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
		me = newUser("Checkin Me");
		signIn(me);
	}

	/** Taps an item of the feed's arc menu (0 photo, 1 check-in, 2 proposal) and returns what it starts. */
	private static Intent arc(FeedActivity feed, int item) {
		((ViewGroup) feed.findViewById(R.id.arcMenu)).getChildAt(item).performClick();
		// Idles the looper for the arc menu's out-animation time, after which the feed starts the
		// screen for the tapped item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FeedActivity.ANIMATION_OUT));
		return shadowOf(feed).getNextStartedActivity();
	}

	private static FutureCheckinActivity open(Intent intent) {
		return Robolectric.buildActivity(FutureCheckinActivity.class, intent).setup().get();
	}

	private static void type(FutureCheckinActivity screen, String text) {
		((EditText) screen.findViewById(R.id.editTextFutureCheckin)).setText(text);
	}

	/**
	 * The save button is shown only while there is text to save, so its visibility tells whether
	 * saving is offered.
	 */
	private static int save(FutureCheckinActivity screen) {
		return screen.findViewById(R.id.buttonFutureCheckinSave).getVisibility();
	}

	private JSONObject myPlan() throws Exception {
		// Returns the first plan hosted by me, or null; the conflict test reads null as nothing
		// saved yet.
		for (JSONObject plan : backend.table("plans").values()) {
			if (plan.getString("host").equals(me.getString("id"))) {
				return plan;
			}
		}
		return null;
	}

	@Test
	public void checkInIsSavedAndShownInTheFeed() throws Exception {
		// openFeed(0): the new user's feed starts empty.
		FeedActivity feed = FeedTest.openFeed(0);
		Intent where = arc(feed, 1);
		assertEquals(ActivityWhereNew.class.getName(), where.getComponent().getClassName());
		// The check-in item opens the where screen, flagged so it hands the chosen point on to a
		// check-in.
		assertTrue(where.getBooleanExtra("futureCheckin", false));

		// The where screen hands the chosen point on to the check-in.
		FutureCheckinActivity checkin = open(new Intent(RuntimeEnvironment.getApplication(), FutureCheckinActivity.class)
				.putExtra("lat", 40.4168).putExtra("lon", -3.7038).putExtra("address", "Puerta del Sol").putExtra("fromProposal", false));
		assertEquals("Puerta del Sol", FeedTest.text(checkin.getWindow().getDecorView(), R.id.textFutureCheckinAddress));
		// GONE before any text is typed, VISIBLE once there is some.
		assertEquals(View.GONE, save(checkin));
		type(checkin, "At the square");
		assertEquals(View.VISIBLE, save(checkin));
		checkin.findViewById(R.id.buttonFutureCheckinSave).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Add this plan to your calendar?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative button declines the calendar entry, and the screen then finishes with
		// RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> checkin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(checkin).getResultCode());
		assertEquals("At the square", myPlan().getString("description"));
		assertEquals(40.4168, myPlan().getDouble("lat"), 1e-6);

		// The feed learns of the new plan only through the result of the where screen it started,
		// which triggers the reload.
		shadowOf(feed).receiveResult(where, Activity.RESULT_OK, null);
		await(() -> FeedTest.list(feed).getAdapter().getCount() == 1);
		assertEquals("At the square", FeedTest.text(FeedTest.row(FeedTest.list(feed), 0), R.id.textFeedMessage));
	}

	@Test
	public void proposalWithoutTextCannotBeSaved() throws Exception {
		FeedActivity feed = FeedTest.openFeed(0);
		Intent intent = arc(feed, 2);
		assertTrue(intent.getBooleanExtra("fromProposal", false));
		FutureCheckinActivity proposal = open(intent);
		assertEquals("Proposal", FeedTest.text(proposal.getWindow().getDecorView(), R.id.textViewTitleFutureCheckin));
		// A proposal hides the block that a check-in uses.
		assertEquals(View.GONE, proposal.findViewById(R.id.linearFutureCheckin).getVisibility());
		type(proposal, "x");
		// Typing then clearing shows the button hides again on empty text, not only at the start.
		type(proposal, "");
		assertEquals(View.GONE, save(proposal));

		type(proposal, "Anyone for tennis?");
		backend.setOnline(false);
		proposal.findViewById(R.id.buttonFutureCheckinSave).performClick();
		// Offline, saving ends in the connection toast with the progress bar hidden and the screen
		// left open, so the user can try again.
		await(() -> RuntimeEnvironment.getApplication().getString(R.string.connectionProblem).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, proposal.findViewById(R.id.progressBarTab).getVisibility());
		assertFalse(proposal.isFinishing());
		backend.setOnline(true);
		proposal.findViewById(R.id.buttonFutureCheckinSave).performClick();
		await(() -> proposal.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(proposal).getResultCode());
		// A proposal has no place and a dateStart of 0, which the feed shows as the proposal
		// label.
		assertFalse(myPlan().has("place"));
		assertEquals(0, myPlan().getLong("dateStart"));

		shadowOf(feed).receiveResult(intent, Activity.RESULT_OK, null);
		await(() -> FeedTest.list(feed).getAdapter().getCount() == 1);
		View row = FeedTest.row(FeedTest.list(feed), 0);
		assertEquals("Anyone for tennis?", FeedTest.text(row, R.id.textFeedMessage));
		assertEquals("Proposal: no time or place yet", FeedTest.text(row, R.id.textViewFeedCheckinDate));
	}

	@Test
	public void photoProposalCarriesThePicture() throws Exception {
		File photo = FeedTest.photo("dog.jpg");
		FeedActivity feed = FeedTest.openFeed(0);
		Intent choose = arc(feed, 0);
		assertEquals(ChoosePicture.class.getName(), choose.getComponent().getClassName());
		// ChoosePicture returns the file uri under image; the feed then starts the proposal screen
		// itself.
		shadowOf(feed).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("image", Uri.fromFile(photo)));
		Intent intent = shadowOf(feed).getNextStartedActivity();
		FutureCheckinActivity proposal = open(intent);
		assertEquals(View.VISIBLE, proposal.findViewById(R.id.linearLayoutListFriendsPicture).getVisibility());
		type(proposal, "My new dog");
		proposal.findViewById(R.id.buttonFutureCheckinSave).performClick();
		await(() -> proposal.isFinishing());
		assertTrue(myPlan().getString("picture").startsWith(backend.url() + "pictures/"));
	}

	@Test
	public void aCalendarConflictIsShownBeforeSaving() throws Exception {
		// The plan starts an hour from now and lasts two hours; the event runs from 10 to 30
		// minutes after the start, so the two overlap.
		long start = System.currentTimeMillis() / 1000 + 3600;
		ContentValues event = new ContentValues();
		event.put("allDay", 0);
		event.put("calendar_id", "1");
		event.put("title", "Dentist");
		// The calendar works in milliseconds and the plan in seconds: a start of 1000 s gives a
		// dtstart of 1,600,000 ms.
		event.put("dtstart", (start + 600) * 1000);
		event.put("dtend", (start + 1800) * 1000);
		calendar.db.insert("events", null, event);

		FutureCheckinActivity checkin = open(new Intent(RuntimeEnvironment.getApplication(), FutureCheckinActivity.class)
				.putExtra("lat", 40.4168).putExtra("lon", -3.7038).putExtra("address", "Puerta del Sol"));
		checkin.findViewById(R.id.buttonFutureCheckinDate).performClick();
		Intent when = shadowOf(checkin).getNextStartedActivity();
		assertEquals(ActivityWhenSelection.class.getName(), when.getComponent().getClassName());
		shadowOf(checkin).receiveResult(when, Activity.RESULT_OK, new Intent().putExtra("startDate", start).putExtra("endDate", start + 7200));
		type(checkin, "Lunch");
		checkin.findViewById(R.id.buttonFutureCheckinSave).performClick();
		// The conflict dialog appears at once on save, before anything is sent, so no plan exists
		// yet.
		AlertDialog conflict = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(conflict).getMessage().toString().startsWith("This plan overlaps \"Dentist\""));
		assertEquals(null, myPlan());

		// The negative button goes on with saving in spite of the conflict.
		conflict.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> myPlan() != null);
		assertEquals(start, myPlan().getLong("dateStart"));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != conflict);
		// The next dialog's positive button leads to ChooseCalendar, opened with the plan's start
		// in milliseconds.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent add = shadowOf(checkin).getNextStartedActivity();
		assertEquals(ChooseCalendar.class.getName(), add.getComponent().getClassName());
		assertEquals(start * 1000, add.getLongExtra("beginTime", 0));
	}

	@Test
	public void proposalInvitesFriendsAndTextsPhones() throws Exception {
		JSONObject friend = newUser("Checkin Friend");
		FutureCheckinActivity proposal = open(new Intent(RuntimeEnvironment.getApplication(), FutureCheckinActivity.class)
				.putExtra("fromProposal", true));
		proposal.findViewById(R.id.buttonFutureCheckinInvite).performClick();
		Intent who = shadowOf(proposal).getNextStartedActivity();
		assertEquals(TabActivityWho.class.getName(), who.getComponent().getClassName());
		shadowOf(proposal).receiveResult(who, Activity.RESULT_OK, new Intent().putExtra("mitmiFriends", friend.getString("id") + ",")
				.putExtra("phoneFriends", "600111222"));
		type(proposal, "Paella on Sunday");
		proposal.findViewById(R.id.buttonFutureCheckinSave).performClick();
		// Confirming the dialog lets the save finish and the screen close.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> proposal.isFinishing());
		// The screen then starts an SMS to the given number, with the plan's text in the body.
		Intent sms = shadowOf(proposal).getNextStartedActivity();
		assertEquals("600111222", sms.getStringExtra("address"));
		assertTrue(sms.getStringExtra("sms_body").contains("Paella on Sunday"));
		assertEquals(friend.getString("id"), myPlan().getJSONArray("guests").getString(0));
	}
}

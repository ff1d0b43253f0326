/*
 * Drives the plan screen end to end under Robolectric. Each test creates users and a plan through
 * the test backend, signs one of them in and opens the plan from the plans tab with open. It then
 * presses buttons on the plan's first inner tab and checks the backend's plans table, the toasts
 * and the plans list. open builds a fresh Tabs each time and keeps it in the static tabs field,
 * which backToPlans resumes, so backToPlans must follow an open in the same test. Screens started
 * for a result are built from their intents, and their results are handed back by hand with
 * deliver or receiveResult.
 */
package com.bridenia.mitmi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;

public class ActivityInfoTest extends PlansTestBase {

	/** The tabs the plan was last opened from. */
	static ActivityController<Tabs> tabs;

	/** Opens a plan from the user's list, as a tap on its row does: the plan's ActivityInfo, over the tabs. */
	static ActivityInfo open(String description) throws Exception {
		// A new Tabs is built on every call, so opening the same plan twice replaces the
		// controller kept in the field with a second one.
		tabs = Robolectric.buildActivity(Tabs.class).setup();
		// Index 1 is the tab whose activity is cast to TabActivities; its list is filled
		// asynchronously, hence the wait for at least one row before searching it.
		tabs.get().getTabHost().setCurrentTab(1);
		TabActivities list = (TabActivities) tabs.get().getLocalActivityManager().getCurrentActivity();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		// The row is found by the text of its name view, and the click goes to its inner layout
		// rather than through the ListView's item click.
		row(rows, R.id.textViewActivityListName, description).findViewById(R.id.linearLayoutActivityList).performClick();
		// A one-element array lets the lambda keep the intent it found, since a lambda may only
		// capture effectively final locals; the wait ends on the first started activity.
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(context()).getNextStartedActivity()) != null);
		assertEquals(ActivityInfo.class.getName(), started[0].getComponent().getClassName());
		// The tabs are paused as when the plan screen covers them, so that backToPlans can resume
		// them later.
		tabs.pause();
		// The plan screen is built from the very intent the row click started, extras included.
		return Robolectric.buildActivity(ActivityInfo.class, started[0]).setup().get();
	}

	/** Goes back from the plan to the plans tab, and waits for the plan's row to show the text in that view. */
	static void backToPlans(String description, int textId, String text) throws Exception {
		// Resumes the Tabs paused in open; the row is looked up anew on each check, so views from
		// a rebuilt list are read rather than stale ones.
		tabs.resume();
		ListView rows = (ListView) tabs.get().getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
		await(() -> text.equals(((TextView) row(rows, R.id.textViewActivityListName, description).findViewById(textId)).getText().toString()));
	}

	/**
	 * Selects a tab of the plan screen by index and returns the activity then shown in it; index 0
	 * holds the go and don't-go buttons these tests press.
	 */
	static Activity tab(ActivityInfo info, int index) {
		info.getTabHost().setCurrentTab(index);
		return info.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void guestAnswersGoingAndNotGoing() throws Exception {
		JSONObject host = newUser("Host One");
		JSONObject guest = newUser("Guest One");
		// The plan runs from two to three hours after now, and the guest is invited by id.
		String plan = createPlan(host, "Dinner", "date_ini", seconds(7200), "date_end", seconds(10800), "user_ids", guest.getString("id"));
		signIn(guest);

		Activity info = tab(open("Dinner"), 0);
		((Button) info.findViewById(R.id.buttonTabActivityInfoGo)).performClick();
		// Going opens a dialog; its negative button gives the answer without the calendar step,
		// which CalendarTest follows through the positive button.
		AlertDialog calendar = ShadowAlertDialog.getLatestAlertDialog();
		calendar.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The rsvps object is keyed by user id; optString yields a default instead of throwing
		// while no answer exists, so the check can be repeated until it reads YES.
		await(() -> "YES".equals(backend.table("plans").get(plan).getJSONObject("rsvps").optString(guest.getString("id"))));

		((Button) info.findViewById(R.id.buttonTabActivityInfoDontGo)).performClick();
		// The same rsvps entry is expected to change from YES to NO.
		await(() -> "NO".equals(backend.table("plans").get(plan).getJSONObject("rsvps").optString(guest.getString("id"))));
	}

	@Test
	public void guestArrivesAtAPlanHappeningNow() throws Exception {
		JSONObject host = newUser("Host Two");
		JSONObject guest = newUser("Guest Two");
		// Starting ten minutes ago and ending in an hour makes the plan current, so the go button
		// is expected to carry the arrived label.
		String plan = createPlan(host, "Coffee", "date_ini", seconds(-600), "date_end", seconds(3600), "user_ids", guest.getString("id"));
		signIn(guest);

		Button arrived = (Button) tab(open("Coffee"), 0).findViewById(R.id.buttonTabActivityInfoGo);
		assertEquals(context().getString(R.string.buttonArrivedToActivity), arrived.getText().toString());
		arrived.performClick();
		// The check looks for the guest's id anywhere in the JSON text of the arrived array.
		await(() -> backend.table("plans").get(plan).getJSONArray("arrived").toString().contains(guest.getString("id")));
	}

	@Test
	public void hostCancelsAProgrammedPlan() throws Exception {
		JSONObject host = newUser("Host Three");
		signIn(host);
		// The signed-in user is the host, so the don't-go button is expected to read as cancel.
		String plan = createPlan(host, "Football", "date_ini", seconds(7200), "date_end", seconds(10800));

		Button cancel = (Button) tab(open("Football"), 0).findViewById(R.id.buttonTabActivityInfoDontGo);
		assertEquals(context().getString(R.string.buttonCancelActivity), cancel.getText().toString());
		// Offline, the click must only bring the connection toast and leave cancelled false in the
		// backend.
		backend.setOnline(false);
		cancel.performClick();
		await(() -> context().getString(R.string.connectionProblem).equals(ShadowToast.getTextOfLatestToast()));
		backend.setOnline(true);
		assertFalse(backend.table("plans").get(plan).optBoolean("cancelled"));
		// A second open builds new Tabs and a new plan screen, and replaces the tabs field that
		// backToPlans uses below.
		cancel = (Button) tab(open("Football"), 0).findViewById(R.id.buttonTabActivityInfoDontGo);
		cancel.performClick();
		await(() -> backend.table("plans").get(plan).getBoolean("cancelled"));
		await(() -> context().getString(R.string.toastActivityCancelled).equals(ShadowToast.getTextOfLatestToast()));
		// The row's time view is expected to show the cancelled text where the time would be.
		backToPlans("Football", R.id.textViewActivityListTime, context().getString(R.string.textActivityCancelled));
		// A third open shows the cancelled banner on the info tab.
		assertEquals(View.VISIBLE, tab(open("Football"), 0).findViewById(R.id.textViewActivityTabInfoCancelled).getVisibility());
	}

	@Test
	public void deletesAPastPlan() throws Exception {
		JSONObject me = newUser("Host Four");
		signIn(me);
		// Start and end lie two and one hours in the past, so the button reads delete.
		String plan = createPlan(me, "Old trip", "date_ini", seconds(-7200), "date_end", seconds(-3600));

		ActivityInfo info = open("Old trip");
		Activity infoTab = tab(info, 0);
		Button delete = (Button) infoTab.findViewById(R.id.buttonTabActivityInfoDontGo);
		assertEquals(context().getString(R.string.deleteActivity), delete.getText().toString());
		backend.setOnline(false);
		delete.performClick();
		await(() -> context().getString(R.string.connectionProblem).equals(ShadowToast.getTextOfLatestToast()));
		// A failed delete must keep the tab open.
		assertFalse(infoTab.isFinishing());
		backend.setOnline(true);
		delete.performClick();
		await(() -> infoTab.isFinishing());
		// The plan stays in the backend; the delete records this user's id in its removedBy array.
		assertTrue(backend.table("plans").get(plan).getJSONArray("removedBy").toString().contains(me.getString("id")));
		// The outer ActivityInfo, not the tab, carries RESULT_OK and the update extra set to true.
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) info).getResultCode());
		assertTrue(shadowOf((Activity) info).getResultIntent().getBooleanExtra("update", false));
	}

	@Test
	public void hostAddsGuests() throws Exception {
		JSONObject host = newUser("Host Five");
		JSONObject friend = newUser("Friend Five");
		befriend(host, friend);
		signIn(host);
		String plan = createPlan(host, "Picnic", "date_ini", seconds(7200), "date_end", seconds(10800));

		ActivityInfo info = open("Picnic");
		Activity infoTab = tab(info, 0);
		info.findViewById(R.id.buttonAddGuestsActivityTabInfo).performClick();
		// The add guests button starts TabActivityWho for a result; its request code is kept to
		// deliver the result back to the info tab.
		IntentForResult started = shadowOf(context()).getNextStartedActivityForResult();
		Intent whoIntent = started.intent;
		assertTrue(whoIntent.getBooleanExtra("inviteExtra", false));
		TabActivityWho who = Robolectric.buildActivity(TabActivityWho.class, whoIntent).setup().get();
		// Tab 0 of the chooser holds the friends list, where the friend appears only because of
		// the befriend call above.
		who.getTabHost().setCurrentTab(0);
		Activity mitmi = who.getLocalActivityManager().getCurrentActivity();
		ListView friends = (ListView) mitmi.findViewById(R.id.listViewActivityWho);
		// Tapping the row selects the friend; accept then sends the invitation and the chooser
		// finishes.
		row(friends, R.id.textViewActivityWhoName, "Friend Five").findViewById(R.id.linearLayoutActivityWhoFriendsList).performClick();
		who.findViewById(R.id.buttonActivityWhoAccept).performClick();
		await(() -> who.isFinishing());
		assertTrue(backend.table("plans").get(plan).getJSONArray("guests").toString().contains(friend.getString("id")));

		// Back on the plan, it is loaded again with its new guest.
		deliver(infoTab, started.requestCode, Activity.RESULT_OK, shadowOf((Activity) who).getResultIntent());
		// The reloaded plan is read through the static TabActivities.selectedActivity, whose
		// invited list should hold exactly the new guest.
		await(() -> TabActivities.selectedActivity.getInvitedPeopleArray().size() == 1);
		assertEquals("Friend Five", TabActivities.selectedActivity.getInvitedPeopleArray().get(0).getName());
		// The plans list row's participant count should now read 1.
		backToPlans("Picnic", R.id.textViewActivityParticipants, "1");
	}

	@Test
	public void hostEditsTimePlaceAndDescription() throws Exception {
		JSONObject host = newUser("Host Seven");
		signIn(host);
		String id = createPlan(host, "Run", "date_ini", seconds(7200), "date_end", seconds(10800));
		// The stored start is read before editing as the base of the one-hour shift checked after
		// saving; the expected shift of 3600 shows it is in seconds.
		long start = backend.table("plans").get(id).getLong("dateStart");

		ActivityInfo info = open("Run");
		Activity infoTab = tab(info, 0);
		info.findViewById(R.id.buttonEditActivityTabInfo).performClick();
		IntentForResult edit = shadowOf(context()).getNextStartedActivityForResult();
		// The editor is started with the editActivity extra set, so it opens on the existing plan.
		assertTrue(edit.intent.getBooleanExtra("editActivity", false));
		CreateActivity plan = Robolectric.buildActivity(CreateActivity.class, edit.intent).setup().get();
		((EditText) plan.findViewById(R.id.editTextCreateActivityDescription)).setText("Run in the park");

		// A time an hour later than the plan's, on the wheels.
		plan.findViewById(R.id.linearLayoutCreateActivityWhen).performClick();
		// Each screen is built from the intent the one before it started: the when row starts
		// ActivityWhenSelection, whose date button starts the wheels in ActivityWhen.
		Intent when = shadowOf(plan).getNextStartedActivity();
		Activity whenScreen = Robolectric.buildActivity(ActivityWhenSelection.class, when).setup().get();
		whenScreen.findViewById(R.id.buttonActivityWhenDate).performClick();
		Intent exact = shadowOf(whenScreen).getNextStartedActivity();
		Activity wheels = Robolectric.buildActivity(ActivityWhen.class, exact).setup().get();
		WheelView hour = (WheelView) wheels.findViewById(R.id.hour);
		// The hour wheel moves one item on: from item 14 it goes to 15, while item 23 wraps to 0
		// because of the modulo.
		hour.setCurrentItem((hour.getCurrentItem() + 1) % 24);
		wheels.findViewById(R.id.buttonActivityWhenAccept).performClick();
		// Results go back by hand, innermost first: the wheels' result to the when screen, which
		// then finishes, and that screen's result to the editor.
		shadowOf(whenScreen).receiveResult(exact, shadowOf(wheels).getResultCode(), shadowOf(wheels).getResultIntent());
		await(() -> whenScreen.isFinishing());
		shadowOf(plan).receiveResult(when, shadowOf(whenScreen).getResultCode(), shadowOf(whenScreen).getResultIntent());

		// Another place.
		plan.findViewById(R.id.linearLayoutCreateActivityWhere).performClick();
		Intent where = shadowOf(plan).getNextStartedActivity();
		Activity whereScreen = Robolectric.buildActivity(ActivityWhereNew.class, where).setup().get();
		// The coordinates are given before the place list fills; the test waits for rows and picks
		// the first one.
		locate(40.4195, -3.7100);
		ListView places = (ListView) whereScreen.findViewById(R.id.listViewActivityWhere);
		await(() -> places.getChildCount() > 0);
		places.getChildAt(0).findViewById(R.id.linearLayoutTabPlaces).performClick();
		// The place screen's result goes back to the editor under the intent that started it.
		shadowOf(plan).receiveResult(where, shadowOf(whereScreen).getResultCode(), shadowOf(whereScreen).getResultIntent());

		plan.findViewById(R.id.buttonCreateActivitySave).performClick();
		await(() -> plan.isFinishing());
		JSONObject saved = backend.table("plans").get(id);
		assertEquals("Run in the park", saved.getString("description"));
		// The saved start may differ from start + 3600 by up to 60, so a one-hour shift passes
		// with a minute of slack.
		assertEquals(start + 3600, saved.getLong("dateStart"), 60);
		// The first place listed is expected to have the id p2.
		assertEquals("p2", saved.getJSONObject("place").getString("id"));

		// Back on the plan, the edit shows.
		deliver(infoTab, edit.requestCode, shadowOf(plan).getResultCode(), shadowOf(plan).getResultIntent());
		// The info tab's name view shows the new description once the editor's result has been
		// delivered.
		await(() -> "Run in the park".equals(((TextView) infoTab.findViewById(R.id.textViewActivityTabInfoName)).getText().toString()));
	}

	@Test
	public void editingAPlanNextYearOpensTheWheelsOnItsDay() throws Exception {
		JSONObject host = newUser("Host Later");
		signIn(host);
		// The start lies 364 days ahead; the check below expects the day wheel's current item to
		// equal that count of days.
		createPlan(host, "Trip", "date_ini", seconds(364L * 86400), "date_end", seconds(364L * 86400 + 3600));
		ActivityInfo info = open("Trip");
		tab(info, 0);
		info.findViewById(R.id.buttonEditActivityTabInfo).performClick();
		CreateActivity plan = Robolectric.buildActivity(CreateActivity.class, shadowOf(context()).getNextStartedActivityForResult().intent).setup().get();
		plan.findViewById(R.id.linearLayoutCreateActivityWhen).performClick();
		Activity whenScreen = Robolectric.buildActivity(ActivityWhenSelection.class, shadowOf(plan).getNextStartedActivity()).setup().get();
		whenScreen.findViewById(R.id.buttonActivityWhenDate).performClick();
		Activity wheels = Robolectric.buildActivity(ActivityWhen.class, shadowOf(whenScreen).getNextStartedActivity()).setup().get();
		assertEquals(364, ((WheelView) wheels.findViewById(R.id.day)).getCurrentItem());
	}
}

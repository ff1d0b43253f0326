/*
 * Drives plan creation end to end under Robolectric. Each test builds the screens a user would
 * step through, clicks their buttons, and hands each sub-screen's result back to its caller with
 * receiveResult. Robolectric only records the intents an activity starts and never launches them,
 * so every step runs in a fixed order: click, read the next started intent, build the target,
 * accept, deliver the result. Outcomes are checked in the backend's "plans" table, found by
 * description or host, and in the lists that show them. Each test creates its own users and signs
 * one in before building any screen.
 */
package com.bridenia.mitmi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import kankan.wheel.widget.WheelView;

public class CreateActivityTest extends PlansTestBase {

	/**
	 * Walks from the plans tab to the create screen, then through the when, where and who
	 * sub-screens, and saves. It checks the stored plan, the friend's own listing and the
	 * creator's list.
	 */
	@Test
	public void createsAPlanWithWhenWhereAndWho() throws Exception {
		JSONObject me = newUser("Creator Six");
		JSONObject friend = newUser("Friend Six");
		// The friendship must exist before the who screen loads its friends, or the row lookup at
		// the who step would never find the friend.
		befriend(me, friend);
		signIn(me);
		ActivityController<Tabs> tabs = Robolectric.buildActivity(Tabs.class).setup();
		// Tab index 1 holds the plans list, which the cast on the next line depends on.
		tabs.get().getTabHost().setCurrentTab(1);
		TabActivities list = (TabActivities) tabs.get().getLocalActivityManager().getCurrentActivity();

		list.findViewById(R.id.buttonProfile2).performClick();
		// The create request is read from the application context's shadow, not from the list
		// activity's shadow.
		IntentForResult create = shadowOf(context()).getNextStartedActivityForResult();
		// Pausing the host here and resuming it at the end is what lets the plans list show the
		// new plan afterwards.
		tabs.pause();
		CreateActivity plan = Robolectric.buildActivity(CreateActivity.class, create.intent).setup().get();
		((EditText) plan.findViewById(R.id.editTextCreateActivityDescription)).setText("Beach day");

		// When: now.
		plan.findViewById(R.id.linearLayoutCreateActivityWhen).performClick();
		// getNextStartedActivity removes the intent from the queue, so each sub-screen's intent is
		// read exactly once, right after its click.
		Intent when = shadowOf(plan).getNextStartedActivity();
		Activity whenScreen = Robolectric.buildActivity(ActivityWhenSelection.class, when).setup().get();
		// Accepting without touching anything keeps the default choice, which the save stores as
		// "AHORA".
		whenScreen.findViewById(R.id.buttonAcceptActivityWhen).performClick();
		// The result is delivered by hand. Without this call the create screen would never learn
		// the chosen time.
		shadowOf(plan).receiveResult(when, shadowOf(whenScreen).getResultCode(), shadowOf(whenScreen).getResultIntent());

		// Where: the first place around here.
		plan.findViewById(R.id.linearLayoutCreateActivityWhere).performClick();
		Intent where = shadowOf(plan).getNextStartedActivity();
		Activity whereScreen = Robolectric.buildActivity(ActivityWhereNew.class, where).setup().get();
		// The position is set after the where screen is built, so the screen has to react to a
		// later location rather than one known at start.
		locate(40.4172, -3.7060);
		ListView places = (ListView) whereScreen.findViewById(R.id.listViewActivityWhere);
		// Places arrive asynchronously, and getChildAt(0) would return null if the first row were
		// not laid out yet.
		await(() -> places.getChildCount() > 0);
		// This first row is the place whose id is asserted below as "p1".
		places.getChildAt(0).findViewById(R.id.linearLayoutTabPlaces).performClick();
		shadowOf(plan).receiveResult(where, shadowOf(whereScreen).getResultCode(), shadowOf(whereScreen).getResultIntent());

		// Who: a friend.
		plan.findViewById(R.id.linearLayoutCreateActivityWho).performClick();
		Intent who = shadowOf(plan).getNextStartedActivity();
		TabActivityWho whoScreen = Robolectric.buildActivity(TabActivityWho.class, who).setup().get();
		// The friends list lives in the who screen's current tab activity, not in TabActivityWho
		// itself.
		ListView friends = (ListView) whoScreen.getLocalActivityManager().getCurrentActivity().findViewById(R.id.listViewActivityWho);
		// The friend's row is picked by name rather than by position. The accept button on the
		// host screen then closes the who screen.
		row(friends, R.id.textViewActivityWhoName, "Friend Six").findViewById(R.id.linearLayoutActivityWhoFriendsList).performClick();
		whoScreen.findViewById(R.id.buttonActivityWhoAccept).performClick();
		shadowOf(plan).receiveResult(who, shadowOf((Activity) whoScreen).getResultCode(), shadowOf((Activity) whoScreen).getResultIntent());

		plan.findViewById(R.id.buttonCreateActivitySave).performClick();
		// Saving waits on the backend, and the screen finishes only after the answer arrives, so
		// the table is read after that.
		await(() -> plan.isFinishing());
		// findFirst().get() throws if no plan with this description was stored.
		JSONObject saved = backend.table("plans").values().stream().filter(p -> p.optString("description").equals("Beach day")).findFirst().get();
		assertEquals("AHORA", saved.getString("dateInterval"));
		assertEquals("p1", saved.getJSONObject("place").getString("id"));
		// guests holds friend ids only, so exactly one id is expected here.
		assertEquals("[\"" + friend.getString("id") + "\"]", saved.getJSONArray("guests").toString());

		// The friend sees it among their plans, and it shows in the creator's list once back on the plans tab.
		assertTrue(as(friend, "activity/" + friend.getString("id"), "GET").contains("Beach day"));
		// Resuming the host refreshes the list. row() then waits until the new plan's row is laid
		// out and fails if it never appears.
		tabs.resume();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		row(rows, R.id.textViewActivityListName, "Beach day");
	}

	/**
	 * Adds one guest by hand on each of two visits to the who screen. Both must accumulate, so
	 * otherGuests ends with both entries in the order they were entered.
	 */
	@Test
	public void guestsEnteredByHandOnTwoVisitsAreBothInvited() throws Exception {
		JSONObject me = newUser("Creator Thirteen");
		signIn(me);
		// Built without an intent, so the create screen starts empty, as if it were opened
		// directly.
		CreateActivity plan = Robolectric.buildActivity(CreateActivity.class).setup().get();
		((EditText) plan.findViewById(R.id.editTextCreateActivityDescription)).setText("Board games");
		for (String[] guest : new String[][] { { "Ana", "ana@example.com" }, { "Ben", "ben@example.com" } }) {
			plan.findViewById(R.id.linearLayoutCreateActivityWho).performClick();
			Intent who = shadowOf(plan).getNextStartedActivity();
			TabActivityWho whoScreen = Robolectric.buildActivity(TabActivityWho.class, who).setup().get();
			// Tab index 2 of the who screen hosts the list of guests who are not in the agenda.
			whoScreen.getTabHost().setCurrentTab(2);
			Activity others = whoScreen.getLocalActivityManager().getCurrentActivity();
			// The add button gets its listener only after that tab has loaded, so clicking earlier
			// would do nothing.
			await(() -> others.findViewById(R.id.linearLayoutWhoAddOtherFriends).hasOnClickListeners());
			others.findViewById(R.id.linearLayoutWhoAddOtherFriends).performClick();
			Activity byHand = Robolectric.buildActivity(ActivityWhoOtherFriendsNotAgenda.class, shadowOf(others).getNextStartedActivity()).setup().get();
			((EditText) byHand.findViewById(R.id.editTextActivityWhoOtherFriendsNotAgenda)).setText(guest[0]);
			((EditText) byHand.findViewById(R.id.editTextActivityWhoOtherFriendsNotAgendaPhone)).setText(guest[1]);
			// Add puts the typed name and contact on the list, and accept closes the screen. This
			// screen's result is not delivered to the tab activity here, so the who screen's
			// accept must pick the guest up on its own.
			byHand.findViewById(R.id.buttonActivityWhoOtherFriendsNotAgendaAddFriends).performClick();
			byHand.findViewById(R.id.buttonActivityWhoOthersFriendsNotAgendaAccept).performClick();
			whoScreen.findViewById(R.id.buttonActivityWhoAccept).performClick();
			shadowOf(plan).receiveResult(who, shadowOf((Activity) whoScreen).getResultCode(), shadowOf((Activity) whoScreen).getResultIntent());
		}

		plan.findViewById(R.id.buttonCreateActivitySave).performClick();
		await(() -> plan.isFinishing());
		JSONObject saved = backend.table("plans").values().stream().filter(p -> p.optString("description").equals("Board games")).findFirst().get();
		// The guests are compared as JSON text, so the second visit must append its guest after
		// the first rather than replace it.
		assertEquals("[{\"name\":\"Ana\",\"contact\":\"ana@example.com\"},{\"name\":\"Ben\",\"contact\":\"ben@example.com\"}]",
				saved.getJSONArray("otherGuests").toString());
	}

	/**
	 * Checks that the manifest points the where screen's default search at SearchAddress. It then
	 * runs that activity with an ACTION_SEARCH query and expects the list to narrow to one
	 * matching place.
	 */
	@Test
	public void whereScreensSearchDialogFindsThePlaceByName() throws Exception {
		signIn(newUser("Searcher Six"));
		ActivityController<ActivityWhereNew> where = Robolectric.buildActivity(ActivityWhereNew.class).setup();
		locate(40.4172, -3.7060);
		ListView places = (ListView) where.get().findViewById(R.id.listViewActivityWhere);
		// More than one place has to be listed first, so that narrowing to a single row below
		// proves the search filtered the list.
		await(() -> places.getChildCount() > 1);

		// Its search button opens the search dialog, which hands the query to the screen's searchable activity.
		assertEquals(".activities.SearchAddress", context().getPackageManager().getActivityInfo(new ComponentName(context(),
				ActivityWhereNew.class), PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
		where.pause();
		// The where screen is paused while SearchAddress runs, as it would be under the search
		// dialog. The resume after this lets it take up the query.
		Robolectric.buildActivity(SearchAddress.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "santa ana")).setup();
		where.resume();
		// Passes only when exactly one row is left and that row carries the expected name.
		await(() -> places.getChildCount() == 1
				&& ((TextView) places.getChildAt(0).findViewById(R.id.textViewNamePlace)).getText().toString().equals("Cervecería Santa Ana"));
	}

	/**
	 * Same search, but no location is ever set. The address alone has to move the map and fill the
	 * list.
	 */
	@Test
	public void whereScreenFindsAnAddressBeforeTheDeviceKnowsWhereItIs() throws Exception {
		signIn(newUser("Searcher Twelve"));
		ActivityController<ActivityWhereNew> where = Robolectric.buildActivity(ActivityWhereNew.class).setup();
		ListView places = (ListView) where.get().findViewById(R.id.listViewActivityWhere);
		where.pause();
		// As in the previous test, the where screen is paused around the search activity and
		// resumed for the query to apply.
		Robolectric.buildActivity(SearchAddress.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "plaza de santa ana")).setup();
		where.resume();
		// The map goes to the address and lists the places around it.
		row(places, R.id.textViewNamePlace, "Cervecería Santa Ana");
	}

	/**
	 * Saving an untouched form still stores a plan: a proposal with no description, no guests and
	 * dateStart 0. The caller receives update=true.
	 */
	@Test
	public void savesAPlanWithNothingChosenAsAProposal() throws Exception {
		JSONObject me = newUser("Creator Eleven");
		signIn(me);
		CreateActivity plan = Robolectric.buildActivity(CreateActivity.class).setup().get();
		plan.findViewById(R.id.buttonCreateActivitySave).performClick();
		await(() -> plan.isFinishing());
		assertTrue(shadowOf(plan).getResultIntent().getBooleanExtra("update", false));
		// The plan is found by host id because it has no description to match.
		JSONObject saved = backend.table("plans").values().stream().filter(p -> p.optString("host").equals(me.optString("id"))).findFirst().get();
		assertFalse(saved.has("description"));
		assertEquals(0, saved.getJSONArray("guests").length());
		assertEquals(0, saved.getLong("dateStart"));
	}

	/**
	 * Opened in edit mode, the when screen returns its choice directly as its result. The first
	 * run keeps the default ("AHORA", start now), and the second picks an exact time with the
	 * wheels.
	 */
	@Test
	public void whenScreenHandsBackTheTimeChosenForAPlanBeingEdited() throws Exception {
		Intent edit = new Intent(context(), ActivityWhenSelection.class).putExtra("fromEditPlan", true);
		Activity whenScreen = Robolectric.buildActivity(ActivityWhenSelection.class, edit).setup().get();
		whenScreen.findViewById(R.id.buttonAcceptActivityWhen).performClick();
		Intent span = shadowOf(whenScreen).getResultIntent();
		assertEquals("AHORA", span.getStringExtra("dateInterval"));
		// startDate is in seconds, and the 5-second delta absorbs the time the screen takes to
		// run.
		assertEquals(System.currentTimeMillis() / 1000, span.getLongExtra("startDate", 0), 5);

		// A fresh screen is built from the same intent because the first one has already finished
		// with its result.
		whenScreen = Robolectric.buildActivity(ActivityWhenSelection.class, edit).setup().get();
		whenScreen.findViewById(R.id.buttonActivityWhenDate).performClick();
		Intent exact = shadowOf(whenScreen).getNextStartedActivity();
		Activity wheels = Robolectric.buildActivity(ActivityWhen.class, exact).setup().get();
		WheelView day = (WheelView) wheels.findViewById(R.id.day);
		// Item 1 of the day wheel is the next day, so the start should land near now + 24 * 3600 =
		// now + 86400 seconds.
		day.setCurrentItem(1);
		wheels.findViewById(R.id.buttonActivityWhenAccept).performClick();
		// The wheels' result goes back to the when screen, which in edit mode turns it into its
		// own result, read next.
		shadowOf(whenScreen).receiveResult(exact, shadowOf(wheels).getResultCode(), shadowOf(wheels).getResultIntent());
		Intent time = shadowOf(whenScreen).getResultIntent();
		long start = time.getLongExtra("startDate", 0);
		// Allows 120 seconds either side of now + 86400.
		assertEquals(System.currentTimeMillis() / 1000 + 24 * 3600, start, 120);
		// The end must be exactly one hour, 3600 seconds, after the chosen start.
		assertEquals(start + 3600, time.getLongExtra("endDate", 0));
	}
}

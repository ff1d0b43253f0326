/*
 * Opens ChannelView and ChannelSelection directly with the extras their callers pass, then checks
 * what they show, start and return. Channels, plans and subscriptions are set up through
 * ChannelTestBase helpers before each screen is built. Lists are searched by row text after
 * waiting for an adapter, and started screens are checked only through their intents. The
 * selection test pauses and resumes its controller to make the list reload.
 */
package com.bridenia.mitmi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.interests.ChannelTestBase;
import com.bridenia.mitmi.interests.NewInterestsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 8: a channel's view (description, plans, subscribers, a new plan in it) and picking channels. */
public class ChannelViewTest extends ChannelTestBase {

	@Test
	public void viewAChannelItsPlansAndSubscribersAndStartAPlanInIt() throws Exception {
		JSONObject maker = newUser("Marta Runner");
		JSONObject me = newUser("Victor View");
		signIn(me);
		JSONObject running = channel(maker, "Running", 0, 0);
		JSONObject tenK = plan(maker, running, "Sunday 10k");
		// Opened as a profile's list of channels opens it.
		Intent open = new Intent().putExtra("description", "All about Running").putExtra("subscribers", 1)
				.putExtra("channel_id", running.getString("id")).putExtra("channelName", "Running").putExtra("subscribedToChannel", false);
		// The screen is built with the intent above, as if opened from a profile.
		ChannelView view = Robolectric.buildActivity(ChannelView.class, open).setup().get();
		assertEquals("All about Running", ((TextView) view.findViewById(R.id.textViewChannelDescription)).getText().toString());
		// The count comes from the subscribers extra, shown as "1 subscribers".
		assertEquals("1 subscribers", ((TextView) view.findViewById(R.id.textChannelNumberSuscriptors)).getText().toString());
		ListView list = view.findViewById(R.id.listViewChannelDescription);
		await(() -> list.getAdapter() != null);

		// The activities button shows the channel's plans in the shared list; the deals button
		// below switches that same list to subscribers.
		view.findViewById(R.id.buttonChannelActivities).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(rows(list).contains("Sunday 10k"));
		row(list, "Sunday 10k").findViewById(R.id.linearLayoutListActivityChannel).performClick();
		// peekNext reads the next started activity without taking it; getNextStartedActivity then
		// removes it, so the next check sees the new-plan intent.
		await(() -> ActivityInfo.class.getName().equals(peekNext()));
		shadowOf(view).getNextStartedActivity();

		// The list also carries an add row, found by its text just as a plan row is.
		row(list, "New plan in this mitpoint").findViewById(R.id.linearLayoutAddNewPlan).performClick();
		Intent newPlan = shadowOf(view).getNextStartedActivity();
		assertEquals(CreateActivity.class.getName(), newPlan.getComponent().getClassName());
		assertTrue(newPlan.getBooleanExtra("fromChannel", false));
		// The new plan gets this channel's id under the channelIDS extra.
		assertEquals(running.getString("id"), newPlan.getStringExtra("channelIDS"));

		view.findViewById(R.id.buttonChannelDeals).performClick();
		assertTrue(rows(list).contains("Marta Runner"));

		view.findViewById(R.id.buttonSubscribeChannel).performClick();
		// The button's label turning to Unsubscribe marks the subscription as done.
		await(() -> "Unsubscribe".contentEquals(((TextView) view.findViewById(R.id.buttonSubscribeChannel)).getText()));
		assertTrue(subscribed(running, me));
		// Subscribing leaves the channel's plan, as created in setup, not cancelled.
		assertFalse(tenK.getBoolean("cancelled"));
	}

	@Test
	public void pickChannelsForAPlan() throws Exception {
		JSONObject me = newUser("Pilar Pick");
		JSONObject other = newUser("Olga Other");
		signIn(me);
		JSONObject cinema = channel(other, "Cinema club", 0, 0);
		subscribe(cinema, me);
		JSONObject mine = channel(me, "My book club", 0, 0);
		channel(other, "Not followed", 0, 0);

		// The channelIDS extra is a list of preselected ids, each ending with a comma, here only
		// the cinema club.
		ActivityController<ChannelSelection> controller = Robolectric.buildActivity(ChannelSelection.class,
				new Intent().putExtra("channelIDS", cinema.getString("id") + ",")).setup();
		ChannelSelection pick = controller.get();
		ListView list = pick.findViewById(R.id.listViewSelectChannel);
		await(() -> list.getAdapter() != null);
		// A channel the user neither made nor follows is left out.
		assertFalse(rows(list).contains("Not followed"));
		row(list, "My book club").findViewById(R.id.linearLayoutChannels).performClick();
		pick.findViewById(R.id.buttonChannelSelectAccept).performClick();
		Intent result = shadowOf(pick).getResultIntent();
		// In this case ids come preselected first, then newly ticked, each ending with a comma,
		// while names are joined with a comma and a space.
		assertEquals(cinema.getString("id") + "," + mine.getString("id") + ",", result.getStringExtra("channelIDS"));
		assertEquals("Cinema club, My book club", result.getStringExtra("channelName"));

		pick.findViewById(R.id.linearLayoutAddNewChannelFromSelect).performClick();
		Intent more = shadowOf(pick).getNextStartedActivity();
		assertEquals(NewInterestsActivity.class.getName(), more.getComponent().getClassName());
		assertTrue(more.getBooleanExtra("fromChannelSelection", false));

		// Back from there, the list reloads with the ticks as they were.
		ListAdapter shown = list.getAdapter();
		// Pausing and resuming sets a new adapter, which is why the wait compares against the
		// adapter object seen before; accept must still return both ids.
		controller.pause().resume();
		await(() -> list.getAdapter() != shown);
		pick.findViewById(R.id.buttonChannelSelectAccept).performClick();
		assertEquals(cinema.getString("id") + "," + mine.getString("id") + ",", shadowOf(pick).getResultIntent().getStringExtra("channelIDS"));
	}

	/**
	 * Gives the class name of the next started activity without removing it from the queue, or
	 * null when none was started.
	 */
	private static String peekNext() {
		Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}
}

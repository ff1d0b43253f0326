/*
 * Robolectric tests that drive the channel screens against the backend the base class provides.
 * Each test makes users, signs one in, seeds channels, subscriptions and photos, builds an
 * activity, and waits with await for its background loads before asserting. The first test follows
 * the list, search, feed and subscribe path, then hands the channel view's result back to the list
 * so it reloads. The second reaches a channel from a notification and toggles the subscription on
 * its info screen, and the third opens a FACEBOOK channel. known() trims rows to the wanted names
 * and their headers, so other channels the backend lists don't upset the order checks.
 */
package com.bridenia.mitmi.interests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.friends.NewFriendsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 6: browse the channels near the user, search them, open one, subscribe and unsubscribe. */
public class ChannelsTest extends ChannelTestBase {

	/**
	 * Section header texts as the rows show them; known() keeps each at most once and drops any
	 * header left with none of the wanted names under it.
	 */
	private static final List<String> SECTIONS = Arrays.asList("Your mitpoints", "Featured mitpoints", "Mitpoints");

	@Test
	public void browseSearchOpenAndSubscribe() throws Exception {
		JSONObject me = newUser("Nina Browse");
		JSONObject other = newUser("Oscar Maker");
		signIn(me);
		at(41.0, 12.0);
		// Two channels sit beside the user's spot and two far off; of the far ones only Jazz
		// nights is promoted, and the assertion below expects it under Featured mitpoints while
		// Jazz far away is not listed at all.
		JSONObject hiking = channel(other, "Hiking club", 41.01, 12.01);
		subscribe(hiking, me);
		JSONObject jazzNights = channel(other, "Jazz nights", -33.0, 151.0);
		jazzNights.put("promoted", true);
		JSONObject jazzGarden = channel(other, "Jazz garden", 41.02, 12.0);
		channel(other, "Jazz far away", -33.0, 150.0);
		photo(other, jazzGarden, "Tonight at eight");

		NewInterestsActivity channels = Robolectric.buildActivity(NewInterestsActivity.class).setup().get();
		ListView list = channels.findViewById(R.id.listViewChannels);
		await(() -> list.getAdapter() != null);
		// Expected order: the subscribed Hiking club under Your mitpoints, the promoted Jazz
		// nights under Featured mitpoints, and the nearby unsubscribed Jazz garden under
		// Mitpoints.
		assertEquals(Arrays.asList("Your mitpoints", "Hiking club", "Featured mitpoints", "Jazz nights", "Mitpoints", "Jazz garden"),
				known(rows(list), "Hiking club", "Jazz nights", "Jazz garden", "Jazz far away"));

		((EditText) channels.findViewById(R.id.editTextSearchChannel)).setText("JAZZ");
		channels.findViewById(R.id.buttonSearchChannel).performClick();
		// Hiking club leaving the list shows that the search results have replaced the nearby
		// list; the upper-case query is expected to match all three jazz channels, the far
		// unpromoted one included.
		await(() -> !rows(list).contains("Hiking club"));
		assertTrue(rows(list).containsAll(Arrays.asList("Jazz nights", "Jazz garden", "Jazz far away")));

		row(list, "Jazz garden").findViewById(R.id.linearLayoutChannels).performClick();
		InterestsView view = startNext(InterestsView.class);
		ListView feed = view.findViewById(R.id.listViewInterestsView);
		await(() -> feed.getAdapter() != null);
		assertTrue(rows(feed).contains("Tonight at eight"));

		Button subscribe = view.findViewById(R.id.buttonSubscribe);
		subscribe.performClick();
		// A feed with no header views left is taken as the sign that the subscribe call has
		// finished.
		await(() -> feed.getHeaderViewsCount() == 0);
		assertTrue(subscribed(jazzGarden, me));
		view.onBackPressed();
		Intent result = shadowOf(view).getResultIntent();
		// The back press leaves a result whose hayCambio flag tells the list that a subscription
		// changed.
		assertTrue(result.getBooleanExtra("hayCambio", false));

		// Hands that result to the list as the answer to the activity it started for a result,
		// which makes the list reload.
		shadowOf(channels).receiveResult(shadowOf(channels).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		// Jazz garden now shows under Your mitpoints; the Mitpoints header holds none of the names
		// any more, so known() drops it.
		await(() -> known(rows(list), "Jazz garden").equals(Arrays.asList("Your mitpoints", "Jazz garden")));
	}

	@Test
	public void infoSubscribesAndUnsubscribes() throws Exception {
		JSONObject me = newUser("Ines Info");
		JSONObject other = newUser("Pablo Maker");
		signIn(me);
		JSONObject climbing = channel(other, "Climbing", 0, 0);
		subscribe(climbing, me);
		photo(other, climbing, "New wall");

		// Pablo recommends it in mitmi: a notification, whose tap opens the channel (fetched first).
		as(other, "channel/" + climbing.getString("id"), "PUT", "promote_mitmi", "Y");
		await(() -> notifications().size() == 1);
		// The tap intent saved in the notification's PendingIntent builds the channel view as a
		// tap on the notification would.
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		InterestsView view = Robolectric.buildActivity(InterestsView.class, open).setup().get();
		// The info button shows only once the channel is fetched, so this waits for that load.
		await(() -> view.findViewById(R.id.buttonInterestsInfo).getVisibility() == android.view.View.VISIBLE);
		assertEquals("Climbing", ((TextView) view.findViewById(R.id.textInterestName)).getText().toString());
		ListView feed = view.findViewById(R.id.listViewInterestsView);
		await(() -> feed.getAdapter() != null && rows(feed).contains("New wall"));
		view.findViewById(R.id.buttonInterestsInfo).performClick();
		InterestsInfo info = startNext(InterestsInfo.class);
		Button subscription = info.findViewById(R.id.buttonInterestsSubscribe);
		Button followers = info.findViewById(R.id.buttonInterestFollower);
		assertEquals("Unsubscribe", subscription.getText().toString());
		// Two subscribers with the signed-in user counted; after the unsubscribe below the label
		// reads 1 subscribers.
		assertEquals("2 subscribers", followers.getText().toString());
		assertEquals(android.view.View.GONE, info.findViewById(R.id.buttonInterestsEdit).getVisibility());

		subscription.performClick();
		// The label changes only after the backend call, hence the wait; contentEquals compares
		// against the CharSequence that getText returns.
		await(() -> "Subscribe".contentEquals(subscription.getText()));
		assertFalse(subscribed(climbing, me));
		assertEquals("1 subscribers", followers.getText().toString());
		await(() -> "Unsubscribed".equals(ShadowToast.getTextOfLatestToast()));

		subscription.performClick();
		await(() -> "Unsubscribe".contentEquals(subscription.getText()));
		assertTrue(subscribed(climbing, me));

		info.onBackPressed();
		// Unsubscribing and subscribing again still counts as a change, so hayCambio is set.
		assertTrue(shadowOf(info).getResultIntent().getBooleanExtra("hayCambio", false));

		// Channel promotions off: a recommendation posts no notification; a friend request after it does.
		manager().cancelAll();
		// The cancelAll above clears the first recommendation's notification, so the counts below
		// start from zero.
		notificationSetting(6);
		as(other, "channel/" + climbing.getString("id"), "PUT", "promote_mitmi", "Y");
		as(other, "user/" + other.getString("id"), "POST", "friend_id", me.getString("id"));
		// Waits for the first notification, then checks it is the only one and that it opens
		// NewFriendsActivity, so none came from the recommendation sent before the friend request.
		await(() -> !notifications().isEmpty());
		assertEquals(1, notifications().size());
		assertEquals(NewFriendsActivity.class.getName(), opens(notifications().get(0)));
	}

	@Test
	public void theFacebookChannelOpensItsOwnViewAfterSigningIn() throws Exception {
		JSONObject me = newUser("Fabio Facebook");
		signIn(me);
		at(43.0, 20.0);
		channel(newUser("Fiona Maker"), "Facebook events", 43.0, 20.0).put("type", "FACEBOOK");
		NewInterestsActivity channels = Robolectric.buildActivity(NewInterestsActivity.class).setup().get();
		ListView list = channels.findViewById(R.id.listViewChannels);
		await(() -> list.getAdapter() != null);
		row(list, "Facebook events").findViewById(R.id.linearLayoutChannels).performClick();
		// The Facebook view starts only after a step in the background, so this waits until an
		// activity has been started.
		await(() -> shadowOf(channels).peekNextStartedActivity() != null);
		com.bridenia.mitmi.activities.ChannelViewFacebook facebook = startNext(com.bridenia.mitmi.activities.ChannelViewFacebook.class);
		assertEquals("Facebook events", ((android.widget.TextView) facebook.findViewById(R.id.textChannelName)).getText().toString());
		assertEquals("All about Facebook events",
				((android.widget.TextView) facebook.findViewById(R.id.textViewChannelDescription)).getText().toString());
		// A non-empty stored facebookAccessToken shows that sign-in happened on the way to the
		// channel.
		assertFalse(com.bridenia.mitmi.c2dm.Prefs.get(channels).getString("facebookAccessToken", "").isEmpty());
	}

	/** The section headers and the given names, in the order the rows show them. */
	private static List<String> known(List<String> rows, String... names) {
		// First pass keeps the wanted names and the first occurrence of each header, in row order;
		// e.g. rows [Your mitpoints, Hiking club, Featured mitpoints, Other, Mitpoints, Jazz
		// garden] with names Hiking club and Jazz garden give [Your mitpoints, Hiking club,
		// Featured mitpoints, Mitpoints, Jazz garden].
		List<String> kept = new ArrayList<String>();
		for (String row : rows) {
			if (Arrays.asList(names).contains(row)) {
				kept.add(row);
			} else if (SECTIONS.contains(row) && !kept.contains(row)) {
				kept.add(row);
			}
		}
		// Drop the headers of sections that hold none of the names.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < kept.size(); i++) {
			// A header survives only when the next kept entry is a name: in the example Featured
			// mitpoints is followed by Mitpoints and is dropped, and a header in last place is
			// dropped as well, since i + 1 runs past the list.
			if (!SECTIONS.contains(kept.get(i)) || (i + 1 < kept.size() && !SECTIONS.contains(kept.get(i + 1)))) {
				out.add(kept.get(i));
			}
		}
		return out;
	}
}

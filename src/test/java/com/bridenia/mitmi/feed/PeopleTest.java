/*
 * Drives the people-list screen, FeedInvitedPersonActivity, in three modes chosen by its intent
 * extras. They are who goes to a plan (reached from a feed item's comments), a channel's
 * subscribers ("interest") and a profile's friends ("fromProfile"). FriendsInterestsList is driven
 * for a friend's channels. Each test seeds the backend through the base class helpers, signs in,
 * opens the screen and waits until the list has an adapter. It then compares the rows flattened by
 * rows() with the expected text. rows() depends on the row layouts: section headers carry
 * listTextView, while person and channel rows carry textViewNameChannel and textViewSubscribers.
 */
package com.bridenia.mitmi.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Channels;
import com.bridenia.mitmi.friends.NewFriendsActivity;
import com.bridenia.mitmi.interests.InterestsView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The people lists (who goes, a channel's subscribers, a profile's friends) and a friend's channels. */
public class PeopleTest extends AppTestBase {

	private static ListView list(android.app.Activity screen) {
		// FeedInvitedPersonActivity and FriendsInterestsList are both read through this one view
		// id.
		return (ListView) screen.findViewById(R.id.listViewFeedPersonInvited);
	}

	/** What each row of a list shows: a section's name, or a person's or channel's name and line. */
	private static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh from the adapter with no recycled view, rather than taken
			// from the list's children, so rows that would be off screen are read too.
			View row = adapter.getView(i, null, list);
			TextView section = (TextView) row.findViewById(R.id.listTextView);
			TextView line = (TextView) row.findViewById(R.id.textViewSubscribers);
			// A row with a listTextView is a section header, shown as "[name]". Otherwise the name
			// is followed by the second line in parentheses only while that line is visible, so a
			// shared channel reads "Chess (In common)" and an unshared one just "Jazz".
			rows.add(section != null ? "[" + section.getText() + "]" : FeedTest.text(row, R.id.textViewNameChannel)
					+ (line.getVisibility() == View.VISIBLE ? " (" + line.getText() + ")" : ""));
		}
		return rows;
	}

	private static JSONObject channel(String name, JSONObject... subscribers) throws Exception {
		// Subscriber ids are stored in the order the users are passed.
		JSONArray ids = new JSONArray();
		for (JSONObject user : subscribers) {
			ids.put(user.getString("id"));
		}
		return backend.insert("channels", new JSONObject().put("name", name).put("description", name).put("promoted", false)
				.put("subscribers", ids).put("created", 0));
	}

	@Test
	public void whoGoesFromTheComments() throws Exception {
		JSONObject me = newUser("Who Me");
		JSONObject friend = newUser("Who Host");
		JSONObject guest = newUser("Who Guest");
		befriend(me, friend);
		// The host posts a plan to their own feed, inviting one app user by id and one outside
		// person by name and email. The returned key names the plan in the plans table and is used
		// below to wait for the RSVP.
		String plan = as(friend, "activity/feed/" + friend.getString("id"), "POST", "description", "Party", "user_ids", guest.getString("id") + ",",
				"others_email", "Lola;lola@mail.example,");
		signIn(me);
		FeedActivity feed = FeedTest.openFeed(1);
		FeedTest.row(FeedTest.list(feed), 0).findViewById(R.id.buttonFeedGo).performClick();
		// The Go click is answered asynchronously; waiting until the plan's rsvps hold the
		// signed-in user makes the header count below reliably one.
		await(() -> backend.table("plans").get(plan).getJSONObject("rsvps").has(me.getString("id")));
		FeedTest.row(FeedTest.list(feed), 0).findViewById(R.id.feedItem).performClick();
		FeedComments comments = startNext(FeedComments.class);
		ListView commentList = (ListView) comments.findViewById(android.R.id.list);
		// Position 0 of the comments list is the header holding the count of people going and the
		// link that opens the list.
		View header = commentList.getAdapter().getView(0, null, commentList);
		assertEquals("1 person goes", FeedTest.text(header, R.id.textNumPersonLikes));
		header.findViewById(R.id.linearLayoutLikesText).performClick();

		FeedInvitedPersonActivity people = startNext(FeedInvitedPersonActivity.class);
		assertEquals("Who goes", FeedTest.text(people.getWindow().getDecorView(), R.id.textFeedPersonInvited));
		await(() -> list(people).getAdapter() != null);
		// The Going section holds the user who tapped Go; Invited holds the app guest and then the
		// outside invitee, whose second line tells how they were invited. The host appears in
		// neither section.
		assertEquals("[[Going], Who Me, [Invited], Who Guest, Lola (Invited by phone or email)]", rows(list(people)).toString());

		// Position 1 is the first person under Going, the signed-in user, so the profile opens
		// with "me" true.
		list(people).getAdapter().getView(1, null, list(people)).findViewById(R.id.linearLayoutChannels).performClick();
		Intent profile = shadowOf(people).getNextStartedActivity();
		assertEquals(NewFriendsActivity.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getBooleanExtra("me", false));
	}

	@Test
	public void aChannelsSubscribers() throws Exception {
		JSONObject me = newUser("Sub Me");
		JSONObject ch = channel("Runners", newUser("Sub Ana"), newUser("Sub Bea"));
		signIn(me);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedInvitedPersonActivity.class)
				.putExtra("id", ch.getString("id")).putExtra("interest", true);
		FeedInvitedPersonActivity people = Robolectric.buildActivity(FeedInvitedPersonActivity.class, intent).setup().get();
		await(() -> list(people).getAdapter() != null);
		assertEquals("[Sub Ana, Sub Bea]", rows(list(people)).toString());
	}

	@Test
	public void aProfilesFriends() throws Exception {
		JSONObject me = newUser("Prof Me");
		JSONObject friend = newUser("Prof Friend");
		befriend(me, friend);
		// The friend's second friend gives the list someone besides the viewer; both are expected,
		// the viewer included.
		befriend(friend, newUser("Prof Other"));
		signIn(me);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedInvitedPersonActivity.class)
				.putExtra("id", friend.getString("id")).putExtra("name", "Prof Friend").putExtra("fromProfile", true);
		FeedInvitedPersonActivity people = Robolectric.buildActivity(FeedInvitedPersonActivity.class, intent).setup().get();
		assertEquals("Friends of Prof Friend", FeedTest.text(people.getWindow().getDecorView(), R.id.textFeedPersonInvited));
		await(() -> list(people).getAdapter() != null);
		assertEquals("[Prof Me, Prof Other]", rows(list(people)).toString());
	}

	@Test
	public void aFriendsChannels() throws Exception {
		JSONObject me = newUser("Chan Me");
		JSONObject friend = newUser("Chan Friend");
		// Only the first channel has the viewer as a subscriber, so only it is marked as in
		// common.
		channel("Chess", friend, me);
		channel("Jazz", friend);
		signIn(me);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsInterestsList.class)
				.putExtra("id", friend.getString("id")).putExtra("name", "Chan Friend");
		FriendsInterestsList channels = Robolectric.buildActivity(FriendsInterestsList.class, intent).setup().get();
		assertEquals("Mitpoints of Chan Friend", FeedTest.text(channels.getWindow().getDecorView(), R.id.textFeedPersonInvited));
		await(() -> list(channels).getAdapter() != null);
		assertEquals("[Chess (In common), Jazz]", rows(list(channels)).toString());

		// Position 1 is the channel not shared; clicking it hands the channel object to
		// InterestsView as the serializable "interest" extra.
		list(channels).getAdapter().getView(1, null, list(channels)).findViewById(R.id.linearLayoutChannels).performClick();
		Intent open = shadowOf(channels).getNextStartedActivity();
		assertEquals(InterestsView.class.getName(), open.getComponent().getClassName());
		assertEquals("Jazz", ((Channels) open.getSerializableExtra("interest")).getName());
	}
}

/*
 * Robolectric tests of the notifications inbox, the TabMessages activity that Tabs hosts at index
 * 4. Other users act through backend calls, and one channel promotion is inserted straight into
 * the notifications table, before the signed-in user opens the tab. Helpers then find a row by
 * notification type through the static TabMessages.invitations list, whose position i is expected
 * to match the list's child i. The tall screen set by @Config gives the list room to lay out every
 * row as a child, which that lookup needs. The second test watches the red ball on the fifth tab
 * indicator as pushes arrive and as the tab opens.
 */
package com.bridenia.mitmi.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.FENBETRA.EventsData;
import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.activities.ActivityInfo;
import com.bridenia.mitmi.activities.ChannelView;
import com.bridenia.mitmi.feed.FeedComments;
import com.bridenia.mitmi.friends.FriendsActivity;
import com.bridenia.mitmi.friends.PingPongReceived;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;

/** Messages: the notifications inbox, the messages tab of Tabs, and its red ball. */
@Config(qualifiers = "w400dp-h2000dp")
public class MessagesTest extends AppTestBase {

	/**
	 * Builds Tabs, switches to tab 4 and takes the activity it hosts from the
	 * LocalActivityManager; waiting for the exact count means every seeded notification has loaded
	 * before a test looks at the rows.
	 */
	private static TabMessages openMessagesTab(int rows) throws Exception {
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		tabs.getTabHost().setCurrentTab(4);
		TabMessages messages = (TabMessages) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) messages.findViewById(android.R.id.list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return messages;
	}

	/** The row of the inbox that shows the notification of that type. */
	private static View row(TabMessages messages, int type) throws Exception {
		ListView list = (ListView) messages.findViewById(android.R.id.list);
		// Waits until every adapter item has a child view, so getChildAt(i) below exists for each
		// invitation.
		await(() -> list.getChildCount() == list.getAdapter().getCount());
		// Returns the first invitation of that type; its index doubles as the child index in the
		// list.
		for (int i = 0; i < TabMessages.invitations.size(); i++) {
			if (TabMessages.invitations.get(i).getType() == type) {
				return list.getChildAt(i).findViewById(R.id.linearLayoutMessageInvitations);
			}
		}
		throw new AssertionError("no notification of type " + type);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.textViewNameMessageInvitations)).getText().toString();
	}

	private static String opened() throws Exception {
		// A one-slot array lets the await lambda keep the intent it saw, since the lambda cannot
		// assign a local variable.
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0].getComponent().getClassName();
	}

	@Test
	public void eachNotificationOpensItsScreenAndOneIsDeleted() throws Exception {
		JSONObject me = newUser("Mia Inbox"), fred = newUser("Fred Friend"), hugo = newUser("Hugo Host");
		String meId = me.getString("id");
		as(fred, "user/" + fred.getString("id"), "POST", "friend_id", meId);
		as(fred, "user/" + fred.getString("id") + "/message", "POST", "lat", "40.41", "lon", "-3.70", "message", "Coffee?", "friend_id", meId);
		// The trailing comma ends a comma-separated user_ids list that holds only the signed-in
		// user.
		String paella = as(hugo, "activity/" + hugo.getString("id"), "POST", "description", "Paella", "category", "OTROS", "user_ids", meId + ",");
		as(hugo, "feed/" + paella + "/comment", "POST", "user_id", hugo.getString("id"), "content", "Bring bread");
		// start is in seconds: date_end below adds 7200 for two hours, and the date check
		// multiplies it by 1000.
		long start = tenDaysOnAt21();
		String picnic = as(hugo, "activity/" + hugo.getString("id"), "POST", "description", "Picnic", "category", "OTROS", "user_ids", meId + ",");
		as(hugo, "activity/" + picnic, "PUT", "date_ini", String.valueOf(start), "date_end", String.valueOf(start + 7200));
		as(hugo, "activity/" + picnic, "PUT", "lat", "40.4", "lon", "-3.7", "place_id", "p1", "place_source", "MITMI", "name", "Casa Pepe");
		// A CHANNEL_PROMOTION with a timestamp in seconds, addressed to the signed-in user,
		// inserted without any backend call.
		backend.insert("notifications", new JSONObject().put("type", "CHANNEL_PROMOTION").put("id", "42").put("name", "Cinema club")
				.put("sender", "Hugo Host").put("timestamp", System.currentTimeMillis() / 1000).put("to", meId));
		signIn(me);
		// Eight rows, one for each of the eight notifications seeded above.
		TabMessages messages = openMessagesTab(8);
		assertEquals("1", ((TextView) row(messages, 4).findViewById(R.id.textViewUserMessageCounter)).getText().toString());
		// The pattern prints the day and short month followed by the literal text ", 21:00"; start
		// is multiplied by 1000 because SimpleDateFormat takes milliseconds.
		assertEquals("New date: " + new SimpleDateFormat("d MMM', '21:00").format(start * 1000), name(row(messages, 5)));
		assertEquals("New place: Casa Pepe", name(row(messages, 6)));

		// Back to the tab after a second comment: one row for the plan's comments, counting both.
		Tabs tabs = (Tabs) messages.getParent();
		// Switching to the first tab leaves the inbox in the background while the second comment
		// arrives.
		tabs.getTabHost().setCurrentTab(0);
		ListView list = (ListView) messages.findViewById(android.R.id.list);
		// The adapter object is kept so that a new adapter, not a changed count, marks each
		// reload.
		Object shown = list.getAdapter();
		as(hugo, "feed/" + paella + "/comment", "POST", "user_id", hugo.getString("id"), "content", "And wine");
		await(() -> list.getAdapter() != shown); // the comment's push reloads the inbox behind the first tab
		Object reloaded = list.getAdapter();
		tabs.getTabHost().setCurrentTab(4);
		// Coming back to the tab reloads the inbox once more.
		await(() -> list.getAdapter() != reloaded);
		// Still eight rows: the second comment joins the plan's comments row, whose counter now
		// reads 2.
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("2", ((TextView) row(messages, 4).findViewById(R.id.textViewUserMessageCounter)).getText().toString());

		// Each tap is checked against the class of the activity it starts, which opened() reads
		// from the application's queue of started activities.
		row(messages, 0).performClick();
		assertEquals(FriendsActivity.class.getName(), opened());
		row(messages, 2).performClick();
		assertEquals(PingPongReceived.class.getName(), opened());
		row(messages, 10).performClick();
		assertEquals(ChannelView.class.getName(), opened());
		row(messages, 3).performClick();
		assertEquals(ActivityInfo.class.getName(), opened());

		// A long press deletes the ping-pong, here and on the backend.
		row(messages, 2).performLongClick();
		// The long press comes first so that the delete item applies to the ping-pong row; the
		// item is then fed straight to onContextItemSelected.
		messages.onContextItemSelected(new RoboMenuItem(R.id.delete_notification));
		await(() -> TabMessages.invitations.size() == 7);
		// The backend must no longer hold a PING_PONG notification addressed to the signed-in
		// user.
		for (JSONObject n : backend.table("notifications").values()) {
			assertFalse(meId.equals(n.optString("to")) && "PING_PONG".equals(n.optString("type")));
		}

		// The comments row opens the plan's comments.
		row(messages, 4).performClick();
		assertEquals(FeedComments.class.getName(), opened());
	}

	@Test
	public void theRedBallShowsOnAPushAndGoesWhenTheTabOpens() throws Exception {
		JSONObject me = newUser("Rosa Ball"), fred = newUser("Fred Pusher");
		signIn(me);
		// Waits until a device token shows on the user record, so the pushes below have a device
		// to reach.
		await(() -> !me.optString("deviceToken").isEmpty());
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		View redBall = tabs.getTabWidget().getChildAt(4).findViewById(R.id.imageViewRedBall);
		assertEquals(View.INVISIBLE, redBall.getVisibility());

		// A chat message shows no red ball: the inbox lists no chats.
		String chat = new JSONObject(as(fred, "chat/start?receiver_id=" + me.getString("id") + "&sender_id=" + fred.getString("id"), "GET")).getString("id");
		// Counting the local chat table before and after tells the test the chat push was handled
		// before it checks the ball.
		EventsData events = new EventsData(RuntimeEnvironment.getApplication());
		int chats = events.getTotalTabla(EventsData.nombreTabla_Chat);
		as(fred, "chat/" + chat + "/message", "POST", "sender_id", fred.getString("id"), "message", "Psst");
		await(() -> events.getTotalTabla(EventsData.nombreTabla_Chat) == chats + 1);
		settle();
		assertEquals(View.INVISIBLE, redBall.getVisibility());

		// From the first tab shown, a ping-pong shows it.
		as(fred, "user/" + fred.getString("id") + "/message", "POST", "lat", "40.41", "lon", "-3.70", "message", "Hi", "friend_id", me.getString("id"));
		// The ping-pong push shows the ball while the first tab is current.
		await(() -> redBall.getVisibility() == View.VISIBLE);

		tabs.getTabHost().setCurrentTab(4);
		// Opening the tab hides the ball at once, with no wait.
		assertEquals(View.INVISIBLE, redBall.getVisibility());

		// While the tab is open, a new message shows in it.
		ListView list = (ListView) tabs.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
		// One row, the ping-pong sent above.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		as(fred, "user/" + fred.getString("id") + "/message", "POST", "lat", "40.41", "lon", "-3.70", "message", "Still there?", "friend_id", me.getString("id"));
		// The open tab reloads on the new push and lists two rows.
		await(() -> list.getAdapter().getCount() == 2);
	}
}

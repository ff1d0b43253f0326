/*
 * Covers ping-pong messages end to end. Sending through SendPingPong must leave exactly one
 * notification for the recipient in the backend. A received one, opened from the messages tab,
 * shows its sender, text and map, and its reply button starts SendPingPong back to the sender. A
 * message sent to oneself hides the reply button. sendPingPong posts as the sender, messages hosts
 * TabMessages inside Tabs, and openReceived clicks a row and builds the screen that the click
 * started.
 */
package com.bridenia.mitmi.friends;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.bridenia.mitmi.Tabs;

/** Ping-pong: sending one to a friend, and seeing it received. */
public class PingPongTest extends AppTestBase {

	@Test
	public void aPingPongReachesTheFriendsNotifications() throws Exception {
		// The two users must be friends for the send screen to address the friend.
		JSONObject me = newUser("Pablo Ping"), friend = newUser("Lola Pong");
		befriend(me, friend);
		signIn(me);
		// The friend is chosen through the "userID" extra, and the screen then shows that friend's
		// name.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendPingPong.class).putExtra("userID", friend.getString("id"));
		SendPingPong screen = Robolectric.buildActivity(SendPingPong.class, intent).setup().get();
		assertEquals("Lola Pong", ((TextView) screen.findViewById(R.id.textSendPingPongUserName)).getText().toString());
		((EditText) screen.findViewById(R.id.editTextSendPingPong)).setText("Coffee?");
		screen.findViewById(R.id.buttonSendPingPong).performClick();
		// The count check below requires that this second tap adds no second notification.
		screen.findViewById(R.id.buttonSendPingPong).performClick(); // a second tap before the first is sent
		await(() -> screen.isFinishing());
		settle();
		JSONObject sent = null;
		int count = 0;
		// Counts every notification addressed to the friend and keeps the last one, so any
		// duplicate send makes the count 2.
		for (JSONObject n : backend.table("notifications").values()) {
			if (friend.getString("id").equals(n.optString("to"))) {
				sent = n;
				count++;
			}
		}
		assertEquals(1, count);
		// The notification nests the message and its sender under "pingpong".
		assertEquals("PING_PONG", sent.getString("type"));
		assertEquals("Coffee?", sent.getJSONObject("pingpong").getString("content"));
		assertEquals(me.getString("id"), sent.getJSONObject("pingpong").getJSONObject("sender").getString("id"));
	}

	/** The user sends a ping-pong to another from their phone, as SendPingPong does. */
	static void sendPingPong(JSONObject from, JSONObject to, String message) throws Exception {
		// Posts as the sender to that sender's message endpoint, with fixed coordinates, the text,
		// and the recipient as friend_id.
		as(from, "user/" + from.getString("id") + "/message", "POST", "lat", "40.4", "lon", "-3.7", "message", message, "friend_id", to.getString("id"));
	}

	/** The messages screen, running in Tabs as its tab does. */
	static android.app.Activity messages() {
		// TabMessages runs embedded under the id "messages", and the same id fetches it back.
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		tabs.getLocalActivityManager().startActivity("messages", new Intent(tabs, com.bridenia.mitmi.messages.TabMessages.class));
		return tabs.getLocalActivityManager().getActivity("messages");
	}

	/** Opens the messages and the received ping-pong at the given row. */
	private static PingPongReceived openReceived(int row, int rows) throws Exception {
		ListView list = messages().findViewById(android.R.id.list);
		// The list fills only after setup returns, so this waits for an adapter that has exactly
		// the expected number of rows.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		// Builds the row view fresh and clicks its layout; Robolectric records the started intent
		// rather than launching it, so the screen is built from that intent.
		list.getAdapter().getView(row, null, list).findViewById(R.id.linearLayoutMessageInvitations).performClick();
		return Robolectric.buildActivity(PingPongReceived.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
	}

	@Test
	public void aReceivedPingPongShowsItsSenderAndMessageAndIsAnswered() throws Exception {
		JSONObject me = newUser("Quique Receives"), friend = newUser("Rita Sends");
		befriend(me, friend);
		sendPingPong(friend, me, "See you at eight");
		signIn(me);
		// One message was sent, so it is the only row, at position 0.
		PingPongReceived received = openReceived(0, 1);
		assertEquals("Rita Sends", ((TextView) received.findViewById(R.id.textViewPingPongReceivedName)).getText().toString());
		assertEquals("See you at eight", ((TextView) received.findViewById(R.id.textViewPingPongReceivedContent)).getText().toString());
		assertEquals(View.VISIBLE, received.findViewById(R.id.mapviewPingPongReceived).getVisibility());
		received.findViewById(R.id.buttonReplyPingPongReceived).performClick();
		Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SendPingPong.class.getName(), reply.getComponent().getClassName());
		assertEquals(friend.getString("id"), reply.getStringExtra("userID"));
	}

	@Test
	public void aPingPongToOneselfOffersNoReply() throws Exception {
		JSONObject me = newUser("Sole Self");
		// No befriend call is needed here: the sender and the recipient are the same user.
		sendPingPong(me, me, "Note to self");
		signIn(me);
		assertEquals(View.GONE, openReceived(0, 1).findViewById(R.id.buttonReplyPingPongReceived).getVisibility());
	}
}

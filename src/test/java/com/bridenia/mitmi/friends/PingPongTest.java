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

/** Ping-pong: sending one to a friend, and seeing it received. */
public class PingPongTest extends AppTestBase {

	static void befriend(JSONObject a, JSONObject b) throws Exception {
		backend.insert("friendships", new JSONObject().put("from", a.getString("id")).put("to", b.getString("id")).put("status", "FRIEND"));
	}

	@Test
	public void aPingPongReachesTheFriendsNotifications() throws Exception {
		JSONObject me = newUser("Pablo Ping"), friend = newUser("Lola Pong");
		befriend(me, friend);
		signIn(me);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendPingPong.class).putExtra("userID", friend.getString("id"));
		SendPingPong screen = Robolectric.buildActivity(SendPingPong.class, intent).setup().get();
		assertEquals("Lola Pong", ((TextView) screen.findViewById(R.id.textSendPingPongUserName)).getText().toString());
		((EditText) screen.findViewById(R.id.editTextSendPingPong)).setText("Coffee?");
		screen.findViewById(R.id.buttonSendPingPong).performClick();
		await(() -> screen.isFinishing());
		JSONObject sent = null;
		for (JSONObject n : backend.table("notifications").values()) {
			if (friend.getString("id").equals(n.optString("to"))) {
				sent = n;
			}
		}
		assertEquals("PING_PONG", sent.getString("type"));
		assertEquals("Coffee?", sent.getJSONObject("pingpong").getString("content"));
		assertEquals(me.getString("id"), sent.getJSONObject("pingpong").getJSONObject("sender").getString("id"));
	}
}

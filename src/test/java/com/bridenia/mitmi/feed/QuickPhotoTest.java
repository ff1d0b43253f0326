package com.bridenia.mitmi.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.ActivityWhereNew;
import com.bridenia.mitmi.auxClases.Channels;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A quick photo sent to a channel, with its place. */
public class QuickPhotoTest extends AppTestBase {

	@Test
	public void photoToAChannelWithItsPlace() throws Exception {
		JSONObject me = newUser("Photo Me");
		signIn(me);
		File photo = FeedTest.photo("sunset.jpg");
		Channels channel = new Channels();
		channel.setId(backend.newId());
		channel.setName("Sunsets");

		// As the channel's screen hands on the chosen picture.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickPhotoActivity.class)
				.putExtra("image", Uri.fromFile(photo).toString()).putExtra("fromProposal", true).putExtra("interest", channel);
		QuickPhotoActivity quick = Robolectric.buildActivity(QuickPhotoActivity.class, intent).setup().get();
		((EditText) quick.findViewById(R.id.editTextQuickPhoto)).setText("Red sky");
		quick.findViewById(R.id.buttonPhotoSelectPlace).performClick();
		Intent where = shadowOf(quick).getNextStartedActivity();
		assertEquals(ActivityWhereNew.class.getName(), where.getComponent().getClassName());
		assertTrue(where.getBooleanExtra("fromPhoto", false));
		shadowOf(quick).receiveResult(where, Activity.RESULT_OK, new Intent().putExtra("lat", 36.72).putExtra("lon", -4.42)
				.putExtra("name", "La Farola").putExtra("id", "p9").putExtra("source", "MITMI"));
		assertEquals("La Farola", ((Button) quick.findViewById(R.id.buttonPhotoSelectPlace)).getText().toString());

		quick.findViewById(R.id.buttonQuickPhotoSave).performClick();
		await(() -> quick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(quick).getResultCode());
		JSONObject sent = null;
		for (JSONObject item : backend.table("feed").values()) {
			sent = channel.getId().equals(item.optString("channel")) ? item : sent;
		}
		assertEquals(channel.getId(), sent.getString("channel"));
		assertEquals("Red sky", sent.getString("message"));
		assertEquals(me.getString("id"), sent.getString("actor"));
		assertEquals("La Farola", sent.getJSONObject("place").getString("name"));
		assertEquals(36.72, sent.getJSONObject("place").getDouble("lat"), 1e-6);
		assertTrue(sent.getString("picture").startsWith(backend.url() + "pictures/"));
	}
}

/*
 * Follows a photo posted into a channel from start to end. The channel list opens InterestsView,
 * whose arc menu starts ChoosePicture; its chooser dialog leads to a gallery pick, and the picked
 * file goes to QuickPhotoActivity, which takes a caption and a place from ActivityWhereNew before
 * saving. Robolectric does not run activities started for a result, so the test builds each one
 * from the intent it was started with. It hands results back with receiveResult in the order the
 * app would see them. The saved item is checked in the backend's feed table, and the channel's
 * feed must then reload and show it.
 */
package com.bridenia.mitmi.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.ActivityWhereNew;
import com.bridenia.mitmi.friends.ChoosePicture;
import com.bridenia.mitmi.interests.ChannelTestBase;
import com.bridenia.mitmi.interests.InterestsView;
import com.bridenia.mitmi.interests.NewInterestsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** A quick photo sent from a channel's screen, with its place; back on the channel, its feed shows it. */
public class QuickPhotoTest extends ChannelTestBase {

	@Test
	public void photoToAChannelWithItsPlace() throws Exception {
		JSONObject me = newUser("Photo Me");
		JSONObject other = newUser("Photo Other");
		JSONObject sunsets = channel(other, "Sunsets", 0, 0);
		subscribe(sunsets, me);
		// The existing photo gives the feed a known row to wait for before the arc menu is used.
		photo(other, sunsets, "Golden hour");
		signIn(me);
		File photo = FeedTest.photo("sunset.jpg");

		// Mitpoints > the channel > arc menu photo > the gallery.
		NewInterestsActivity channels = Robolectric.buildActivity(NewInterestsActivity.class).setup().get();
		ListView list = channels.findViewById(R.id.listViewChannels);
		await(() -> list.getAdapter() != null);
		// Clicking the channel's row layout opens InterestsView, taken next from the started
		// activities.
		row(list, "Sunsets").findViewById(R.id.linearLayoutChannels).performClick();
		InterestsView view = startNext(InterestsView.class);
		ListView feed = view.findViewById(R.id.listViewInterestsView);
		await(() -> feed.getAdapter() != null && rows(feed).contains("Golden hour"));
		((ViewGroup) view.findViewById(R.id.arcMenu)).getChildAt(0).performClick();
		// Advancing the main looper's clock by 700 ms lets the arc menu item's delayed action run
		// and start ChoosePicture for a result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		Intent chooseIntent = shadowOf(view).getNextStartedActivityForResult().intent;
		ChoosePicture choose = Robolectric.buildActivity(ChoosePicture.class, chooseIntent).setup().get();
		// Item 0 of the chooser dialog starts a pick for a result, which is answered with the
		// photo file's Uri as if chosen from the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(choose).receiveResult(shadowOf(choose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		// ChoosePicture's own result code and intent go back to the channel screen, which then
		// starts QuickPhotoActivity for a result.
		shadowOf(view).receiveResult(chooseIntent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		Intent quickIntent = shadowOf(view).getNextStartedActivityForResult().intent;

		QuickPhotoActivity quick = Robolectric.buildActivity(QuickPhotoActivity.class, quickIntent).setup().get();
		((EditText) quick.findViewById(R.id.editTextQuickPhoto)).setText("Red sky");
		quick.findViewById(R.id.buttonPhotoSelectPlace).performClick();
		Intent where = shadowOf(quick).getNextStartedActivity();
		assertEquals(ActivityWhereNew.class.getName(), where.getComponent().getClassName());
		assertTrue(where.getBooleanExtra("fromPhoto", false));
		// The place result carries coordinates, name, id and source; afterwards the place button
		// shows the place's name.
		shadowOf(quick).receiveResult(where, Activity.RESULT_OK, new Intent().putExtra("lat", 36.72).putExtra("lon", -4.42)
				.putExtra("name", "La Farola").putExtra("id", "p9").putExtra("source", "MITMI"));
		assertEquals("La Farola", ((Button) quick.findViewById(R.id.buttonPhotoSelectPlace)).getText().toString());

		quick.findViewById(R.id.buttonQuickPhotoSave).performClick();
		// Saving completes asynchronously, and the screen finishes with RESULT_OK only once it is
		// done.
		await(() -> quick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(quick).getResultCode());
		JSONObject sent = null;
		// The feed table is scanned for the item with the typed caption; the last match wins, and
		// no match leaves sent null, so the next line fails.
		for (JSONObject item : backend.table("feed").values()) {
			sent = "Red sky".equals(item.optString("message")) ? item : sent;
		}
		assertEquals(sunsets.getString("id"), sent.getString("channel"));
		assertEquals(me.getString("id"), sent.getString("actor"));
		assertEquals("La Farola", sent.getJSONObject("place").getString("name"));
		assertEquals(36.72, sent.getJSONObject("place").getDouble("lat"), 1e-6);
		// The uploaded photo is stored under the backend's pictures path.
		assertTrue(sent.getString("picture").startsWith(backend.url() + "pictures/"));

		// Back on the channel, which loads its feed again: its rows change only when the main thread takes the answer.
		shadowOf(view).receiveResult(quickIntent, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
		Thread.sleep(500); // the main thread busy meanwhile
		// After the pause the ListView's recorded count must still match its adapter's. A reload
		// that changed the adapter's data off the main thread would make them differ.
		assertEquals(feed.getCount(), feed.getAdapter().getCount());
		await(() -> rows(feed).contains("Red sky"));
	}
}

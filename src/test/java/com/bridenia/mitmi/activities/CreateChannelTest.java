/*
 * Exercises creating, editing, deleting and recommending a channel through the screens a user
 * would use. Each sub-screen's result is handed back to its caller by hand with receiveResult.
 * Outcomes are checked in the backend's "channels" and "notifications" tables and in the channel
 * objects the channel helper returns, which show the edits directly. Three private helpers pick a
 * spinner category by label, look a channel up by name, and write a JPEG to the cache directory to
 * stand in for the photo picker's answer.
 */
package com.bridenia.mitmi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.interests.ChannelTestBase;
import com.bridenia.mitmi.interests.InterestsInfo;
import com.bridenia.mitmi.interests.InterestsView;
import com.bridenia.mitmi.interests.NewInterestsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Job 7: create a channel (with its recommendation), edit it, delete it, and recommend one. */
public class CreateChannelTest extends ChannelTestBase {

	/**
	 * Creates a channel from the channels screen with title, description, category, picture and a
	 * recommendation on two networks, then checks each stored field.
	 */
	@Test
	public void createARecommendedChannelWithItsPicture() throws Exception {
		JSONObject me = newUser("Carmen Create");
		signIn(me);
		// The position is set before the create screen opens, so that screen can fill in its zone
		// label, which is awaited below.
		at(41.39, 2.17);
		NewInterestsActivity channels = Robolectric.buildActivity(NewInterestsActivity.class).setup().get();
		channels.findViewById(R.id.buttonCreateChannel).performClick();
		CreateChannel create = startNext(CreateChannel.class);
		TextView zone = create.findViewById(R.id.textCreateChannelZone);
		await(() -> "Barcelona".contentEquals(zone.getText()));

		((EditText) create.findViewById(R.id.editTextCreateChannelTitle)).setText("Board games");
		((EditText) create.findViewById(R.id.editTextCreateChannelDescription)).setText("Every Friday");
		// The spinner shows "Hobbies", but the channel stores "AFICIONES", as asserted below.
		choose(create, "Hobbies");
		// The photo button starts a request for a result. The test answers it with the file URI in
		// the "imageString" extra instead of running a picker.
		create.findViewById(R.id.buttonCreateChannelPhoto).performClick();
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("imageString", picture().toString()));

		create.findViewById(R.id.linearLayoutRecommendMitpoint).performClick();
		// This request intent is kept so the recommend screen's result can be delivered to the
		// create screen later.
		Intent toRecommend = shadowOf(create).getNextStartedActivityForResult().intent;
		ChannelRecommend recommend = startNext(ChannelRecommend.class);
		((CheckBox) recommend.findViewById(R.id.checkBoxRecommendMitmi)).setChecked(true);
		((CheckBox) recommend.findViewById(R.id.checkBoxRecommendFacebook)).setChecked(true);
		// Accept is clicked only after an access token has been stored in Prefs following the
		// second network's checkbox.
		await(() -> !com.bridenia.mitmi.c2dm.Prefs.get(recommend).getString("facebookAccessToken", "").isEmpty());
		recommend.findViewById(R.id.buttonRecommendAccept).performClick();
		// The recommend screen finishes as soon as accept is clicked, whereas the create save
		// below has to be awaited.
		assertTrue(recommend.isFinishing());
		shadowOf(create).receiveResult(toRecommend, Activity.RESULT_OK, shadowOf(recommend).getResultIntent());

		create.findViewById(R.id.buttonCreateChannelDone).performClick();
		await(() -> create.isFinishing());
		// The create screen hands its caller update=true.
		assertTrue(shadowOf(create).getResultIntent().getBooleanExtra("update", false));
		JSONObject made = byName("Board games");
		assertEquals("Every Friday", made.getString("description"));
		assertEquals("AFICIONES", made.getString("category"));
		assertEquals(me.getString("id"), made.getString("creatorId"));
		assertTrue(made.getBoolean("promoted"));
		// Index 1 is the second checked network, and index 0 holds the network of the first
		// checkbox.
		assertEquals("FACEBOOK", made.getJSONArray("recommendations").getJSONObject(1).getString("network"));
		// Creating a channel also subscribes its creator to it.
		assertTrue(subscribed(made, me));
		// lat comes from the position set at the start, within 0.001.
		assertEquals(41.39, made.getDouble("lat"), 0.001);
		// The local file URI has been replaced by an uploaded picture path.
		assertTrue(made.getString("picture").contains("/pictures/"));
	}

	/**
	 * Saving without a category shows a toast, keeps the screen open and stores nothing.
	 */
	@Test
	public void aChannelNeedsACategory() throws Exception {
		signIn(newUser("Nuria Nocat"));
		CreateChannel create = Robolectric.buildActivity(CreateChannel.class).setup().get();
		((EditText) create.findViewById(R.id.editTextCreateChannelTitle)).setText("No category club");
		((EditText) create.findViewById(R.id.editTextCreateChannelDescription)).setText("Lost");
		create.findViewById(R.id.buttonCreateChannelDone).performClick();
		await(() -> "Choose a category".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(create.isFinishing());
		// byName returns null when no channel has that name, which is the expected outcome here.
		assertNull(byName("No category club"));
	}

	/**
	 * Edits the title from the info screen, then deletes the channel after confirming a dialog.
	 * Each result travels back from the create screen to InterestsInfo and then to InterestsView,
	 * and after a delete both of those finish.
	 */
	@Test
	public void theCreatorEditsAndDeletesFromTheChannelInfo() throws Exception {
		JSONObject me = newUser("Elena Edit");
		signIn(me);
		JSONObject chess = channel(me, "Chess", 0, 0);
		// Opened as if from a notification, so the view loads the channel by its feedID.
		InterestsView view = Robolectric.buildActivity(InterestsView.class,
				new Intent().putExtra("fromNotification", true).putExtra("feedID", chess.getString("id"))).setup().get();
		// The info button appears only once the channel has loaded, so clicking earlier would find
		// nothing to open.
		await(() -> view.findViewById(R.id.buttonInterestsInfo).getVisibility() == android.view.View.VISIBLE);
		view.findViewById(R.id.buttonInterestsInfo).performClick();
		Intent toInfo = shadowOf(view).getNextStartedActivityForResult().intent;
		InterestsInfo info = startNext(InterestsInfo.class);

		info.findViewById(R.id.buttonInterestsEdit).performClick();
		Intent toEdit = shadowOf(info).getNextStartedActivityForResult().intent;
		CreateChannel edit = startNext(CreateChannel.class);
		// The edit screen comes prefilled with the channel's current title.
		EditText title = edit.findViewById(R.id.editTextCreateChannelTitle);
		assertEquals("Chess", title.getText().toString());
		title.setText("Chess and go");
		edit.findViewById(R.id.buttonCreateChannelDone).performClick();
		await(() -> edit.isFinishing());
		// The helper's channel object shows the save. Its category stays as the helper set it,
		// because only the title changed.
		assertEquals("Chess and go", chess.getString("name"));
		assertEquals("CINE", chess.getString("category"));
		// Delivering the edit result makes the info screen show the new name.
		shadowOf(info).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("Chess and go", ((TextView) info.findViewById(R.id.textInterestName)).getText().toString());

		info.findViewById(R.id.buttonInterestsEdit).performClick();
		toEdit = shadowOf(info).getNextStartedActivityForResult().intent;
		CreateChannel delete = startNext(CreateChannel.class);
		// Delete asks for confirmation first. The positive button of the latest dialog confirms
		// it.
		delete.findViewById(R.id.buttonCreateChannelDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> delete.isFinishing());
		assertNull(backend.table("channels").get(chess.getString("id")));
		shadowOf(info).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(delete).getResultIntent());
		// A delete result makes the info screen finish. Passing its result on then makes the view
		// finish with update=true.
		assertTrue(info.isFinishing());
		shadowOf(view).receiveResult(toInfo, Activity.RESULT_OK, shadowOf(info).getResultIntent());
		assertTrue(view.isFinishing());
		assertTrue(shadowOf(view).getResultIntent().getBooleanExtra("update", false));
	}

	/**
	 * The same title edit, reached from ChannelView opened from the messages. The edit button
	 * shows there only for the creator, and the view's name label takes the new title from the
	 * edit result.
	 */
	@Test
	public void theCreatorEditsFromTheChannelView() throws Exception {
		JSONObject me = newUser("Victoria Viewedit");
		JSONObject fan = newUser("Felix Fan");
		signIn(me);
		JSONObject salsa = channel(me, "Salsa", 0, 0);
		subscribe(salsa, fan);
		// Opened from a promotion in the messages, as its creator.
		ChannelView view = Robolectric.buildActivity(ChannelView.class,
				new Intent().putExtra("fromMessages", true).putExtra("channel_id", salsa.getString("id"))).setup().get();
		await(() -> view.findViewById(R.id.buttonEditChannel).getVisibility() == android.view.View.VISIBLE);
		view.findViewById(R.id.buttonEditChannel).performClick();
		Intent toEdit = shadowOf(view).getNextStartedActivityForResult().intent;
		CreateChannel edit = startNext(CreateChannel.class);
		EditText title = edit.findViewById(R.id.editTextCreateChannelTitle);
		assertEquals("Salsa", title.getText().toString());
		title.setText("Salsa and bachata");
		edit.findViewById(R.id.buttonCreateChannelDone).performClick();
		await(() -> edit.isFinishing());
		assertEquals("Salsa and bachata", salsa.getString("name"));
		shadowOf(view).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("Salsa and bachata", ((TextView) view.findViewById(R.id.textChannelName)).getText().toString());
	}

	/**
	 * A subscriber who did not create the channel recommends it. The channel becomes promoted with
	 * one recommendation per checked network, and its creator gets a CHANNEL_PROMOTION
	 * notification naming the sender.
	 */
	@Test
	public void recommendAChannelFromItsView() throws Exception {
		JSONObject maker = newUser("Mario Maker");
		JSONObject me = newUser("Rita Recommend");
		signIn(me);
		JSONObject yoga = channel(maker, "Yoga", 0, 0);
		subscribe(yoga, me);
		ChannelView view = Robolectric.buildActivity(ChannelView.class,
				new Intent().putExtra("fromMessages", true).putExtra("channel_id", yoga.getString("id"))).setup().get();
		await(() -> "Yoga".contentEquals(((TextView) view.findViewById(R.id.textChannelName)).getText()));
		view.findViewById(R.id.buttonRecommendChannel).performClick();
		ChannelRecommend recommend = startNext(ChannelRecommend.class);
		((CheckBox) recommend.findViewById(R.id.checkBoxRecommendMitmi)).setChecked(true);
		((CheckBox) recommend.findViewById(R.id.checkBoxRecommendFacebook)).setChecked(true);
		// As on the create path, accept waits until an access token is stored in Prefs.
		await(() -> !com.bridenia.mitmi.c2dm.Prefs.get(recommend).getString("facebookAccessToken", "").isEmpty());
		recommend.findViewById(R.id.buttonRecommendAccept).performClick();
		await(() -> recommend.isFinishing());

		assertTrue(yoga.getBoolean("promoted"));
		JSONArray recommendations = yoga.getJSONArray("recommendations");
		assertEquals("MITMI", recommendations.getJSONObject(0).getString("network"));
		assertEquals("FACEBOOK", recommendations.getJSONObject(1).getString("network"));
		// Scans every notification for a promotion of this channel. Each match must be addressed
		// to the creator, and the last match is kept. If nothing matches, told stays null and the
		// sender check throws.
		JSONObject told = null;
		for (JSONObject n : backend.table("notifications").values()) {
			if ("CHANNEL_PROMOTION".equals(n.optString("type")) && yoga.getString("id").equals(n.optString("id"))) {
				assertEquals(maker.getString("id"), n.getString("to"));
				told = n;
			}
		}
		assertEquals("Rita Recommend", told.getString("sender"));
	}

	/**
	 * Selects the first entry whose label equals the given text and idles the main looper so the
	 * work posted by the selection runs before the test goes on. A label that is not in the list
	 * fails with an AssertionError.
	 */
	private static void choose(CreateChannel create, String category) {
		Spinner spinner = create.findViewById(R.id.spinnerChannelCategory);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (category.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no category " + category);
	}

	/**
	 * Linear scan of the backend's channels by exact name. It returns the first match, or null
	 * when there is none.
	 */
	private static JSONObject byName(String name) {
		for (JSONObject ch : backend.table("channels").values()) {
			if (name.equals(ch.optString("name"))) {
				return ch;
			}
		}
		return null;
	}

	/** A photo on the device. */
	private static Uri picture() throws Exception {
		// Writes a solid 400x400 bitmap as a JPEG at quality 90 into the app cache and returns its
		// file URI.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "channel.jpg");
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		// try-with-resources closes the stream, so the file is fully written before its URI is
		// handed over.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file);
	}
}

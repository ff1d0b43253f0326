/*
 * Robolectric tests of the comments screen of a feed item, reached by tapping a friend's plan in
 * the signed-in user's feed or opened directly with a notification's extras. openComments sets the
 * shared fields me, friend, plan, feed and shown, which comment(), plan() and the tests use later,
 * so it must run first in each test that relies on them. Screens the comments screen starts are
 * answered through result(), which hands a chosen intent back with RESULT_OK, and the effects are
 * checked both on the backend's plans, notifications and shares tables and in the list's rows.
 */
package com.bridenia.mitmi.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.ActivityWhenSelection;
import com.bridenia.mitmi.activities.ActivityWhereNew;
import com.bridenia.mitmi.activities.ChangePlanDescription;
import com.bridenia.mitmi.activities.TabActivityWho;
import com.bridenia.mitmi.friends.ChoosePicture;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;

/** The comments screen of a feed item: read and write, photo comments, edit, invite, share. */
public class FeedCommentsTest extends AppTestBase {

	private JSONObject me;
	private JSONObject friend;
	/**
	 * The id of the plan under test; comment() and plan() both depend on it being set.
	 */
	private String plan;
	private FeedActivity feed;
	/**
	 * The controller, not only the activity, is kept so the sharing test can pause and resume the
	 * screen around the sign-in to Twitter.
	 */
	private ActivityController<FeedComments> shown;

	/** A friend's plan in my feed, and its comments screen opened from the feed's row. */
	private FeedComments openComments(String description) throws Exception {
		me = newUser("Comment Me");
		friend = newUser("Comment Friend");
		// The friendship puts the friend's plan in my feed, so openFeed(1) finds exactly one item.
		befriend(me, friend);
		plan = FeedTest.checkIn(friend, description);
		comment(friend, "See you there");
		signIn(me);
		feed = FeedTest.openFeed(1);
		FeedTest.row(FeedTest.list(feed), 0).findViewById(R.id.feedItem).performClick();
		FeedComments comments = (shown = next(FeedComments.class)).get();
		// Two rows: the plan itself at position 0, then the friend's comment.
		await(() -> list(comments).getAdapter().getCount() == 2);
		return comments;
	}

	/** A comment that the user makes on their phone, as FeedComments sends it. */
	private void comment(JSONObject user, String text) throws Exception {
		as(user, "feed/" + plan + "/comment", "POST", "user_id", user.getString("id"), "content", text);
	}

	private static ListView list(FeedComments comments) {
		return (ListView) comments.findViewById(android.R.id.list);
	}

	private static View row(FeedComments comments, int position) {
		return list(comments).getAdapter().getView(position, null, list(comments));
	}

	private JSONObject plan() {
		// Read again from the backend on every call, so the waits in the tests see each update.
		return backend.table("plans").get(plan);
	}

	private static Intent result(FeedComments comments, Class<?> screen, int request, Intent data) {
		// The screen must have started exactly the expected activity; the returned intent lets a
		// test check the extras it was opened with.
		Intent started = shadowOf(comments).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		shadowOf(comments).receiveResult(started, Activity.RESULT_OK, data);
		return started;
	}

	@Test
	public void readAndWriteComments() throws Exception {
		FeedComments comments = openComments("Picnic");
		assertEquals("Picnic", FeedTest.text(row(comments, 0), R.id.textFeedMessage));
		assertEquals("See you there", FeedTest.text(row(comments, 1), R.id.textViewTabActivityCommentText));

		((EditText) comments.findViewById(R.id.buttonTabACtivityCommentsTextSend)).setText("Count me in");
		comments.findViewById(R.id.buttonTabActivityCommentsSend).performClick();
		// Both must hold: two comments on the backend (the friend's and mine) and three rows on
		// screen (the plan and the two comments).
		await(() -> plan().getJSONArray("comments").length() == 2 && list(comments).getAdapter().getCount() == 3);
		assertEquals("Count me in", plan().getJSONArray("comments").getJSONObject(1).getString("content"));
		// My own comment is shown in the Me text view rather than the one used for others'
		// comments.
		assertEquals("Count me in", FeedTest.text(row(comments, 1), R.id.textViewTabActivityCommentTextMe));
		JSONObject told = null;
		for (JSONObject n : backend.table("notifications").values()) {
			// Looks for an ACTIVITY_COMMENT notification addressed to the plan's host; if none
			// exists, told stays null and the next line throws a NullPointerException.
			if (n.optString("to").equals(friend.getString("id")) && n.getString("type").equals("ACTIVITY_COMMENT")) {
				told = n;
			}
		}
		assertEquals(plan, told.getString("id"));
	}

	@Test
	public void photoCommentIsSentAndShared() throws Exception {
		FeedComments comments = openComments("Beach");
		File photo = FeedTest.photo("beach.jpg");
		comments.findViewById(R.id.buttonTabActivityCommentsPhoto).performClick();
		// The picture comes back from ChoosePicture as a file uri string under imageString.
		result(comments, ChoosePicture.class, 30, new Intent().putExtra("imageString", Uri.fromFile(photo).toString()));
		await(() -> plan().getJSONArray("comments").length() == 2);
		String url = plan().getJSONArray("comments").getJSONObject(1).getString("picture");
		assertTrue(url.startsWith(backend.url() + "pictures/"));

		// The wait ends once the photo comment shown on the screen has the backend's url.
		await(() -> url.equals(findPhotoComment(comments)));
		View row = row(comments, 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.linearShareCommentMe).getVisibility());
		((ToggleButton) row.findViewById(R.id.toggleButtonShareCommentTwitterMe)).setChecked(true);
		// Checking the toggle brings up a dialog, and its positive button confirms the share.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Not connected to Twitter yet: the user signs in there first, and is back on the comments.
		await(() -> shadowOf(comments).peekNextStartedActivity() != null);
		// The comments screen is paused while ConnectTwitter runs and resumed once it finishes, as
		// in a real return from another screen.
		shown.pause();
		ActivityController<ConnectTwitter> twitter = next(ConnectTwitter.class);
		await(() -> twitter.get().isFinishing());
		shown.resume();
		await(() -> "Shared".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		JSONObject share = null;
		for (JSONObject s : backend.table("shares").values()) {
			// Keeps the last share whose picture_url matches; share stays null if none does.
			share = url.equals(s.getString("picture_url")) ? s : share;
		}
		assertEquals("TWITTER", share.getString("network"));
		assertEquals(plan, share.getString("item"));
	}

	private static String findPhotoComment(FeedComments comments) {
		// arrayComments holds only the comments, without the plan row, so its entry 0 is the
		// comment shown at list position 1; null while it is still empty.
		return comments.arrayComments.isEmpty() ? null : comments.arrayComments.get(0).getPicture();
	}

	@Test
	public void editThePlansTimePlaceAndDescription() throws Exception {
		FeedComments comments = openComments("Dinner");
		// The context menu item is handed straight to the screen, without opening the menu.
		comments.onContextItemSelected(new RoboMenuItem(R.id.change_date));
		Intent asked = result(comments, ActivityWhenSelection.class, 155,
				new Intent().putExtra("dateInterval", "ESTA_NOCHE").putExtra("startDate", System.currentTimeMillis() / 1000));
		// The date screen is told it is editing an existing plan.
		assertTrue(asked.getBooleanExtra("fromEditPlan", false));
		await(() -> "ESTA_NOCHE".equals(plan().optString("dateInterval")));

		comments.onContextItemSelected(new RoboMenuItem(R.id.change_place));
		result(comments, ActivityWhereNew.class, 150, new Intent().putExtra("lat", 40.4).putExtra("lon", -3.7)
				.putExtra("name", "Casa Pepe").putExtra("id", "p1").putExtra("source", "MITMI"));
		await(() -> plan().has("place") && "Casa Pepe".equals(plan().getJSONObject("place").optString("name")));
		assertEquals(40.4, plan().getDouble("lat"), 1e-6);

		// The toast count taken now makes the wait below need a new toast, not an older one.
		int toasts = ShadowToast.shownToastCount();
		row(comments, 0).findViewById(R.id.textFeedMessage).performClick();
		Intent described = result(comments, ChangePlanDescription.class, 160, new Intent().putExtra("description", "Dinner at Pepe's"));
		// The description screen is opened with the plan's current text.
		assertEquals("Dinner", described.getStringExtra("description"));
		await(() -> "Dinner at Pepe's".equals(plan().optString("description")) && ShadowToast.shownToastCount() > toasts);
		assertEquals("Plan updated", ShadowToast.getTextOfLatestToast());
		assertEquals("Dinner at Pepe's", FeedTest.text(row(comments, 0), R.id.textFeedMessage));

		// Back in the feed, the plan is still tonight's.
		comments.onBackPressed();
		// Back press sets the screen's result, which is handed to the feed as the comments
		// screen's answer.
		shadowOf(feed).receiveResult(comments.getIntent(), shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
		assertEquals("Tonight", FeedTest.text(FeedTest.row(FeedTest.list(feed), 0), R.id.textViewFeedCheckinDate));

		// Moved to a day and hour (Choose a day and time): the feed shows that, no longer tonight.
		FeedTest.row(FeedTest.list(feed), 0).findViewById(R.id.feedItem).performClick();
		FeedComments again = next(FeedComments.class).get();
		long start = tenDaysOnAt21();
		again.onContextItemSelected(new RoboMenuItem(R.id.change_date));
		// An explicit start and end with no interval: the backend must then drop dateInterval.
		result(again, ActivityWhenSelection.class, 155, new Intent().putExtra("startDate", start).putExtra("endDate", start + 7200));
		await(() -> plan().getLong("dateStart") == start && !plan().has("dateInterval"));
		again.onBackPressed();
		shadowOf(feed).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		// With a start on the fifth of March, for example, the pattern gives "5 Mar, 21:00".
		assertEquals(new SimpleDateFormat("d MMM', '21:00").format(start * 1000),
				FeedTest.text(FeedTest.row(FeedTest.list(feed), 0), R.id.textViewFeedCheckinDate));
	}

	@Test
	public void inviteFriendsToThePlan() throws Exception {
		FeedComments comments = openComments("Concert");
		JSONObject other = newUser("Comment Other");
		comments.findViewById(R.id.buttonInviteToPlan).performClick();
		// mitmiFriends is a list of ids, each followed by a comma; one id gives one guest.
		result(comments, TabActivityWho.class, 165, new Intent().putExtra("mitmiFriends", other.getString("id") + ","));
		await(() -> plan().getJSONArray("guests").length() == 1);
		assertEquals(other.getString("id"), plan().getJSONArray("guests").getString(0));
		await(() -> "Invitations sent".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void openedFromANotification() throws Exception {
		me = newUser("Told Me");
		friend = newUser("Told Friend");
		plan = FeedTest.checkIn(friend, "Karaoke");
		comment(friend, "Bring your voice");
		signIn(me);
		// As C2DMReceiver opens it for a comment's push.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedComments.class).putExtra("fromNotification", true)
				.putExtra("feedID", plan).putExtra("notification", 0);
		FeedComments comments = Robolectric.buildActivity(FeedComments.class, intent).setup().get();
		await(() -> list(comments).getAdapter().getCount() == 2);
		// Opened this way, the screen's header shows the plan's description.
		assertEquals("Karaoke", FeedTest.text(comments.getWindow().getDecorView(), R.id.textViewFeedCommentsName));
		assertEquals("Karaoke", FeedTest.text(row(comments, 0), R.id.textFeedMessage));
		assertEquals("Bring your voice", FeedTest.text(row(comments, 1), R.id.textViewTabActivityCommentText));
	}
}

package com.bridenia.mitmi.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.activities.NewPlansFeedActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.stream.Stream;

/** The feed screen: the friends' items, pull to refresh, "I go". */
public class FeedTest extends AppTestBase {

	/** A check-in that the user makes on their phone as FutureCheckinActivity sends it, with the fields given after the description; the new plan's id. */
	static String checkIn(JSONObject user, String description, String... keysAndValues) throws Exception {
		return as(user, "activity/feed/" + user.getString("id"), "POST",
				Stream.concat(Stream.of("description", description, "category", "OTROS"), Stream.of(keysAndValues)).toArray(String[]::new));
	}

	/** A small JPEG in the app's cache, as the camera or the gallery gives one. */
	static File photo(String name) throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return photo;
	}

	/** The list inside the feed's pull-to-refresh view. */
	static ListView list(FeedActivity feed) {
		ViewGroup pull = (ViewGroup) feed.findViewById(R.id.listViewFeedActivity);
		for (int i = 0; i < pull.getChildCount(); i++) {
			if (pull.getChildAt(i) instanceof ListView) {
				return (ListView) pull.getChildAt(i);
			}
		}
		return null;
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The signed-in user's feed screen, once its first download is shown. */
	static FeedActivity openFeed(int items) throws Exception {
		FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
		await(() -> list(feed).getAdapter().getCount() == items && feed.findViewById(R.id.progressBarTab).getVisibility() == View.GONE);
		return feed;
	}

	@Test
	public void feedShowsTheFriendsItems() throws Exception {
		JSONObject me = newUser("Feed Me");
		JSONObject friend = newUser("Feed Friend");
		befriend(me, friend);
		long now = System.currentTimeMillis() / 1000;
		checkIn(friend, "Coffee at noon", "date_ini", String.valueOf(now - 3600), "date_end", String.valueOf(now + 9000));
		checkIn(newUser("Feed Stranger"), "Not for me");
		String jazz = checkIn(newUser("Feed Host"), "Jazz night");
		as(friend, "feed/" + jazz + "/like", "POST", "user_id", friend.getString("id"));
		signIn(me);

		// From the side menu of the plans screen.
		NewPlansFeedActivity plans = Robolectric.buildActivity(NewPlansFeedActivity.class).setup().get();
		plans.findViewById(R.id.lateralNews).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FeedActivity feed = startNext(FeedActivity.class);
		await(() -> list(feed).getAdapter().getCount() == 2);
		View coffee = row(list(feed), 0), other = row(list(feed), 1);
		if (!text(coffee, R.id.textFeedMessage).equals("Coffee at noon")) {
			coffee = other;
			other = row(list(feed), 0);
		}
		assertEquals("Coffee at noon", text(coffee, R.id.textFeedMessage));
		assertEquals("I go", text(coffee, R.id.textButtonFeedGo));
		assertEquals("0", text(coffee, R.id.textButtonFeedNumberGo));
		// Started an hour ago, it ends in two and a half.
		assertEquals("Ends in 2 h", text(coffee, R.id.textViewFeedCheckinDate));
		// A plan the friend goes to.
		assertEquals("Jazz night", text(other, R.id.textFeedMessage));
		assertEquals("1", text(other, R.id.textButtonFeedNumberGo));
	}

	@Test
	public void pullToRefreshShowsNewItems() throws Exception {
		JSONObject me = newUser("Pull Me");
		JSONObject friend = newUser("Pull Friend");
		befriend(me, friend);
		// Posted at a round second and two seconds later (a timestamp such as 1.79761825E9, then 1.797618252E9).
		long posted = System.currentTimeMillis() / 10000 * 10 - 10;
		backend.table("plans").get(checkIn(friend, "First")).put("created", posted);
		signIn(me);
		FeedActivity feed = openFeed(1);
		backend.table("plans").get(checkIn(friend, "Second")).put("created", posted + 2);
		((PullToRefreshListView) feed.findViewById(R.id.listViewFeedActivity)).setRefreshing();
		await(() -> list(feed).getAdapter().getCount() == 2);
		assertEquals("Second", text(row(list(feed), 0), R.id.textFeedMessage)); // the newest first
		assertEquals("First", text(row(list(feed), 1), R.id.textFeedMessage));
	}

	@Test
	public void iGoAndBack() throws Exception {
		JSONObject me = newUser("Go Me");
		JSONObject friend = newUser("Go Friend");
		befriend(me, friend);
		String plan = checkIn(friend, "Cinema");
		signIn(me);
		FeedActivity feed = openFeed(1);
		View row = row(list(feed), 0);
		row.findViewById(R.id.buttonFeedGo).performClick();
		assertEquals("I don't go", text(row, R.id.textButtonFeedGo));
		assertEquals("1", text(row, R.id.textButtonFeedNumberGo));
		await(() -> "YES".equals(backend.table("plans").get(plan).getJSONObject("rsvps").optString(me.getString("id"))));

		row.findViewById(R.id.buttonFeedGo).performClick();
		assertEquals("I go", text(row, R.id.textButtonFeedGo));
		await(() -> !backend.table("plans").get(plan).getJSONObject("rsvps").has(me.getString("id")));
	}
}

/*
 * Opens the plans feed from the news screen's side menu with five friends' plans, pulls in a sixth
 * with a refresh, then marks going to one and removes it. After each step it checks the backend
 * and the list. The ListView is taken from among the pull-to-refresh view's children, and rows are
 * found by their message text.
 */
package com.bridenia.mitmi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.feed.FeedActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class NewPlansFeedActivityTest extends PlansTestBase {

	@Test
	public void opensWithItsPlansGoesAndRemoves() throws Exception {
		JSONObject host = newUser("Host Ten");
		JSONObject me = newUser("Guest Ten");
		// The signed-in user is a guest of every plan, so all of them appear in the feed.
		String plan = createPlan(host, "Barbecue", "date_ini", seconds(7200), "date_end", seconds(10800), "user_ids", me.getString("id"));
		for (int i = 1; i < 5; i++) { // five friends' plans in all
			createPlan(newUser("Host " + i), "Plan " + i, "date_ini", seconds(7200 + i), "date_end", seconds(10800), "user_ids", me.getString("id"));
		}
		signIn(me);

		// From the side menu of the news screen.
		FeedActivity news = Robolectric.buildActivity(FeedActivity.class).setup().get();
		news.findViewById(R.id.lateralMyPlans).performClick();
		// Idling the main looper runs the work the menu click posted, which is what starts the
		// feed activity read next.
		shadowOf(Looper.getMainLooper()).idle();
		NewPlansFeedActivity feed = startNext(NewPlansFeedActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) feed.findViewById(R.id.listViewFeedActivity);
		ListView list = null;
		// Keeps the last ListView child of the wrapper. If there were none, list would stay null
		// and the row lookups below would fail.
		for (int i = 0; i < pull.getChildCount(); i++) {
			if (pull.getChildAt(i) instanceof ListView) {
				list = (ListView) pull.getChildAt(i);
			}
		}
		row(list, R.id.textFeedMessage, "Barbecue");

		// A new plan, pulled in: the rows the list shows change only when the main thread takes the answer.
		createPlan(host, "Picnic", "date_ini", seconds(9000), "date_end", seconds(10800), "user_ids", me.getString("id"));
		pull.setRefreshing();
		Thread.sleep(500); // the main thread busy meanwhile
		// During the sleep the main looper is not idled. Equal counts here show the adapter has
		// not changed behind the ListView's back.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		row(list, R.id.textFeedMessage, "Picnic");
		View row = row(list, R.id.textFeedMessage, "Barbecue");

		// I go.
		row.findViewById(R.id.buttonFeedGo).performClick();
		await(() -> "YES".equals(backend.table("plans").get(plan).getJSONObject("rsvps").optString(me.getString("id"))));
		// The go counter reads 1, the user's own yes.
		assertEquals("1", ((TextView) row.findViewById(R.id.textButtonFeedNumberGo)).getText().toString());

		// Remove it from my plans.
		row.findViewById(R.id.feedItem).performLongClick();
		// The context menu is driven directly with a fake menu item after the long press on the
		// row.
		feed.onContextItemSelected(new RoboMenuItem(R.id.delete_activity));
		await(() -> backend.table("plans").get(plan).getJSONArray("removedBy").toString().contains(me.getString("id")));
		ListView rows = list;
		// Six plans minus the removed one leaves five rows.
		await(() -> rows.getAdapter().getCount() == 5);
	}
}

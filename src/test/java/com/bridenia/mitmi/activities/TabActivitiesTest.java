/*
 * Checks that the plans tab groups plans under Now, Programmed, Proposals and Past. Removing a
 * plan through the context menu drops it from the list and records the user in its removedBy.
 */
package com.bridenia.mitmi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;

import com.bridenia.sectionlist.SectionListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

public class TabActivitiesTest extends PlansTestBase {

	@Test
	public void showsPlansInTheirSections() throws Exception {
		JSONObject me = newUser("Ana Plans");
		signIn(me);
		// Times are relative seconds. This plan ended an hour ago; the next has no dates and so
		// becomes a proposal; the third started ten minutes ago and is still running; the last
		// starts in two hours.
		String past = createPlan(me, "Past dinner", "date_ini", seconds(-7200), "date_end", seconds(-3600));
		createPlan(me, "Some proposal");
		createPlan(me, "Coffee now", "date_ini", seconds(-600), "date_end", seconds(3600));
		createPlan(me, "Cinema later", "date_ini", seconds(7200), "date_end", seconds(10800));

		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		tabs.getTabHost().setCurrentTab(1);
		TabActivities activity = (TabActivities) tabs.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Eight entries are expected: four section headers and four plans.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
		SectionListAdapter sections = (SectionListAdapter) list.getAdapter();
		List<String> rows = new ArrayList<String>();
		int plan = 0;
		for (int i = 0; i < sections.getCount(); i++) {
			// Header rows give their name. Plan rows are matched to userActivities in turn, so
			// that list must be in display order.
			rows.add(sections.isSection(i) ? sections.getSectionName(i) : TabActivities.userActivities.get(plan++).getDescription());
		}
		assertEquals("[Now, Coffee now, Programmed, Cinema later, Proposals, Some proposal, Past, Past dinner]", rows.toString());

		// A long press on a plan offers to take it off the list.
		View row = row(list, R.id.textViewActivityListName, "Past dinner");
		row.findViewById(R.id.linearLayoutActivityList).performLongClick();
		activity.onContextItemSelected(new RoboMenuItem(R.id.delete_activity));
		// Removing the only past plan also leaves its Past header empty, which brings the count
		// from eight to six.
		await(() -> list.getAdapter().getCount() == 6);
		assertTrue(backend.table("plans").get(past).getJSONArray("removedBy").toString().contains(me.getString("id")));
	}
}

/*
 * Checks that the launcher opens a plan by its id: it loads the plan, makes it the selected plan,
 * starts ActivityInfo and finishes. With the backend offline, it shows the connection-problem
 * toast and finishes instead.
 */
package com.bridenia.mitmi.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bridenia.mitmi.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PlanLauncherTest extends PlansTestBase {

	@Test
	public void opensAPlanByItsId() throws Exception {
		JSONObject me = newUser("Launcher Nine");
		signIn(me);
		String plan = createPlan(me, "Museum", "date_ini", seconds(7200), "date_end", seconds(10800));

		PlanLauncher launcher = Robolectric.buildActivity(PlanLauncher.class, new Intent().putExtra("activityID", plan)).setup().get();
		Intent[] started = new Intent[1];
		// The one-slot array lets the lambda keep the intent it polled, because a lambda may only
		// capture effectively final locals.
		await(() -> (started[0] = shadowOf(context()).getNextStartedActivity()) != null);
		assertEquals(ActivityInfo.class.getName(), started[0].getComponent().getClassName());
		assertEquals("Museum", TabActivities.selectedActivity.getDescription());
		await(() -> launcher.isFinishing());

		// Without a connection it says so and closes.
		backend.setOnline(false);
		PlanLauncher failed = Robolectric.buildActivity(PlanLauncher.class, new Intent().putExtra("activityID", plan)).setup().get();
		await(() -> failed.isFinishing());
		assertEquals(context().getString(R.string.connectionProblem), ShadowToast.getTextOfLatestToast());
	}
}

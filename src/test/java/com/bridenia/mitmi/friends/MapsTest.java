/*
 * Drives the friends map tab against a backend holding three friends. Two of the friends have
 * locations and one has none. The test checks that the arrow buttons step through the located
 * friends only, centring the map and showing each friend's name in a balloon. It then checks that
 * a double tap zooms in one level, that tapping the balloon opens that friend's profile, and that
 * "Me" leaves the friends' markers in place. Locations are written to the backend before sign-in,
 * and the device fix is stored before tab 3 opens.
 */
package com.bridenia.mitmi.friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridenia.mitmi.AppTestBase;
import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.c2dm.Prefs;
import com.google.android.maps.MapView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The friends map, tab 3 of Tabs. */
public class MapsTest extends AppTestBase {

	/**
	 * Writes the location into the user's backend record and returns the same user, so it can wrap
	 * newUser in one expression.
	 */
	private static JSONObject at(JSONObject user, double lat, double lon) throws Exception {
		backend.user(user.getString("id")).put("location", new JSONObject().put("lat", lat).put("lon", lon).put("name", "Somewhere"));
		return user;
	}

	/** The balloon shown last on the map, or null. */
	private static ViewGroup balloon(MapView map) {
		// Scans the children from last to first, so the most recently added ViewGroup child wins;
		// returns null when the map has none.
		for (int i = map.getChildCount() - 1; i >= 0; i--) {
			if (map.getChildAt(i) instanceof ViewGroup) {
				return (ViewGroup) map.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void theButtonsStepThroughTheFriendsADoubleTapZoomsTheBalloonOpensOneAndMeKeepsTheirMarkers() throws Exception {
		JSONObject me = newUser("Mapa Me");
		// The near friend is 0.01 degrees north of the fix at 40.0, the far one a whole degree
		// north; the fourth friend below gets no location and so no marker.
		JSONObject near = at(newUser("Nerea Near"), 40.01, -3.0), far = at(newUser("Fabio Far"), 41.0, -3.0);
		befriend(me, near);
		befriend(me, far);
		befriend(me, newUser("Nadie Nowhere"));
		signIn(me);
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		locate(40.0, -3.0); // while the friends tab shows, which keeps the fix
		// Prefs keeps the latitude as a float, hence the comparison with 40.0f; the map must not
		// open before the fix is saved.
		await(() -> Prefs.get(RuntimeEnvironment.getApplication()).getFloat("lat", 0) == 40.0f);
		Tabs.mTabHost.setCurrentTab(3);
		MapsActivity maps = (MapsActivity) tabs.getLocalActivityManager().getCurrentActivity();
		MapView map = maps.findViewById(R.id.mapview);

		// The first step goes to the near friend: 40.01 degrees in microdegrees is 40010000.
		maps.findViewById(R.id.buttonRight).performClick();
		assertEquals(40010000, map.getMapCenter().getLatitudeE6());
		assertEquals("Nerea Near", ((TextView) balloon(map).getChildAt(0)).getText().toString());
		maps.findViewById(R.id.buttonRight).performClick();
		assertEquals("Fabio Far", ((TextView) balloon(map).getChildAt(0)).getText().toString());
		// A third step wraps back to the near friend, so the cycle holds two friends, not three,
		// and skips the one with no location.
		maps.findViewById(R.id.buttonRight).performClick();
		assertEquals("Nerea Near", ((TextView) balloon(map).getChildAt(0)).getText().toString());
		// Left from the near friend wraps back to the far one, at 41.0 degrees, which is 41000000.
		maps.findViewById(R.id.buttonLeft).performClick();
		assertEquals(41000000, map.getMapCenter().getLatitudeE6());

		int zoom = map.getZoomLevel();
		// Two down/up pairs at the same point count as a double tap, which must raise the zoom by
		// exactly one level.
		for (int tap = 0; tap < 2; tap++) {
			map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 400, 900, 0));
			map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 400, 900, 0));
		}
		assertEquals(zoom + 1, map.getZoomLevel());

		// The balloon now shows the far friend, so the started intent must carry that friend's id
		// as "userID".
		balloon(map).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FriendsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(far.getString("id"), opened.getStringExtra("userID"));

		// "Me" centres on the user (who has no marker) and leaves the friends' markers in place.
		maps.findViewById(R.id.buttonGeo).performClick();
		// Collects the userID of each MyItemizedOverlay in overlay order; the expected list has
		// only the two located friends, with no entry for the user.
		java.util.List<String> markers = new java.util.ArrayList<String>();
		for (com.google.android.maps.Overlay overlay : map.getOverlays()) {
			if (overlay instanceof MyItemizedOverlay) {
				markers.add(((MyItemizedOverlay) overlay).getUserID());
			}
		}
		assertEquals(java.util.Arrays.asList(near.getString("id"), far.getString("id")), markers);
	}
}

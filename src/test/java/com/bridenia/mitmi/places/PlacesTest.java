/*
 * Robolectric tests of the places tab, the TabPlaces activity that Tabs hosts at index 2, run
 * against the places the backend holds around a fixed device position. Before each test a user
 * signs in, both location permissions are granted and the network provider is turned on.
 * openPlacesTab then builds Tabs, simulates a fix at that position and waits for places, keeping
 * the Tabs controller in a field so tests can pause and resume it. Row helpers build views
 * straight from the adapter, where row 0 is the search bar and footers are left out. Booking walks
 * PlaceInfo, SelectMenu, CheckMenu and BookMenu, each built from the intent the previous screen
 * started for a result, then reads the reservations table.
 */
package com.bridenia.mitmi.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.Tabs;
import com.bridenia.mitmi.activities.CreateActivity;
import com.bridenia.mitmi.activities.PlansTestBase;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** Places: from the places tab of Tabs, against the places the backend holds around Puerta del Sol. */
public class PlacesTest extends PlansTestBase {

	/**
	 * The simulated device position; the nearest place in the list reads at 0.0 km from it.
	 */
	private static final double LAT = 40.4169, LON = -3.7035;

	private JSONObject me;
	/**
	 * Set by openPlacesTab and used by the tests that pause the tabs while another activity comes
	 * in front, then resume them.
	 */
	private ActivityController<Tabs> tabs;

	@Before
	public void signedInAtSol() throws Exception {
		me = newUser("Pia Places");
		signIn(me);
		// Permissions and an enabled network provider are in place before any tab starts asking
		// for a location.
		shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private TabPlaces openPlacesTab() throws Exception {
		tabs = Robolectric.buildActivity(Tabs.class).setup();
		// The device finds itself at Sol while the first tab shows.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(LAT);
		location.setLongitude(LON);
		// The fix is stamped with the current time, so it reads as a fresh position.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// The location was simulated while the first tab was current; tab 2 then opens the places.
		tabs.get().getTabHost().setCurrentTab(2);
		TabPlaces places = (TabPlaces) tabs.get().getLocalActivityManager().getCurrentActivity();
		// More than one item is needed because item 0 is the search bar, so at least one place
		// must have loaded.
		await(() -> list(places).getAdapter() != null && list(places).getAdapter().getCount() > 1);
		return places;
	}

	private static ListView list(Activity places) {
		return (ListView) places.findViewById(android.R.id.list);
	}

	/** The list's rows as the adapter makes them (row 0 is the search bar). */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		// Footers are counted by the adapter and come last, so subtracting them leaves the bar and
		// the places; e.g. 1 + 8 + 1 items with one footer give 9 rows.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// A null convertView makes the adapter build a fresh view, so rows can be read whether
			// or not the list has laid them out.
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	private static List<String> texts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		// Skips row 0, the search bar, which has no place texts.
		for (View row : rows(list).subList(1, rows(list).size())) {
			texts.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	private static View rowOf(ListView list, String name) {
		for (View row : rows(list)) {
			TextView text = (TextView) row.findViewById(R.id.textViewNamePlace);
			// The null check passes over the search bar, which has no name view.
			if (text != null && text.getText().toString().equals(name)) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private void search(TabPlaces places, String text) throws Exception {
		// The bar is row 0 as the adapter builds it; the query is typed there and its search
		// button clicked.
		View bar = rows(list(places)).get(0);
		((EditText) bar.findViewById(R.id.editTextSearchPlace)).setText(text);
		bar.findViewById(R.id.buttonSearchPlace).performClick();
	}

	/** Opens a place from the list as a tap on its row does: its PlaceInfo. */
	private PlaceInfo openPlace(TabPlaces places, String name) throws Exception {
		rowOf(list(places), name).findViewById(R.id.linearLayoutTabPlaces).performClick();
		IntentForResult[] opened = new IntentForResult[1];
		// The assignment inside the await keeps the intent that was started for a result, so
		// PlaceInfo is built from it with its extras.
		await(() -> (opened[0] = shadowOf(context()).getNextStartedActivityForResult()) != null);
		assertEquals(PlaceInfo.class.getName(), opened[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(PlaceInfo.class, opened[0].intent).setup().get();
	}

	/** From a place's first deal to its BookMenu, for the deal's first day and hour. */
	private BookMenu bookFirstDeal(PlaceInfo info) throws Exception {
		((ViewGroup) info.findViewById(R.id.linearLayoutPlaceInfoDeals)).getChildAt(0).performClick();
		// SelectMenu is built from the intent PlaceInfo started on the deal tap, with no wait, as
		// that start happens during the click.
		SelectMenu select = Robolectric.buildActivity(SelectMenu.class, shadowOf(info).getNextStartedActivityForResult().intent).setup().get();
		select.findViewById(R.id.buttonSelectMenuBook).performClick();
		CheckMenu check = next(select, CheckMenu.class);
		check.findViewById(R.id.buttonAcceptCheckMenu).performClick();
		return next(check, BookMenu.class);
	}

	/** The screen that the app asks for next (for a result), once its background call is done. */
	private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		IntentForResult[] started = new IntentForResult[1];
		// Polls until from has started an activity for a result, since the next screen opens only
		// after its background call, then checks the class before building it.
		await(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
		assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started[0].intent).setup().get();
	}

	private static void setPhone(BookMenu book, String phone) {
		((EditText) book.findViewById(R.id.editTextBookContactPhone)).setText(phone);
	}

	private static List<JSONObject> reservations(String phone) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		// Collects every reservation in the backend table whose stored phone matches exactly;
		// phones are stored without spaces, as bookADealThenThePlansTab shows.
		for (JSONObject r : backend.table("reservations").values()) {
			if (r.optString("phone").equals(phone)) {
				found.add(r);
			}
		}
		return found;
	}

	@Test
	public void nearbyPlacesNearestFirst() throws Exception {
		TabPlaces places = openPlacesTab();
		// The eight nearby places in the expected order, nearest first.
		assertEquals("[Farmacia Sol, Spa Sol, Café del Arenal, Teatro del Centro, Arrocería Mayor, Cervecería Santa Ana, Moda Preciados, Mercado Plaza Mayor]",
				texts(list(places), R.id.textViewNamePlace).toString());
		List<String> distances = texts(list(places), R.id.textViewDistancePlace);
		// Distance labels are compared as strings, each no greater than the next.
		for (int i = 1; i < distances.size(); i++) {
			assertTrue(distances.toString(), distances.get(i - 1).compareTo(distances.get(i)) <= 0);
		}
		assertEquals("at 0.0 km", distances.get(0));
		// A deal in percent shows in the row as Book 35%.
		assertEquals("Book 35%", ((TextView) rowOf(list(places), "Spa Sol").findViewById(R.id.textViewTabPlaceOffer)).getText().toString());
	}

	@Test
	public void searchByName() throws Exception {
		TabPlaces places = openPlacesTab();
		search(places, "santa ana");
		// A lower-case query finds the place whose name has capitals.
		await(() -> texts(list(places), R.id.textViewNamePlace).toString().equals("[Cervecería Santa Ana]"));

		// An empty search lists the places around again.
		search(places, "");
		// Nine items: the search bar plus the eight nearby places.
		await(() -> list(places).getAdapter().getCount() == 9);

		// Nothing of that name: the message, and the search bar stays.
		search(places, "zzz");
		await(() -> getString(R.string.noResults).equals(ShadowToast.getTextOfLatestToast()));
		// Only the search bar is left, and row 0 still holds its edit field.
		await(() -> list(places).getAdapter().getCount() == 1);
		assertTrue(rows(list(places)).get(0).findViewById(R.id.editTextSearchPlace) != null);
	}

	@Test
	public void theSearchDialogsQuerySearchesOnReturnAndIsKept() throws Exception {
		TabPlaces places = openPlacesTab();
		// The search bar opens the search dialog, which hands its query to the tab's searchable activity.
		String searchable = context().getPackageManager().getActivityInfo(new ComponentName(context(), TabPlaces.class),
				PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
		assertEquals(".places.SearchPlace", searchable);
		// The tabs are paused while SearchPlace runs with the ACTION_SEARCH intent and its query,
		// and resumed after, as when the search dialog covers them.
		tabs.pause();
		Robolectric.buildActivity(SearchPlace.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "santa ana")).setup();
		tabs.resume();
		// After resuming, the tab shows the results for the query that SearchPlace received.
		await(() -> texts(list(places), R.id.textViewNamePlace).toString().equals("[Cervecería Santa Ana]"));
		await(() -> {
			// The query is also saved as a recent suggestion; moveToFirst fails on an empty
			// cursor, so the wait goes on until a row exists, and try-with-resources closes each
			// cursor it opens.
			try (Cursor recent = context().getContentResolver().query(
					Uri.parse("content://com.bridenia.suggestion.authority/suggestions"), null, null, null, null)) {
				return recent.moveToFirst() && recent.getString(recent.getColumnIndex("query")).equals("santa ana");
			}
		});
		tabs.pause(); // leaving the tab ends its search
	}

	@Test
	public void dealsOnlyWithTheirNextPage() throws Exception {
		TabPlaces places = openPlacesTab();
		// The notes button switches the list to places with deals.
		places.findViewById(R.id.buttonTabPlacesNotes).performClick();
		// Farmacia Sol leaving the list shows the deals list has replaced the nearby one.
		await(() -> !texts(list(places), R.id.textViewNamePlace).contains("Farmacia Sol"));
		List<String> offers = texts(list(places), R.id.textViewTabPlaceOffer);
		assertEquals(8, offers.size());
		// Offers come both as a percentage and as an amount in euros.
		assertTrue(offers.toString(), offers.contains("Book 20%") && offers.contains("Book 7.5€"));

		// Another radius starts from its first page.
		Object firstPage = list(places).getAdapter();
		((Spinner) places.findViewById(R.id.spinnerPlaceDistance)).setSelection(2);
		await(() -> list(places).getAdapter() != firstPage);
		// The search bar plus a first page of eight deals, footer left out.
		assertEquals(1 + 8, list(places).getAdapter().getCount() - list(places).getFooterViewsCount());

		// The footer asks for the next page, which comes below the first.
		assertEquals(1, list(places).getFooterViewsCount());
		// The footer is the adapter's last item, built and clicked like a row.
		View footer = list(places).getAdapter().getView(list(places).getAdapter().getCount() - 1, null, list(places));
		footer.performClick();
		// Bar, thirteen deals and footer: the second page adds five deals below the first eight.
		await(() -> list(places).getAdapter().getCount() == 1 + 13 + 1);
		// Index 12 of the texts, which skip the bar, is the thirteenth deal, the last of the
		// second page.
		assertEquals("Restaurante Chamberí", texts(list(places), R.id.textViewNamePlace).get(12));
	}

	@Test
	public void placesOnTheMapOpenTheirDetails() throws Exception {
		TabPlaces places = openPlacesTab();
		// The map opens with a plain start, not one for a result, so the application's queue is
		// read.
		places.findViewById(R.id.buttonTabPlacesMap).performClick();
		Intent mapIntent = shadowOf(context()).getNextStartedActivity();
		// The tabs are paused as the map comes in front.
		tabs.pause();
		MapsPlacesActivity map = Robolectric.buildActivity(MapsPlacesActivity.class, mapIntent).setup().get();
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		int markers = 0;
		// Only MyMapOverlay instances are counted, one per place, so 8 matches the eight places.
		for (Overlay overlay : mapView.getOverlays()) {
			markers += overlay instanceof MyMapOverlay ? 1 : 0;
		}
		assertEquals(8, markers);

		// The first place's balloon, and a tap on it
		map.findViewById(R.id.buttonRight).performClick();
		// The balloon is taken as the map view's last child, with the place name in its first
		// child.
		View balloon = mapView.getChildAt(mapView.getChildCount() - 1);
		assertEquals("Farmacia Sol", ((TextView) ((ViewGroup) balloon).getChildAt(0)).getText().toString());
		balloon.performClick();
		Intent[] opened = new Intent[1];
		await(() -> (opened[0] = shadowOf(context()).getNextStartedActivity()) != null);
		assertEquals(PlaceInfo.class.getName(), opened[0].getComponent().getClassName());
		// The tapped place is kept in the static TabPlaces.placeFound, whose address the test
		// reads.
		assertEquals("Puerta del Sol 7", TabPlaces.placeFound.getPlaceAddress());
	}

	@Test
	public void placeDetails() throws Exception {
		PlaceInfo info = openPlace(openPlacesTab(), "Arrocería Mayor");
		assertEquals("Arrocería Mayor", text(info, R.id.textViewPlaceInfoName));
		assertEquals("Calle Mayor 22", text(info, R.id.textViewPlaceInfoAddress));
		assertEquals("Phone: +34 915 550 112", text(info, R.id.textViewPlaceInfoPhone));
		assertEquals("Rating: 4.3", text(info, R.id.textViewPlaceInfoRating));
		View deal = ((ViewGroup) info.findViewById(R.id.linearLayoutPlaceInfoDeals)).getChildAt(0);
		assertEquals("Paella para dos", text(deal, R.id.textViewPlaceInfoDealName));
		// The deal's price and its discount share one label.
		assertEquals("32€ (-20%)", text(deal, R.id.textViewPlaceInfoDealOffer));
	}

	@Test
	public void bookADealThenThePlansTab() throws Exception {
		TabPlaces places = openPlacesTab();
		PlaceInfo info = openPlace(places, "Arrocería Mayor");
		((ViewGroup) info.findViewById(R.id.linearLayoutPlaceInfoDeals)).getChildAt(0).performClick();
		// The intent each screen was started with is kept so its result can be handed back along
		// the same chain further down.
		Intent selectIntent = shadowOf(info).getNextStartedActivityForResult().intent;
		SelectMenu select = Robolectric.buildActivity(SelectMenu.class, selectIntent).setup().get();
		assertEquals("Paella para dos", text(select, R.id.textViewSelectMenuName));
		select.findViewById(R.id.buttonSelectMenuBook).performClick();
		CheckMenu check = next(select, CheckMenu.class);
		Intent checkIntent = check.getIntent();
		// Two persons are selected by default, and the reservation below records 2 diners.
		assertEquals("2", ((Spinner) check.findViewById(R.id.spinnerPersons)).getSelectedItem());
		check.findViewById(R.id.buttonAcceptCheckMenu).performClick();
		BookMenu book = next(check, BookMenu.class);
		Intent bookIntent = book.getIntent();
		// The contact name is prefilled with the first word of the user's name, and the email with
		// the user's email.
		assertEquals("Pia", ((EditText) book.findViewById(R.id.editTextBookMenuContactName)).getText().toString());
		assertEquals(me.getString("email"), ((EditText) book.findViewById(R.id.editTextBookContactEmail)).getText().toString());
		setPhone(book, "+34 600 111 222");
		book.findViewById(R.id.buttonBookMenuConfirm).performClick();
		// BookMenu finishes once the booking call succeeds.
		await(() -> book.isFinishing());

		// The phone was typed as +34 600 111 222 and is found as +34600111222, so the spaces are
		// stripped before it is stored.
		JSONObject reservation = reservations("+34600111222").get(0);
		assertEquals("d12", reservation.getString("deal_id"));
		assertEquals(2, reservation.getInt("diners"));
		Intent plan = shadowOf(book).getNextStartedActivity();
		assertEquals(CreateActivity.class.getName(), plan.getComponent().getClassName());
		assertTrue(plan.getBooleanExtra("fromDeal", false));
		// The stored date and hour strings, parsed in the default time zone, give the plan's start
		// in milliseconds.
		long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(reservation.getString("date") + " " + reservation.getString("hour")).getTime();
		assertTrue(start > System.currentTimeMillis()); // the first hour offered is still to come
		assertEquals(start, plan.getLongExtra("timeStart", 0));
		// The plan lasts one hour: 3600000 ms after its start.
		assertEquals(start + 3600000, plan.getLongExtra("timeEnd", 0));

		// "close" goes back through each screen, and the tabs show the plans.
		shadowOf(check).receiveResult(bookIntent, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
		shadowOf(select).receiveResult(checkIntent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
		shadowOf(info).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		// PlaceInfo finishes once the result from SelectMenu reaches it.
		assertTrue(info.isFinishing());
		// The last result goes to the places tab through deliver, with request code 999.
		deliver(places, 999, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		// Tab 1 is current afterwards, the tab the comment above calls the plans.
		assertEquals(1, Tabs.mTabHost.getCurrentTab());
	}

	@Test
	public void aFullSlotIsNotBooked() throws Exception {
		PlaceInfo info = openPlace(openPlacesTab(), "Arrocería Mayor");
		((ViewGroup) info.findViewById(R.id.linearLayoutPlaceInfoDeals)).getChildAt(0).performClick();
		SelectMenu select = Robolectric.buildActivity(SelectMenu.class, shadowOf(info).getNextStartedActivityForResult().intent).setup().get();
		select.findViewById(R.id.buttonSelectMenuBook).performClick();
		CheckMenu check = next(select, CheckMenu.class);

		// Others book the slot's six seats meanwhile.
		String date = SelectMenu.dealBook.getDate()[0], hour = SelectMenu.dealBook.getHour()[0];
		// Five diners already booked plus the two the check asks for by default make 7, more than
		// the six seats the comment above names.
		backend.insert("reservations", new JSONObject().put("deal_id", "d12").put("date", date).put("hour", hour).put("diners", 5));
		check.findViewById(R.id.buttonAcceptCheckMenu).performClick();
		await(() -> getString(R.string.toastCheckReservationFailure).equals(ShadowToast.getTextOfLatestToast()));
		// No BookMenu was started after the failed check.
		assertNull(shadowOf(check).getNextStartedActivityForResult());
	}

	@Test
	public void aBadPhoneIsNotBooked() throws Exception {
		BookMenu book = bookFirstDeal(openPlace(openPlacesTab(), "Spa Sol"));
		// A two-digit phone is refused.
		setPhone(book, "12");
		book.findViewById(R.id.buttonBookMenuConfirm).performClick();
		await(() -> getString(R.string.registerPhone).equals(ShadowToast.getTextOfLatestToast()));
		// The screen stays open, and no reservation with that phone reaches the backend.
		assertFalse(book.isFinishing());
		assertTrue(reservations("12").isEmpty());
	}

	private static String getString(int id) {
		return context().getString(id);
	}

	/**
	 * The two text overloads read a TextView's text either from a whole screen or from a single
	 * row view.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}

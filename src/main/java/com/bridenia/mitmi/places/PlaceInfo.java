/*
 * Fills the screen from two statics of TabPlaces: the place's icon, name, address, phone, rating
 * and check-ins, then one inflated row per deal, or a single line saying there are none. When
 * either static is null, its serialised copy is first read from the default preferences. Tapping a
 * deal opens SelectMenu with the deal's index. If SelectMenu returns "close" set to true, this
 * screen passes the same flag on as its result and finishes.
 */
package com.bridenia.mitmi.places;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridenia.mitmi.R;
import com.bridenia.mitmi.auxClases.Deals;
import com.bridenia.mitmi.auxClases.Places;
import com.bridenia.mitmi.auxClases.SerializeObjects;

import java.util.ArrayList;

/**
 * A place's details (TabPlaces.placeFound, which TabPlaces.placeParser fills) and its deals
 * (TabPlaces.arrayDeals); a deal opens SelectMenu, and a booking made from there hands "close" back.
 */
public class PlaceInfo extends Activity {

	/**
	 * This request code is checked in onActivityResult to recognise SelectMenu's answer.
	 */
	private int SELECT_MENU = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_info);

		// Recover what did not arrive (the process may have been restarted)
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (TabPlaces.placeFound == null) {
			String serializedPlace = prefs.getString("TabPlaces.placeFound", "");
			// An empty stored string means nothing was saved. An empty Places is then used, so the
			// getters below still have an object to read.
			if (!serializedPlace.equals(""))
				TabPlaces.placeFound = (Places) SerializeObjects.stringToObject(serializedPlace);
			else
				TabPlaces.placeFound = new Places();
		}
		// Unlike the place, missing deals stay null, and the list below treats null like an empty
		// list.
		if (TabPlaces.arrayDeals == null) {
			String serializedDeals = prefs.getString("TabPlaces.arrayDeals", "");
			if (!serializedDeals.equals(""))
				TabPlaces.arrayDeals = (ArrayList<Deals>) SerializeObjects.stringToObject(serializedDeals);
		}

		Places place = TabPlaces.placeFound;
		((ImageView) findViewById(R.id.imageViewPlaceInfoIcon)).setImageResource(TabPlaces.getCategoryIcon(place.getPlaceCategory()));
		((TextView) findViewById(R.id.textViewPlaceInfoName)).setText(place.getPlaceName());
		((TextView) findViewById(R.id.textViewPlaceInfoAddress)).setText(place.getPlaceAddress());
		TextView textPhone = (TextView) findViewById(R.id.textViewPlaceInfoPhone);
		// A null or empty phone hides the line instead of showing the label with nothing after it.
		if (place.getPlacePhone() != null && !place.getPlacePhone().equals(""))
			textPhone.setText(getString(R.string.textPlaceInfoPhone, place.getPlacePhone()));
		else
			textPhone.setVisibility(View.GONE);
		((TextView) findViewById(R.id.textViewPlaceInfoRating)).setText(getString(R.string.textPlaceInfoRating, place.getPlaceRating()));
		((TextView) findViewById(R.id.textViewPlaceInfoCheckins)).setText(getString(R.string.textPlaceInfoCheckins,
				place.getPlaceTotalCheckins(), place.getPlaceFriendsCheckIns()));

		LinearLayout listDeals = (LinearLayout) findViewById(R.id.linearLayoutPlaceInfoDeals);
		LayoutInflater inflater = getLayoutInflater();
		if (TabPlaces.arrayDeals == null || TabPlaces.arrayDeals.size() == 0) {
			TextView noDeals = new TextView(this);
			noDeals.setText(R.string.textPlaceInfoNoDeals);
			listDeals.addView(noDeals);
		} else {
			for (int i = 0; i < TabPlaces.arrayDeals.size(); i++) {
				Deals deal = TabPlaces.arrayDeals.get(i);
				View row = inflater.inflate(R.layout.place_info_deal, listDeals, false);
				((TextView) row.findViewById(R.id.textViewPlaceInfoDealName)).setText(deal.getName());
				((TextView) row.findViewById(R.id.textViewPlaceInfoDealSource)).setText(deal.getSource());
				String offer = deal.getFinalPrice() + getString(R.string.euro);
				// With no discount, or a discount of "0", only the price shows. For example, final
				// price 12 with discount 20 shows 12, the euro string, then " (-20%)".
				if (deal.getDiscount() != null && !deal.getDiscount().equals("0"))
					offer += " (-" + deal.getDiscount() + "%)";
				((TextView) row.findViewById(R.id.textViewPlaceInfoDealOffer)).setText(offer);

				// The listener needs a final copy of i, so each row sends its own index as
				// "deals_pos".
				final int position = i;
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), SelectMenu.class);
						intent.putExtra("deals_pos", position);
						startActivityForResult(intent, SELECT_MENU);
					}
				});
				listDeals.addView(row);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null && data.getExtras() != null && requestCode == SELECT_MENU && data.getExtras().getBoolean("close")) {
			Intent close = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("close", true);
			close.putExtras(bundle);
			// When this screen is embedded in a parent activity, the flag is set on the parent's
			// result instead of this screen's own.
			if (getParent() == null)
				setResult(RESULT_OK, close);
			else
				getParent().setResult(RESULT_OK, close);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}

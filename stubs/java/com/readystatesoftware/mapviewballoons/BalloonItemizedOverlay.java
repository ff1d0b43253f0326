/*
 * Stand-in for the mapviewballoons library's BalloonItemizedOverlay (not served by any
 * registry): the focused item shows a balloon with its title and snippet, a plain view on the
 * MapView that sits offset pixels above the map's centre; a click on the balloon goes to
 * onBalloonTap.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;
	private final int bottomOffset;
	private LinearLayout balloon;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView, int bottomOffset) {
		super(defaultMarker);
		this.mapView = mapView;
		this.bottomOffset = bottomOffset;
	}

	/** A click on the balloon of the item at index; returns true when handled. */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected boolean onTap(int index) {
		setFocus(getItem(index));
		return true;
	}

	/** Shows the item's balloon, or hides the balloon for null. */
	public void setFocus(final Item item) {
		if (balloon != null) {
			mapView.removeView(balloon);
			balloon = null;
		}
		if (item == null) {
			return;
		}
		balloon = new LinearLayout(mapView.getContext());
		balloon.setOrientation(LinearLayout.VERTICAL);
		balloon.setBackgroundColor(Color.WHITE);
		balloon.setPadding(12, 8, 12, 8);
		addLine(item.getTitle(), true);
		addLine(item.getSnippet(), false);
		balloon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (int i = 0; i < size(); i++) {
					if (getItem(i) == item) {
						onBalloonTap(i, item);
						return;
					}
				}
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		params.bottomMargin = mapView.getHeight() / 2 + bottomOffset;
		mapView.addView(balloon, params);
	}

	private void addLine(String text, boolean title) {
		if (text == null || text.length() == 0) {
			return;
		}
		TextView line = new TextView(mapView.getContext());
		line.setText(text);
		line.setTextColor(title ? Color.BLACK : Color.DKGRAY);
		balloon.addView(line);
	}
}

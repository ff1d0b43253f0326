/*
 * Stand-in for Google Maps v1's MapView (the maps add-on and its tile renderer cannot be had
 * here): a plain view that keeps the centre, the zoom and the overlays, pans when dragged,
 * offers a tap to its overlays at the point under the finger, and after each move or redraw
 * asks its MapActivity isLocationDisplayed, as the map service does. It draws no tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Runnable poll = new Runnable() {
		public void run() {
			Context c = getContext();
			while (!(c instanceof MapActivity) && c instanceof ContextWrapper) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (c instanceof MapActivity) {
				((MapActivity) c).isLocationDisplayed();
			}
		}
	};
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = 1;
	private float downX, downY, lastX, lastY;
	private boolean dragged;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8E4DA);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	void moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = zoomLevel;
		changed();
	}

	/** Asks the activity isLocationDisplayed once the current changes are done. */
	void changed() {
		main.removeCallbacks(poll);
		main.post(poll);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		changed();
	}

	/** Microdegrees a pixel at this zoom (256 pixels span the world at zoom 0). */
	private double microDegreesPerPixel() {
		return 360e6 / (256 * Math.pow(2, zoom));
	}

	GeoPoint fromPixels(float x, float y) {
		double scale = microDegreesPerPixel();
		double lat = center.getLatitudeE6() - (y - getHeight() / 2f) * scale;
		double lon = center.getLongitudeE6() + (x - getWidth() / 2f) * scale;
		return new GeoPoint((int) Math.max(-90e6, Math.min(90e6, lat)), (int) lon);
	}

	Point toPixels(GeoPoint p) {
		double scale = microDegreesPerPixel();
		return new Point((int) Math.round(getWidth() / 2f + (p.getLongitudeE6() - center.getLongitudeE6()) / scale),
				(int) Math.round(getHeight() / 2f - (p.getLatitudeE6() - center.getLatitudeE6()) / scale));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragged && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragged = true;
			}
			if (dragged) {
				center = fromPixels(getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY));
				lastX = x;
				lastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				GeoPoint p = fromPixels(x, y);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			changed();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}

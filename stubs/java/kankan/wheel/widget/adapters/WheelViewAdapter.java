/*
 * Stand-in for the android-wheel library's WheelViewAdapter (not served by any registry):
 * the items of a wheel.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	int getItemsCount();

	/** The view of the item at index, reusing cachedView when it is not null. */
	View getItem(int index, View cachedView, ViewGroup parent);
}

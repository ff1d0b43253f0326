/*
 * Stand-in for the android-wheel library's WheelView (not served by any registry): a picker
 * that shows its current item through the adapter; a vertical drag turns it one item for each
 * item height dragged (up for the next), wrapping round when cyclic. Each change of the
 * current item is told to the changing listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends FrameLayout {

	/** The drag (at mdpi) that turns the wheel by one item when the item has no height yet. */
	private static final int ITEM_HEIGHT = 40;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private WheelViewAdapter adapter;
	private View itemView;
	private int currentItem;
	private boolean cyclic;
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		removeAllViews();
		itemView = null;
		showCurrentItem();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Wraps an index out of range round when cyclic, else takes the nearest end. */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		showCurrentItem();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	private void showCurrentItem() {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		View view = adapter.getItem(currentItem, itemView, this);
		if (view != itemView) {
			removeAllViews();
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			itemView = view;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float step = itemView != null && itemView.getHeight() > 0 ? itemView.getHeight()
					: ITEM_HEIGHT * getResources().getDisplayMetrics().density;
			int items = (int) ((lastY - event.getY()) / step);
			if (items != 0) {
				lastY -= items * step;
				setCurrentItem(currentItem + items);
			}
		}
		return true;
	}
}

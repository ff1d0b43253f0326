/*
 * Stand-in for the ArcMenu widget (not served by any registry): a row of item buttons, each
 * with its own click listener, in place of the fan of buttons that opens from a hub.
 */
package com.arcMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ArcMenu extends LinearLayout {

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addItem(View item, View.OnClickListener listener) {
		item.setOnClickListener(listener);
		addView(item);
	}
}

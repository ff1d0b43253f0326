package com.bridenia.sectionlist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView (inflated from XML) that, showing a sectioned adapter, keeps the header of the
 * section at the top pinned over the first row while the list scrolls: the adapter's transparent
 * section view, named after the first visible row on every draw. setNotSection(true) makes it a
 * plain list for the adapters set afterwards; any other adapter is shown plain too.
 */
public class SectionListView extends ListView {

	private boolean notSection;
	private SectionAdapter sections;

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNotSection(boolean notSection) {
		this.notSection = notSection;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		sections = !notSection && adapter instanceof SectionAdapter ? (SectionAdapter) adapter : null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (sections == null || getChildCount() == 0) {
			return;
		}
		View header = sections.getTransparentSectionView();
		if (header.getLayoutParams() == null) {
			// Inflated with no parent: a TextView whose title changes needs its layout params.
			header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		sections.makeSectionInvisibleIfFirstInList(getFirstVisiblePosition());
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (header.isLayoutRequested() || header.getWidth() != width) {
			header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			header.layout(0, 0, width, header.getMeasuredHeight());
		}
		int saved = canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		header.draw(canvas);
		canvas.restoreToCount(saved);
	}
}

package com.bridenia.mitmi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.FENBETRA.EventsData;

/**
 * The screens' sliding sidebar. Inflated with id animation_layout, it holds two children: the
 * sidebar (id animation_layout_sidebar, the lateral menu, as wide as its layout_width) and the
 * content (id animation_layout_content, the whole screen). Opening slides the content right by
 * the sidebar's width to uncover the sidebar; closing slides it back. Each toggle or close first
 * shows in the sidebar's News and Chats entries how many events and chats the EventsData holds.
 * The listener hears when the sidebar is open or closed, and is asked first about any touch on
 * the content while the sidebar is open: true keeps the touch from the content.
 */
public class AnimationLayout extends ViewGroup {

	public interface Listener {
		void onSidebarOpened();
		void onSidebarClosed();
		boolean onContentTouchedWhenOpening();
	}

	private static final long DURATION = 300;

	private View sidebar;
	private View content;
	private boolean opening;
	private Listener listener;

	public AnimationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		sidebar = findViewById(R.id.animation_layout_sidebar);
		content = findViewById(R.id.animation_layout_content);
		if (sidebar == null || content == null) {
			throw new IllegalStateException("AnimationLayout needs the children animation_layout_sidebar and animation_layout_content");
		}
		sidebar.setVisibility(INVISIBLE);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** True from the moment the sidebar starts opening until it starts closing. */
	public boolean isOpening() {
		return opening;
	}

	public void toggleSidebar(EventsData ev) {
		showCounters(ev);
		if (opening) {
			close();
		} else {
			open();
		}
	}

	public void closeSidebar(EventsData ev) {
		showCounters(ev);
		if (opening) {
			close();
		}
	}

	private void open() {
		opening = true;
		sidebar.setVisibility(VISIBLE);
		content.animate().translationX(sidebar.getWidth()).setDuration(DURATION).withEndAction(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onSidebarOpened();
				}
			}
		});
	}

	private void close() {
		opening = false;
		content.animate().translationX(0).setDuration(DURATION).withEndAction(new Runnable() {
			public void run() {
				sidebar.setVisibility(INVISIBLE);
				if (listener != null) {
					listener.onSidebarClosed();
				}
			}
		});
	}

	/** "News(n)" and "Chats(n)", or the bare label when n is 0, n being the rows of each table. */
	private void showCounters(EventsData ev) {
		showCount((TextView) sidebar.findViewById(R.id.lateralNews), ev.getTotalTabla(EventsData.nombreTabla_Eventos));
		showCount((TextView) sidebar.findViewById(R.id.lateralChats), ev.getTotalTabla(EventsData.nombreTabla_Chat));
	}

	private static void showCount(TextView entry, int count) {
		if (entry != null) {
			String label = entry.getText().toString().replaceFirst("\\(\\d+\\)$", "");
			entry.setText(count > 0 ? label + "(" + count + ")" : label);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return opening && listener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN
				&& event.getX() >= content.getLeft() + content.getTranslationX()
				&& listener.onContentTouchedWhenOpening();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
		sidebar.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, sidebar.getLayoutParams().width), exactHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		sidebar.layout(0, 0, sidebar.getMeasuredWidth(), sidebar.getMeasuredHeight());
		content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
	}
}

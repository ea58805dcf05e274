package com.picc.cn.pdfui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Stand-in for the vendored MuPDF reader view (a native renderer that no served package runs
 * here): shows the adapter's view of the displayed page. A horizontal swipe moves to the next
 * (leftwards) or previous (rightwards) page and reports the change; setting the index in code
 * reports nothing.
 */
public class ReaderView extends FrameLayout {
	public interface OnPageChangeListener {
		void onPageChange(int page);
	}

	private Adapter adapter;
	private OnPageChangeListener pageChangeListener;
	private int current;
	private float downX, downY;

	public ReaderView(Context context) {
		super(context);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		resetupChildren();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	public void setDisplayedViewIndex(int index) {
		if (adapter != null && index >= 0 && index < adapter.getCount()) {
			current = index;
		}
	}

	/**
	 * Replaces the shown page view with the adapter's view of the displayed page.
	 */
	public void resetupChildren() {
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		removeAllViews();
		if (adapter != null && current < adapter.getCount()) {
			addView(adapter.getView(current, old, this), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledPagingTouchSlop() && Math.abs(dx) > Math.abs(dy)) {
					moveTo(dx < 0 ? current + 1 : current - 1);
				}
				return true;
			default:
				return true;
		}
	}

	private void moveTo(int index) {
		if (adapter == null || index < 0 || index >= adapter.getCount() || index == current) {
			return;
		}
		current = index;
		resetupChildren();
		if (pageChangeListener != null) {
			pageChangeListener.onPageChange(current);
		}
	}
}

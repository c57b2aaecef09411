/*
 * A ScrollView that never intercepts touches, so its children get them, and that drops the first
 * scrollTo or scrollBy after a child requests focus.
 */
package aca.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class AfvScrollView extends ScrollView {

	/**
	 * Set by requestChildFocus and cleared by whichever scroll call it swallows; one flag covers
	 * both scrollTo and scrollBy.
	 */
	private boolean _lockScroll = false;

	public AfvScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Don't intercept touch
		return false;
	}

	@Override
	public void requestChildFocus(View child, View focused) {
		// The next scroll request after a child takes focus is ignored
		_lockScroll = true;
		super.requestChildFocus(child, focused);
	}

	@Override
	public void scrollTo(int x, int y) {
		if (!_lockScroll) {
			super.scrollTo(x, y);
		} else {
			_lockScroll = false;
		}
	}

	@Override
	public void scrollBy(int x, int y) {
		if (!_lockScroll) {
			super.scrollBy(x, y);
		} else {
			_lockScroll = false;
		}
	}

}

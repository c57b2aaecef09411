/*
 * Scrolls a single oversized child horizontally and vertically inside a FrameLayout. The child is
 * measured without limits, so it can be larger than the view. Touch handling starts a drag once
 * movement passes the slop and turns a fast release into an OverScroller fling. computeScroll then
 * feeds that fling back through scrollTo on each frame.
 */
package aca.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * FrameLayout that scrolls its one child both ways: a drag past the touch slop scrolls, a fling
 * keeps it going. Every move goes through scrollTo, clamped to [0, child - viewport], so
 * onScrollChanged is told of each one.
 */
public class TwoDScrollView extends FrameLayout {

	/**
	 * _lastX and _lastY hold the last touch point used for drag deltas. _dragging is shared by the
	 * intercept and touch handlers. _velocity exists only between a touch event and the next UP or
	 * CANCEL.
	 */
	private final OverScroller _scroller;
	private final int _touchSlop, _minFling, _maxFling;
	private VelocityTracker _velocity;
	private float _lastX, _lastY;
	private boolean _dragging;

	public TwoDScrollView(Context context) {
		this(context, null);
	}

	public TwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_scroller = new OverScroller(context);
		ViewConfiguration cfg = ViewConfiguration.get(context);
		_touchSlop = cfg.getScaledTouchSlop();
		_minFling = cfg.getScaledMinimumFlingVelocity();
		_maxFling = cfg.getScaledMaximumFlingVelocity();
		setClipChildren(true);
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// UNSPECIFIED in both axes lets the child take its full natural size, which is what makes
		// scrolling possible. The parent's specs and the child's margins are ignored.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	private int getMaxScrollX() {
		if (getChildCount() == 0) return 0;
		// The viewport is the view width minus its padding. For example, a child 1000 wide in a
		// 420-wide view with 10 padding on each side gives 1000 - 400 = 600. A child narrower than
		// the viewport gives 0.
		return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private int getMaxScrollY() {
		if (getChildCount() == 0) return 0;
		return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	@Override
	public void scrollTo(int x, int y) {
		x = Math.max(0, Math.min(x, getMaxScrollX()));
		y = Math.max(0, Math.min(y, getMaxScrollY()));
		// Calling super only on a real change avoids redundant scroll callbacks and redraws when a
		// clamped target equals the current offset.
		if (x != getScrollX() || y != getScrollY())
			super.scrollTo(x, y);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A smaller child or a bigger viewport may leave the offset past the end.
		scrollTo(getScrollX(), getScrollY());
	}

	@Override
	public void computeScroll() {
		// While the scroller still runs, each frame moves to its current point and schedules
		// another frame. The loop stops once computeScrollOffset returns false.
		if (_scroller.computeScrollOffset()) {
			scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_lastX = ev.getX();
				_lastY = ev.getY();
				// A DOWN that lands during a fling stops it and starts intercepting at once, so
				// the touch catches the moving content instead of reaching a child.
				_dragging = !_scroller.isFinished();
				_scroller.forceFinished(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// Once either axis passes the slop, the gesture is taken from the child and
				// continues in onTouchEvent.
				if (Math.abs(ev.getX() - _lastX) > _touchSlop || Math.abs(ev.getY() - _lastY) > _touchSlop) {
					_dragging = true;
					_lastX = ev.getX();
					_lastY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_dragging = false;
				break;
		}
		return _dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_velocity == null) _velocity = VelocityTracker.obtain();
		_velocity.addMovement(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_scroller.forceFinished(true);
				_lastX = ev.getX();
				_lastY = ev.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				// The delta is the last position minus the current one. A finger moving left by 30
				// gives dx = 30 and scrolls the content 30 to the right.
				float dx = _lastX - ev.getX(), dy = _lastY - ev.getY();
				if (!_dragging && (Math.abs(dx) > _touchSlop || Math.abs(dy) > _touchSlop)) {
					_dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (_dragging) {
					scrollTo(getScrollX() + (int) dx, getScrollY() + (int) dy);
					_lastX = ev.getX();
					_lastY = ev.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (_dragging) {
					// Velocity is in pixels per second, capped at _maxFling. It is negated for
					// fling because content scrolls opposite to the finger, and the fling is
					// bounded by the same limits as scrollTo.
					_velocity.computeCurrentVelocity(1000, _maxFling);
					int vx = (int) _velocity.getXVelocity(), vy = (int) _velocity.getYVelocity();
					if (Math.abs(vx) > _minFling || Math.abs(vy) > _minFling) {
						_scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getMaxScrollX(), 0, getMaxScrollY());
						postInvalidateOnAnimation();
					}
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				_dragging = false;
				// The tracker is returned to the pool at the end of every gesture; the next event
				// obtains a fresh one.
				_velocity.recycle();
				_velocity = null;
				return true;
		}
		return true;
	}
}

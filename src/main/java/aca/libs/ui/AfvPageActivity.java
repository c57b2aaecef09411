/*
 * Shows a set of AfvTab pages side by side in a horizontally paged scroll view, under a header
 * with the current page's title and icon, a row of page markers and animated arrows. onCreate
 * builds the header and body. An idle handler then builds the paged scroll view, hooks header
 * touches to it, and calls addTabs, where the subclass registers pages through addTab. A page
 * change found by the scroll view becomes an internal idle message for internalIdleHandler, which
 * lets the subclass refuse it, moves focus, starts the page on its first visit and updates the
 * header. Menus, dialogs, configuration changes and destruction go to the current page or to every
 * page.
 */
package aca.libs.ui;

import aca.libs.AfvAlertDialogBuilder;
import aca.libs.AfvGps;
import aca.libs.Sys;
import aca.libs.Util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue.IdleHandler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;

public abstract class AfvPageActivity extends Activity implements
		AfvBaseTabActivity, AfvIdleMessageHandler, AfvGps.AfvGpsListener {
	
	/**
	 * Message ids handled by internalIdleHandler. MSG_CALLPAGECHANGED carries the previous and
	 * current page ids as a two-element String array in obj.
	 */
	private static final int MSG_CALLPAGECHANGED = 1;
	private static final int MSG_ENABLEHSVREQUESTCHILDFOCUSEVENT = 2;
	
	/**
	 * Header height and arrow box size, in pixels scaled by Util.convertToTruePixel, computed once
	 * when the class is initialised.
	 */
	private final static int H_CABECALHO = Util.convertToTruePixel(53);
	private final static int W_SETA = Util.convertToTruePixel(33);
	private final static int H_SETA = Util.convertToTruePixel(53);
	
	private LinearLayout _linearLayoutParent;
	private RelativeLayout _relativeLayoutTop;
	private LinearLayout _relativeLayoutTop_LinearLayoutTop;
	private LinearLayout _relativeLayoutTop_LinearLayoutBotton;
	private LinearLayout _relativeLayoutTop_leftArrow;
	private LinearLayout _relativeLayoutTop_rightArrow;
	private LinearLayout _relativeLayoutTop_leftShadowArrow;
	private LinearLayout _relativeLayoutTop_rightShadowArrow;
	
	private LinearLayout _linearLayoutIcon;
	private LinearLayout _linearLayoutBody;
	private LinearLayout _horizontalScrollViewLinearLayout;

	private PagedHorizontalScrollView _horizontalScrollView;
	

	private TextView _tvTitle;
	
	/**
	 * Each page is stored twice, under its id and under its indicator, so the map holds two
	 * entries per page. Loops that must visit each page once copy the values into a HashSet first.
	 */
	private HashMap<String, AfvTab> _mapViews;
	/**
	 * Page position (0-based, in the order addTab was called) to page id. The scroll view's page
	 * numbers are looked up here.
	 */
	private HashMap<Integer, String> _mapViewSorted;
	/**
	 * Both the id and the indicator of a page map to its position.
	 */
	private HashMap<String, Integer> _mapViewIndexes;
	/**
	 * Both the id and the indicator of a page map to that page's marker box in the header's bottom
	 * row.
	 */
	private HashMap<String, ViewGroup> _mapMarkers;
	
	/**
	 * Created in the constructor rather than in onCreate, so rules can be registered before the
	 * activity is created.
	 */
	private final HashMap<String, Object> _mapBusinessRules;
	
	/**
	 * Dialog id to the page that asked for it. An entry is removed the first time onCreateDialog
	 * uses it.
	 */
	private HashMap<Integer, AfvTab> _mapDlgChain;
	/**
	 * Cursors collected by startManagingCursor on API 23 and later, and closed in onDestroy.
	 */
	private HashSet<Cursor> _setCursorManagement;

	/**
	 * Scroll view that always comes to rest on a whole multiple of its measured width, so each
	 * page fills one width. It reports the page number to a listener when it changes. It ignores
	 * the user's own touch scrolling unless enableTouchEvent(true) was called; the header forwards
	 * its touches here after making that call.
	 */
	private static class PagedHorizontalScrollView extends HorizontalScrollView {
		/**
		 * Set when a gesture ends. It allows one snap in onScrollChanged.
		 */
		private boolean _bFix = false;
		private boolean _bEnableOnTouchEvent = false;
		private int _iCurrentPage = 0;
		/**
		 * While true, focus requests from children are dropped. onPause sets it, and an idle
		 * message clears it again.
		 */
		private boolean _bLockRequestChildFocus = false;
		/**
		 * Set when a child focus request is passed to super. The next scrollTo is then swallowed,
		 * so scrolling to the focused child does not move the page.
		 */
		private boolean _bChildFocusResquested = false;
		private OnPageChangedLitener _onPageChangedListener = null;

		public PagedHorizontalScrollView(Context context) {
			super(context);
			setFadingEdgeLength(0);
		}

		/**
		 * Never intercepts, so children still receive every touch. It only arms the snap: a new
		 * gesture disarms it, and the end or cancel of a gesture arms it.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				_bFix = false;
			} else if (ev.getAction() == MotionEvent.ACTION_UP
					|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
				_bFix = true;
			}
			return false;
		}

		/**
		 * Returns true without calling super, which reports the request as handled without
		 * scrolling. A child coming into view therefore never shifts the pages; only the snap and
		 * explicit scrolls do.
		 */
		@Override
		public boolean requestChildRectangleOnScreen(View child, Rect rectangle,
				boolean immediate) {
			return true;
		}

		@Override
		public boolean requestRectangleOnScreen(Rect rectangle,
				boolean immediate) {
			return true;
		}

		@Override
		public boolean requestRectangleOnScreen(Rect rectangle) {
			return true;
		}

		@Override
		public void requestChildFocus(View child, View focused) {
			if (!isRequestChildFocusLocked()) {
				_bChildFocusResquested = true;
				super.requestChildFocus(child, focused);
			}
		}

		/**
		 * The page is rounded to the nearest one. Example: width 480 and l 700 give (700+240)/480
		 * = 1, so the view snaps to 480; l 100 gives 0, so it snaps to 0. The divisor is 1 while
		 * the width is still 0, before measurement.
		 */
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			// scroll stopped in the middle of the page, snap to correct position
			int iScrollX = l;
			int iScrollW = getMeasuredWidth();
			int iActiveItem = (iScrollX + (iScrollW / 2))
					/ ((iScrollW != 0) ? iScrollW : 1);
			int iScrollTo = iActiveItem * iScrollW;

			// _bFix is cleared after the snap, so later scroll steps (for example a smoothScrollTo
			// in progress) do not snap again until the next gesture ends.
			if (l != iScrollTo && _bFix) {
				scrollTo(iScrollTo, 0);
				_bFix = false;
			}

			// check the page changed listener
			// when _bEnableOnTouchEvent == true, the check is Done on
			// onTouchEvent of horizontal scroll view
			if (!_bEnableOnTouchEvent) {
				checkPageChanged();
			}
		}

		/**
		 * A pending child focus request uses up exactly one scrollTo call, which then does
		 * nothing.
		 */
		@Override
		public void scrollTo(int x, int y) {
			if (!_bChildFocusResquested) {
				super.scrollTo(x, y);
			} else {
				_bChildFocusResquested = false;
			}
		}

		/**
		 * With touch disabled, every event is consumed and nothing scrolls. When enabled, up or
		 * cancel turns touch off again. A synthetic cancel then goes to super to end its drag, and
		 * the view scrolls smoothly to the rounded page. Example: width 480 and scrollX 300 give
		 * page 1, so it scrolls to 480.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (_bEnableOnTouchEvent) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					_bEnableOnTouchEvent = false;
					// ao final do touch gera um falso evento de cancelamento
					// e rola até a página ativa
					int iActivePage = getActivePage();
					int iScrollTo = iActivePage * getPageWidth();
					event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL,
							0, 0, 0);
					super.onTouchEvent(event);
					smoothScrollTo(iScrollTo, 0);
					checkPageChanged();
					return true;
				} else {
					return super.onTouchEvent(event);
				}
			} else {
				return true;
			}
		}

		public boolean isRequestChildFocusLocked() {
			return _bLockRequestChildFocus;
		}

		public void setRequestChildFocusLocked(boolean bVal) {
			_bLockRequestChildFocus = bVal;
		}

		public void enableTouchEvent(boolean bVal) {
			_bEnableOnTouchEvent = bVal;
		}

		/**
		 * The listener fires only when the rounded page differs from the last one reported.
		 * _iCurrentPage is updated before the call, so if the listener scrolls again it compares
		 * against the new page.
		 */
		private void checkPageChanged() {
			int iActivePage = getActivePage();
			if (iActivePage != _iCurrentPage) {
				int iPrev = _iCurrentPage;
				int iCurr = iActivePage;
				_iCurrentPage = iActivePage;
				if (_onPageChangedListener != null) {
					_onPageChangedListener.onPageChanged(iPrev, iCurr);
				}
			}
		}

		/**
		 * Uses the same rounding as onScrollChanged, but reads the current getScrollX; with width
		 * 0 the divisor falls back to 1.
		 */
		public int getActivePage() {
			int iScrollX = getScrollX();
			int iScrollW = getPageWidth();
			int iActiveItem = (iScrollX + (iScrollW / 2))
					/ ((iScrollW != 0) ? iScrollW : 1);
			return iActiveItem;
		}

		public int getPageWidth() {
			return getMeasuredWidth();
		}

		public void setOnPageChangedListener(
				OnPageChangedLitener onPageChangedListener) {
			_onPageChangedListener = onPageChangedListener;
		}
	}

	private interface OnPageChangedLitener {
		void onPageChanged(int iPrev, int iCurr);
	}

	/**
	 * Idle handler that holds a page index captured when it was queued. onConfigurationChanged
	 * uses it to return to that page after the page widths change.
	 */
	private abstract static class IdleMessage implements IdleHandler {
		private final int _iCurrPage;

		public IdleMessage(int iCurrPage) {
			_iCurrPage = iCurrPage;
		}

		protected int getCurrPage() {
			return _iCurrPage;
		}
	}

	/**
	 * Only the business rules and the cursor set exist before onCreate; the other maps are created
	 * there.
	 */
	public AfvPageActivity() {
		super();
		_mapBusinessRules = new HashMap<String, Object>();
		_setCursorManagement = new HashSet<Cursor>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the idle handler below, which builds its views and dialogs with
		// Sys.getMainContext().
		Sys.setMainContext(this);
		
		_mapViews = new HashMap<String, AfvTab>();
		_mapViewSorted = new HashMap<Integer, String>();		
		_mapMarkers = new HashMap<String, ViewGroup>();
		_mapViewIndexes = new HashMap<String, Integer>();
		_mapDlgChain = new HashMap<Integer, AfvTab>();

		_linearLayoutParent = new LinearLayout(this);
		_relativeLayoutTop = new RelativeLayout(this);
		_relativeLayoutTop_LinearLayoutTop = new LinearLayout(this);
		_relativeLayoutTop_LinearLayoutBotton = new LinearLayout(this);
		_linearLayoutIcon = new LinearLayout(this);
		
		_linearLayoutBody = new LinearLayout(this);
		
		
		_tvTitle = new TextView(this);
		
		LinearLayout.LayoutParams lp = null;
		RelativeLayout.LayoutParams lpr = null;

		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		_linearLayoutParent.setLayoutParams(lp);
		_linearLayoutParent.setOrientation(LinearLayout.VERTICAL);
		
		// The header spans the full width at H_CABECALHO height. Its background comes from the
		// overridable getHeaderStylePageActivity. Being clickable, long-clickable and focusable
		// lets it take long presses and receive the focus that onPageChanged moves to it.
		lpr = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, H_CABECALHO);
		_relativeLayoutTop.setBackgroundDrawable(getHeaderStylePageActivity());		
		_relativeLayoutTop.setLayoutParams(lpr);
		_relativeLayoutTop.setClickable(true);
		_relativeLayoutTop.setLongClickable(true);
		_relativeLayoutTop.setFocusable(true);
		
		// The top row, centred, holds the page icon and the title.
		lpr = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpr.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpr.addRule(RelativeLayout.CENTER_IN_PARENT);
		_relativeLayoutTop_LinearLayoutTop.setLayoutParams(lpr);
		_relativeLayoutTop_LinearLayoutTop.setGravity(Gravity.CENTER);
		
		
		// The bottom row holds one marker box per page; addTab adds them.
		lpr = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpr.addRule(RelativeLayout.CENTER_IN_PARENT);
		_relativeLayoutTop_LinearLayoutBotton.setPadding(5, 10, 5, 5);
		_relativeLayoutTop_LinearLayoutBotton.setLayoutParams(lpr);
		
		
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		
		_linearLayoutBody.setLayoutParams(lp);
		
		// Ids are taken from each view's hash code, masked to its low 8 or 16 bits. The arrow
		// layout rules below refer to the top row's id.
		_tvTitle.setId(_tvTitle.hashCode() & 0x000000FF);
		_tvTitle.setTextSize(26);
		_tvTitle.setTextColor(Color.WHITE);

		
		_linearLayoutIcon.setLayoutParams(lpr);
		
		_relativeLayoutTop_LinearLayoutTop.setId(_relativeLayoutTop_LinearLayoutTop.hashCode() & 0x0000FFFF);
		_relativeLayoutTop_LinearLayoutTop.addView(_linearLayoutIcon);
		_relativeLayoutTop_LinearLayoutTop.addView(_tvTitle);
		_relativeLayoutTop.addView(_relativeLayoutTop_LinearLayoutTop);
		_relativeLayoutTop.addView(_relativeLayoutTop_LinearLayoutBotton);
				
				
		
		_linearLayoutParent.addView(_relativeLayoutTop);
	
		_linearLayoutParent.addView(_linearLayoutBody);
				
		// Each side gets two arrow layers: a translucent black shadow and a gradient front. Both
		// are triangles drawn in a box of 66 by 33 scaled units and shown at 20 by 9. p1 fills the
		// upper-right half of the box and p2 the lower-left half. They join the header only in
		// addTab's idle handler.
		float fMaxSetaW = Util.convertToTruePixel(66);
		float fMaxSetaH = Util.convertToTruePixel(33);
		
		LinearLayout l1 = new LinearLayout(this);
		LinearLayout l2 = new LinearLayout(this);
		RelativeLayout.LayoutParams lpr1 = new RelativeLayout.LayoutParams(W_SETA, H_SETA);
		RelativeLayout.LayoutParams lpr2 = new RelativeLayout.LayoutParams(W_SETA, H_SETA);
		View v1 = new View(this);
		View v2 = new View(this);
		
		Path p1 = new Path();
		p1.moveTo(0, 0);
		p1.lineTo(fMaxSetaW, 0);
		p1.lineTo(fMaxSetaW, fMaxSetaH);
		p1.lineTo(0, 0);
		
		Path p2 = new Path();
		p2.moveTo(0, 0);
		p2.lineTo(fMaxSetaW, fMaxSetaH);
		p2.lineTo(0, fMaxSetaH);
		p2.lineTo(0, 0);
		
		ShapeDrawable dw1 = new ShapeDrawable(new PathShape(p1, fMaxSetaW, fMaxSetaH));
		ShapeDrawable dw2 = new ShapeDrawable(new PathShape(p2, fMaxSetaW, fMaxSetaH));		
		
		dw1.getPaint().setColor(0x77000000);
		dw2.getPaint().setColor(0x77000000);
		
		v1.setBackgroundDrawable(dw1);
		v2.setBackgroundDrawable(dw2);
		
		
		
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				Util.convertToTruePixel(20), Util.convertToTruePixel(9));
		// The shadow has 3-unit top and right margins, so it shows offset from the front arrow
		// drawn over it.
		lp1.setMargins(0, Util.convertToTruePixel(3), Util.convertToTruePixel(3), 0);
		
		l1.addView(v1, lp1);		
		l2.addView(v2, lp1);
		
		lpr1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, _relativeLayoutTop_LinearLayoutTop.getId());	
		lpr2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, _relativeLayoutTop_LinearLayoutTop.getId());
		
		l1.setGravity(Gravity.CENTER);
		l2.setGravity(Gravity.CENTER);
		
		l1.setLayoutParams(lpr1);
		l2.setLayoutParams(lpr2);
		
		_relativeLayoutTop_leftShadowArrow = l1;
		_relativeLayoutTop_rightShadowArrow = l2;
		
		
		l1 = new LinearLayout(this);
		l2 = new LinearLayout(this);
		
		lpr1 = new RelativeLayout.LayoutParams(W_SETA, H_SETA);
		lpr2 = new RelativeLayout.LayoutParams(W_SETA, H_SETA);
		
		v1 = new View(this);
		v2 = new View(this);
		
	    p1 = new Path();
		p1.moveTo(0, 0);
		p1.lineTo(fMaxSetaW, 0);
		p1.lineTo(fMaxSetaW, fMaxSetaH);
		p1.lineTo(0, 0);
		
		p2 = new Path();
		p2.moveTo(0, 0);
		p2.lineTo(fMaxSetaW, fMaxSetaH);
		p2.lineTo(0, fMaxSetaH);
		p2.lineTo(0, 0);
		
		dw1 = new ShapeDrawable(new PathShape(p1, fMaxSetaW, fMaxSetaH));
		dw2 = new ShapeDrawable(new PathShape(p2, fMaxSetaW, fMaxSetaH));		
		
		
		// The fill runs from light grey to dark blue across the width, and the other way round for
		// the right arrow.
		LinearGradient lg1 = new LinearGradient(0, 0, fMaxSetaW, 0, 0xffdddddd, 0xff223355, Shader.TileMode.CLAMP);
		LinearGradient lg2 = new LinearGradient(0, 0, fMaxSetaW, 0, 0xff223355, 0xffdddddd, Shader.TileMode.CLAMP);
				
		
		dw1.getPaint().setShader(lg1);
		dw2.getPaint().setShader(lg2);
		
		v1.setBackgroundDrawable(dw1);
		v2.setBackgroundDrawable(dw2);
		
		lp1 = new LinearLayout.LayoutParams(
				Util.convertToTruePixel(20), Util.convertToTruePixel(9));
		lp1.setMargins(0, 0, 0, 0);
		
		l1.addView(v1, lp1);		
		l2.addView(v2, lp1);
		
		lpr1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, _relativeLayoutTop_LinearLayoutTop.getId());	
		lpr2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, _relativeLayoutTop_LinearLayoutTop.getId());
		
		l1.setGravity(Gravity.CENTER);
		l2.setGravity(Gravity.CENTER);
		
		l1.setLayoutParams(lpr1);
		l2.setLayoutParams(lpr2);
		
		_relativeLayoutTop_leftArrow = l1;
		_relativeLayoutTop_rightArrow = l2;
		
		setContentView(_linearLayoutParent);

		// build the paged body once the message queue is idle
		Looper.myQueue().addIdleHandler(new IdleHandler() {
			@Override
			public boolean queueIdle() {
				try {
					WaitCursor2.begin("Montando paginas...");

					LinearLayout.LayoutParams lp2 = null;

					_horizontalScrollView = new PagedHorizontalScrollView(Sys
							.getMainContext());
					_horizontalScrollViewLinearLayout = new LinearLayout(Sys
							.getMainContext());

					lp2 = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

					_horizontalScrollView.setSaveEnabled(true);
					_horizontalScrollView.setLayoutParams(lp2);
					_horizontalScrollView.setHorizontalScrollBarEnabled(false);

					_horizontalScrollView
							.setOnPageChangedListener(new OnPageChangedLitener() {
								@Override
								public void onPageChanged(int iPrev, int iCurr) {
									// the focus mustn't be on page tag when it refreshes
									if (Util.isEnableAndFocusable(_relativeLayoutTop)) {
										_relativeLayoutTop.requestFocus();
									}

									// Positions without a registered page, such as a scroll past
									// the last page, change nothing.
									if (!_mapViewSorted.containsKey(iPrev)
											|| !_mapViewSorted.containsKey(iCurr)) {
										return;
									}

									String pgPrevId = (String) _mapViewSorted
											.get(iPrev);
									String pgCurrId = (String) _mapViewSorted
											.get(iCurr);

									AfvPageActivity.this.onPageChanged(pgPrevId,
											pgCurrId);
								}
							});

					lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.MATCH_PARENT);
					_horizontalScrollViewLinearLayout.setPadding(0, 1, 0, 0);
					_horizontalScrollViewLinearLayout.setLayoutParams(lp2);

					_horizontalScrollView.addView(_horizontalScrollViewLinearLayout);
					_linearLayoutBody.addView(_horizontalScrollView);

					
					// handler to hold event on relative layout top and generate
					// the long press event correctly
					final GestureDetector _gdGestureDetector = new GestureDetector(
							Sys.getMainContext(), new OnGestureListener() {
								@Override
								public boolean onSingleTapUp(MotionEvent arg0) {
									return false;
								}

								@Override
								public boolean onScroll(MotionEvent arg0,
										MotionEvent arg1, float arg2, float arg3) {
									return false;
								}

								// Lists the indicators in position order and preselects the
								// current page. Choosing another entry jumps there directly,
								// without animation. Example: width 480 and entry 2 scroll to 960;
								// onScrollChanged then reports the page change.
								@Override
								public void onLongPress(MotionEvent e) {
									Util.SelecaoDlgMgr selecao = new Util.SelecaoDlgMgr();

									for (int i = 0; i < _mapViewSorted.size(); i++) {						
										String mapViewSortedGet = _mapViewSorted
												.containsKey(i) ? _mapViewSorted
												.get(i) : "";
										if (_mapViews.containsKey(mapViewSortedGet)) {
											selecao.putLabel(_mapViews
													.get(mapViewSortedGet)
													.getIndicator());
										}
									}

									if (selecao.getLabels() != null
											&& selecao.getLabels().length > 0) {
										selecao.setSelectedIndex(getCurrentPageIndex());
										new AfvAlertDialogBuilder(
												Sys.getMainContext())
												.setTitle("Ir para...")
												.setSingleChoiceItems(
														selecao.getLabels(),
														selecao.getSelectedIndex(),
														new OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {
																arg0.dismiss();
																if (arg1 != getCurrentPageIndex()) {
																	int iScrollTo = arg1
																			* _horizontalScrollView
																					.getPageWidth();
																	// the user's jump is not the scroll a focus change may leave pending
																	_horizontalScrollView._bChildFocusResquested = false;
																	_horizontalScrollView
																			.scrollTo(
																					iScrollTo,
																					0);
																}
															}
														}).show();
									}
								}

								@Override
								public boolean onFling(MotionEvent arg0,
										MotionEvent arg1, float arg2, float arg3) {
									return false;
								}

								@Override
								public void onShowPress(MotionEvent e) {
								}

								@Override
								public boolean onDown(MotionEvent arg0) {
									return false;
								}
							});

					// When the detector does not handle the event, touch is enabled on the scroll
					// view and the event is forwarded with y set to 0, so swiping across the
					// header drags the pages. The scroll view turns touch off again at up or
					// cancel. Returning false leaves the event to the header as well.
					_relativeLayoutTop
							.setOnTouchListener(new OnTouchListener() {
								@Override
								public boolean onTouch(View arg0, MotionEvent event) {
									if (_gdGestureDetector.onTouchEvent(event)) {
										return true;
									} else {
										_horizontalScrollView.enableTouchEvent(true);						
										event.setLocation(event.getX(), 0);
										_horizontalScrollView.dispatchTouchEvent(event);
										return false;
									}
								}
							});

					// after create all the structure, it will add the tab objects
					addTabs();
				} catch (Exception ex) {
					// The exception is only logged, so some pages may be missing afterwards.
					Sys.addLog(ex);
				} finally {
					WaitCursor2.end(true);
				}
				return false;
			}
		});
		
		AfvActivity.addActionBarHomeAsUpEnabled(this);

	}
	
	/**
	 * Override to restyle the header. The default is a top-to-bottom gradient from opaque to
	 * transparent dark grey.
	 */
	protected  Drawable getHeaderStylePageActivity(){
		return new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[]{0xff333333, 0x00333333});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Sys.setMainContext(this);
		// The child focus lock set in onPause is lifted by an idle message, not at once, and that
		// message also refreshes the options menu.
		postEnableHSVRequestChildFocus();
	}

	@Override
	protected void onPause() {
		// The scroll view is created only in onCreate's idle handler, so it may not exist yet.
		if (_horizontalScrollView != null) {
			_horizontalScrollView.setRequestChildFocusLocked(true);
		}
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		try {
			// keep the wait cursor while the pages are resized
			WaitCursor2.begin();

			// it's need for permit smooth scroll on change between pages while
			// the orientation change
			_horizontalScrollView.enableTouchEvent(true);

			int iW = Util.getDisplayWidth();

			// each page is stored under two keys in _mapViews
			int iDesignTimeColuns = 2;
			
			LinearLayout.LayoutParams lp = null;
			lp = new LinearLayout.LayoutParams(iW , LayoutParams.MATCH_PARENT);

			for (int i = 0; i < _mapViews.size() / iDesignTimeColuns; i++) {

				String mapViewSortedGet = _mapViewSorted.containsKey(i) ? _mapViewSorted
						.get(i) : "";
				if (_mapViews.containsKey(mapViewSortedGet)) {

					AfvTab tab = _mapViews.get(mapViewSortedGet);
					
					// recover the linearlayout that used on addTab to add the page on horizontal scroll view.
					LinearLayout ly = (LinearLayout) tab.getView().getParent();
					
					// change the page width
					ly.setLayoutParams(lp);					
				}
			}
			
			// force scroll to position of currently page 
			int iScrollX = _horizontalScrollView.getScrollX();
			// The page is captured with the scroll view's current measured width, before the new
			// widths are laid out. Example: scrollX 960 and width 480 give page 2. After rotation
			// to width 800, the idle handler scrolls to 1600.
			int iW1 = (_horizontalScrollView.getMeasuredWidth());
			int iPg =  (iScrollX + (iW1/ 2)) / iW1;
			
			
			Looper.myQueue().addIdleHandler(new IdleMessage(iPg) {
				@Override
				public boolean queueIdle() {
					try {
						
						int iW2 =  (_horizontalScrollView.getMeasuredWidth());
						int iScrollTo = getCurrPage() * iW2;
						_horizontalScrollView.scrollTo(iScrollTo, 0);

						// call onConfigurationChanged for all viewsUIMgrs
						for (AfvTab tab : new HashSet<>(_mapViews.values())) {
							// Each page gets the new configuration once, after the scroll has been
							// restored.
							tab.onConfigurationChanged(newConfig);
						}

						// it's need for permit smooth scroll on change between pages while
						// the orientation change
						_horizontalScrollView.enableTouchEvent(false);

					} catch (Exception ex) {
						Sys.addLog(ex);
					}

					return false;
				}
			});
		} catch (Exception ex) {
			Sys.addLog(ex);
		} finally {
			// Queued in finally, so the wait cursor ends when the queue goes idle even if the code
			// above threw.
			Looper.myQueue().addIdleHandler(new IdleHandler() {
				@Override
				public boolean queueIdle() {
					WaitCursor2.end(true);
					return false;
				}
			});
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			// The menu is cleared first, so items from the previous page do not stay when the
			// current page fills it.
			if (menu != null)
				menu.clear();				
			AfvTab tab = getCurrentPageUIMgr();
			if (tab != null)
				return tab.onPrepareOptionsMenu(menu);
			else
				return super.onPrepareOptionsMenu(menu);
		} catch (Exception ex) {
			Sys.addLog(ex);
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			AfvTab tab = getCurrentPageUIMgr();
			if (tab != null) {
				// The item is passed to AfvActivity before the page handles it, but only while a
				// page is current.
				AfvActivity.setActionBarOnBackPressedEvent(item, this);
				return tab.onOptionsItemSelected(item);
			} else {
				return super.onOptionsItemSelected(item);
			}
		} catch (Exception ex) {
			Sys.addLog(ex);
			return false;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		try {
			AfvTab tab = getCurrentPageUIMgr();
			if (tab != null) {
				tab.onCreateContextMenu(menu, v, menuInfo);
			}
		} catch (Exception ex) {
			Sys.addLog(ex);
		}
		// super runs even when the page's handler throws.
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AfvTab tab = getCurrentPageUIMgr();
			if (tab != null)
				return tab.onContextItemSelected(item);
			else
				return super.onContextItemSelected(item);
		} catch (Exception ex) {
			Sys.addLog(ex);
			return false;
		}
	}

	/**
	 * Ids come from postShowDialog, and each entry is used once. The id is divided by the page's
	 * position plus one before the page sees it. Example: id 30 from the page at position 2
	 * reaches that page as 10.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			AfvTab tab = _mapDlgChain.get(id);
			if (tab != null) {
				_mapDlgChain.remove(id);
				id = (id / (getPageIndex(tab) + 1));
				return tab.onCreateDialog(id);
			} else {
				return super.onCreateDialog(id);
			}
		} catch (Exception ex) {
			Sys.addLog(ex);
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// Each page is destroyed once, even though it is stored under two keys. Cursors are closed
		// afterwards.
		for (AfvTab tab : new HashSet<>(_mapViews.values())) {
			tab.onDestroy();
		}
		
		closeAllOpenedCursor();
		super.onDestroy();
	}

	@Override
	public void idleHandler(Message msg) {
		// receives the messages posted by postIdleMessage
	}

	/**
	 * Final, so subclasses cannot take over the messages this class posts for itself; their
	 * messages go to idleHandler.
	 */
	@Override
	public final void internalIdleHandler(Message msg) {
		switch (msg.what) {
		case MSG_CALLPAGECHANGED: {
			try {
				String[] vIds = (String[]) msg.obj;

				String pgIdPrev = vIds[0];
				String pgIdCurr = vIds[1];

				// An id with no known position falls back to position 0.
				Integer iPrev = _mapViewIndexes.containsKey(pgIdPrev) ? _mapViewIndexes
						.get(pgIdPrev) : 0;
				Integer iCurr = _mapViewIndexes.containsKey(pgIdCurr) ? _mapViewIndexes
						.get(pgIdCurr) : 0;

				// A subclass can refuse the change. The else branch then scrolls smoothly back to
				// the previous page.
				if (onPageChanged(iPrev, iCurr)) {
					// move the focus from the previous page to the current one
					getPage(pgIdPrev).getView().clearFocus();
					getPage(pgIdCurr).getView().requestFocus();
					
					Util.fecharTeclado(getCurrentFocus());

					AfvTab tab = getPage(pgIdCurr);

					// onStart runs only on a page's first visit; the default page is started in
					// addTab's idle handler.
					if (tab._bIsStarted == false) {
						tab.onStart();
						tab._bIsStarted = true;
					}

					if (tab.getIcon() != null)
						_linearLayoutIcon.setBackgroundDrawable(tab.getIcon());
					else
						_linearLayoutIcon.setBackgroundDrawable(null);
					
					setCurrentPageBox(pgIdPrev, pgIdCurr);	
					setTitle(tab.getIndicator());
				} else {
					int iIndex = getPageIndex(pgIdPrev);
					int iScrollTo = iIndex
							* _horizontalScrollView.getPageWidth();
					_horizontalScrollView.smoothScrollTo(iScrollTo, 0);
				}

				// Queued again after each change, so child focus requests are unlocked and the
				// menu is refreshed only once the queue is idle.
				postEnableHSVRequestChildFocus();
			} catch (Exception ex) {
				Sys.addLog(ex);
			}
		}
			break;
		case MSG_ENABLEHSVREQUESTCHILDFOCUSEVENT:
			// The scroll view may not exist yet when onResume posts this message before onCreate's
			// idle handler has run. The menu refresh is in finally, so it runs even if unlocking
			// throws.
			if (_horizontalScrollView != null) {
				try {
					_horizontalScrollView.setRequestChildFocusLocked(false);
				} catch (Exception e) {
					Sys.addLog(e);
				} finally{
					invalidateOptionsMenuAfv();					
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * invalidateOptionsMenu exists only from API 14. On older platforms the call is skipped, and a
	 * NoClassDefFoundError is swallowed.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void invalidateOptionsMenuAfv(){
		try{
			if (Build.VERSION.SDK_INT >= 14)
				invalidateOptionsMenu();
		}catch(NoClassDefFoundError nEx){
			// ignore this exception 
		}
	}

	@Override
	public void onGpsLocationChanged(boolean isGoodFix, boolean isFromNetwork, double latitude, double longitude) {
    }
	
	/**
	 * Overloads Activity.setTitle. A call with a String resolves here, so the header text changes
	 * rather than the window title. The icon and the title fade in together over 900 ms through
	 * one shared AnimationSet.
	 */
	protected final void setTitle(String sValue) {
		final AlphaAnimation alpha = new AlphaAnimation(0, 1);
		AnimationSet animset = new AnimationSet(true);
		animset.addAnimation(alpha);
		animset.setDuration(900);
		
		_linearLayoutIcon.startAnimation(animset);		
		_tvTitle.startAnimation(animset);
		
		_tvTitle.setPadding(Util.convertToTruePixel(10), 0, Util.convertToTruePixel(10), Util.convertToTruePixel(10));
		_tvTitle.setTextColor(Color.WHITE);
        _tvTitle.setText(sValue);
    	_tvTitle.setTypeface(Typeface.create((Typeface)null, Typeface.BOLD));
    	_tvTitle.setShadowLayer(Util.convertToTruePixel(7), 0, 0, Color.WHITE);
	}

	/* add page box to top relative layout */
	private LinearLayout createPageBox() {
		LinearLayout ly = new LinearLayout(this);
		
		GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[]{0xffeeeeee, 0xffeeeeee, 0xff777777});
		gd.setStroke(1, Color.BLACK);
		
		ly.setBackgroundDrawable(gd);		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				Util.convertToTruePixel(15), Util.convertToTruePixel(9));
		lp.setMargins(0, 0, Util.convertToTruePixel(7), 0);
		ly.setGravity(Gravity.CENTER);
		ly.setLayoutParams(lp);
		return ly;
	}
	
	/* add page selected box to top layout */
	private LinearLayout createPageSelBox() {
		LinearLayout ly = new LinearLayout(this);
		GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[]{0xff33AAFF, 0xff33AAFF, 0xff0000FF});
		gd.setStroke(1, Color.BLACK);
		ly.setBackgroundDrawable(gd);
		
		int w = Util.convertToTruePixel(9);
		int h = Util.convertToTruePixel(4);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w , h);
		
		ly.setLayoutParams(lp);
		
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, (w / 2.0f), (h / 2.0f));
		
		AnimationSet animset = new AnimationSet(true);
		animset.addAnimation(alpha);
		animset.addAnimation(scale);
		
		animset.setRepeatCount(5);
		animset.setRepeatMode(Animation.RESTART);
		
		animset.setDuration(500);
		animset.setInterpolator(new OvershootInterpolator());
		
		ly.setAnimation(animset);
		
		return ly;
	}

	/**
	 * Registers a page with no icon id (-1).
	 */
	protected final void addTab(final String pgId, final AfvTab pg) {
		addTab(pgId, pg, -1);
	}

	/**
	 * Empties the previous page's marker and puts a newly made selection box into the current one.
	 * A null id, or one with no marker such as "", skips that side.
	 */
	private void setCurrentPageBox(final String pgIdPrev, final String pgIdCurr) {
		LinearLayout lyPrev = null;
		LinearLayout lyCurr = null;

		if (pgIdPrev != null)
			lyPrev = (LinearLayout)_mapMarkers.get(pgIdPrev);
		
		if (pgIdCurr != null)
			lyCurr = (LinearLayout)_mapMarkers.get(pgIdCurr);
		
		LinearLayout lySelBox = createPageSelBox();

		if (lyPrev != null)
			lyPrev.removeAllViews();
		if (lyCurr != null){
			if (lyCurr.getChildCount() != 0){
				lyCurr.removeAllViews();
			}
			lyCurr.addView(lySelBox);
		}
	}

	/**
	 * Walks down to leaf views. A leaf with no next-focus id set in any direction gets its own id
	 * in all four, so directional focus moves stay on that view instead of jumping to another
	 * page. Leaves with any direction already set are left as they are.
	 */
	private void invalidateFocus(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) v;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				invalidateFocus(viewGroup.getChildAt(i));
			}
		} else {
			if (v.getNextFocusDownId() == View.NO_ID &&
				v
						.getNextFocusLeftId() == View.NO_ID
						&& v
								.getNextFocusUpId() == View.NO_ID
						&& v
								.getNextFocusRightId() == View.NO_ID) {
				v.setNextFocusDownId(v.getId());
				v.setNextFocusLeftId(v.getId());
				v.setNextFocusUpId(v.getId());
				v.setNextFocusRightId(v.getId());

				Log.i("AfvPageActivity",
						v.toString()
								+ " foi alterado para sempre dar foco nele mesmo.");
			}
		}
	}

	/**
	 * The wrapper width is the parent's measured width at the time of the call, so each page spans
	 * one width of the laid-out activity. Positions are derived from map sizes: the next position
	 * is the current size of _mapViewSorted, and _mapViewIndexes.size()/2 because each page adds
	 * two entries. Example: the third page sees 4 entries and gets position 2. This assumes the id
	 * and indicator are distinct and new; a shared key stores one entry instead of two.
	 */
	protected final void addTab(final String pgId, AfvTab pg, int iIconId) {
		try {
			final View v = pg.getView();
			
			v.setFocusable(true);
			// implementação aceita para resolver problema de focagem de views...
			// para o foco sair de um editText para outro, caso não consiga encontrar outra para entrar, ficará o mesmo...
			invalidateFocus(v);
			
			int iW = _linearLayoutParent.getMeasuredWidth();
			// add on horizontalLinearLayout
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					iW, LayoutParams.MATCH_PARENT);
					
			LinearLayout ly = new LinearLayout(this);
			
			ly.setLayoutParams(lp);
			
			// set the page layout
			lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			ly.addView(v, lp);
			_horizontalScrollViewLinearLayout.addView(ly);
			
			// create the page box
			LinearLayout pgb = createPageBox();
			// add on top box
			_mapMarkers.put(pgId, pgb);
			_mapMarkers.put(pg.getIndicator(), pgb);
			_relativeLayoutTop_LinearLayoutBotton.addView(pgb);

			_mapViewSorted.put(_mapViewSorted.size(), pgId);

			// I add 2 items on index map, one for get by index,
			// and other for get by id
			int iIndex = _mapViewIndexes.size() / 2;
			_mapViewIndexes.put(pgId, iIndex);
			_mapViewIndexes.put(pg.getIndicator(), iIndex);

			// I add the view by two key, one for pageId, other for get by
			// indicator
			_mapViews.put(pgId, pg);
			_mapViews.put(pg.getIndicator(), pg);

			// this code show the icons animated in the correct sequence
			if (_mapViews.size() == 2) {
						
				
				Looper.myQueue().addIdleHandler(new IdleHandler() {
					@Override
					public boolean queueIdle() {
						
						// With exactly one page, the header is hidden and its height set to 0.
						if (_mapViews.size() == 2) {
							// a single page (stored under two keys) doesn't
							// need the page switcher on top
							_relativeLayoutTop.setVisibility(View.INVISIBLE);		
							_relativeLayoutTop.getLayoutParams().height = 0;
						}

						// Scrolls to the default page, starts it, and sets its title and marker.
						// The arrows are added and slide in from 300 px on each side with
						// overshoot, repeating 5 more times.
						setCurrentPage(_iDefaultPage);

						getPage(_iDefaultPage).onStart();
						getPage(_iDefaultPage)._bIsStarted = true;							
						
						setTitle(getPage(_iDefaultPage).getIndicator());
						setCurrentPageBox(null, _mapViewSorted
								.containsKey(_iDefaultPage) ? _mapViewSorted
								.get(_iDefaultPage) : "");		
						
						_relativeLayoutTop.addView(_relativeLayoutTop_leftShadowArrow);
						_relativeLayoutTop.addView(_relativeLayoutTop_rightShadowArrow);
						
						_relativeLayoutTop.addView(_relativeLayoutTop_leftArrow);
						_relativeLayoutTop.addView(_relativeLayoutTop_rightArrow);
						
						
						AnimationSet animSet1 = new AnimationSet(true);
						AnimationSet animSet2 = new AnimationSet(true);
												
						
						TranslateAnimation translateAnim1 = new TranslateAnimation(300, 0, 0, 0);
        
						TranslateAnimation translateAnim2 = new TranslateAnimation(-300, 0, 0, 0);
        
						AlphaAnimation alphaAnim1 = new AlphaAnimation(0, 1);
						AlphaAnimation alphaAnim2 = new AlphaAnimation(0, 1);
						
						animSet1.addAnimation(translateAnim1);
						animSet1.addAnimation(alphaAnim1);
						
						animSet2.addAnimation(translateAnim2);
						animSet2.addAnimation(alphaAnim2);
						
						animSet1.setInterpolator(new OvershootInterpolator(1f));
						animSet2.setInterpolator(new OvershootInterpolator(1f));

						animSet1.setDuration(1000);
						animSet2.setDuration(1000);
						
						animSet1.setRepeatCount(5);
						animSet2.setRepeatCount(5);
						
						animSet1.setRepeatMode(Animation.RESTART);
						animSet2.setRepeatMode(Animation.RESTART);
        
						_relativeLayoutTop_leftArrow.startAnimation(animSet1);
						_relativeLayoutTop_leftShadowArrow.startAnimation(animSet1);
						
						_relativeLayoutTop_rightArrow.startAnimation(animSet2);
						_relativeLayoutTop_rightShadowArrow.startAnimation(animSet2);
						
						return false;
					}
				});
			}

			return;
		} catch (Exception ex){
			Sys.addLog(ex);
		}
	}

	/**
	 * Posts the change as an internal idle message only when both ids have a position. arg1 and
	 * arg2 carry the positions; obj carries the ids that internalIdleHandler reads.
	 */
	private void onPageChanged(String pgIdPrev, String pgIdCurr) {
		// if prev page and curr page exists, call onPageChanged
		if (_mapViewIndexes.containsKey(pgIdPrev)
				&& _mapViewIndexes.containsKey(pgIdCurr)) {

			Message message = new Message();
			message.what = MSG_CALLPAGECHANGED;
			message.arg1 = _mapViewIndexes.get(pgIdPrev);
			message.arg2 = _mapViewIndexes.get(pgIdCurr);
			message.obj = new String[] { pgIdPrev, pgIdCurr };

			postInternalIdleMessage(message);
		}
	}

	/**
	 * Override and return false to refuse a page change; internalIdleHandler then scrolls back to
	 * the previous page.
	 */
	protected boolean onPageChanged(int iPgIndexPrev, int iPgIndexCurr) {
		return true;
	}

	public final AfvTab getPage(String pgId) {
		if (_mapViews.containsKey(pgId)) {
			return _mapViews.get(pgId);
		} else {
			return null;
		}
	}

	public final AfvTab getPage(int idx) {
		String mapViewSortedGet = _mapViewSorted.containsKey(idx) ? _mapViewSorted
				.get(idx) : "";
		if (_mapViews.containsKey(mapViewSortedGet)) {
			return _mapViews.get(mapViewSortedGet);
		} else {
			return null;
		}
	}

	/**
	 * -1 until the scroll view exists. -1 is never a key of _mapViewSorted, so the lookups below
	 * give "".
	 */
	public final int getCurrentPageIndex() {
		return _horizontalScrollView != null ? _horizontalScrollView
				.getActivePage() : -1;
	}

	/**
	 * Returns null when no page is registered at the current position.
	 */
	public final AfvTab getCurrentPageUIMgr() {
		String mapViewSortedGet = _mapViewSorted
				.containsKey(getCurrentPageIndex()) ? _mapViewSorted
				.get(getCurrentPageIndex()) : "";
		return getPage(mapViewSortedGet);
	}

	public final String getCurrentPageTag() {
		return _mapViewSorted.containsKey(getCurrentPageIndex()) ? _mapViewSorted
				.get(getCurrentPageIndex()) : "";
	}

	public final int getPageIndex(String pgId) {
		return _mapViewIndexes.containsKey(pgId) ? _mapViewIndexes.get(pgId)
				: -1;
	}

	public final int getPageIndex(AfvTab pg) {
		return getPageIndex(pg.getIndicator());
	}

	/**
	 * Before onCreate, only the default page is recorded; afterwards the call resolves the
	 * indicator and scrolls.
	 */
	public final void setCurrentPage(int iIndex) {		
		// Before onCreate only the default page is recorded.
		if (_linearLayoutParent == null) {
			_iDefaultPage = iIndex;
			return;
		}
		
		setCurrentPage(getPage(iIndex).getIndicator());
	}

	/**
	 * Scrolls smoothly; the page change itself is reported by the scroll view's onScrollChanged.
	 */
	public final void setCurrentPage(String pgId) {
		if (_horizontalScrollView != null) {
			int iIndex = getPageIndex(pgId);
			int iScrollTo = iIndex * _horizontalScrollView.getPageWidth();
			_horizontalScrollView.smoothScrollTo(iScrollTo, 0);
		}
	}

	public void addBusinessRule(String strAlias, Object objRule) {
		_mapBusinessRules.put(strAlias, objRule);
	}

	/**
	 * Returns null for an alias that was never registered.
	 */
	public Object getBusinessRule(String strAlias) {
		return _mapBusinessRules.containsKey(strAlias) ? _mapBusinessRules
				.get(strAlias) : null;
	}

	/**
	 * _mapViews is null before onCreate. Each page is updated once, even though it is stored under
	 * two keys.
	 */
	public final void updateAllData() {
		if (_mapViews == null)
			return;

		for (AfvTab tab : new HashSet<>(_mapViews.values())) {
			tab.updateData();
		}
	}

	/**
	 * Position shown first. It is set by setDefaultPage, or by setCurrentPage before onCreate, and
	 * read in addTab's idle handler.
	 */
	private int _iDefaultPage = 0;

	public void setDefaultPage(int iDefaultPage) {
		_iDefaultPage = iDefaultPage;
	}

	public final void postIdleMessage() {
		postIdleMessage(new Message());
	}

	/**
	 * The false flag separates these messages from postInternalIdleMessage's, which pass true.
	 */
	public final void postIdleMessage(Message msg) {
		Looper.myQueue().addIdleHandler(
				new AfvIdleMessages(msg, this, false));
	}

	private final void postInternalIdleMessage(Message msg) {
		Looper.myQueue()
				.addIdleHandler(new AfvIdleMessages(msg, this, true));
	}

	private void postEnableHSVRequestChildFocus() {
		// set the message ID
		Message message = new Message();
		message.what = MSG_ENABLEHSVREQUESTCHILDFOCUSEVENT;
		// post the idle message
		postInternalIdleMessage(message);
	}

	/**
	 * Records which page asked for the dialog before showDialog, so onCreateDialog can route the
	 * id back to that page.
	 */
	void postShowDialog(AfvTab pg, Integer id) {
		// keep the page that asked for the dialog
		_mapDlgChain.put(id, pg);
		showDialog(id);
	}
	
	/**
	 * From API 23 (M) cursors are collected here and closed in onDestroy; on older versions
	 * Activity's own cursor management takes them.
	 */
	@Override
	public void startManagingCursor(Cursor c){
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			_setCursorManagement.add(c);
		}else{
			super.startManagingCursor( c );
		}
	}
	
	/**
	 * Does nothing below API 23, because those cursors went to Activity's own management. Null
	 * entries are skipped, and the set is cleared after closing.
	 */
	private void closeAllOpenedCursor(){
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (_setCursorManagement == null || _setCursorManagement.size() == 0)
				return;
			
			for(Cursor cursor : _setCursorManagement){
				if (cursor == null)
					continue;
				
				cursor.close();
			}
			
			_setCursorManagement.clear();		
		}
	}
}

/*
 * Snaps horizontal scrolling to whole pages, each as wide as the view, held side by side in one
 * horizontal LinearLayout built in init. Touch callbacks record whether a gesture is running; on
 * release onTouchEvent picks the nearest page and smooth-scrolls to it, while onScrollChanged
 * clamps the scroll and calls checkPageChanged to update the current and previous page and notify
 * the listener. onMeasure resizes every page to the new width and restores the scroll of the
 * current or requested page, with page-change checks off until onLayout turns them back on.
 * Boolean fields shared by these callbacks carry the gesture state from one to the next.
 */
package aca.libs.ui;

import aca.libs.Util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

class HorizontalPageView extends HorizontalScrollView
{
	/**
	 * The one container that holds every page; it is created only outside edit mode, so in layout
	 * preview it stays null.
	 */
	private LinearLayout _llParent;
	
	private int _iCurrentPage 	= 0;
	private int _iPreviousPage 	= 0;
	/**
	 * Cleared on touch down and set on up or cancel and after layout; while set, onScrollChanged
	 * snaps an off-page scroll to the nearest page once and then clears it.
	 */
	private boolean _bFix 		= false;
	private boolean _bEnablePageChangeChecker 	= true;
	/**
	 * While true, computeScroll skips the superclass, so a running scroll animation stops moving;
	 * onMeasure sets it and a touch or setCurrentPage clears it.
	 */
	private boolean _bLockComputeScroll			= false;
	private boolean _bScrollingInAction 		= false;
	/**
	 * Page asked for through setCurrentPage, or -1 once the user touches; getFixedScrollPos
	 * prefers it over _iCurrentPage, and checkPageChanged uses it to choose how to report.
	 */
	private int _iFromSetCurrentPage 			= -1;
	private boolean _bEnableScrollChanged 		= true;
	
	private OnPageChangedLitener _onPageChangedListener = null;
	
	private int _iTouchableTopMargin = -1;
	
	public HorizontalPageView(Context context)
	{
		super(context);
		init();
	}

	public HorizontalPageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public HorizontalPageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		final int iAction = ev.getAction();
		
		if(iAction == MotionEvent.ACTION_DOWN) 
			_bFix = false;
		else if((iAction == MotionEvent.ACTION_UP) || 
				(iAction == MotionEvent.ACTION_CANCEL)) 
			_bFix = true;
		
		return false;
	}
	
	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle,  boolean immediate) 
	{
		// Returns true without scrolling, so requests to bring a rectangle into view cannot shift
		// the content off page alignment.
		return true;
	}
	
	@Override
	public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) 
	{
		return true;
	}
	
	@Override
	public boolean requestRectangleOnScreen(Rect rectangle) 
	{		
		return true;
	}
	
	@Override
    public void computeScroll() 
	{
		if(_bLockComputeScroll == false)
			super.computeScroll();
    }
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) 
	{
		// Runs while scroll handling is on, and also when the current page is the second to last.
		if(_bEnableScrollChanged == true || _iCurrentPage == _llParent.getChildCount() - 2)
		{			
			int iW = getMeasuredWidth();
			int iH = getMeasuredHeight();
			int iMax = Math.max(iW, iH);
			
			// Furthest scroll allowed: container width minus view width minus the larger view
			// dimension, so the last page, sized to that dimension in onMeasure, is never reached.
			// Example: 480x800 with three pages gives 480+480+800 = 1760, and 1760-(480+800) =
			// 480, so only pages 0 and 1 can be shown.
			iMax = _llParent.getMeasuredWidth() - (getMeasuredWidth() + iMax);
			
			if(l > iMax)
			{
				scrollTo(iMax, 0);
				return;
			}
			
			int iScrollX = l;
			int iPageWidth = getMeasuredWidth();
			// Rounds to the nearest page: at width 480, scrollX 250 gives (250+240)/480 = 1 and
			// scrollX 230 gives 0.
			int iActivePage = (iScrollX + (iPageWidth / 2)) / iPageWidth;
			int iScrollTo = iActivePage * iPageWidth;
			
			// Snaps only once, right after a gesture ends, because _bFix is cleared here.
			if(l != iScrollTo)
			 if(_bFix == true)
			 {
				 scrollTo(iScrollTo, 0);
				 _bFix = false;
			 }
			
			checkPageChanged();
		}
		
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		_bLockComputeScroll = false;
		
		final int iAction = event.getAction();
		
		if(iAction == MotionEvent.ACTION_CANCEL || iAction == MotionEvent.ACTION_UP)
		{
			// Forces a listener call only if the gesture went through the non-release branch and
			// ended on a page other than _iPreviousPage.
			boolean bForceCall = _bScrollingInAction;
			
			_bScrollingInAction = false;
			// Turns off snapping in onScrollChanged so the smooth scroll below can run to its
			// target.
			_bEnableScrollChanged = false;
			
			int iActivePage = getActivePage();
			int scrollTo = iActivePage * getMeasuredWidth();
			
			bForceCall = bForceCall && (_iPreviousPage != iActivePage);
			
			{
				// The superclass gets a made-up cancel in place of the real release, so it ends
				// the drag without starting a fling; smoothScrollTo then settles on the page.
				event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
				super.onTouchEvent(event);					
				_bFix = false;
				smoothScrollTo(scrollTo, 0);
			}			

			checkPageChanged(bForceCall);
			
			return true;
		}

		// Any non-release event marks a gesture as running and drops a pending setCurrentPage
		// target, so the user's scroll takes over.
		_bScrollingInAction = true;
		_iFromSetCurrentPage = -1;
		
		if(iAction == MotionEvent.ACTION_DOWN)
			_bEnableScrollChanged = true;
				
		// abaixo da area tocavel o toque e cancelado
		if(_iTouchableTopMargin >= 0 && (event.getY() < touchableArea()) == false)
		{
			// Touches at or below touchableArea() turn into a cancel fed back through this method,
			// which takes the release path and snaps to the nearest page.
			event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
			return onTouchEvent(event);
		}
		else 
			return super.onTouchEvent(event);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		if(isInEditMode() == false)
		{
			// Pauses any running scroll animation while the pages are resized.
			_bLockComputeScroll = true;
			
			int iW = MeasureSpec.getSize(widthMeasureSpec);
			int iH = MeasureSpec.getSize(heightMeasureSpec);		
			
			int iRight = 0;
			
			// cada pagina ocupa a largura da view; a ultima usa a maior dimensao
			for(int i = 0; i < _llParent.getChildCount(); i++)
			{			
				View v = _llParent.getChildAt(i);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
				lp.width = (i < _llParent.getChildCount() - 1) ? iW : Math.max(iW, iH);
				
				v.setLayoutParams(lp);
				v.requestLayout();
				
				// Sum of page widths, used as the container's right edge.
				iRight += lp.width;
			}
			
			// Lays the container out again only after a first layout, and only when both width and
			// height differ from the new spec.
			if(getWidth() > 0 && getHeight() > 0)
			 if(getWidth() != iW && getHeight() != iH)
				_llParent.layout(_llParent.getLeft(), _llParent.getTop(), iRight, _llParent.getBottom());
			
			// -1 picks the pending setCurrentPage target or the current page, times the new width:
			// page 2 at width 800 gives 1600.
			int iScrollPos = getFixedScrollPos(-1, iW);
			
			// reposiciona sem disparar a troca de pagina
			_bFix = false;
			_bEnablePageChangeChecker = false;
			scrollTo(iScrollPos, 0);
		}
			
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		super.onLayout(changed, l, t, r, b);	
		
		// Turns back on the snapping and page-change checks that onMeasure turned off.
		_bFix = true;
		_bEnablePageChangeChecker = true;
	}
		
	public void setTouchableTopMargin(int touchableMargin)
	{
		_iTouchableTopMargin = touchableMargin;
	}
	
	public int getActivePage()
	{
		return getActivePage(-1, -1);
	}
	
	public void addPage(View v)
	{
		addPage(v, -1);
	}
	
	public void addPage(View v, int topMargin)
	{
		// Starts at the current measured width, which is 0 before the first measure; onMeasure
		// sets the real width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getMeasuredWidth(), LayoutParams.MATCH_PARENT);
		v.setLayoutParams(lp);
		
		if(topMargin != -1)
			lp.setMargins(0, topMargin, 0, 0);
		
		_llParent.addView(v);
	}
	
	public void addGhostPage()
	{
		LinearLayout ll = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getMeasuredWidth(), LayoutParams.MATCH_PARENT);
		
		ll.setLayoutParams(lp);
		
		_llParent.addView(ll);
	}
	
	public void removeAllPages()
	{
		_llParent.removeAllViews();
		
		// Scroll handling is off around the reset so it fires no snap or page report.
		_bEnableScrollChanged = false;
		scrollTo(0, 0);
		_bEnableScrollChanged = true;
		
		_iCurrentPage 	= 0;
		_iPreviousPage 	= 0;
		_bFix 			= false;
		_bEnablePageChangeChecker 	= true;
		_bLockComputeScroll			= false;
		_bScrollingInAction 		= false;
	}
	
	public void setCurrentPage(int page)
	{
		setCurrentPage(page, true);
	}
	
	public void setCurrentPage(int page, boolean callEvent)
	{
		_iFromSetCurrentPage = page;
		// With callEvent false the flag says a gesture is running, so checkPageChanged reports
		// only once; with true it adds a final report once the page is reached.
		_bScrollingInAction = !callEvent;
		_bLockComputeScroll = false;
		_bEnableScrollChanged = true;
		
		// scrollTo leads to onScrollChanged, which runs checkPageChanged.
		scrollTo(getFixedScrollPos(page), 0);
	}
	
	public int getCurrentPage()
	{
		return _iCurrentPage;
	}
	
	public void setOnPageChangedListener(OnPageChangedLitener listener)
	{
		_onPageChangedListener = listener;
	}
	
	public void fixPagePos()
	{
		fixPagePos(-1);
	}

	protected int touchableArea()
	{
		return Util.dpToPx(200.0f);
	}
	
	private void fixPagePos(int scrollX)
	{
		fixPagePos(scrollX, -1);
	}
	
	private void fixPagePos(int scrollX, int pageWidth)
	{
		int iPageWidth = (pageWidth != -1 ? pageWidth : getMeasuredWidth());
		
		int iActivePage = getActivePage(scrollX, pageWidth);
		int iScrollTo = getFixedScrollPos(iActivePage, iPageWidth);
		
		scrollTo(iScrollTo, 0);
	}
	
	private int getActivePage(int scrollX, int pageWidth)
	{	
		scrollX = scrollX != -1 ? scrollX : getScrollX();
		pageWidth = pageWidth != -1 ? pageWidth : getMeasuredWidth();
		
		// A -1 argument falls back to the current scroll or the measured width.
		return (scrollX + (pageWidth / 2)) / pageWidth;
	}
	
	private int getFixedScrollPos(int activePage)
	{
		return getFixedScrollPos(activePage, -1);
	}
	
	private int getFixedScrollPos(int activePage, int pageWidth)
	{
		// -1 resolves to the pending setCurrentPage target, else the current page.
		activePage = activePage == -1 ? (_iFromSetCurrentPage == -1 ? _iCurrentPage : _iFromSetCurrentPage) : activePage;
		pageWidth = (pageWidth != -1 ? pageWidth : getMeasuredWidth());
		
		return activePage * pageWidth;
	}
		
	private void checkPageChanged()
	{
		checkPageChanged(false);
	}
	
	private void checkPageChanged(boolean forceCallEventListener)
	{
		if(_bEnablePageChangeChecker == true)
		{
			int iActivePage = getActivePage();
			
			if(forceCallEventListener == true || iActivePage != _iCurrentPage)
			{
				int iPrev = _iCurrentPage;
				int iCurr = iActivePage;
				
				// Previous-page bookkeeping runs only with no gesture under way or with a
				// setCurrentPage target pending.
				if((_bScrollingInAction == false || _iFromSetCurrentPage != -1))
				{
					if(_iFromSetCurrentPage == -1)
					{
						// After a drag from page 0 to 1, the move reported (true, 0, 1); the
						// forced release call then takes iPrev from _iPreviousPage = 0, stores 1,
						// and reports (false, 0, 1).
						iPrev = _iPreviousPage;
						_iPreviousPage = _iCurrentPage;
					}
					else
						_iPreviousPage = iActivePage;
				}

				_iCurrentPage = iActivePage;
								
				if(_onPageChangedListener != null) 
				{
					// The first argument is true while a gesture or a setCurrentPage move is in
					// progress.
					_onPageChangedListener.onPageChanged((_bScrollingInAction || _iFromSetCurrentPage != -1), iPrev, iCurr);

					// Extra final report when the requested page is reached and callEvent was
					// true.
					if(_iFromSetCurrentPage == iActivePage && _bScrollingInAction == false)
						_onPageChangedListener.onPageChanged(false, iPrev, iCurr);
				}					
			}//End if
		}//End if
	}
	
	private void init()
	{		
		if(isInEditMode() == false)
		{
			setFadingEdgeLength(0);
			setHorizontalScrollBarEnabled(false);
		
			_llParent = new LinearLayout(getContext());
			_llParent.setOrientation(LinearLayout.HORIZONTAL);
			
			addView(_llParent);
		}
	}
	
	public interface OnPageChangedLitener
	{
		void onPageChanged(boolean bFromScroll, int iPrevPage, int iCurrPage); 
	}	
}

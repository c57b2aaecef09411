/*
 * Shows a horizontally paged catalog with a thumbnail strip laid over its bottom edge, filling
 * both from views a listener supplies. setPageCount rebuilds one page per index, each a vertical
 * layout wrapping a Cell whose single child is the listener's view. Pages are drawn lazily, a few
 * around the current one, and freed with the listener's consent as the user moves. A settled page
 * change disables touch and queues idle-time work: window update, thumbnail redraw, then touch
 * re-enabled. Cover flags, set before setPageCount, drop a page's bottom padding and hide the
 * strip.
 */
package aca.libs.ui;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

//! aca.libs.ui.AfvHorizontalDigitalCatalog class.
/** Platform UI extensions.
 * Horizontal digital catalog.
 */
public class AfvHorizontalDigitalCatalog extends RelativeLayout {
	/**
	 * In dip: bottom padding of non-cover pages so their content clears the strip, whose own
	 * height is this minus 15.
	 */
	private static final int BROWSER_HEIGHT = 150;
	
	private HorizontalCatalogo _horizontalCatalog;
	private int _iPageCount = 0;
	private LinearLayout[] _llPages;
	private LinearLayout _llThumbnail;
	
	/**
	 * Cells that received ACTION_DOWN in the current gesture; dispatchTouchEvent relays MOVE or UP
	 * to them, then empties the list.
	 */
	private final ArrayList<Cell> _arrCell = new ArrayList<Cell>();
	/**
	 * Only key presence marks a cover; the stored value is never read.
	 */
	private final HashMap<Integer, Boolean> _mapCoverPages = new HashMap<Integer, Boolean>();
	
	private AfvHorizontalDigitalCatalogListener _listener;
	
	/**
	 * False from a settled page change until the idle handler from postEnableTouch runs; meanwhile
	 * dispatchTouchEvent swallows events.
	 */
	private boolean _bEnableTouch = true;
	
	/**
	 * Direction of the last settled page change: 1 forward, -1 backward, 0 after setCurrentPage
	 * resets it.
	 */
	private int _iLastDir = 0;
	/**
	 * Page the strip last showed; an UP on that same page fades the strip back in, since no page
	 * change will.
	 */
	private int _iLastPage = 0;
	
	private AlphaAnimation _fadeIn;
	private AlphaAnimation _fadeOut;
	/**
	 * True while the fade-out runs, letting fadeInThumbnail restart the strip even though it is
	 * still VISIBLE.
	 */
	private boolean _bFadeOutInAction = false;
	
	public AfvHorizontalDigitalCatalog(Context context) {
		super(context);
		init();
	}

	public AfvHorizontalDigitalCatalog(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AfvHorizontalDigitalCatalog(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Cells return false from onTouchEvent, so they get nothing after DOWN; this relays the
		// rest by hand. A MOVE becomes CANCEL, ending the press so a drag never clicks, and the
		// list is cleared, so the later UP reaches no cell. An UP with no MOVE before it goes
		// through as UP, letting the cell fire its click.
		int iAction = ev.getAction();
		
		if(iAction == MotionEvent.ACTION_MOVE || iAction == MotionEvent.ACTION_UP) {			
			if(_arrCell.size() > 0) {
				MotionEvent cancelEvent = MotionEvent.obtain(ev);
			
				if(ev.getAction() == MotionEvent.ACTION_MOVE)
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				else
					cancelEvent.setAction(MotionEvent.ACTION_UP);
			
				for(int i = 0; i < _arrCell.size(); i++)
					_arrCell.get(i).onTouchEvent(cancelEvent);
			
				_arrCell.clear();
			}
			
			if(iAction == MotionEvent.ACTION_UP && _iLastPage == _horizontalCatalog.getCurrentPage())
				fadeInThumbnail();
		}
		
		// The relaying above still runs while touch is disabled; only the children are kept from
		// the event.
		if(_bEnableTouch)
			return super.dispatchTouchEvent(ev);
		else
			return true;
	}
	

	public void setHorizontalDigitalCatalogoListener(AfvHorizontalDigitalCatalogListener listener) {
		_listener = listener;		
	}
	
	public void setPageCount(int pageCount) {
		_iPageCount = pageCount;
	
		createPages();
	}
	
	/**
	 * True when index was flagged by setCoverCell, whatever the stored value.
	 */
	public boolean isCover(int index) {
		Boolean bIsCover = _mapCoverPages.get(index);
		if(bIsCover != null)
			return true;
		else
			return false;
	}
	
	public void resetCoverCells() {
		_mapCoverPages.clear();
	}
	
	/**
	 * Padding follows flags only at the next createPages, which reads the map while building
	 * pages; isCover reads it live.
	 */
	public void setCoverCell(int index, boolean bCover) {
		if(bCover) {
			if(!_mapCoverPages.containsKey(index))
				_mapCoverPages.put(index, true);
		} else
			_mapCoverPages.remove(index);
	}
	
	public void setCurrentPage(int page) {
		_horizontalCatalog.setCurrentPage(page);
	}
	
	public int getCurrentPage() {
		return _horizontalCatalog.getCurrentPage();
	}
	
	/**
	 * Passes the strip's first child for reuse; a returned view differing from it is added, and
	 * null empties the strip. Needs pages built, since the page array is indexed directly.
	 */
	public void redrawCurrentThumbnail() {
		int iCurrPage = _horizontalCatalog.getCurrentPage();
		
		View vPrev = _llThumbnail.getChildAt(0);
		
		View vCell = callGetThumbnailViewListener(iCurrPage, vPrev);
		
		if(vCell != null) {
			if(vPrev == null || vCell != vPrev)
				_llThumbnail.addView(vCell, LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		} else
			_llThumbnail.removeAllViews();
		
		_iLastPage = _horizontalCatalog.getCurrentPage();
		
		fadeInThumbnail();
	}
	
	/**
	 * Draws three pages around the current one, shifted at the ends: with 5 pages, current 0 draws
	 * 0 to 2 and current 4 draws 2 to 4; with one page, only page 0.
	 */
	public void redrawCurrentPage() {
		if(_iPageCount > 0) {
			int iCurrent = getCurrentPage();
			
			int iLeft = iCurrent - 1;
			int iRight = iCurrent + 1;
			
			if(iLeft < 0) {
				iLeft = 0;
				iRight += 1;
			}
			
			if(iRight >= _iPageCount) {
				iRight = _iPageCount;
				iLeft -= 1;
				
				if(iLeft < 0)
					iLeft = 0;
			}
			
			for(int i = iLeft; i <= iRight; i++) {
				if((i < _iPageCount) && (i >= 0))
					drawPage(i);
			}
		}
	}
	
	/******************************************************************************/
	/*** INTERNAL ***/
	
	private void fadeInThumbnail() {
		// Covers hide the strip outright; otherwise it fades in only when hidden or mid fade-out,
		// so a visible strip does not restart.
		if(!isCover(_horizontalCatalog.getCurrentPage())) {
			if(_bFadeOutInAction || _llThumbnail.getVisibility() == View.INVISIBLE)
				_llThumbnail.startAnimation(_fadeIn);
		} else
			_llThumbnail.setVisibility(View.INVISIBLE);
	}
	
	private void fadeOutMniatures() {
		if(!isCover(_horizontalCatalog.getCurrentPage())) {
			// The fade-out listener leaves the strip INVISIBLE when it ends.
			_llThumbnail.startAnimation(_fadeOut);
			
			if(_llThumbnail.getVisibility() == View.INVISIBLE)
				_llThumbnail.setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void createPages() {
		scrollTo(0, 0);
	
		_horizontalCatalog.removeAllPages();
		// Clearing the array before setCurrentPage makes the redraw it triggers return early in
		// drawPage.
		_llPages = null;
		
		_horizontalCatalog.setCurrentPage(0, false);
		_llThumbnail.removeAllViews();
		
		System.gc();
		
		// Zero pages also drops every cover flag and leaves the page array null.
		if(_iPageCount == 0) {
			_mapCoverPages.clear();
			return;
		}
		
		_llPages = new LinearLayout[_iPageCount];
		
		int iPaddingBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BROWSER_HEIGHT, getResources().getDisplayMetrics());
		
		for(int i = 0; i < _iPageCount; i++) {
			_llPages[i] = new LinearLayout(getContext()); // create the pages
		}
		
		for(int i = 0; i < _iPageCount; i++) {
			LinearLayout llPage = _llPages[i];
			LinearLayout llTop;
			
			llPage.setOrientation(LinearLayout.VERTICAL);
			llPage.setWeightSum(100);
			
			Boolean bCover = _mapCoverPages.get(i);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			llTop = new Cell(getContext(), i);
			llPage.addView(llTop, lp);
			
			// A missing cover flag gives the page bottom padding; cover pages use the full height.
			if(bCover == null) {
				llPage.setPadding(0, 0, 0, iPaddingBottom);
			}
			
			_horizontalCatalog.addPage(llPage);
		}
		
		_horizontalCatalog.addGhostPage();
		
		// Only the first three pages get content now; later ones are drawn as the window moves.
		for(int i = 0; i < _iPageCount; i++) {
			if(i < 3)
				drawPage(i);
		}
		
		// Runs the handler as a settled move to page 0 would: touch off, thumbnail redraw and
		// touch re-enable queued, listener told of page 0.
		if(_iPageCount > 0)
			_pageChangedListener.onPageChanged(false, 0, 0);
	}
	
	private final HorizontalPageView.OnPageChangedLitener _pageChangedListener = new HorizontalPageView.OnPageChangedLitener() {		
		
		@Override
		public void onPageChanged(boolean bScrollingInAction, int iPrevious, int iCurrent) {
			// Mid-scroll notifications are ignored; work waits until the page settles.
			if(bScrollingInAction)
				return;
			
			_bEnableTouch = false;
			
			// With three pages or fewer, all pages stay drawn from createPages, so no window work.
			if(iPrevious != iCurrent && _iPageCount > 3) {
				Looper.myQueue().addIdleHandler(new PageMgrQueueMessage(iPrevious, iCurrent));
			}
			
			// Both are idle handlers queued after the window update, so the thumbnail and touch
			// follow the new page's drawing.
			postGetThumbnailView();
			postEnableTouch();
			
			callOnPageChangedListener(iCurrent);
		}
	};
	
	/**
	 * One-shot idle task that slides the window of drawn pages toward current ±2, reading the page
	 * array and count when it runs.
	 */
	private final class PageMgrQueueMessage implements MessageQueue.IdleHandler {
		private final int _iPrevious;
		private final int _iCurrent;
		
		private final int _iLeft;
		private final int _iRight;

		public PageMgrQueueMessage(int iPrevious, int iCurrent) {
			_iPrevious = iPrevious;
			_iCurrent = iCurrent;
			
			_iLeft = iCurrent - 2;
			_iRight = iCurrent + 2;
		}
		
		@Override
		public boolean queueIdle() {
			if(_iPrevious != _iCurrent) {
				
				// Forward: free current-2 only if the previous move was also forward, draw
				// current+2, and after a reversal also current+1. With 10 pages, previous 3,
				// current 4 and last direction 1, page 2 is freed and page 6 drawn.
				if(_iPrevious < _iCurrent) {
					if(_iLastDir == 1) {
						if(_iLeft >= 0)
							freeView(_llPages[_iLeft]);
					}
					
					if(_iRight < _iPageCount)
						drawPage(_iRight);
					
					if(_iLastDir == -1) {
						if(_iRight - 1 < _iPageCount)
							drawPage(_iRight - 1);
					}
					
					_iLastDir = 1;
				} else {
					// Backward mirrors it: free current+2, draw current-2, and after a reversal
					// also current-1.
					if(_iRight < _iPageCount) {
						freeView(_llPages[_iRight]);
					}
					
					if(_iLeft >= 0)
						drawPage(_iLeft);
					
					if(_iLastDir == 1) {
						if(_iLeft + 1 >= 0)
							drawPage(_iLeft + 1);
					}
					
					_iLastDir = -1;
				}
			}
			
			// Returning false removes the handler after one run.
			return false;
		}	
	}
	
	private void postEnableTouch() {
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {			
			@Override
			public boolean queueIdle() {
				_bEnableTouch = true;
				return false;
			}
		});
	}
	
	private void postGetThumbnailView() {
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				redrawCurrentThumbnail();
				return false;
			}
		});
	}
	
	private View callGetViewListener(int position, View convertView) {
		if(_listener != null)
			return _listener.getHorizontalDigitalCatalogCellView(position, convertView, this);
		else
			return null;
	}
	
	private View callGetThumbnailViewListener(int position, View convertView) {
		if(_listener != null) {
			// Indexes the page array directly, so position must be a built page.
			LinearLayout llPage = _llPages[position];
			Cell llCell = (Cell)llPage.getChildAt(0);
			
			View vCell = llCell.getChildAt(0);
			
			return _listener.getHorizontalDigitalCatalogThumbnailView(position, vCell, convertView, this);
		} else
			return null;
	}
	
	/**
	 * Without a listener the view is always cleared.
	 */
	private boolean callFreeViewListener(View convertView) {
		if(_listener != null)
			return _listener.freeHorizontalDigitalCatalogView(convertView);
		else
			return true; // free anyway
	}
	
	private void callOnPageChangedListener(int iPage) {
		if(_listener != null)
			_listener.onHorizontalDigitalCatalogPageChanged(iPage);
	}
	
	/**
	 * Passes the cell's current child (null if empty) as convertView; a different returned view is
	 * added, null empties the cell. Returns quietly before pages exist.
	 */
	private void drawPage(int position) {
		if(_llPages == null || _llPages.length == 0) {
			return;
		}
		
		LinearLayout llPage = _llPages[position];
		Cell llCell = (Cell)llPage.getChildAt(0);
		
		View vCell = llCell.getChildAt(0);
		View vPrev = vCell;
		
		vCell = callGetViewListener(position, vCell);
		
		if(vCell != null) {
			if(vPrev == null || vCell != vPrev)
				llCell.addView(vCell, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		} else
			llCell.removeAllViews();	
		
		llPage.invalidate();
	}
	
	/**
	 * The cell is emptied only when the listener agrees or none is set; otherwise its view stays.
	 */
	private void freeView(LinearLayout page) {
		LinearLayout llCell = (LinearLayout)page.getChildAt(0);
		View vCell = llCell.getChildAt(0);
		
		boolean bFree = callFreeViewListener(vCell);
		
		if(bFree) {
			llCell.removeAllViews();
		}
	}
	
	private void init() {
		// In a layout editor only a translucent background is shown and nothing is built.
		if(!this.isInEditMode()) {
			int iMarginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.0f, getResources().getDisplayMetrics());
			int iBrowserHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BROWSER_HEIGHT - 15, getResources().getDisplayMetrics());
		
			_horizontalCatalog = new HorizontalCatalogo(getContext());
			_horizontalCatalog.setOnPageChangedListener(_pageChangedListener);
		
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
			_llThumbnail = new LinearLayout(getContext());
			_llThumbnail.setGravity(Gravity.CENTER);
		
			// Strip sits 7 dip above the bottom, BROWSER_HEIGHT minus 15 dip tall, over the
			// full-size pages.
			LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, iBrowserHeight);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp2.setMargins(0, 0, 0, iMarginBottom);		
		
			addView(_horizontalCatalog, lp);
			
			addView(_llThumbnail, lp2);
			
			_fadeIn = new AlphaAnimation(0.0f, 1.0f);
			_fadeOut = new AlphaAnimation(1.0f, 0.0f);
			
			_fadeIn.setInterpolator(new LinearInterpolator());
			_fadeOut.setInterpolator(new LinearInterpolator());
			
			_fadeIn.setDuration(300);
			_fadeOut.setDuration(300);
			
			// Starting a fade-in clears the fade-out flag; each animation's end sets the final
			// visibility.
			_fadeIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					_bFadeOutInAction = false;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					_llThumbnail.setVisibility(View.VISIBLE);
				}
			});
			
			_fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					_bFadeOutInAction = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					_bFadeOutInAction = false;
					_llThumbnail.setVisibility(View.INVISIBLE);
				}
			});
			
			// Runs with zero pages, leaving an empty catalog ready for setPageCount.
			createPages();
		} else {
			this.setBackgroundColor(0x33FFFFFF);
		}
	}
	
	/******************************************************************************/
	/*** CLASSES ***/
	private class HorizontalCatalogo extends HorizontalPageView {
		
		public HorizontalCatalogo(Context context) {
			super(context);
		}
		
		@Override
		public void setCurrentPage(int index) {
			// through the override below, which keeps the window of drawn pages
			setCurrentPage(index, true);
		}
		
		/**
		 * After super moves, frees old current-2 and old current+2 when outside the new index ±2,
		 * then redraws around the new page. With 10 pages, old 5 and new 1: page 7 is freed, page
		 * 3 stays, pages 0 to 2 are drawn. Pages between are not checked.
		 */
		@Override
		public void setCurrentPage(int index, boolean smooth) {
			int iCurrent = super.getCurrentPage();
		
			int iLeft = iCurrent - 2;
			int iRight = iCurrent + 2;
			
			_iLastDir = 0; // reset to no direction scrolling
		
			super.setCurrentPage(index, smooth);
				
			if((iLeft < index - 2 && iLeft >= 0) || iLeft > index + 2) {
				freeView(_llPages[iLeft]);
			}
			
			if((iRight > index + 2 && iRight < _iPageCount) || iRight < index - 2) {
				freeView(_llPages[iRight]);
			}
			
			redrawCurrentPage();
		}
	}
	
	/**
	 * Holds one page's listener view and reports clicks and long clicks for its position.
	 */
	private class Cell extends LinearLayout {

		public Cell(Context context, final int position) {
			super(context);
			// The cell gets its UP from dispatchTouchEvent, which makes the click.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(_listener != null)
						_listener.onHorizontalDigitalCatalogCellClick(position);
				}
			});
			setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(_listener != null)
						_listener.onHorizontalDigitalCatalogCellLongClick(position);
					return true;
				}
			});
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			// Records itself for relaying and fades the strip out as the press starts; the base
			// class still sees every event, but false is returned so the cell never claims the
			// gesture.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				_arrCell.add(this);
				fadeOutMniatures();
			}
			
			super.onTouchEvent(event);
			
			return false;
		}
	}
	
	/******************************************************************************/
	/*** INTERFACES ***/
	public interface AfvHorizontalDigitalCatalogListener {
		void onHorizontalDigitalCatalogCellClick(int position);
		void onHorizontalDigitalCatalogCellLongClick(int position);
		void onHorizontalDigitalCatalogPageChanged(int index);
		
		/**
		 * convertView is the cell's current view or null; return it to reuse, another view to
		 * replace it, or null to empty the cell.
		 */
		View getHorizontalDigitalCatalogCellView(int position, View convertView, AfvHorizontalDigitalCatalog parent);
		View getHorizontalDigitalCatalogThumbnailView(int position, View cellView, View convertView, AfvHorizontalDigitalCatalog parent);
		/**
		 * Return true to let the view be removed from its cell.
		 */
		boolean freeHorizontalDigitalCatalogView(View convertView);
	}
}

/*
 * Shows a horizontally paged grid catalogue whose cell views come from an
 * AfvDigitalCatalogListener, much like an adapter. createPages builds one LinearLayout per page:
 * either a rows-by-columns grid of cells or a single full-page cover cell. For each slot it
 * records the offset that turns a slot index into the item position handed to the listener. Pages
 * near the current one are filled by drawPage and released by freeView from setCurrentPage,
 * redrawCurrentPage and an idle-time PageMgrQueueMessage. Cover pages must be marked with
 * setCoverCell before setPageCount or setDimensions rebuilds the pages.
 */
package aca.libs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class AfvDigitalCatalog
	extends HorizontalPageView
{
	/**
	 * When 0, createPages leaves _llPages null and builds no pages.
	 */
	private int _iPageCount = 0;
	private LinearLayout[] _llPages;
	private AfvDigitalCatalogListener _listener;
	
	/**
	 * Cells that saw ACTION_DOWN and still wait for the MOVE or UP that dispatchTouchEvent
	 * forwards to them.
	 */
	private final ArrayList<AfvDigitalCatalogCell> _arrCell = new ArrayList<AfvDigitalCatalogCell>();
	/**
	 * Keyed by slot index (page * rows * cols + cell). After createPages, every grid cell and
	 * every cover page start has an entry, and drawPage relies on that.
	 */
	private final HashMap<Integer, AfvDigitalCatalogPageInfo> _mapCoverPages = new HashMap<Integer, AfvDigitalCatalogPageInfo>();

	private int _iRowCount = 3;
	private int _iColCount = 2;

	/**
	 * Direction of the last settled page change: 1 next, -1 previous, 0 unknown or reset.
	 */
	private int _iLastDir = 0;
	/**
	 * While false, dispatchTouchEvent consumes every event without passing it on.
	 */
	private boolean _bEnableTouch = true;

	public AfvDigitalCatalog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AfvDigitalCatalog(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public AfvDigitalCatalog(Context context)
	{
		super(context);
		init();
	}

	@Override protected void onDraw(Canvas canvas) {
		AfvCtrlRender.stdOnDraw(this, canvas);
		super.onDraw(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		int iAction = ev.getAction();
		// Cells return false on ACTION_DOWN, so they do not become the touch target and would
		// never see the rest of the gesture; the container forwards it to them here.
		if((iAction == MotionEvent.ACTION_MOVE || iAction == MotionEvent.ACTION_UP) && _arrCell.size() > 0)
		{
			// A copy is altered so the event the pager receives stays unchanged.
			MotionEvent ev2 = MotionEvent.obtain(ev);
			if(ev.getAction() == MotionEvent.ACTION_MOVE)
			{
				// Once the finger drags, the cell gets CANCEL so its pressed state ends and no
				// click fires. A plain UP lets the cell complete its click.
				ev2.setAction(MotionEvent.ACTION_CANCEL);
			}
			else
			{
				ev2.setAction(MotionEvent.ACTION_UP);
			}
			for(int i = 0; i < _arrCell.size(); i++)
			{
				_arrCell.get(i).onTouchEvent(ev2);
			}
			// Cleared after the first MOVE, so later moves are not forwarded again.
			_arrCell.clear();
		}

		if(_bEnableTouch)
		{
			return super.dispatchTouchEvent(ev);
		}
		return true;
	}

	@Override public void setCurrentPage(int page)
	{
		setCurrentPage(page, true);
	}

	@Override public void setCurrentPage(int newPage, boolean callEvent)
	{
		int iCurrent = getCurrentPage();
		// Window of two pages either side of the old page, clamped; with old page 1 and 10 pages
		// it is 0..3.
		int iCurrentLeft = iCurrent - 2;
		int iCurrentRight = iCurrent + 2;

		iCurrentLeft = iCurrentLeft < 0 ? 0 : iCurrentLeft;
		iCurrentRight = iCurrentRight > _iPageCount ? _iPageCount : iCurrentRight;

		_iLastDir = 0;	// reset the direction
		super.setCurrentPage(newPage, callEvent);

		// Each index falls back to 0 when it lies outside 1..length-1, so the array accesses below
		// stay in range.
		int iPosCurrent_NONE = iCurrent < _llPages.length && iCurrent > 0 ? iCurrent : 0;
		int iPosCurrent_ADD = iCurrent + 1 < _llPages.length && iCurrent + 1 > 0 ? iCurrent + 1 : 0;
		int iPosCurrent_SUBTRAT = iCurrent - 1 < _llPages.length && iCurrent - 1 > 0 ? iCurrent - 1 : 0;

		// A jump past the window releases the old page and its neighbours, which redrawCurrentPage
		// will not refill.
		if(iCurrentRight < newPage || iCurrentLeft > newPage)
		{
			if(iCurrent > 0)
			{
				freeView(_llPages[iPosCurrent_SUBTRAT]);
			}
			if(iCurrent < _iPageCount)
			{
				freeView(_llPages[iPosCurrent_ADD]);
			}
			freeView(_llPages[iPosCurrent_NONE]);
		}

		// A single step back or forward releases the neighbour on the far side of the old page.
		if(newPage == iCurrent - 1 && iCurrent > 0)
		{
			if(iCurrent < _iPageCount)
			{
				freeView(_llPages[iPosCurrent_ADD]);
			}
		}
		else
		if(newPage == iCurrent + 1 && iCurrent < _iPageCount && iCurrent > 0)
		{
			freeView(_llPages[iPosCurrent_SUBTRAT]);
		}

		if(newPage == iCurrentLeft && iCurrentLeft > 0)
		{
			freeView(_llPages[iPosCurrent_NONE]);

			if(iCurrent < _iPageCount)
			{
				freeView(_llPages[iPosCurrent_ADD]);
			}
		}
		else
		if(newPage == iCurrentRight && iCurrentRight < _iPageCount)
		{
			freeView(_llPages[iPosCurrent_NONE]);

			if(iCurrent > 0)
			{
				freeView(_llPages[iPosCurrent_SUBTRAT]);
			}
		}

		// Fills the new page and its neighbours.
		redrawCurrentPage();
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if(!isInEditMode())
		{
			// Every layout pass refills the three-page window, except in the layout editor.
			redrawCurrentPage();
		}
		super.onLayout(changed, l, t, r, b);
	}

	public void resetCoverCells()
	{
		_mapCoverPages.clear();
	}

	/**
	 * Only index values equal to page * rows * cols affect createPages. An index that already has
	 * an entry, including the non-cover entries createPages writes for every cell, is left as is,
	 * so call resetCoverCells before marking new covers.
	 */
	public void setCoverCell(int index, boolean isCover)
	{
		if(isCover)
		{
			if(!_mapCoverPages.containsKey(index))
			{
				_mapCoverPages.put(index, new AfvDigitalCatalogPageInfo(true, 0));
			}
		}
		else
		{
			_mapCoverPages.remove(index);
		}
	}

	public void setDigitalCatalogListener(AfvDigitalCatalogListener listener)
	{
		_listener = listener;
	}

	public void setPageCount(int pageCount)
	{
		_iPageCount = pageCount;
		createPages();
	}

	public void setDimensions(int rowCount, int colCount)
	{
		// Both sizes are at least 2, which lets drawPage and freeView tell a grid page (child
		// count > 1) from a cover page.
		_iRowCount = rowCount < 2 ? 2 : rowCount;
		_iColCount = colCount < 2 ? 2 : colCount;
		createPages();
	}

	public int getRowCount()
	{
		return _iRowCount;
	}

	public int getColCount()
	{
		return _iColCount;
	}

	public boolean isCover(int index)
	{
		AfvDigitalCatalogPageInfo pgi = _mapCoverPages.get(index);
		if(pgi != null)
		{
			return pgi.isCover();
		}
		return false;
	}

	private void postEnableTouch()
	{
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
		{
			@Override
			public boolean queueIdle()
			{
				_bEnableTouch = true;
				return false;
			}
		});
	}

	/**
	 * Runs when the message queue goes idle after a settled page change. It draws the page two
	 * steps ahead in the direction of travel and frees the page left behind; after a change of
	 * direction it also draws the page next to the current one.
	 */
	private final class PageMgrQueueMessage implements MessageQueue.IdleHandler
	{
		private final int _iPrevious;
		private final int _iCurrent;
		private final int _iLeft;
		private final int _iRight;

		public PageMgrQueueMessage(int previous, int current)
		{
			_iPrevious = previous;
			_iCurrent = current;
			_iLeft = current -2;
			_iRight = current + 2;
		}

		public boolean queueIdle()
		{
			if(_iPrevious != _iCurrent)
			{
				if(_iPrevious < _iCurrent)		// next
				{
					// Only when moving forward twice in a row is current-2 freed; e.g. 4 to 5
					// frees page 3 and draws page 7.
					if(_iLastDir == 1)
					{
						if(_iLeft >= 0)
						{
							freeView(_llPages[_iLeft]);
						}
					}

					if(_iRight < _iPageCount)
					{
						drawPage(_iRight);
					}
					if(_iLastDir == -1)
					{
						if(_iRight - 1 < _iPageCount)
						{
							drawPage(_iRight - 1);
						}
					}
					_iLastDir = 1;	// next
				}
				else			// prev
				{
					// Moving back frees current+2 and draws current-2.
					if(_iRight < _iPageCount)
					{
						freeView(_llPages[_iRight]);
					}

					if(_iLeft >= 0)
					{
						drawPage(_iLeft);
					}

					if(_iLastDir == 1)
					{
						if(_iLeft + 1 >= 0)
						{
							drawPage(_iLeft + 1);
						}
					}
					_iLastDir = -1;	// prev
				}
			}
			// Touch is re-enabled only at a later idle, after this page work.
			postEnableTouch();
			return false;
		}
	}

	private class AfvDigitalCatalogCell extends LinearLayout
	{
		public AfvDigitalCatalogCell(Context context)
		{
			super(context);
		}

		/**
		 * Returning false leaves the gesture to the pager even though the cell, when clickable,
		 * handles the event itself.
		 */
		@Override public boolean onTouchEvent(MotionEvent event)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				_arrCell.add(this);
			}
			super.onTouchEvent(event);
			return false;
		}
	}

	/**
	 * Offset is how many slots before this one are taken up by cover pages beyond their single
	 * item; drawPage subtracts it from the slot index.
	 */
	private static class AfvDigitalCatalogPageInfo
	{
		private final boolean _bCover;
		private int _iOffset;

		public AfvDigitalCatalogPageInfo(boolean isCover, int offset)
		{
			_bCover = isCover;
			_iOffset = offset;
		}

		public boolean isCover()
		{
			return _bCover;
		}

		public void setOffset(int offset)
		{
			_iOffset = offset;
		}

		public int getOffset()
		{
			return _iOffset;
		}
	}

	private final OnPageChangedLitener _pageChangedListener = new OnPageChangedLitener()
	{
		@Override public void onPageChanged(boolean scrollingInAction, int previous, int current)
		{
			// Mid-scroll updates are ignored; only a settled page is handled.
			if(!scrollingInAction)
			{
				// With 3 pages or fewer, createPages already drew every page, so no window upkeep
				// is queued.
				if(_iPageCount > 3)
				{
					Looper.myQueue().addIdleHandler(new PageMgrQueueMessage(previous, current));
				}
				callOnPageChangedListener(current);
			}
		}
	};

	private final OnClickListener _onClickListener = new OnClickListener()
	{
		@Override public void onClick(View v)
		{
			// The tag holds the item position set by drawPage.
			callOnClickListener((Integer)v.getTag());
		}
	};

	private final OnLongClickListener _onLongClickListener = new OnLongClickListener()
	{
		public boolean onLongClick(View v)
		{
			callOnLongClickListener((Integer)v.getTag());
			return true;
		}
	};

	/**
	 * Draws current-1..current+1, shifted inward at the ends. With 5 pages and current 0 it draws
	 * 0..2; with current 4 the window becomes 2..5, and page 5 is skipped by the bound check.
	 */
	private void redrawCurrentPage()
	{
		if(_iPageCount > 0)
		{
			int iCurrent = getCurrentPage();

			int iLeft = iCurrent-1;
			int iRight = iCurrent+1;
			if(iLeft < 0)
			{
				iLeft = 0;
				iRight++;
			}
			if(iRight >= _iPageCount)
			{
				iRight = _iPageCount;
				iLeft--;
				if(iLeft < 0)
				{
					iLeft = 0;
				}
			}

			for(int i=iLeft; i<=iRight; i++)
			{
				if(i < _iPageCount)
				{
					drawPage(i);
				}
			}
		}
	}

	/**
	 * Asks the listener for one view per cell, passing the cell's present child as convertView.
	 * With 6 cells per page and page 0 a cover, page 1 slots 6..11 carry offset 5 and map to
	 * positions 1..6.
	 */
	private void drawPage(int page)
	{
		int iTotalPerPage = _iRowCount * _iColCount;
		LinearLayout llPage = _llPages[page];
		int iChildCount = llPage.getChildCount();
		int iPos = iTotalPerPage * page;
		if(iChildCount > 1)	// if the page contains only 1 cell (cover page), .getChildCount() will return 1
		{
			for(int i=0; i<iChildCount; i++)
			{
				LinearLayout llLine = (LinearLayout)llPage.getChildAt(i);
				int iLineChildCount = llLine.getChildCount();
				for(int j=0; j<iLineChildCount; j++)
				{
					AfvDigitalCatalogPageInfo pgi = _mapCoverPages.get(iPos);
					LinearLayout llCol = (LinearLayout)llLine.getChildAt(j);

					View v0 = llCol.getChildAt(0);
					View v1 = callGetViewListener(iPos - pgi.getOffset(), v0);

					if(v1 != null)
					{
						// A view differing from the present child is added; returning the same
						// view leaves the cell untouched.
						if(v0 == null || v1 != v0)
						{
							llCol.addView(v1, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						}
					}
					else
					{
						// A null view empties the cell.
						llCol.removeAllViews();
					}

					llCol.setOnClickListener(_onClickListener);
					llCol.setOnLongClickListener(_onLongClickListener);
					// Clicks and long clicks report this position to the listener.
					llCol.setTag(iPos - pgi.getOffset());

					iPos++;
				}
			}
		}
		else
		{
			// cover page(s)
			AfvDigitalCatalogPageInfo pgi = _mapCoverPages.get(iPos);
			// A cover page has a single cell, which shows one item.
			LinearLayout llCell = (LinearLayout)llPage.getChildAt(0);
			View v0 = llCell.getChildAt(0);
			View v1 = callGetViewListener(iPos - pgi.getOffset(), v0);

			if(v1 != null)
			{
				if(v0 == null || v1 != v0)
				{
					llCell.addView(v1, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				}
			}
			else
			{
				llCell.removeAllViews();
			}
			llCell.setOnClickListener(_onClickListener);
			llCell.setOnLongClickListener(_onLongClickListener);
			llCell.setTag(iPos - pgi.getOffset());
		}
		llPage.invalidate();
	}

	private void callOnClickListener(int position)
	{
		if(_listener != null)
		{
			_listener.onDigitalCatalogCellClick(position);
		}
	}

	private void callOnLongClickListener(int position)
	{
		if(_listener != null)
		{
			_listener.onDigitalCatalogCellLongClick(position);
		}
	}

	private void callOnPageChangedListener(int page)
	{
		if(_listener != null)
		{
			_listener.onDigitalCatalogPageChanged(page);
		}
	}

	private View callGetViewListener(int position, View convertView)
	{
		if(_listener != null)
		{
			return _listener.getDigitalCatalogCellView(position, convertView, this);
		}
		return null;
	}

	private boolean callFreeViewListener(View convertView)
	{
		if(_listener != null)
		{
			return _listener.freeDigitalCatalogView(convertView);
		}
		// With no listener, views are always removed.
		return true;
	}

	/**
	 * Detaches the view of each cell on the page, but only where the listener agrees.
	 */
	private void freeView(LinearLayout page)
	{
		int iChildCount = page.getChildCount();
		if(iChildCount > 1)
		{
			for(int i=0; i<iChildCount; i++)
			{
				LinearLayout llLine = (LinearLayout)page.getChildAt(i);
				int iLineChildCount = llLine.getChildCount();
				for(int j=0; j<iLineChildCount; j++)
				{
					LinearLayout llCol = (LinearLayout)llLine.getChildAt(j);
					if(callFreeViewListener(llCol.getChildAt(0)))
					{
						llCol.removeAllViews();
					}
				}
			}
		}
		else
		{
			LinearLayout llCell = (LinearLayout)page.getChildAt(0);
			if(callFreeViewListener(llCell.getChildAt(0)))
			{
				llCell.removeAllViews();
			}
		}
	}

	private void init()
	{
		// In the layout editor no pages are built; only a translucent background shows.
		if(!isInEditMode())
		{
			createPages();
			setOnPageChangedListener(_pageChangedListener);
		}
		else
		{
			setBackgroundColor(0x33FFFFFF);
		}
	}

	private void createPages()
	{
		// Resets scroll and current page without firing the page event before the old pages are
		// discarded.
		scrollTo(0,0);
		removeAllPages();
		_llPages = null;
		super.setCurrentPage(0, false);
		System.gc();

		if(_iPageCount == 0)
		{
			// With no pages, cover marks are dropped as well.
			_mapCoverPages.clear();
			return;
		}

		_llPages = new LinearLayout[_iPageCount];

		// one LinearLayout per page
		for(int i=0; i<_iPageCount; i++)
		{
			_llPages[i] = new LinearLayout(getContext());
		}

		// Rows and columns share a weight sum of 100; with 3 rows each row gets about 33.3.
		float fColWeight = 100f / _iColCount;
		float fRowWeight = 100f / _iRowCount;
		int iTotalPerPage = _iRowCount * _iColCount;
		int iOffset = 0;
		for(int i=0; i<_iPageCount; i++)
		{
			LinearLayout llPage = _llPages[i];
			llPage.setOrientation(LinearLayout.VERTICAL);
			llPage.setWeightSum(100f);
			int iPos = iTotalPerPage * i;
			AfvDigitalCatalogPageInfo pgi = _mapCoverPages.get(iPos);
			if(pgi == null || !pgi.isCover())
			{
				// normal cell
				for(int j=0; j<_iRowCount; j++)
				{
					LinearLayout llPageLine = new LinearLayout(getContext());
					LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
														LinearLayout.LayoutParams.MATCH_PARENT);
					lp0.weight = fRowWeight;
					llPageLine.setWeightSum(100f);
					llPageLine.setOrientation(LinearLayout.HORIZONTAL);
					llPageLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
														LinearLayout.LayoutParams.WRAP_CONTENT));

					for(int k=0; k<_iColCount; k++)
					{
						AfvDigitalCatalogCell llCellLine = new AfvDigitalCatalogCell(getContext());
						LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
															LinearLayout.LayoutParams.MATCH_PARENT);
						lp1.weight = fColWeight;
						llPageLine.addView(llCellLine, lp1);

						// Grid cells record the running offset, overwriting any earlier entry for
						// that slot.
						_mapCoverPages.put(iPos++, new AfvDigitalCatalogPageInfo(false, iOffset));
					}

					llPage.addView(llPageLine, lp0);
				}
			}
			else
			{
				// the cell is a cover
				AfvDigitalCatalogCell llCell = new AfvDigitalCatalogCell(getContext());
				LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
													LinearLayout.LayoutParams.MATCH_PARENT);
				llPage.addView(llCell, lp0);
				pgi.setOffset(iOffset);
				// A cover page uses one item but spans a full page of slots, so later pages shift
				// back by rows * cols - 1 positions.
				iOffset += iTotalPerPage - 1;
				iPos++;
			}
			addPage(llPage);
		}
		addGhostPage();

		// draw the first 3 pages
		for(int i=0; i<_iPageCount && i<3; i++)
		{
			// Only the first three pages get views up front; the others are filled as paging moves
			// the window.
			drawPage(i);
		}
	}

	/**
	 * getDigitalCatalogCellView returns the view for a position (null empties the cell).
	 * freeDigitalCatalogView returns true to let the catalogue detach a view.
	 */
	public interface AfvDigitalCatalogListener
	{
		public View getDigitalCatalogCellView(int position, View convertView, AfvDigitalCatalog parent);
		public void onDigitalCatalogCellClick(int position);
		public void onDigitalCatalogCellLongClick(int position);
		public void onDigitalCatalogPageChanged(int page);
		public boolean freeDigitalCatalogView(View convertView);
	}
}

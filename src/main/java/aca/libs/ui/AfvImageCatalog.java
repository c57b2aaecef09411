/*
 * Shows a list of image file paths as horizontally swipeable full-width pages, keeping at most
 * three page views alive and reusing them as a sliding window over the list. Touch input goes
 * through a gesture detector that snaps or flings to a neighbouring slot. fixPagePosition then
 * advances the list index, and at the window edge it appends or prepends an image and drops the
 * frame on the other side, so the current image sits in the middle slot again. Most work is
 * deferred to main-looper idle handlers that wait until the view has been drawn or laid out, and
 * the listener fills each page's overlay frame.
 */
package aca.libs.ui;

import aca.libs.Sys;
import aca.libs.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class AfvImageCatalog extends HorizontalScrollView {
	
	/**
	 * Number of page slots (child frames) held at once, which is the size of the window over the
	 * path list.
	 */
	private static final int PAGE_COUNT = 3;
	/**
	 * Minimum horizontal travel in pixels between the down and up events for a fling to turn the
	 * page.
	 */
	private static final int TO_FLING_EVENT = 40;
	
	/**
	 * Interface definition for a callback to be invoked when a page is changed
	 * 
	 */
	public interface PageChangedListener {
	    /**
	    * Called when the current image catalog page is changed.
	    * 
	    * @param currPage the current page
	    * @param direction the sign tells the direction of the change; zero if the page was only shown again.
	    * @param frame the layout frame of the new shown page
	    */
		void onPageChanged(int currPage, int direction, RelativeLayout frame);
	}
	
	// Members
	private GestureDetector _gdGestureDetector;
	private PageChangedListener _onPageListener;
	private Drawable _dwImgNotFound;
	private ArrayList<String> _arrImgsPath;
	private LinearLayout _llParent;
	/**
	 * Slot index (0 to PAGE_COUNT-1) last settled on, used to tell forward moves from backward
	 * ones.
	 */
	private int _iLastPageShown;
	/**
	 * Index into the path list of the image now shown; it differs from the slot once the window
	 * slides.
	 */
	private int _iCurrVirtualPage;
	/**
	 * Set on the first draw or on a changed layout; the idle handlers wait on it because sizes are
	 * only known then.
	 */
	private boolean _bAlreadyDesigned;
	/**
	 * While true, touch events are swallowed so a running scroll is not disturbed; an idle handler
	 * clears it.
	 */
	private boolean _bLockOnFling;
	/**
	 * Slot to scroll to again on the next unchanged layout pass after a size change; -1 means
	 * none.
	 */
	private int _iLastOnLayoutActivePage;
	
	/**
	 * Inherited Constructor
	 * 
	 */
	public AfvImageCatalog(Context context) {
        this(context, null);
    }
	
	/**
	 * Base Constructor
	 * 
	 */
	public AfvImageCatalog(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor none of the catalog is built; only the view settings at the end
        // apply.
        if (!this.isInEditMode()) {
        	_llParent = new LinearLayout(context);
        	_arrImgsPath = new ArrayList<String>();
        	_iLastPageShown = 0;
        	_iCurrVirtualPage = 0;
        	_bAlreadyDesigned = false;
        	_bLockOnFling = false;
        	_iLastOnLayoutActivePage = -1;
        	
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			this.addView(_llParent, lp);
			
            // Null installs the default placeholder drawable.
            setNotFoundImage(null);
            _gdGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

    			// A tap snaps to the nearest slot, and returning true makes onTouchEvent stop
    			// there.
    			@Override
    			public boolean onSingleTapUp(MotionEvent e) {
    				fixPagePosition();
    				return true;
    			}

    			@Override
    			public void onShowPress(MotionEvent e) {
    				
    			}

    			@Override
    			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    				
    				// Returning false while unlocked lets move events reach the
    				// HorizontalScrollView drag handling.
    				if (_bLockOnFling) {
    					return true;
    				}
    				return false;
    			}

    			@Override
    			public void onLongPress(MotionEvent e) {
    				
    			}

    			@Override
    			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    				// A positive dX means the finger moved left, toward the next page.
    				int dX = (int)(e1.getX() - e2.getX());
    				if (!_bLockOnFling) {
	    				// Flings that are too short or mostly vertical only snap; for example, a
	    				// 30 px swipe settles back instead of turning the page.
	    				if (Math.abs(dX) > TO_FLING_EVENT && Math.abs(velocityX) > Math.abs(velocityY)) {
	    					// A negative X velocity (finger moving left) goes to the next page,
	    					// and a positive one goes to the previous page.
	    					if (velocityX < 0) {
	    						onFlingForLeft();
	    					} else {
	    						onFlingForRight();
	    					}
	    					return true;
	    				} else {
	    					fixPagePosition();
	    				}
    				}
    				return true;
    			}

    			@Override
    			public boolean onDown(MotionEvent e) {
    				return false;
    			}
    		});
            MessageQueue mQueue = Looper.myQueue();
            // Polls at every idle moment (returning true keeps it registered) until the view has
            // been drawn, then builds the first frames and unregisters.
            mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
				
				@Override
				public boolean queueIdle() {
					if (_bAlreadyDesigned) {
						buildCatalog();
						return false;
					}
					return true;
				}
			});
        } else {
        	this.setBackgroundResource(17301567);
        }
        // Fill viewport makes the inner row at least as wide as the view, and with saving disabled
        // the framework does not restore the scroll position.
        this.setFillViewport(true);
        this.setHorizontalScrollBarEnabled(false);
        this.setFadingEdgeLength(0);
        this.setSaveEnabled(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!this.isInEditMode()) {
			// Marks the first draw, which releases the building and page selection waiting in idle
			// handlers.
			if (!_bAlreadyDesigned) {
				_bAlreadyDesigned = true;
			}
		}
		super.onDraw(canvas);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			// Captured now, before the deferred handler runs, so the same slot is restored after
			// resizing.
			final int iActivePage = getLastPageShown();
			if (_bAlreadyDesigned) {
				MessageQueue mQueue = Looper.myQueue();
				// Resizes every frame to the new width and re-aligns the scroll to the same slot;
				// slot 1 at a new width of 600 scrolls to x=600. Direction 0 tells the listener
				// the page was only shown again.
				mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
					
					@Override
					public boolean queueIdle() {
						try {
							recalculePagesWidth(getMeasuredWidth());
							scrollTo(iActivePage * getMeasuredWidth(), 0);
							callPageChangedHandler(iActivePage, 0);
							_iLastOnLayoutActivePage = iActivePage;
						} catch (Exception ex) {
							Sys.addLog(ex);
						}
						return false;
					}
				});
			}
			_bAlreadyDesigned = true;
		} else if (_iLastOnLayoutActivePage != -1) {
			MessageQueue mQueue = Looper.myQueue();
			mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
				
				@Override
				public boolean queueIdle() {
					try {
						int iThisW = getMeasuredWidth();
						scrollTo(_iLastOnLayoutActivePage * iThisW, 0);
						_iLastOnLayoutActivePage = -1;
					} catch (Exception ex) {
						Sys.addLog(ex);
					}
					return false;
				}
			});
		}
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// While locked, every event is consumed and ignored.
		if (!_bLockOnFling) {
			if (_gdGestureDetector.onTouchEvent(ev)) {
				return true;
			}
			
	        // An up or cancel that the detector did not consume ends a drag: snap to the nearest
	        // slot and lock input until the smooth scroll lands exactly on a page.
	        if(ev.getAction() == MotionEvent.ACTION_CANCEL ||
	        		ev.getAction() == MotionEvent.ACTION_UP) {
	        	fixPagePosition();
	        	lockOnFling();
	        	return true;
	        }else{
	        	return super.onTouchEvent(ev);
	        }
		}
		return true;
	}
	
	/**
	 * Sets the listener that will be called when the current page of the catalog is changed.
	 * 
	 * @param l The callback that will run
	 */
	public void setOnPageChangedListener(PageChangedListener l) {
		_onPageListener = l;
	}
	
	/**
	 * Sets the drawable to use when a file is not found.
	 * 
	 * @param dw The Drawable to use when a file is not found.
	 */
	public void setNotFoundImage(Drawable dw) {
		_dwImgNotFound = dw;
		// Null falls back to a solid-colour drawable, so missing files still get a visible page.
		if (_dwImgNotFound == null) {
			_dwImgNotFound = new ColorDrawable(0x77FF7700);
		}
	}
	
	/**
	 * Adds a page to the catalog using the specified path as source.
	 * 
	 * @param path Path to the image file to add.
	 */
	public void addImagePath(String path) {
		// After the first draw, frames for the first PAGE_COUNT paths are created as paths are
		// added. This decodes straight from the path, without the existence check and placeholder
		// that parseDrawable uses. Later paths are only stored.
		if (_bAlreadyDesigned) {
			if (this._llParent.getChildCount() < PAGE_COUNT) {
				addImage(Drawable.createFromPath(path));
			}
		}
		_arrImgsPath.add(path);
	}
	
	/**
	 * Gets the current page of the catalog.
	 * 
	 * @return Returns the current page of the catalog.
	 */
	public int getCurrentPage() {
		return getCurrentVirtualPage();
	}
	
	/**
	 * Sets the specified current page of the catalog.
	 * 
	 * @param index Index to set as current page. It must be lesser than the value of <b>(this)</b>.getPageCount().
	 */
	public void setCurrentPage(final int index) {
		int iCurrPage = this.getCurrentPage();
		// Out-of-range indexes are ignored without any signal.
		if (index >= 0 && index < this.getPageCount()) {
			// Before the first draw, the request is retried from an idle handler that re-enters
			// this method.
			if (!_bAlreadyDesigned) {
				final int iIndex = index;
				MessageQueue mQueue = Looper.myQueue();
				mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
					
					@Override
					public boolean queueIdle() {
						setCurrentPage(iIndex);
						return false;
					}
				});
				return;
			}
			// Locks touch until the next idle moment so a swipe cannot interfere with the jump.
			_bLockOnFling = true;
			int iPageIndex = 0;
			// Maps the list index to a slot. With three images or fewer the slot is the index;
			// otherwise the first image goes to slot 0, the last to slot 2 and any other to slot
			// 1. For 10 images, index 9 maps to slot 2 and index 5 to slot 1.
			if (this.getPageCount() <= PAGE_COUNT) {
				iPageIndex = index;
			} else {
				if (index == this.getPageCount() - 1) {
					iPageIndex = PAGE_COUNT - 1;
				} else if (index != 0) {
					iPageIndex = 1;
				}
			}
			setCurrentVirtualPage(index);
			setImage(parseDrawable(index), iPageIndex);
			int iPageWidth = getPageWidth();
			int scrollTo = iPageIndex * iPageWidth;
			this.smoothScrollTo(scrollTo, 0);
			setLastPageShown(iPageIndex);
			setNextAndPrevImage();
			// The direction passed is old index minus new index, so going from 2 to 5 reports -3.
			callPageChangedHandler(iPageIndex, iCurrPage - index);
			MessageQueue mQueue = Looper.myQueue();
			mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
				
				@Override
				public boolean queueIdle() {
					_bLockOnFling = false;
					return false;
				}
			});
		}
	}
	
	/**
	 * Gets the number of pages of the catalog.
	 * 
	 * @return Returns the number of pages of the catalog.
	 */
	public int getPageCount() {
		return _arrImgsPath.size();
	}
	
	/**
	 * Sets the specified array of paths to images file as source to the catalog.
	 * 
	 * @param paths Array of paths to images file.
	 */
	public void setImgArrayPaths(String[] paths) {
		// Null or empty input leaves the current list untouched; otherwise the list is replaced,
		// and frames already built stay in place.
		if (paths != null && paths.length > 0) {
			_arrImgsPath = new ArrayList<String>();
			for (String path : paths) {
				this.addImagePath(path);
			}
		}
	}
	
	protected void setLastPageShown(int pg) {
		_iLastPageShown = pg;
	}
	
	protected int getLastPageShown() {
		return _iLastPageShown;
	}
	
	protected void setCurrentVirtualPage(int pg) {
		_iCurrVirtualPage = pg;
	}
	
	protected int getCurrentVirtualPage() {
		return _iCurrVirtualPage;
	}
	
	private void onFlingForLeft() {
		fixPagePosition(1);
		lockOnFling();
	}
	
	private void onFlingForRight() {
		fixPagePosition(-1);
		lockOnFling();
	}
	
	/**
	 * The idle handler keeps polling until scrollX is an exact multiple of the page width, meaning
	 * the smooth scroll has settled, then unlocks touch.
	 */
	private void lockOnFling() {
		this._bLockOnFling = true;
		MessageQueue mQueue = Looper.myQueue();
		mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
			
			@Override
			public boolean queueIdle() {
				int iScrollX = getScrollX();
				if (iScrollX % getPageWidth() == 0) {
					_bLockOnFling = false;
					return false;
				}
				return true;
			}
		});
	}
	
	private int getActivePage() {
		int scrollX = getScrollX();
		int itemWidth = getPageWidth();
		// Rounds to the nearest slot: with a width of 480, scrollX 719 gives (719+240)/480 = 1 and
		// scrollX 720 gives 2.
		int activeItem = (scrollX + itemWidth/2)/itemWidth;
		return activeItem;
	}
	
	private int getPageWidth() {
		return this.getMeasuredWidth();
	}
	
	private void fixPagePosition(int direction) {
		int iActivePage = getActivePage();
		// With a direction, the rounded slot is pushed one further that way only if the drag
		// already left the last slot, and the next check pulls it back so one move never spans two
		// slots. For example, with last slot 0 and width 480, scrollX 250 rounds to 1, a forward
		// fling makes it 2, and the check sets it back to 1.
		if (direction != 0 && getLastPageShown() != iActivePage) {
			if (direction < 0 && iActivePage > 0) {
				iActivePage--;
			} else if (direction > 0 && iActivePage < PAGE_COUNT) {
				iActivePage++;
			}
			if (Math.abs(getLastPageShown() - iActivePage) >= 2) {
				if (direction > 0) {
					iActivePage--;
				} else {
					iActivePage++;
				}
			}
		}
		int iPageWidth = getPageWidth();
		int scrollTo = iActivePage * iPageWidth;
		this.smoothScrollTo(scrollTo, 0);
		
		if (getLastPageShown() != iActivePage) {
			int iPrevPage = getLastPageShown();
			boolean bIsForward = iPrevPage < iActivePage;
			boolean bIsBackward = iPrevPage > iActivePage;
			if (bIsForward || bIsBackward) {
				// Empties the overlay of the slot being entered before the listener refills it.
				cleanFrame(iActivePage);
			}
			if (bIsForward) {
				if (getCurrentVirtualPage() + 1 < getPageCount()) { //can scroll to the next page
					setCurrentVirtualPage(getCurrentVirtualPage() + 1);
					// Slides the window. One idle handler appends the next image, and the next
					// handler removes slot 0 and jumps without animation to slot 1. For 5 images,
					// moving to image 2 in slot 2 appends image 3, leaving images 1, 2 and 3 with
					// image 2 in the middle. The handlers run in registration order, so the append
					// comes before the removal.
					if (iActivePage == PAGE_COUNT - 1 && getCurrentVirtualPage() + 1 < getPageCount()) {//is at the last page and can scroll one more time forward
						MessageQueue mQueue = Looper.myQueue();
						mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
							
							@Override
							public boolean queueIdle() {
								int iImgToLoad = getCurrentVirtualPage() + 1;
								addImage(parseDrawable(iImgToLoad));
								return false;
							}
						});
						mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
							
							@Override
							public boolean queueIdle() {
								int iCurrPage = 1;
								int iPageWidth = getPageWidth();
								int scrollTo = iCurrPage * iPageWidth;
								_llParent.removeViewAt(0);
								scrollTo(scrollTo, 0);
								setLastPageShown(iCurrPage);
								return false;
							}
						});
					} else {
						setLastPageShown(iActivePage);
					}
					setNextAndPrevImage();
				} else {
					// At the last image, the index is clamped instead of advanced.
					setCurrentVirtualPage(this.getPageCount() - 1);
				}
				// -1 makes the handler find the slot from the scroll position when it runs.
				callPageChangedHandler(-1, 1);
			} else if (bIsBackward) {
				if (getCurrentVirtualPage() > 0) { //can scroll to the previous page
					setCurrentVirtualPage(getCurrentVirtualPage() - 1);
					// Mirrors the forward slide: the previous image is inserted at the front and
					// the last slot is removed, leaving the current image in slot 1.
					if (iActivePage == 0 && getCurrentVirtualPage() > 0) {//is at the first page and can scroll one more time backward
						MessageQueue mQueue = Looper.myQueue();
						mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
							
							@Override
							public boolean queueIdle() {
								int iImgToLoad = getCurrentVirtualPage() - 1;
								addImage(parseDrawable(iImgToLoad), 0);
								return false;
							}
						});
						mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
							
							@Override
							public boolean queueIdle() {
								int iCurrPage = 1;
								int iPageWidth = getPageWidth();
								int scrollTo = iCurrPage * iPageWidth;
								_llParent.removeViewAt(PAGE_COUNT - 1);
								scrollTo(scrollTo, 0);
								setLastPageShown(iCurrPage);
								return false;
							}
						});
					} else {
						setLastPageShown(iActivePage);
					}
					setNextAndPrevImage();
				} else {
					setCurrentVirtualPage(0);
				}
				callPageChangedHandler(-1, -1);
			}
		}
	}
	
	private void fixPagePosition() {
		fixPagePosition(0);
	}
	
	private void buildCatalog() {
		// Clearing the flag here means it becomes true again only on the next draw.
		if (this._bAlreadyDesigned && this._arrImgsPath.size() != 0) {
			_bAlreadyDesigned = false;
		}
		for (int i = 0; i < PAGE_COUNT; i++) {
			if (i < _arrImgsPath.size()) {
				addImage(parseDrawable(i));				
			}
		}
	}
	
	/**
	 * Returns the placeholder when the file is missing or cannot be decoded; the index must lie
	 * within the path list.
	 */
	private Drawable parseDrawable(int index) {
		Drawable dw = null;
		String strNomeJpg = _arrImgsPath.get(index);
		if (Util.fileExists(strNomeJpg)) {
			dw = Drawable.createFromPath(strNomeJpg);
			if (dw != null) {
				return dw;
			}
			return _dwImgNotFound;
		}
		return _dwImgNotFound;
	}
	
	private void setImage(Drawable dw, int index) {
		// Relies on the frame built by addImage, whose first child is the image view.
		RelativeLayout rl = (RelativeLayout)_llParent.getChildAt(index);
		ImageView imgV = (ImageView) rl.getChildAt(0);
		imgV.setImageDrawable(dw);
	}
	
	/**
	 * Each page is a frame as wide as the view. It holds the image view at child 0 and an empty
	 * overlay layout at child 1, both centred, and the overlay is what listeners receive. The
	 * width is the current measured width, and onLayout later adjusts it through
	 * recalculePagesWidth.
	 */
	private void addImage(Drawable dw, int at) {
		int iW = (int) this.getMeasuredWidth();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iW, LinearLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams lp2 =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams lp3 =  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout rl = new RelativeLayout(this.getContext());
		RelativeLayout rl2 = new RelativeLayout(this.getContext());
		lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		lp3.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageView imgV = new ImageView(this.getContext());
		imgV.setDrawingCacheEnabled(false);
		imgV.setImageDrawable(dw);
		// Masking keeps the id between 0 and 65535.
		rl2.setId(rl2.hashCode() & 0x0000FFFF);
		rl.setLayoutParams(lp);
		rl.addView(imgV, lp2);
		rl.addView(rl2, lp3);
		_llParent.addView(rl, at, lp);
	}
	
	private void addImage(Drawable dw) {
		this.addImage(dw, _llParent.getChildCount());
	}
	
	/**
	 * Deferred so the active slot is read after any window slide registered earlier has run. Fills
	 * the slots on each side of the active one with the neighbouring images and empties their
	 * overlays, skipping sides beyond the list or the three slots.
	 */
	private void setNextAndPrevImage() {
		MessageQueue mQueue = Looper.myQueue();
		mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
			
			@Override
			public boolean queueIdle() {
				int iNext = getCurrentVirtualPage() + 1;
				int iPrev = getCurrentVirtualPage() - 1;
				int iCurrPage = getActivePage();
				int iNextPage = iCurrPage + 1;
				int iPrevPage = iCurrPage - 1;
				if (iNext < getPageCount() && iNextPage < PAGE_COUNT) {//there is a next page
					setImage(parseDrawable(iNext), iNextPage);
					cleanFrame(iNextPage);
				}
				if (iPrev >= 0 && iPrevPage >= 0) {//there is a previous page
					setImage(parseDrawable(iPrev), iPrevPage);
					cleanFrame(iPrevPage);
				}
				return false;
			}
		});
	}
	
	/**
	 * Returns the overlay layout of a slot, or null when that slot does not exist.
	 */
	private RelativeLayout getFrame(int index) {
		if (_llParent != null) {
			RelativeLayout rl = (RelativeLayout) _llParent.getChildAt(index);
			if (rl != null) {
				return (RelativeLayout) rl.getChildAt(1);
			}
		}
		return null;
	}
	
	private void cleanFrame(int index) {
		RelativeLayout rlCurr = getFrame(index);
		if (rlCurr != null) {
			rlCurr.removeAllViews();
		}
	}
	
	/**
	 * Runs at the next idle moment. A slot above 0 is used as given, and 0 or a negative value
	 * falls back to the slot under the scroll position. The overlay is emptied, handed to the
	 * listener with the current list index, and faded in over 200 ms unless an animation is
	 * already set. Listener exceptions are logged, not thrown.
	 */
	private void callPageChangedHandler(final int currPage, final int direction) {
		MessageQueue mQueue = Looper.myQueue();
		mQueue.addIdleHandler(new MessageQueue.IdleHandler() {
			
			@Override
			public boolean queueIdle() {
				if (_onPageListener != null) {
					try {
						int iCurr = currPage > 0 ? currPage : getActivePage();
						RelativeLayout rl = getFrame(iCurr);
						if (rl != null) {
							rl.removeAllViews();
							_onPageListener.onPageChanged(getCurrentVirtualPage(), direction, rl);
							if (rl.getAnimation() == null) {
								AlphaAnimation alpha = new AlphaAnimation(0.0f,1.0f);
								LinearInterpolator li = new LinearInterpolator();
								alpha.setInterpolator(li);
								alpha.setDuration(200);
								rl.setAnimation(alpha);
							}
						}
					} catch (Exception ex) {
						Sys.addLog(ex);
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Gives every existing frame a new fixed width after the view has been resized.
	 */
	private void recalculePagesWidth(int iPageWidth) {
		RelativeLayout rl;
		LinearLayout.LayoutParams lp;
		for (int i = 0; i < _llParent.getChildCount(); i++) {
			rl = (RelativeLayout)_llParent.getChildAt(i);
			lp = new LinearLayout.LayoutParams(iPageWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			rl.setLayoutParams(lp);
		}
	}

}

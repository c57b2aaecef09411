/*
 * Splits `count` items into pages of rows × cols cells and supplies each ViewPager page as an
 * AfvGridView backed by its own AfvPagerGalleryGridAdapter, which fills only that page's cells. A
 * map from each live grid to its page index lets the click handlers turn a cell index into an
 * absolute item index for the listener. Loading callbacks from the grid adapters are passed
 * straight on to the same listener, and the not-found image path is answered from the constructor
 * argument. Pages are built in instantiateItem and torn down in destroyItem or release, which free
 * each grid adapter before detaching it.
 */
package aca.libs.adapters;

import aca.libs.ui.AfvGridView;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class AfvPagerGalleryAdapter extends PagerAdapter
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AfvPagerGalleryGridAdapter.AfvPagerGalleryGridAdapterListener {

    /*
     *
     * Attributes
     *
     */

    private final Context context;
    /**
     * Grid of each page currently instantiated, keyed to its page index; filled in
     * instantiateItem, entries removed in destroyItem and all cleared in release, and read by both
     * click handlers.
     */
    private final Map<GridView, Integer> gridViewPositions;
    /**
     * Number of pages, fixed at construction because `count`, rows and cols are final.
     */
    private final int pageCount;
    private final AfvPagerGalleryAdapterListener listener;
    /**
     * Both spacings are 20 dp converted to pixels once, using the display metrics at construction
     * time.
     */
    private final int verticalSpacing;
    private final int horizontalSpacing;
    private final int stretchMode;
    /**
     * Zero for either dimension makes the grid adapter compute a square cell image size from the
     * screen instead.
     */
    private final int imageWidthPixels, imageHeightPixels;
    private final int count;
    private final String pathOfImageNotFound;
    private final int rows, cols;

    /**
     * Both flags are copied into each page's grid adapter when that page is instantiated, so
     * changing them does not affect pages that already exist.
     */
    private boolean loadInParallel;
    private boolean recycleBitmap;

    /*
     *
     * Constructors
     *
     */

    public AfvPagerGalleryAdapter(final Context context, final int rows, final int cols,
                                  final int count, final String pathOfImageNotFound,
                                  final AfvPagerGalleryAdapterListener listener) {
        // Passes 0 × 0 as the image size, which selects the screen-derived size in the grid
        // adapter.
        this (context, rows, cols, count, pathOfImageNotFound, 0, 0, listener);
    }

    public AfvPagerGalleryAdapter(final Context context, final int rows, final int cols,
                                  final int count, final String pathOfImageNotFound,
                                  final int imageWidthPixels, final int imageHeightPixels,
                                  final AfvPagerGalleryAdapterListener listener) {
        super();
        final int perPageCount = rows * cols;

        this.context = context;
        this.rows = rows;
        this.cols = cols;
        this.verticalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, context.getResources().getDisplayMetrics());
        this.horizontalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, context.getResources().getDisplayMetrics());
        this.stretchMode = GridView.STRETCH_COLUMN_WIDTH;
        this.count = count;
        this.pathOfImageNotFound = pathOfImageNotFound;
        // Ceiling division: with count 25, rows 2 and cols 3 there are 6 cells per page, 25 / 6 =
        // 4 and a remainder of 1, so there are 5 pages.
        this.pageCount = this.count / perPageCount + (this.count % perPageCount > 0 ? 1 : 0);
        this.gridViewPositions = new HashMap<>();
        this.listener = listener;
        this.imageWidthPixels = imageWidthPixels;
        this.imageHeightPixels = imageHeightPixels;
        this.loadInParallel = false;
        this.recycleBitmap = true;
    }

    /*
     *
     * Methods
     *
     */

    @Override
    public int getCount() {
        return this.pageCount;
    }

    /**
     * Builds a full-size grid for one page, gives it a grid adapter for that page's slice of
     * items, attaches it to the container and records it for click translation and tag lookup.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final GridView gridView = new AfvGridView(container.getContext());
        gridView.setNumColumns(this.cols);
        gridView.setVerticalSpacing(this.verticalSpacing);
        gridView.setHorizontalSpacing(this.horizontalSpacing);
        gridView.setStretchMode(this.stretchMode);

        final ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        gridView.setLayoutParams(layoutParams);

        final int perPageItemsCount = this.rows * this.cols;
        // Every page but the last gets rows × cols cells, and the last gets the remainder. With 25
        // items and 6 per page, page 4 gets 25 − 24 = 1 cell; with 24 items there are 4 pages and
        // page 3 gets 24 − 18 = 6.
        final AfvPagerGalleryGridAdapter adapter = new AfvPagerGalleryGridAdapter(context,
                this.rows,
                this.cols,
                position,
                position == getCount() - 1 ? this.count - perPageItemsCount * position : perPageItemsCount,
                imageWidthPixels,
                imageHeightPixels,
                this);

        adapter.setLoadInParallel(this.loadInParallel);
        adapter.setRecycleBitmap(this.recycleBitmap);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        container.addView(gridView);

        // The map entry serves onItemClick and onItemLongClick, and the string tag lets
        // invalidateItemOfView find this grid with findViewWithTag.
        this.gridViewPositions.put(gridView, position);
        gridView.setTag(String.valueOf(position));

        return gridView;
    }

    /**
     * Refreshes one page in place: finds its grid by the tag set in instantiateItem, notifies its
     * adapter and redraws its children. It does nothing if the pager is null or that page is not
     * currently attached.
     */
    public void invalidateItemOfView(final ViewPager viewPager, final int currentItem) {
        if (viewPager != null) {
            final GridView gridView = (GridView) viewPager.findViewWithTag(String.valueOf(currentItem));

            if (gridView != null) {
                AfvPagerGalleryGridAdapter adapter = (AfvPagerGalleryGridAdapter) gridView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                gridView.invalidateViews();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the grid returned by instantiateItem, which is why isViewFromObject can
        // compare by identity.
        final GridView gridView = (GridView) object;

        if (gridView!= null) {
            AfvPagerGalleryGridAdapter adapter = (AfvPagerGalleryGridAdapter) gridView.getAdapter();

            if (adapter != null) {
                adapter.release();
            }

            // The grid adapter is released and detached before the view is removed, so its cells
            // are emptied.
            gridView.setAdapter(null);

            container.removeView(gridView);
            this.gridViewPositions.remove(gridView);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every object makes the ViewPager destroy and rebuild all
        // pages whenever notifyDataSetChanged is called.
        return POSITION_NONE;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent,
                            final View view,
                            final int position,
                            final long id) {
        // The parent is the page's grid, so the map gives its page index. With rows 2, cols 3,
        // page 2 and cell 4, the absolute index is 6 × 2 + 4 = 16.
        final int page = this.gridViewPositions.get(parent).intValue();
        final int currPosition = getColsCount() * getRowsCount() * page + position;

        this.listener.onAfvPagerGalleryAdapterItemClick(currPosition);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final int page = this.gridViewPositions.get(parent).intValue();
        final int currPosition = getColsCount() * getRowsCount() * page + position;

        this.listener.onAfvPagerGalleryAdapterItemLongClick(currPosition);

        // Returning true consumes the long press.
        return true;
    }

    @Override
    public void onAfvPagerGalleryGridAdapterLoadingData(final int position) {
        this.listener.onAfvPagerGalleryAdapterLoadingData(position);
    }

    @Override
    public void onAfvPageGalleryGridAdapterLoadDataFinished(final int position, final RelativeLayout layout) {
        this.listener.onAfvPagerGalleryAdapterLoadDataFinished(position, layout);
    }

    @Override
    public String onAfvPageGalleryGridAdapterLoadingBitmap(final int position) {
        return this.listener.onAfvPagerGalleryAdapterLoadingBitmap(position);
    }

    @Override
    protected void finalize() throws Throwable {
        release(); super.finalize();
    }

    @Override
    public String onAfvPageGalleryGridAdapterPathOfImageNotFound() {
        return this.pathOfImageNotFound;
    }

    /*
     *
     * Getters / Setters
     *
     */

    public int getColsCount() {
        return cols;
    }

    public int getRowsCount() {
        return rows;
    }

    /**
     * Releases and detaches the grid adapter of every tracked page, then forgets all pages. The
     * grids themselves stay in whatever container holds them.
     */
    public void release() {
        if (this.gridViewPositions != null) {
            for (final Map.Entry<GridView, Integer> item :  this.gridViewPositions.entrySet()) {
                final GridView gridView = item.getKey();

                if (gridView != null) {
                    final AfvPagerGalleryGridAdapter adapter = (AfvPagerGalleryGridAdapter) gridView.getAdapter();

                    if (adapter != null) {
                        adapter.release();
                    }

                    gridView.setAdapter(null);
                }
            }

            this.gridViewPositions.clear();
        }
    }

    public void setLoadInParallel(boolean loadInParallel) {
        this.loadInParallel = loadInParallel;
    }

    public void setRecycleBitmap(boolean recycleBitmap) {
        this.recycleBitmap = recycleBitmap;
    }

    /*
     *
     * Interfaces
     *
     */

    public interface AfvPagerGalleryAdapterListener {

        /**
         * Every position reported to this listener is an absolute item index across all pages, not
         * a cell index within a page.
         */
        void onAfvPagerGalleryAdapterItemClick(final int position);

        void onAfvPagerGalleryAdapterItemLongClick(final int position);
        void onAfvPagerGalleryAdapterLoadingData(final int position);
        void onAfvPagerGalleryAdapterLoadDataFinished(final int position, final RelativeLayout layout);
        String onAfvPagerGalleryAdapterLoadingBitmap(final int position);
    }
}

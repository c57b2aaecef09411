/*
 * Supplies the cells of one gallery page. Each cell is a FrameLayout holding a wait indicator at
 * child 0 and an AfvAsyncRelativeLayout at child 1, which loads the content for the cell's
 * absolute item index. Cells are sized so that cols × rows of them, with the grid's spacing, fill
 * the parent grid. Loading callbacks from the async layouts are passed up through the listener,
 * and the wait view is hidden when a load finishes. release restores and empties every cell this
 * adapter created, so both it and the finished callback rely on that child order.
 */
package aca.libs.adapters;

import aca.libs.ui.AfvAsyncRelativeLayout;
import aca.libs.ui.AfvGridView;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AfvPagerGalleryGridAdapter extends BaseAdapter
        implements AfvAsyncRelativeLayout.AsyncRelativeLayoutListener {

    /*
     *
     * Attributes
     *
     */

    private final Context context;
    /**
     * Every cell created by newView, kept only so that release can reach them.
     */
    private final List<ViewGroup> views;
    private final int rows, cols;
    /**
     * Page index within the pager, used to offset cell indices into absolute item indices.
     */
    private final int position;
    /**
     * Number of cells on this page, which is less than rows × cols only on the last page.
     */
    private final int count;
    private final AfvPagerGalleryGridAdapterListener listener;
    /**
     * Zero for either value makes bindView compute a square size from the screen.
     */
    private int imgWidthPixels, imgHeightPixels;
    /**
     * Both flags are applied to each async layout when it is created in createDevView, so later
     * changes reach only cells created afterwards.
     */
    private boolean loadInParallel;
    private boolean recycleBitmap;

    /*
     *
     * Constructors
     *
     */

    public AfvPagerGalleryGridAdapter(final Context context, final int rows, final int cols,
                                      final int position, final int count,
                                      final int imgWidthPixels, final int imgHeightPixels,
                                      final AfvPagerGalleryGridAdapterListener listener) {
        super();

        this.context = context;
        this.rows = rows;
        this.cols = cols;
        this.position = position;
        this.count = count;
        this.views = new ArrayList<>();
        this.listener = listener;
        this.imgWidthPixels = imgWidthPixels;
        this.imgHeightPixels = imgHeightPixels;
        this.loadInParallel = false;
        this.recycleBitmap = true;
    }

    /*
     *
     * Methods
     *
     */

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled cell when one is offered, then resizes it and starts a new load on
        // every call, so a scrolled-back cell is always reloaded.
        ViewGroup view = null;

        if (convertView == null) {
            view = newView(this.context, parent);
        } else {
            view = (ViewGroup) convertView; 
        }

        // Requires the cell to be a FrameLayout, which holds for cells made by newView.
        configureLayout((FrameLayout) view, parent);
        bindView(view, position);

        return view;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Object getItem(int position) {
        // Items carry no data of their own; a cell's position stands for the item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public void onAsyncRelativeLayoutLoadingData(int position) {
        this.listener.onAfvPagerGalleryGridAdapterLoadingData(position);
    }

    @Override
    public void onAsyncRelativeLayoutLoadDataFinished(int position, RelativeLayout layout) {
        // Goes two parents up from the finished layout and hides child 0 of that group as the wait
        // view. The listener is only told when a layout was delivered.
        if (layout != null) {
            if (layout.getParent() != null) {
                final ViewGroup viewGroup = (ViewGroup) layout.getParent().getParent();

                if (viewGroup != null) {
                    final View waitView = viewGroup.getChildAt(0);

                    if (waitView != null) {
                        waitView.setVisibility(View.GONE);
                    }
                }
            }

            this.listener.onAfvPageGalleryGridAdapterLoadDataFinished(position, layout);
        }
    }

    @Override
    public String onAsyncRelativeLayoutLoadingBitmap(int position) {
        return this.listener.onAfvPageGalleryGridAdapterLoadingBitmap(position);
    }

    /**
     * For each cell created, makes the wait view visible again, releases and empties the async
     * layout, and then removes both children, leaving the cell empty. The list is cleared
     * afterward.
     */
    public void release() {
        if (this.views != null) {
            final int sz = views.size();

            for (int i = 0; i < sz; i++) {
                final ViewGroup viewGroup = this.views.get(i);

                if (viewGroup != null) {

                    final View waitView = viewGroup.getChildAt(0);

                    if (waitView != null) {
                        waitView.setVisibility(View.VISIBLE);
                    }

                    // The cast relies on newView having added the async layout as the second
                    // child.
                    final AfvAsyncRelativeLayout devView = (AfvAsyncRelativeLayout) viewGroup.getChildAt(1);

                    if (devView != null) {
                        devView.release();
                        devView.removeAllViews();
                    }

                    viewGroup.removeAllViews();
                }
            }

            this.views.clear();
        }
    }

    public void setLoadInParallel(boolean loadInParallel) {
        this.loadInParallel = loadInParallel;
    }

    public void setRecycleBitmap(boolean recycleBitmap) {
        this.recycleBitmap = recycleBitmap;
    }

    private void bindView(View view, int position) {
        final ViewGroup viewGroup = (ViewGroup) view;

        if (viewGroup != null) {
            final AfvAsyncRelativeLayout devView = (AfvAsyncRelativeLayout) viewGroup.getChildAt(1);
            int w = this.imgWidthPixels;
            int h = this.imgHeightPixels;

            // Default size when none was given is half a cell's share of the screen, squared to
            // the smaller side. On a 1080 × 1920 screen with 3 cols and 2 rows, w = 1080 / 3 / 2 =
            // 180 and h = 1920 / 2 / 2 = 480, so both become 180.
            if (w == 0 || h == 0) {
                w = view.getContext().getResources().getDisplayMetrics().widthPixels/this.cols/2;
                h = view.getContext().getResources().getDisplayMetrics().heightPixels/this.rows/2;

                w = h = Math.min(w, h);
            }

            // Absolute item index: with rows 2, cols 3 and page 4, cell 0 maps to 24.
            final int currPosition = this.rows * this.cols * this.position + position;

            if (devView != null) {
                // Passes this adapter as the listener, so the load callbacks return to the methods
                // above.
                devView.load(currPosition, w, h, AfvPagerGalleryGridAdapter.this);
            }
        }
    }

    private ViewGroup newView(Context context, ViewGroup parent) {
        final FrameLayout.LayoutParams waitViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        final FrameLayout.LayoutParams devViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        final FrameLayout result = createLayout(context, parent);
        final View waitView = createWaitView(context);
        final View devView = createDevView(context);

        // Centers the wrap-content wait view within the cell.
        waitViewLayoutParams.gravity = Gravity.CENTER;

        // Insertion order fixes the wait view at index 0 and the async layout at index 1, which
        // bindView, release and the finished callback read by index. The async layout, added
        // later, is drawn above the wait view.
        result.addView(waitView, waitViewLayoutParams);
        result.addView(devView, devViewLayoutParams);
        this.views.add(result);

        return result;
    }

    private FrameLayout createLayout(final Context context, final ViewGroup parent) {
        final FrameLayout result = new FrameLayout(context);

        return result;
    }

    private void configureLayout(final FrameLayout layout, final ViewGroup parent) {
        final AbsListView.LayoutParams currLayoutParams = (AbsListView.LayoutParams) layout.getLayoutParams();
        // Reuses the cell's existing grid layout params when present and creates new ones only the
        // first time.
        final AbsListView.LayoutParams newLayoutParams = (currLayoutParams == null
                ? new AbsListView.LayoutParams(0, 0) : currLayoutParams);

        // Splits the grid's measured size evenly after removing the gaps. With width 1080, 3 cols
        // and spacing 60, each cell is (1080 − 120) / 3 = 320 wide. The cast requires the parent
        // to be an AfvGridView.
        newLayoutParams.width = (parent.getMeasuredWidth() - ((AfvGridView) parent).getHorizontalSpacing() * (this.cols - 1))/ this.cols;
        newLayoutParams.height = (parent.getMeasuredHeight() - ((AfvGridView) parent).getVerticalSpacing() * (this.rows - 1)) / this.rows;

        layout.setLayoutParams(newLayoutParams);
    }

    /**
     * Builds the wait view as a vertical column with a progress bar above a short monospace text,
     * centered horizontally.
     */
    private View createWaitView(Context context) {
        final LinearLayout linearLayout = new LinearLayout(context);
        // style attributes given as raw framework attribute ids
        final ProgressBar progressBar = new ProgressBar(context, null, 16842874);
        final TextView textView = new TextView(context, null, 16842817);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setText(" Aguarde...");
        textView.setTypeface(Typeface.MONOSPACE);

        linearLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return linearLayout;
    }

    private View createDevView(Context context) {
        final AfvAsyncRelativeLayout result = new AfvAsyncRelativeLayout(context);

        // The flags are read here at creation, so each cell keeps the values in effect when it was
        // first built.
        result.setLoadInParallel(this.loadInParallel);
        result.setRecycleBitmap(this.recycleBitmap);

        return result;
    }

    /*
     *
     * Interfaces
     *
     */

    @Override
    public String onAsyncRelativeLayoutLoadingBitmapNotFound() {
        // The path is obtained from the listener each time the async layout asks.
        return this.listener.onAfvPageGalleryGridAdapterPathOfImageNotFound();
    }

    /*
     *
     * Interfaces
     *
     */

    public interface AfvPagerGalleryGridAdapterListener {

        /**
         * Positions passed through this interface are absolute item indices, as computed in
         * bindView.
         */
        void onAfvPagerGalleryGridAdapterLoadingData(final int position);
        void onAfvPageGalleryGridAdapterLoadDataFinished(final int position, final RelativeLayout layout);
        String onAfvPageGalleryGridAdapterLoadingBitmap(final int position);
        String onAfvPageGalleryGridAdapterPathOfImageNotFound();
    }
}

/*
 * Shows a list of items as a RecyclerView grid of fixed-size cells and groups item positions into
 * pages of columns × rows. Each cell's root is a FrameLayout built here, whose click and
 * long-click go back to this adapter; the listener wraps that root in a view holder, loads each
 * image and draws the rest of the cell. Cell width and height come from the config listener: they
 * are written into the shared layout params when the adapter is attached and reapplied to each
 * cell on bind. A cell's tag holds its bound position, so a click maps back to its item.
 */
package aca.libs.adapters;

import aca.libs.listeners.AfvImgCatalog2ConfigListener;
import aca.libs.listeners.AfvImgCatalog2ItemListener;
import aca.libs.listeners.AfvImgCatalog2Listener;
import aca.libs.listeners.AfvImgCatalog2ViewHolder;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

public class AfvImgCatalog2Adapter<T extends AfvImgCatalog2ViewHolder<?>, I extends AfvImgCatalog2ItemListener> extends RecyclerView.Adapter<T> implements View.OnClickListener, View.OnLongClickListener {

    private final ArrayList<I> items;
    private final ViewGroup.LayoutParams layoutParams;
    private final AfvImgCatalog2Listener<T, I> listener;
    private final AfvImgCatalog2ConfigListener configListener;

    public AfvImgCatalog2Adapter(ArrayList<I> items, AfvImgCatalog2ConfigListener configListener, AfvImgCatalog2Listener<T, I> listener) {
        this.items = items;
        this.listener = listener;
        this.configListener = configListener;

        // Both dimensions start as -1 (MATCH_PARENT) until prepareLayoutParams writes the
        // configured cell size when the adapter is attached.
        layoutParams = new ViewGroup.LayoutParams(-1, -1);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        prepareLayoutParams();

        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public T onCreateViewHolder(@NonNull ViewGroup convertView, int i) {
        FrameLayout rootLayout = new FrameLayout(convertView.getContext());
        rootLayout.setId(1);
        rootLayout.setOnClickListener(this);
        rootLayout.setOnLongClickListener(this);
        // The same params instance goes to every new cell, resized first to the current cell size.
        rootLayout.setLayoutParams(checkLayoutParams(layoutParams));

        return onImgCatalogNewCell(rootLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull T viewHolder, int posicao) {
        checkLayoutParams(viewHolder.itemView.getLayoutParams());

        // onClick and onLongClick parse this tag back into a position, so a click always resolves
        // to the item bound most recently to that cell.
        viewHolder.rootLayout.setTag(posicao);

        I item = getItem(posicao);
        // A null item is neither loaded nor drawn, so the cell keeps whatever content it already
        // had.
        if (item != null) {
            onLoadImageInImageView(viewHolder.imageView, item.getPathImage());
            onImgCatalogCellDraw(viewHolder, item);
        }
    }

    private I getItem(int posicao) {
        return items.get(posicao);
    }

    public int getItemPosition(I itemTarget) {
        return items.indexOf(itemTarget);
    }

    public int getPageCount() {
        // Rounds up so a partial last page counts, e.g. 23 items with 4 columns × 3 rows (12 per
        // page) gives ceil(23 / 12) = 2 pages.
        return (int) Math.ceil((double) getItemCount() / getTotalItemsPerPage());
    }

    public int getPageOfItemPosition(int itemPosition) {
        // Truncation gives a zero-based page, e.g. with 12 per page, position 11 is on page 0 and
        // position 12 is on page 1.
        return (int) ((double) itemPosition / getTotalItemsPerPage());
    }

    public int getTotalItemsPerPage() {
        return configListener.getColumns() * configListener.getRows();
    }

    public I getFirstItemOfPage(int page) {
        // Returns null when the page starts past the list, e.g. page 2 with 12 per page starts at
        // 24, which is beyond 23 items.
        int posicao = page * getTotalItemsPerPage();
        if (posicao < items.size()) {
            return items.get(posicao);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void onClick(View view) {
        listener.onImgCatalogItemClick(getItem(Integer.valueOf(view.getTag().toString())));
    }

    public boolean onLongClick(View view) {
        listener.onImgCatalogItemLongClick(getItem(Integer.valueOf(view.getTag().toString())));
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @NonNull
    private T onImgCatalogNewCell(ViewGroup rootLayout) {
        return listener.onImgCatalogNewCell(rootLayout);
    }

    private void onImgCatalogCellDraw(T viewHolder, I item) {
        listener.onImgCatalogCellDraw(viewHolder, item);
    }

    private void onLoadImageInImageView(ImageView imageView, String pathImg) {
        // The image loader gets the cell size and the fallback resource from the config listener.
        listener.onLoadImage(imageView, pathImg, configListener.getCellWidth(), configListener.getCellHeight(), configListener.getImageNotFoundResource());
    }

    public ArrayList<I> getItems() {
        return items;
    }

    /**
     * Resizes the given params in place and returns the same object; null passes through
     * unchanged.
     */
    private ViewGroup.LayoutParams checkLayoutParams(ViewGroup.LayoutParams params) {
        if (params != null) {
            int cellWidth = configListener.getCellWidth();
            if (cellWidth != params.width) {
                params.width = cellWidth;
            }

            int cellHeight = configListener.getCellHeight();
            if (cellHeight != params.height) {
                params.height = cellHeight;
            }
        }

        return params;
    }

    private void prepareLayoutParams() {
        layoutParams.width = configListener.getCellWidth();
        layoutParams.height = configListener.getCellHeight();
    }

}

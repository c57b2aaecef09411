/*
 * Callbacks that drive an image catalog grid: create a holder for a new cell, draw an item into
 * it, handle clicks and long clicks, and load an image into a view.
 */
package aca.libs.listeners;

import android.view.ViewGroup;
import android.widget.ImageView;

public interface AfvImgCatalog2Listener<T extends AfvImgCatalog2ViewHolder<?>, I extends AfvImgCatalog2ItemListener> {
    T onImgCatalogNewCell(ViewGroup recycler);
    void onImgCatalogCellDraw(T holder, I modelo);
    void onImgCatalogItemClick(I modelo);
    void onImgCatalogItemLongClick(I modelo);
    void onLoadImage(ImageView imageView, String pathImage, int width, int width1, int placeHolder);
}

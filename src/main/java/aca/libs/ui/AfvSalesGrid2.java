/*
 * A ListView whose rows are built by AfvSalesAdapter from a cursor and a shared AfvSalesGridParam.
 * The add methods pass appearance, size, image and listener settings into a Builder created by
 * every constructor. setCursor builds the parameters at that moment and installs a new adapter, so
 * configuration calls should come first. invalidateView asks an installed adapter to resend totals
 * and redraw.
 */
package aca.libs.ui;

import aca.libs.AfvSalesGridParam;
import aca.libs.adapters.AfvSalesAdapter;
import aca.libs.listeners.AfvSalesGridAnythingListener;
import aca.libs.listeners.AfvSalesGridHeaderListener;
import aca.libs.listeners.AfvSalesGridListener;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

public class AfvSalesGrid2 extends ListView {

    /**
     * Values a caller can pass as the extension argument to addImageHorizontal or
     * addImageVertical.
     */
    public static String IMAGE_EXTENSION_JPG = "JPG";
    public static String IMAGE_EXTENSION_JPEG = "JPEG";
    public static String IMAGE_EXTENSION_PNG = "PNG";
    private AfvSalesGridParam.Builder params;


    public AfvSalesGrid2(Context context) {
        super(context);
        init();
    }

    public AfvSalesGrid2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AfvSalesGrid2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setCursor(Cursor cursor, AfvSalesGridListener listener) {
        // Each call replaces the adapter with one built from the current Builder state and the
        // given listener.
        super.setAdapter(new AfvSalesAdapter(getContext(), params.build(), cursor, listener));
    }

    public void invalidateView() {
        // Null until setCursor has run, in which case nothing happens; totals are sent before the
        // list is told to redraw.
        AfvSalesAdapter adapter = (AfvSalesAdapter) super.getAdapter();
        if (adapter!=null) {
            adapter.sendTotal();
            adapter.notifyDataSetChanged();
        }
    }

    public void addBackGround(Drawable backGround) {
        params.addBackGround(backGround);
    }

    public void addCustomButton(Drawable customButton) {
        params.addCustomButton(customButton);
    }

    public void addCustomHButton(Drawable customHButton) {
        params.addCustomHButton(customHButton);
    }

    public void addCustomSoldButton(Drawable customSoldButton) {
        params.addCustomSoldButton(customSoldButton);
    }

    public void addCustomStockButton(Drawable customStockButton) {
        params.addCustomStockButton(customStockButton);
    }

    public void addImageHorizontal(String imagePathH, String imagePrefixH, String imageExtensionH) {
        params.addImageHorizontal(imagePathH, imagePrefixH, imageExtensionH);
    }

    public void addImageVertical(String imagePathV, String imagePrefixV, String imageExtensionV) {
        params.addImageVertical(imagePathV, imagePrefixV, imageExtensionV);
    }

    public void addTextColor(int textColor) {
        params.addTextColor(textColor);
    }

    public void addTextStyle(int textStyle) {
        params.addTextStyle(textStyle);
    }

    public void addWidthFirst(int widthFirst) {
        params.addWidthFirst(widthFirst);
    }

    public void addWidthDynamic(int widthDynamic) {
        params.addWidthDynamic(widthDynamic);
    }

    public void addWidthLast(int widthLast) {
        params.addWidthLast(widthLast);
    }

    public void addHeigthButton(int heigthButton) {
        params.addHeigthButton(heigthButton);
    }

    public void addDescriptionStock(String descriptionStock) {
        params.addDescriptionStock(descriptionStock);
    }

    public void addHeaderListener(AfvSalesGridHeaderListener headerListener) {
        params.addHeaderListener(headerListener);
    }

    public void addAnythingListener(AfvSalesGridAnythingListener enabledAnything) {
        params.addAnythingListener(enabledAnything);
    }

    private void init() {
        // Runs from every constructor, so the add methods never see a null Builder.
        params = new AfvSalesGridParam.Builder();
    }
}

/*
 * Holds display settings for a sales grid: background and button drawables, path, prefix and
 * extension triples for horizontal and vertical images, text color and style, column widths,
 * button height and two listeners. Values are gathered in the nested Builder and copied once into
 * an instance by build(); the instance has no setters, so its fields are not reassigned after
 * that. Button getters fall back to the general custom button when a specific one is missing, and
 * they hand out a new drawable built from the stored one's constant state.
 */
package aca.libs;

import aca.libs.listeners.AfvSalesGridAnythingListener;
import aca.libs.listeners.AfvSalesGridHeaderListener;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class AfvSalesGridParam {

    private Drawable backGround;
    private Drawable customButton;
    private Drawable customHButton;
    private Drawable customSoldButton;
    private Drawable customStockButton;
    private String imagePathH;
    private String imagePathV;
    private String imagePrefixH;
    private String imagePrefixV;
    private String imageExtensionH;
    private String imageExtensionV;
    private String descriptionStock;
    private int textColor;
    private int textStyle;
    private int widthFirst;
    private int widthDynamic;
    private int widthLast;
    private int heigthButton;
    private AfvSalesGridHeaderListener headerListener;
    private AfvSalesGridAnythingListener anythingListener;

    /**
     * Each add method overwrites the value set before it and returns the same builder for
     * chaining; anything never set keeps the default given here.
     */
    public static class Builder {

        private Drawable backGround = null;
        private Drawable customButton = null;
        private Drawable customHButton = null;
        private Drawable customSoldButton = null;
        private Drawable customStockButton = null;
        private String imagePathH = null;
        private String imagePathV = null;
        private String imagePrefixH = null;
        private String imagePrefixV = null;
        private String imageExtensionH = null;
        private String imageExtensionV = null;
        private String descriptionStock = null;
        /**
         * Text color defaults to the value Sys.getColor returns for the platform black color
         * resource, and style defaults to bold.
         */
        private int textColor = Sys.getColor(android.R.color.black);
        private int textStyle = Typeface.BOLD;
        /**
         * The defaults 80, 80, 80 and 70 pass through Util.pxToDip, so getters return the
         * converted numbers; values given to the add methods are stored as passed, with no
         * conversion.
         */
        private int widthFirst = Util.pxToDip(80);
        private int widthDynamic = Util.pxToDip(80);
        private int widthLast = Util.pxToDip(80);
        private int heigthButton = Util.pxToDip(70);
        private AfvSalesGridHeaderListener headerListener = null;
        private AfvSalesGridAnythingListener anythingListener = null;

        public Builder() {
        }

        public Builder addBackGround(final Drawable backGround) {
            this.backGround = backGround;
            return this;
        }

        public Builder addCustomButton(final Drawable customButton) {
            this.customButton = customButton;
            return this;
        }

        public Builder addCustomHButton(final Drawable customHButton) {
            this.customHButton = customHButton;
            return this;
        }

        public Builder addCustomSoldButton(final Drawable customSoldButton) {
            this.customSoldButton = customSoldButton;
            return this;
        }

        public Builder addCustomStockButton(final Drawable customStockButton) {
            this.customStockButton = customStockButton;
            return this;
        }

        /**
         * All three values are replaced together, so passing null for one of them clears it even
         * if it was set before.
         */
        public Builder addImageHorizontal(final String imagePathH, final String imagePrefixH, final String imageExtensionH) {
            this.imagePathH = imagePathH;
            this.imagePrefixH = imagePrefixH;
            this.imageExtensionH = imageExtensionH;
            return this;
        }

        public Builder addImageVertical(final String imagePathV, final String imagePrefixV, final String imageExtensionV) {
            this.imagePathV = imagePathV;
            this.imagePrefixV = imagePrefixV;
            this.imageExtensionV = imageExtensionV;
            return this;
        }

        public Builder addDescriptionStock(final String descriptionStock) {
            this.descriptionStock = descriptionStock;
            return this;
        }

        public Builder addTextColor(final int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder addTextStyle(final int textStyle) {
            this.textStyle = textStyle;
            return this;
        }

        public Builder addWidthFirst(final int widthFirst) {
            this.widthFirst = widthFirst;
            return this;
        }

        public Builder addWidthDynamic(final int widthDynamic) {
            this.widthDynamic = widthDynamic;
            return this;
        }

        public Builder addWidthLast(final int widthLast) {
            this.widthLast = widthLast;
            return this;
        }

        public Builder addHeigthButton(final int heigthButton) {
            this.heigthButton = heigthButton;
            return this;
        }

        public Builder addHeaderListener(final AfvSalesGridHeaderListener headerListener) {
            this.headerListener = headerListener;
            return this;
        }

        public Builder addAnythingListener(final AfvSalesGridAnythingListener anythingListener) {
            this.anythingListener = anythingListener;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so the builder can be
         * reused and later add calls do not change instances already built.
         */
        public AfvSalesGridParam build() {
            return new AfvSalesGridParam(this);
        }
    }

    /**
     * Every builder field is copied here; a field added to the Builder but not copied would stay
     * null or zero in the built object.
     */
    private AfvSalesGridParam(final Builder builder) {
        backGround = builder.backGround;
        customButton = builder.customButton;
        customHButton = builder.customHButton;
        customSoldButton = builder.customSoldButton;
        customStockButton = builder.customStockButton;
        imagePathH = builder.imagePathH;
        imagePathV = builder.imagePathV;
        imagePrefixH = builder.imagePrefixH;
        imagePrefixV = builder.imagePrefixV;
        imageExtensionH = builder.imageExtensionH;
        imageExtensionV = builder.imageExtensionV;
        textColor = builder.textColor;
        textStyle = builder.textStyle;
        widthFirst = builder.widthFirst;
        widthDynamic = builder.widthDynamic;
        widthLast = builder.widthLast;
        heigthButton = builder.heigthButton;
        descriptionStock = builder.descriptionStock;
        headerListener = builder.headerListener;
        anythingListener = builder.anythingListener;
    }

    /**
     * The background is returned as stored, not copied, so unlike the button drawables every
     * caller shares this one instance.
     */
    public Drawable getBackGround() {
        return backGround;
    }

    /**
     * Only the general button counts here; the specific checks below also return true when just
     * the general button is set.
     */
    public boolean isCustomButton() {

        return this.customButton != null;
    }

    /**
     * Each call returns a different drawable object, so bounds set on one copy do not affect
     * another copy or the stored drawable.
     */
    public Drawable getCustomButton() {

        return cloneDrawable(this.customButton);
    }

    /**
     * True when the horizontal drawable or the general fallback is set, matching the getter below:
     * with only customButton set, this returns true and getCustomHButton returns a copy of
     * customButton.
     */
    public boolean isCustomHButton() {

        return this.customHButton != null || this.customButton != null;
    }

    public Drawable getCustomHButton() {

        return cloneDrawable(this.customHButton != null ? this.customHButton : this.customButton);
    }

    public boolean isCustomSoldButton() {

        // The sold check and getter use the same fallback order: the sold drawable first, then the
        // general button, otherwise false and null.
        return this.customSoldButton != null || this.customButton != null;
    }

    public Drawable getCustomSoldButton() {

        return cloneDrawable(this.customSoldButton != null ? this.customSoldButton : this.customButton);
    }

    public boolean isCustomStockButton() {

        return this.customStockButton != null || this.customButton != null;
    }

    /**
     * The stock getter also prefers its own drawable, then the general button, and returns null
     * when neither was given to the builder.
     */
    public Drawable getCustomStockButton() {
        return cloneDrawable(this.customStockButton != null ? this.customStockButton : this.customButton);
    }

    public int getWidthFirst() {
        return widthFirst;
    }

    public int getWidthDynamic() {
        return widthDynamic;
    }

    public int getWidthLast() {
        return widthLast;
    }

    public int getHeigthButton() {
        return heigthButton;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public String getDescriptionStock() {
        return descriptionStock;
    }

    public String getImagePathH() {
        return imagePathH;
    }

    public String getImagePathV() {
        return imagePathV;
    }

    public String getImagePrefixH() {
        return imagePrefixH;
    }

    public String getImagePrefixV() {
        return imagePrefixV;
    }

    public String getImageExtensionH() {
        return imageExtensionH;
    }

    public String getImageExtensionV() {
        return imageExtensionV;
    }

    /**
     * Both listeners are returned exactly as passed to the builder and are null when never set.
     */
    public AfvSalesGridHeaderListener getHeaderListener() {

        return this.headerListener;
    }

    public AfvSalesGridAnythingListener getAnythingListener() {

        return this.anythingListener;
    }

    private Drawable cloneDrawable(final Drawable drawable) {

        // A null drawable passes through as null; otherwise its constant state creates the new
        // instance.
        return (drawable != null ? drawable.getConstantState().newDrawable() : drawable);
    }
}

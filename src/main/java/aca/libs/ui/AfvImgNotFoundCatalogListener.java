/*
 * Declares one callback that supplies a default Drawable for an image.
 */
package aca.libs.ui;

import android.graphics.drawable.Drawable;

interface AfvImgNotFoundCatalogListener {
    Drawable getDefaultNotFoundImg();
}

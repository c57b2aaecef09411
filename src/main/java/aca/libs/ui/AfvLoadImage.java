/*
 * Loads an image file from a local path into an ImageView through Glide, with an optional error
 * drawable and target size. Callers get the shared instance from getInstance, and the two shorter
 * load overloads fill in sentinel values for the arguments they omit.
 */
package aca.libs.ui;

import aca.libs.Sys;
import aca.libs.stringutils.StringUtils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;

public class AfvLoadImage {
    public static final int IMAGE_NOT_FOUND = -1;
    public static final int IMAGE_WIDTH_BLANK = 0;
    public static final int IMAGE_HEIGHT_BLANK = 0;

    public static AfvLoadImage INSTANCE;

    private AfvLoadImage() {
    }

    public void load(Context context, ImageView imageView, String pathImage) {
        load(context, imageView, pathImage, IMAGE_NOT_FOUND);
    }

    public void load(Context context, ImageView imageView, String pathImage, int drawableNotFound) {
        load(context, imageView, pathImage, drawableNotFound, IMAGE_WIDTH_BLANK, IMAGE_HEIGHT_BLANK);
    }

    /**
     * Does nothing when the context or view is null or the path is empty. Any exception thrown
     * while building or starting the Glide request is passed to Sys.addLog instead of reaching the
     * caller.
     */
    public void load(Context context, ImageView imageView, String pathImage, int drawableNotFound, int width, int height) {
        if (context != null && imageView != null && !StringUtils.isEmpty(pathImage)) {
            File imageFile = new File(pathImage);
            try {
                DrawableRequestBuilder<File> glide = Glide.with(context).load(imageFile);
                if (glide != null) {
                    // IMAGE_NOT_FOUND (-1) means no error drawable was given, so Glide keeps its
                    // default failure behaviour.
                    if (drawableNotFound != IMAGE_NOT_FOUND) {
                        glide.error(drawableNotFound);
                    }
                    // Both sides must be positive to resize. For example, 200x0 skips override and
                    // leaves sizing to Glide.
                    if (width > IMAGE_WIDTH_BLANK && height > IMAGE_HEIGHT_BLANK) {
                        glide.override(width, height);
                    }
                    // Keys the cache on the file name and its last-modified time, so a file
                    // rewritten at the same path is decoded again instead of served from the
                    // cache.
                    glide.signature(new MediaStoreSignature(imageFile.getName(), imageFile.lastModified(), -1));
                    glide.into(imageView);
                }
            }
            catch (Exception e) {
                Sys.addLog(e);
            }
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AfvLoadImage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AfvLoadImage();
        }
        return INSTANCE;
    }
}

/*
 * Builds downscaled bitmaps from image files and writes bitmaps to disk as JPEG or PNG. Decoding
 * goes through AfvSampledBitmapMgr, either to a requested width and height or to a ratio of the
 * source dimensions that decodeInfoFromFile reports. Saving goes through saveBmp, which compresses
 * at quality 100 and recycles the source bitmap unless told not to. The ratio-based and
 * file-to-file methods catch exceptions, log them and return null or false.
 */
package aca.libs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

public class AfvThumbnailMgr {
    public static Bitmap decodeSampledBitmap(String fileFullName, int reqWidth, int reqHeight) {
        return AfvSampledBitmapMgr.decodeSampledBitmapFromFile(fileFullName, reqWidth, reqHeight);
    }

    /**
     * Same call as decodeSampledBitmap.
     */
    public static Bitmap createThumbnail(String fileFullName, int reqWidth, int reqHeight) {
        return AfvSampledBitmapMgr.decodeSampledBitmapFromFile(fileFullName, reqWidth, reqHeight);
    }

    /**
     * Scales both sides by ratio and truncates: a 1000x600 image with ratio 0.25 is requested at
     * 250x150. Returns null when reading fails.
     */
    public static Bitmap createThumbnail(String fileFullName, float ratio) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = AfvSampledBitmapMgr.decodeInfoFromFile(fileFullName);
            bitmap = decodeSampledBitmap(fileFullName, (int) (Float.valueOf(options.outWidth) * ratio), (int) (Float.valueOf(options.outHeight) * ratio));
        } catch (Exception e) {
            Sys.addLog(e);
        }

        return bitmap;
    }

    public static boolean createAndSaveThumbnail(String fileFullNameSource, String fileFullNameSaved, float ratio) {
        boolean sucesso = false;

        try {
            BitmapFactory.Options options = AfvSampledBitmapMgr.decodeInfoFromFile(fileFullNameSource);
            sucesso = createAndSaveThumbnail(fileFullNameSource, fileFullNameSaved, (int) (Float.valueOf(options.outWidth) * ratio), (int) (Float.valueOf(options.outHeight) * ratio));
        } catch (Exception e) {
            Sys.addLog(e);
        }

        return sucesso;
    }

    /**
     * The output format follows the source: PNG when its MIME type is image/png or image/x-png,
     * JPEG otherwise. The decoded bitmap is recycled after saving.
     */
    public static boolean createAndSaveThumbnail(String fileFullNameSource, String fileFullNameDestination, int reqWidth, int reqHeight) {
        boolean sucesso = false;
        try {
            BitmapFactory.Options options = AfvSampledBitmapMgr.decodeInfoFromFile(fileFullNameSource);
            sucesso = saveBmp(decodeSampledBitmap(fileFullNameSource, reqWidth, reqHeight), fileFullNameDestination, options.outMimeType.equalsIgnoreCase("image/png") || options.outMimeType.equalsIgnoreCase("image/x-png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, true);
        } catch (Exception e) {
            Sys.addLog(e);
        }

        return sucesso;
    }

    /**
     * This overload and the other two-argument one recycle the bitmap after writing, so callers
     * must not use it afterwards; the three-argument overloads keep it when isClearBmpSource is
     * false.
     */
    public static boolean saveBmpInJPG(Bitmap bmpSource, String fileFullNameDestination) {
        return saveBmp(bmpSource, fileFullNameDestination, Bitmap.CompressFormat.JPEG, true);
    }

    public static boolean saveBmpInPNG(Bitmap bmpSource, String fileFullNameDestination) {
        return saveBmp(bmpSource, fileFullNameDestination, Bitmap.CompressFormat.PNG, true);
    }

    public static boolean saveBmpInJPG(Bitmap bmpSource, String fileFullNameDestination, boolean isClearBmpSource) {
        return saveBmp(bmpSource, fileFullNameDestination, Bitmap.CompressFormat.JPEG, isClearBmpSource);
    }

    public static boolean saveBmpInPNG(Bitmap bmpSource, String fileFullNameDestination, boolean isClearBmpSource) {
        return saveBmp(bmpSource, fileFullNameDestination, Bitmap.CompressFormat.PNG, isClearBmpSource);
    }

    /**
     * Returns false for a null bitmap or any write failure. Quality 100 matters only for JPEG,
     * since PNG is lossless and ignores the setting. Recycling follows only a compress call that
     * returned, so a bitmap whose write throws is left intact, and the stream is flushed and
     * closed in finally either way.
     */
    private static boolean saveBmp(Bitmap bmpSource, String fileFullNameDestination,
                                   Bitmap.CompressFormat bitmapCompressFormat, boolean isClearBmpSource) {
        boolean sucesso = false;
        if (bmpSource != null) {
            FileOutputStream fileOutStream = null;
            try {
                if (bitmapCompressFormat == null)
                    throw new Exception("Tipo não identificado.");

                fileOutStream = new FileOutputStream(fileFullNameDestination);
                sucesso = (fileOutStream != null ? bmpSource.compress(bitmapCompressFormat, 100, fileOutStream) : false);

                if (isClearBmpSource && bmpSource != null && !bmpSource.isRecycled())
                    bmpSource.recycle();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutStream != null) {
                        fileOutStream.flush();
                        fileOutStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return sucesso;
    }
}

package aca.libs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class AfvSampledBitmapMgr {

    /**
     * Função que retorna a escala para amostragem da imagem.
     *
     * @param options (BitmapFactory.Options options)
     * @param reqWidth (imageWidth)
     * @param reqHeight (imageHeight
     * @return int inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // 1 means no downsampling; it is returned unchanged when the image already fits, and also
        // when the dimensions cannot be read, since the exception is caught.
        int inSampleSize = 1;

        try {

            final int height = options.outHeight;
            final int width = options.outWidth;

            // Usa a menor das razões (arredondadas) entre as dimensões da imagem e as solicitadas.
            if (height > reqHeight || width > reqWidth) {

                // Rounding is used rather than a floor, for example 3000x2000 requested at 800x600
                // gives round(3.33)=3 and round(3.75)=4, then the smaller 3. A reqHeight or
                // reqWidth of 0 makes the ratio infinite, which rounds to Integer.MAX_VALUE, so
                // the other ratio wins.
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);

                // Taking the smaller ratio keeps both decoded dimensions at or above the requested
                // size, unless rounding up shrinks one of them below it.
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }

        } catch (Exception e) {

            Sys.addLog(e);
        }

        return inSampleSize;
    }

    /**
     * Função que retorna a imagem amostrada a partir do recurso.
     *
     * @param res (Resources resoruces)
     * @param resId (int resourceId)
     * @param reqWidth (imageWidth)
     * @param reqHeight (imageHeigth)
     * @return Bitmap decodeSampledBitmapFromResource
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

        try {

            // Obtém as opções com o inSampleSize calculado a partir das dimensões.
            BitmapFactory.Options options = decodeBitmapFactoryFromResourse(res, resId, reqWidth, reqHeight);

            // Decodificar bitmap com escala do SampleSize
            return BitmapFactory.decodeResource(res, resId, options);

        } catch (Exception e) {

            Sys.addLog(e);
        }

        return null;
    }

    /**
     * Função que retorna a imagem amostrada a partir do arquivo.
     *
     * @param fullPathFile (nome da imagem)
     * @param reqWidth (imageWidth)
     * @param reqHeight (imageHeigth)
     * @return Bitmap decodeSampledBitmapFromFile
     */
    public static Bitmap decodeSampledBitmapFromFile(final String fullPathFile, int reqWidth, int reqHeight) {

        try {

            // Obtém as opções com o inSampleSize calculado a partir das dimensões.
            BitmapFactory.Options options = decodeBitmapFactoryFromFile(fullPathFile, reqWidth, reqHeight);

            // Decodificar bitmap com escala do SampleSize
            return BitmapFactory.decodeFile(fullPathFile, options);

        } catch (Exception e) {

            Sys.addLog(e);
        }

        return null;
    }

    /**
     * Função que retorna opções da imagem a partir do recurso.
     *
     * @param res (Resources resoruces)
     * @param resId (int resourceId)
     * @param reqWidth (imageWidth)
     * @param reqHeight (imageHeigth)
     * @return BitmapFactory.Options opções da imagem.
     */
    public static BitmapFactory.Options decodeBitmapFactoryFromResourse(Resources res, int resId, int reqWidth, int reqHeight) {

        try {

            // Primeiro decodifique com BitmapFactory inJustDecodeBounds = true para verificar as dimensões
            BitmapFactory.Options options = decodeInfoFromResourse(res, resId);

            // Calcular inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decodificar bitmap com inSampleSize configurado
            options.inJustDecodeBounds = false;

            // The returned options are ready for a full decode, because inJustDecodeBounds has
            // been reset to false.
            return options;

        } catch (Exception e) {

            Sys.addLog(e);
        }

        // On failure null is returned, and the decodeSampled methods pass that null on to
        // BitmapFactory as the options.
        return null;
    }

    /**
     * Função que retorna opções da imagem a partir do arquivo.
     *
     * @param fullPathFile (nome da imagem)
     * @param reqWidth (imageWidth)
     * @param reqHeight (imageHeigth)
     * @return BitmapFactory.Options informations options for file.
     */
    public static BitmapFactory.Options decodeBitmapFactoryFromFile(final String fullPathFile, int reqWidth, int reqHeight) {

        try {

            // Primeiro decodifique com BitmapFactory inJustDecodeBounds = true para verificar as dimensões
            BitmapFactory.Options options = decodeInfoFromFile(fullPathFile);

            // Calcular inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decodificar bitmap com inSampleSize configurado
            options.inJustDecodeBounds = false;

            return options;

        } catch (Exception e) {

            Sys.addLog(e);
        }

        return null;
    }

    /**
     * Função que retorna as dimensões da imagem a partir do recurso.
     *
     * @param res (Resources resoruces)
     * @param resId (int resourceId)
     * @return BitmapFactory.Options
     */
    public static BitmapFactory.Options decodeInfoFromResourse(Resources res, int resId) {

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();

            // With bounds-only decoding, no pixel memory is allocated; BitmapFactory fills only
            // outWidth and outHeight, and returns null for the bitmap.
            options.inJustDecodeBounds = true; // Para não ter problemas de memória.

            BitmapFactory.decodeResource(res, resId, options);

            return options;

        } catch (Exception e) {

            Sys.addLog(e);
        }

        return null;
    }

    /**
     * Função que retorna as dimensões da imagem a partir do arquivo.
     *
     * @param fullPathFile (nome da imagem)
     * @return BitmapFactory.Options
     */
    public static BitmapFactory.Options decodeInfoFromFile(final String fullPathFile) {

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true; // Para não ter problemas de memória.

            // If the file cannot be decoded, outWidth and outHeight stay at -1, so
            // calculateInSampleSize later returns 1.
            BitmapFactory.decodeFile(fullPathFile, options);

            return options;

        } catch (Exception e) {

            Sys.addLog(e);
        }

        return null;
    }
}

/*
 * Shows a grid of image thumbnails inside a LinearLayout and opens a full-screen viewer dialog
 * when a cell is long-pressed. Callers add originals through addImgs or addImagePath, which write
 * a scaled copy into a temporary directory and keep the original path and the thumbnail path in
 * two lists with matching indexes. Each invalidate copies the thumbnail list into the grid adapter
 * when it differs. Every cell and every viewer page gets its picture from an AfvImgCatalogCache,
 * which renders into an ImageView or a web view according to a static switch and puts a generated
 * placeholder file in place of missing paths. Further static switches pick the viewer style, pixel
 * format and thumbnail size, and static helpers delete catalog images from directories.
 */
package aca.libs.ui;

import aca.libs.AfvSampledBitmapMgr;
import aca.libs.AfvThumbnailMgr;
import aca.libs.FileSystem;
import aca.libs.Sys;
import aca.libs.Util;
import aca.libs.stringutils.StringUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AfvImgCatalog extends LinearLayout implements AfvImgNotFoundCatalogListener {
    /**
     * deleteImagesFromCatalog uses the part of a base name after the last separator as a second
     * name it can match, besides the full name.
     */
    private static final String FILE_NAME_SEPARATOR = "_";
    /**
     * Marker file created in the thumbnail directory and, through createNoMediaFileFromPath, in
     * the parent of an existing file.
     */
    private static final String NO_MEDIA_FILE = ".nomedia";
    /**
     * Passed to FileUtils.listFiles without a leading dot, so only names ending in ".jpg" are
     * found for deletion.
     */
    private static final String[] EXTENSION_OF_IMAGES = {"jpg"};
    /**
     * Background of an unselected cell; getView and setViewSel restore it on cells that lose the
     * selection or are reused.
     */
    private static final int NORMAL_COLOR = 0xFF_FF_FF_FF;
    /**
     * Background given to the cell that setViewSel marks as selected.
     */
    private static final int SEL_COLOR = 0xFF_55_B7_FF;

    private ImageAdapater _adapter = null;
    private GridView _gvGridView = null;
    /**
     * Originals; entry i belongs to entry i of _arrImgsMini, and the viewer dialog opens this list
     * at the grid position that was long-pressed.
     */
    private final ArrayList<String> _arrImgs = new ArrayList<String>();
    /**
     * Thumbnail paths shown in the grid. The cache built in init holds this same list and may
     * overwrite an entry with a placeholder path.
     */
    private final ArrayList<String> _arrImgsMini = new ArrayList<String>();
    /**
     * Number of cells that onMeasure fits across the width; setImagesPerColCount keeps it at 1 or
     * more, so the division never sees zero.
     */
    private int _iImgsPerCol = 3;
    /**
     * Bottom padding in pixels applied by createCell, so only cells built after a change use the
     * new value.
     */
    private int _iPaddingBottomForImg = 50;
    /**
     * Static, so the value set through setPixelFormatForImgExtended applies to every older-style
     * viewer dialog created after the call.
     */
    private static int _PixelModeForImgExtended = PixelFormat.TRANSPARENT;
    /**
     * Scale percentage applied in createMiniature; static, so it is shared by every catalog.
     */
    private static float _fCompressionRatio = 30; // porcentagem
    private static Drawable _dwDefaultNotFoundImg = null;
    /**
     * Static one-way switch; once set, every catalog opens the ViewPager viewer and uses the
     * background-image HTML page.
     */
    private static boolean _isEnableAfvExpandedImgCatalogV2 = false;
    /**
     * Static one-way switch read each time newFotoView runs; views that already exist keep their
     * type.
     */
    private static boolean _isEnabledLoadImageView = false;
    /**
     * Column count last passed to the grid; -1 makes the first real measure always set it.
     */
    private long _lastMeasureResult = -1;
    /**
     * Cell width in pixels from the last measure. It starts at 1 and is reused as the picture
     * height of every cell.
     */
    private int _iWImgs = 1;
    private int _orientation = Configuration.ORIENTATION_PORTRAIT;
    private String _strCatalogTempDir = "";
    private String _complementoDiretorio = "";
    /**
     * Id of the selected cell, or 0 when none; makeGridViewId never yields 0, so 0 can safely mean
     * no selection.
     */
    private int _iLastGridViewSelection = 0;
    private AfvImgCatalogListener _catalogListener = null;
    private AfvImgCatalogCache _afvCatalogoImgCache = null;
    private AfvExpandedImgCatalogListener _expandedCatalogListener = null;
    /**
     * Tension 2 makes the selection scale overshoot before it settles; one instance serves every
     * cell animation.
     */
    private final OvershootInterpolator _interpImgAnim = new OvershootInterpolator(2);

    public AfvImgCatalog(Context context) {
        this(context, null);
    }

    /**
     * init runs after the super constructor. In edit mode it creates no grid, adapter or cache, so
     * the other methods guard on isInEditMode.
     */
    public AfvImgCatalog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Splits the measured width into equal cells. For a width of 1080 and three per row, _iWImgs
     * becomes 360, which invalidate then turns back into a column count.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        _iWImgs = MeasureSpec.getSize(widthMeasureSpec) / _iImgsPerCol;
        _orientation = getResources().getConfiguration().orientation;
        invalidate();
    }

    /**
     * Overridden so every invalidate, from this class or from the framework, resyncs the grid's
     * columns and adapter data before the redraw.
     */
    @Override
    public void invalidate() {
        invalidateGridView();
        super.invalidate();
    }

    /**
     * Cells, viewer pages and long-press overlays all get their picture view here, so the static
     * switch decides between ImageView and AfvWebView for all of them.
     */
    public static View newFotoView(Context context) {
        return _isEnabledLoadImageView ? new ImageView(context) : new AfvWebView(context);
    }

    /**
     * Writes the same static field as setNotFoundImg, so the drawable is shared by all catalogs
     * and dialogs that ask this class for a placeholder.
     */
    public static void setDefaultNotFoundImg(int resid) {
        _dwDefaultNotFoundImg = Sys.getMainContext().getResources().getDrawable(resid);
    }

    /**
     * Called by AfvImgCatalogCache through AfvImgNotFoundCatalogListener when it must write a
     * placeholder for a missing file.
     */
    public Drawable getDefaultNotFoundImg() {
        return _dwDefaultNotFoundImg;
    }

    public static void enableAfvExpandedImgCatalogV2() {
        _isEnableAfvExpandedImgCatalogV2 = true;
    }

    public static void enabledLoadImageView() {
        _isEnabledLoadImageView = true;
    }

    /**
     * Clears both lists and the position-keyed cache together so no stale cached path stays at a
     * reused position. Files on disk stay, and invalidate then pushes the empty list to the
     * adapter.
     */
    public void removeAll() {
        _arrImgs.clear();
        _arrImgsMini.clear();
        _afvCatalogoImgCache.clearHashMaps();
        setLastSelId(0);
        invalidate();
    }

    /**
     * Last path segment of the thumbnail directory built by setDirFotoParaMiniatura and
     * clearTempDir(String).
     */
    public static String getNomeDiretorioDasMiniaturas() {
        return "mini";
    }

    /**
     * Thumbnail names are this prefix plus the original name; deleteImagesFromCatalog strips its
     * upper-cased form before matching.
     */
    public static String getPrefixoArquivoDeMiniatura() {
        return "mini_";
    }

    /**
     * Passes every file FileSystem.listFiles returns for the pattern to addImagePath; a null or
     * empty result adds nothing.
     */
    public void addImgs(String dir, boolean recreateIfExists) {
        File[] f = FileSystem.listFiles(dir, ".*\\.jp.*g");
        if ((f != null) && (f.length > 0))
            for (File element : f) {
                addImagePath(element.getPath(), recreateIfExists);
            }
    }

    /**
     * A path that StringUtils.isEmpty rejects is skipped without touching the lists.
     */
    public void addImagePath(String pathOfFileImage, boolean recreateMiniature) {
        if (!StringUtils.isEmpty(pathOfFileImage)) {
            addImagePath(new File(pathOfFileImage), recreateMiniature);
        }
    }

    /**
     * With the temp directory set in init, an original named p1.jpg gets the thumbnail path
     * <dataDir>/temp/mini_p1.jpg, so originals with the same name in different folders share one
     * thumbnail file.
     */
    public void addImagePath(File fileNameImage, boolean recreateMiniature) {
    /*
     * Método para converter imagens em miniatura da imagem original
     */
        File fileNameImageMiniature = new File(_strCatalogTempDir + File.separator + getPrefixoArquivoDeMiniatura() + fileNameImage.getName());
        addImageFile(fileNameImage, fileNameImageMiniature, recreateMiniature);
    }

    /**
     * Both paths are added even when createMiniature wrote nothing; a missing thumbnail is
     * replaced by a placeholder only when the cell is drawn.
     */
    public void addImageFile(File fileNameImage, File fileNameImageMiniature, boolean recreateMiniature) {
        createMiniature(fileNameImage, fileNameImageMiniature, recreateMiniature);
        addImageNotCheckMiniature(fileNameImage, fileNameImageMiniature);
    }

    /**
     * Appends to both lists in the same order, which keeps their indexes aligned; duplicates are
     * accepted, and the grid sees the entries only after the next invalidate.
     */
    public void addImageNotCheckMiniature(File fileNameImage, File fileNameImageMiniature) {
        _arrImgsMini.add(fileNameImageMiniature.getPath());
        _arrImgs.add(fileNameImage.getPath());
    }

    public void removeMiniature(File fileName) {
        removeMiniature(fileName.getName());
    }

    /**
     * Deletes only the thumbnail file built from the current temp directory and prefix; the list
     * entries stay. If delete fails, deleteOnExit schedules removal when the JVM exits.
     */
    public void removeMiniature(String fileName) {
        final String strFName = _strCatalogTempDir + File.separator + AfvImgCatalog.getPrefixoArquivoDeMiniatura() + fileName;
        final File file = new File(strFName);
        if ((file != null) && file.exists() && file.isFile()) {
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * @param diretorioEscolhido Deve ser um direteria seu como no método: setDirFotoParaMiniatura(Sys.getMainContext().getApplicationInfo().dataDir,
     *                           "SeuPacote");
     */
    public boolean setTempDir(String diretorioEscolhido) {
        // Reuses the current complement, which after init is the package name, so
        // setTempDir("/data/x") gives /data/x/<package>/mini.
        return setDirFotoParaMiniatura(diretorioEscolhido, _complementoDiretorio);
    }

    /**
     * @param diretorioFotos           Diretorio raiz das fotos
     * @param complementoDiretorioFotos Diretorio complemento para as fotos
     */
    public boolean setDirFotoParaMiniatura(String diretorioFotos, String complementoDiretorioFotos) {
        this._complementoDiretorio = complementoDiretorioFotos;
        // For ("/sdcard/fotos", "loja") this gives /sdcard/fotos/loja/mini. The complement is also
        // kept for later setTempDir and clearTempDir(String) calls.
        _strCatalogTempDir = diretorioFotos + File.separator + _complementoDiretorio + File.separator + getNomeDiretorioDasMiniaturas();
        File f = new File(_strCatalogTempDir);
        // mkdirs returns false for a directory that already exists, so isDirectory covers that
        // case. The result is true only when the directory exists and its marker file is in place.
        return (f.mkdirs() || f.isDirectory()) && createNoMediaFileFromPath(f);
    }

    public void setNotFoundImg(int resid) {
        _dwDefaultNotFoundImg = Sys.getMainContext().getResources().getDrawable(resid);
    }

    /**
     * Hands the current temp directory, not the thumbnail directory set by setTempDir, to
     * FileSystem.deleteAllFiles.
     */
    public void clearTempDir() {
        FileSystem.deleteAllFiles(_strCatalogTempDir);
    }

    /**
     * Unlike setDirFotoParaMiniatura, this appends the complement and "mini" to the given path.
     */
    public void clearTempDir(String tempDir) {
        FileSystem.deleteAllFiles(tempDir + File.separator
                + _complementoDiretorio + File.separator
                + getNomeDiretorioDasMiniaturas());
    }

    /**
     * Takes the directory itself and makes the marker file inside it; a null directory, or an
     * exception such as a failing createNewFile, yields false.
     */
    private static boolean createNoMediaFileFromPath(File parentFile) {
        try {
            if (parentFile == null) {
                return false;
            }

            final File fileNoMedia = new File(parentFile.getAbsolutePath().concat(File.separator).concat(NO_MEDIA_FILE));
            // An existing entry counts only when it is a regular file; otherwise the result of
            // createNewFile is returned.
            return !fileNoMedia.exists() ? fileNoMedia.createNewFile() : fileNoMedia.isFile();
        } catch (Exception e) {
            Sys.addLog(e);
        }
        return false;
    }

    /**
     * Takes a file path and works on that file's parent directory; when the file itself does not
     * exist it returns false without touching the disk.
     */
    public static boolean createNoMediaFileFromPath(String pathOfFile) {
        final File file = new File(pathOfFile);
        return createNoMediaFileFromPath(file.exists() ? file.getParentFile() : null);
    }

    /**
     * Passing null removes the listener, and cells then keep whatever overlay they already have.
     */
    public void setImgCatalogListener(AfvImgCatalogListener listener) {
        _catalogListener = listener;
    }

    public void setExpandedCatalogListener(AfvExpandedImgCatalogListener listener) {
        _expandedCatalogListener = listener;
    }

    /**
     * Same value that getView sets as the height of each cell's picture view; it is 1 until the
     * first measure.
     */
    public int getCellHeight() {
        return _iWImgs;
    }

    /**
     * Zero or negative counts become 1, which keeps the division in onMeasure valid; the new value
     * applies at the next measure.
     */
    public void setImagesPerColCount(int count) {
        if (count > 0)
            _iImgsPerCol = count;
        else
            _iImgsPerCol = 1;
    }

    /**
     * Zero or negative ratios become 25, not the initial 30. The static value affects every
     * thumbnail created afterwards.
     */
    public static void setCompressionRatio(float compressionRatio) {
        if (compressionRatio > 0)
            _fCompressionRatio = compressionRatio;
        else
            _fCompressionRatio = 25;
    }

    /**
     * Zero or negative values restore 50 pixels; reused cells keep the padding they were built
     * with.
     */
    public void setMargemBottomForImageCell(int paddingBottom) {
        if (paddingBottom > 0)
            _iPaddingBottomForImg = paddingBottom;
        else
            _iPaddingBottomForImg = 50;
    }

    /**
     * Builds or reuses a cell for the grid adapter, fills its overlay through the listener, sizes
     * and loads the picture, and wires clicks to onCellClick.
     */
    private View getView(final int position, View convertView, final ViewGroup parent) {
        final LinearLayout ll = convertView == null ? createCell() : (LinearLayout) convertView;

        // These casts depend on the tree createCell builds: cell, then a RelativeLayout holding
        // the picture holder at index 0 and the overlay at index 1.
        final RelativeLayout rl = (RelativeLayout) ll.getChildAt(0);
        final RelativeLayout llWb = (RelativeLayout) rl.getChildAt(0);
        final RelativeLayout rl2 = (RelativeLayout) rl.getChildAt(1);

        // Draw
        callCellDrawListener(position, rl2);

        // A reused cell may have been the selected one, so its background is reset before the
        // selection check.
        ll.setBackgroundColor(NORMAL_COLOR);

        // img cat
        final View viewObjectImage = llWb.getChildAt(0);
        // Makes the picture as tall as one column is wide; with 360-pixel columns each picture is
        // 360 pixels high plus holder padding.
        viewObjectImage.getLayoutParams().height = _iWImgs;

        // Set ID
        final int iId = makeGridViewId(position);
        // Gives each position a fixed id so onCellClick can find the previous selection again
        // through findViewById.
        ll.setId(iId);

        // Animar
        if (iId == getLastSelId()) {
            // The selected position keeps its highlight and enlarged picture when its cell is
            // rebuilt during scrolling or invalidation.
            setViewSel(ll, null, false);
        } else {
            // Clears any selection animation left on a reused cell.
            viewObjectImage.setAnimation(null);
        }

        // Seta a imagem
        _afvCatalogoImgCache.setImageView(viewObjectImage, position);

        // Click
        llWb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the picture holder go to onCellClick with the whole cell view, so
                // selection and listener calls match the grid's own item listener.
                if (AfvImgCatalog.this.isInEditMode() == false) {
                    onCellClick(null, ll, position, 0, false);
                }

            }
        });

        llWb.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (AfvImgCatalog.this.isInEditMode() == false) {
                    onCellClick(null, ll, position, 0, true);
                }

                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        });

        return ll;
    }

    /**
     * Returns a Bitmap for any drawable; makeErrorImg uses it to save a custom not-found drawable
     * as the placeholder file.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        final Bitmap resultBitmap;
        if (drawable instanceof BitmapDrawable) {
            resultBitmap = Bitmap.createBitmap(((BitmapDrawable) drawable).getBitmap());
        } else {
            int width = drawable.getIntrinsicWidth();
            // Drawables without an intrinsic size, such as a ColorDrawable reporting -1, are drawn
            // into a 1 by 1 bitmap instead of failing on a zero size.
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(resultBitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return resultBitmap;
    }

    /**
     * The overlay holds at most the listener's view. Its current first child is passed in; a
     * returned view is added only when the overlay was empty, and a null return clears an overlay
     * that had content.
     */
    private void callCellDrawListener(int position, RelativeLayout rl) {
        if (_catalogListener != null) {
            final int iChildCount = rl.getChildCount();
            final View v = iChildCount > 0 ? rl.getChildAt(0) : null;
            final View v1 = _catalogListener.onImgCatalogCellDraw(position, v);
            if (v == null) {
                // When both the existing child and the returned view are non-null nothing is
                // added, so the listener is expected to update the passed view itself.
                if (v1 != null) {
                    if (v1.getLayoutParams() != null) {
                        rl.addView(v1, v1.getLayoutParams());
                    } else {
                        rl.addView(v1);
                    }
                }
            } else if (v1 == null) {
                rl.removeAllViews();
            }
        }
    }

    /**
     * Only a long click can return true, meaning the listener has handled it; a plain click, or no
     * listener, yields false.
     */
    private boolean callCellClickListener(int position, boolean longClick) {
        if (_catalogListener != null) {
            if (longClick) {
                return _catalogListener.onImgCatalogItemLongClick(position);
            } else {
                _catalogListener.onImgCatalogItemClick(position);
            }
        }
        return false;
    }

    /**
     * Builds the cell tree that getView and setViewSel read by child index: a LinearLayout holding
     * a RelativeLayout whose child 0 is the picture holder and child 1 the overlay.
     */
    private LinearLayout createCell() {
        LinearLayout ll = new LinearLayout(getContext());

        RelativeLayout rl3 = new RelativeLayout(getContext()); // Img Base
        RelativeLayout rl2 = new RelativeLayout(getContext());
        RelativeLayout rl = new RelativeLayout(getContext());

        // img base
        RelativeLayout.LayoutParams lpImgv = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lpImgv.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpImgv.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The picture view type is fixed when the cell is built, since newFotoView reads the
        // static switch only here.
        rl3.addView(newFotoView(getContext()));

        // Landscape cells get 15 percent more bottom padding; 50 pixels becomes 57 after the int
        // cast drops the fraction.
        if (_orientation == Configuration.ORIENTATION_PORTRAIT)
            rl3.setPadding(6, 4, 6, _iPaddingBottomForImg);
        else
            rl3.setPadding(6, 4, 6, (int) Math.abs(_iPaddingBottomForImg * 1.15));

        rl.addView(rl3, lpImgv);
        rl.addView(rl2, lp2);

        // Lets the cell's children draw outside its bounds and padding.
        ll.setClipChildren(false);
        ll.setClipToPadding(false);
        ll.addView(rl, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        return ll;
    }

    /**
     * Position 0 gives 0x7F050000 | 255 and position 3 gives 0x7F050000 | 258; the constant high
     * bits keep every id non-zero.
     */
    private int makeGridViewId(int position) {
        return 0x7F050000 | (255 + position);
    }

    /**
     * Runs only when the original exists and the thumbnail is missing or recreation is asked. Any
     * exception is logged rather than thrown, so callers still add the entry.
     */
    private void createMiniature(File fileNameImage, File fileNameImageMiniature, boolean recreateMiniature) {
        try {
            if (fileNameImage.exists() && (recreateMiniature || !fileNameImageMiniature.exists())) {
                BitmapFactory.Options bmpSize = AfvSampledBitmapMgr.decodeInfoFromFile(fileNameImage.getAbsolutePath());
                if ((bmpSize != null) && (bmpSize.outHeight > 0) && (bmpSize.outWidth > 0)) {
                    // Keeps the tighter of the two display-to-image ratios times the percentage. A
                    // 4000 by 3000 image on a 1080 by 1920 display at 30 gives min(0.64 × 0.3,
                    // 0.27 × 0.3) = 0.081, which is passed to createAndSaveThumbnail.
                    final float fPerc = Math.min(((Float.valueOf(Util.getDisplayHeight()) / Float.valueOf(bmpSize.outHeight)) * (_fCompressionRatio / 100)), ((Float.valueOf(Util.getDisplayWidth()) / Float.valueOf(bmpSize.outWidth)) * (_fCompressionRatio / 100)));
                    AfvThumbnailMgr.createAndSaveThumbnail(fileNameImage.getAbsolutePath(), fileNameImageMiniature.getAbsolutePath(), fPerc);
                }
            }
        } catch (RuntimeException ex) {
            Sys.addLog(ex);
        } catch (Exception e) {
            Sys.addLog(e);
        }
    }

    private void init() {
        // In a layout editor preview none of the grid, adapter or cache is created; only the
        // background below is set.
        if (this.isInEditMode() == false) {
            _adapter = new ImageAdapater(this);

            _gvGridView = new GridView(getContext());
            _gvGridView.setAdapter(_adapter);
            // Five pixels of spacing between rows and columns, on top of the holder padding set in
            // createCell.
            _gvGridView.setVerticalSpacing(5);
            _gvGridView.setHorizontalSpacing(5);

            // ++ Listeners

            _gvGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Item clicks from the grid take the same path as clicks on the picture holder
                    // in getView.
                    onCellClick(parent, v, position, id, false);
                }
            });

            // long click
            _gvGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    onCellClick(parent, v, position, id, true);
                    // Consumes the long press so the grid does not also report an item click.
                    return true;
                }
            });

            addView(_gvGridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // setTempDir creates the "mini" directory under dataDir plus the current complement.
            // The next lines then point _strCatalogTempDir at dataDir/temp (created here) and
            // _complementoDiretorio at the package, until setTempDir or setDirFotoParaMiniatura
            // is called again.
            setTempDir(getContext().getApplicationContext().getApplicationInfo().dataDir);
            _strCatalogTempDir = getContext().getApplicationInfo().dataDir + File.separator + "temp";
            new File(_strCatalogTempDir).mkdirs();
            _complementoDiretorio = getContext().getApplicationInfo().packageName;
            // The cache gets the thumbnail list itself, not a copy, so placeholder paths it stores
            // show up in the next comparison in invalidateGridView.
            _afvCatalogoImgCache = new AfvImgCatalogCache(_arrImgsMini, this);
        }

        // Set outside the edit-mode check so a preview also shows the background.
        setBackgroundColor(0xFFEEEEEE);
    }

    private void setLastSelId(int id) {
        _iLastGridViewSelection = id;
    }

    private int getLastSelId() {
        return _iLastGridViewSelection;
    }

    /**
     * Moves the highlight from the previous cell to v and records v's id. A long click then opens
     * the viewer over the originals unless the listener returns true; a plain click only notifies
     * the listener.
     */
    private void onCellClick(AdapterView<?> parent, View v, final int position, long id, boolean longClick) {
        final LinearLayout ll1 = (LinearLayout) v;
        // The previous cell can be missing, for example when it scrolled out and its view was
        // reused, so setViewSel accepts a null last view.
        final LinearLayout ll2 = getLastSelId() != 0 ? (LinearLayout) _gvGridView.findViewById(getLastSelId()) : null;

        setViewSel(ll1, ll2, true);

        // v must be a cell from getView, since its id is what getView compares to decide which
        // cell stays highlighted.
        setLastSelId(v.getId());

        if (longClick) {
            // Caixa para exibição das imagens
            _gvGridView.setSelection(position);

            // The viewer opens only when no listener handled the long press.
            if (callCellClickListener(position, longClick) == false) {
                // The dialog gets _arrImgs and the clicked position, so the viewer shows the
                // originals matching the thumbnail that was long-pressed.
                final Dialog dlg = _isEnableAfvExpandedImgCatalogV2 ? new AfvExpandedImgCatalogEx(getContext(), _arrImgs, position, _expandedCatalogListener) : new AfvExpandedImgCatalogOld(getContext(), _arrImgs, position, _expandedCatalogListener);
                // When the viewer closes the grid is invalidated, and the expanded listener gets
                // the dialog's focused view.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        invalidate();
                        if (_expandedCatalogListener != null) {
                            _expandedCatalogListener.onExpandedCatalogClosed(dlg.getCurrentFocus());
                        }
                    }
                });

                dlg.show();
            }
        } else {
            callCellClickListener(position, longClick);
        }
    }

    /**
     * Scales the new cell's picture up 5 percent around its center and shrinks the previous one
     * back; fillAfter keeps the enlarged size after the 500 millisecond animation ends.
     */
    private void setViewSel(View curr, View last, boolean animate) {
        Animation animImgv1 = new ScaleAnimation(1, 1.05f, 1, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Animation animImgv2 = new ScaleAnimation(1.05f, 1, 1.05f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animImgv1.setDuration(500);
        animImgv1.setFillAfter(true);
        animImgv1.setInterpolator(_interpImgAnim);

        animImgv2.setDuration(500);
        animImgv2.setFillAfter(true);
        animImgv2.setInterpolator(_interpImgAnim);

        final LinearLayout llCurr = (LinearLayout) curr;
        final RelativeLayout llweb = (RelativeLayout) ((RelativeLayout) llCurr.getChildAt(0)).getChildAt(0);

        final View imgvCurr = llweb.getChildAt(0);

        final LinearLayout llLast = (LinearLayout) last;

        // Walks the same child indexes as createCell; null when no previous cell was found.
        final View imgvLast = llLast != null ? ((RelativeLayout) ((RelativeLayout) llLast.getChildAt(0)).getChildAt(0)).getChildAt(0) : null;

        if (imgvLast != null) {
            llLast.setBackgroundColor(NORMAL_COLOR);
            imgvLast.startAnimation(animImgv2);
        }

        llCurr.setBackgroundColor(SEL_COLOR);
        imgvCurr.startAnimation(animImgv1);

    }

    /**
     * Resets the column count when it changes and hands the adapter a fresh copy of the thumbnail
     * list when any entry differs.
     */
    private void invalidateGridView() {
        if (this.isInEditMode() == false) {
            final int measureWidth = getMeasuredWidth();
            // Skipped before the first measure, in edit mode, and when the grid does not exist
            // yet.
            if ((_gvGridView != null) && (measureWidth > 0) && (_iWImgs != 0)) {
                // A measured width of 1000 with three per row gives _iWImgs 333, and 1000 / 333
                // gives 3 columns again.
                final long measuredResult = measureWidth / _iWImgs;

                if (_lastMeasureResult != measuredResult) {
                    _gvGridView.setNumColumns((int) measuredResult);
                    _lastMeasureResult = measuredResult;
                }

                _gvGridView.invalidateViews();
                _gvGridView.invalidate();

                // The element loop runs only when the sizes already match, so the shorter-list
                // bound equals both sizes.
                boolean isSameValues = _arrImgsMini.size() == _adapter.getArrayImageAdapter().size();

                if (isSameValues) {
                    final int sizeOfTheShortestList = Math.min(_arrImgsMini.size(), _adapter.getArrayImageAdapter().size());

                    for (int i = 0; i < sizeOfTheShortestList; i++) {
                        if (StringUtils.equals(_arrImgsMini.get(i), _adapter.getArrayImageAdapter().get(i)) == false) {
                            isSameValues = false;
                            break;
                        }
                    }
                }

                // The adapter holds its own copy, so additions, removals and placeholder
                // substitutions reach the grid only through this copy.
                if (isSameValues == false) {
                    _adapter.setImgsArray(_arrImgsMini);
                    _adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Owns a copy of the thumbnail list and hands view creation back to the outer catalog's
     * getView.
     */
    private static class ImageAdapater extends BaseAdapter {
        private AfvImgCatalog _afvImgCatalog = null;
        private final ArrayList<String> _arrImgs = new ArrayList<String>();

        /**
         * Copies the entries, so later changes to the source list do not reach the grid until the
         * next invalidateGridView.
         */
        public void setImgsArray(ArrayList<String> imgs) {
            _arrImgs.clear();
            _arrImgs.addAll(imgs);
        }

        public ImageAdapater(AfvImgCatalog catalog) {
            _afvImgCatalog = catalog;
        }

        /**
         * Returns the internal list itself, which invalidateGridView compares against the
         * catalog's thumbnail list.
         */
        public ArrayList<String> getArrayImageAdapter() {
            return _arrImgs;
        }

        @Override
        public int getCount() {
            return _arrImgs.size();
        }

        @Override
        public Object getItem(int position) {
            return _arrImgs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, matching the position-based cell ids from
            // makeGridViewId.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return _afvImgCatalog.getView(position, convertView, parent);
        }
    }

    /**
     * Older viewer: a ViewSwitcher with two pages that swap on horizontal flings, plus a
     * long-press overlay with a zoomable picture that Back removes before it closes the dialog.
     */
    private static class AfvExpandedImgCatalogOld extends Dialog implements ViewSwitcher.ViewFactory, GestureDetector.OnGestureListener, AfvImgNotFoundCatalogListener {
        /**
         * Both limits must be exceeded for a fling to switch pictures: speed in pixels per second
         * and horizontal travel in pixels.
         */
        private static final int SWIPE_MIN_VELOCITY = 100;
        private static final int SWIPE_MIN_DISTANCE = 100;

        private final RelativeLayout _rlParent;
        private final ViewSwitcher _vsSwitcher;
        private final List<String> _arrayImgs;
        private final GestureDetector _gdGestureDetector;
        private final View _objectViewImg1;
        private final View _objectViewImg2;
        /**
         * Index into _arrayImgs of the picture on screen; previousPosition and nextPosition wrap
         * it at both ends.
         */
        private int _iCurrSel;
        /**
         * Zoomable overlay added by onLongPress; while it is non-null, Back removes overlays
         * instead of closing.
         */
        private View _fotoView;
        private final LinearInterpolator _liInterpolator;
        /**
         * A separate cache over the list given to the dialog, so placeholder paths it writes
         * replace entries in that list.
         */
        private final AfvImgCatalogCache _afvCacheImagem;
        private final AfvExpandedImgCatalogListener _expandedImgCatalogListener;

        private FrameLayout.LayoutParams getFrameLayoutParams() {
            FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            frameLayoutParam.gravity = Gravity.CENTER;
            return frameLayoutParam;
        }

        private RelativeLayout.LayoutParams getRelativeLayoutParams() {
            RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            relativeLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            return relativeLayout;
        }

        /**
         * The window format comes from the static value set through setPixelFormatForImgExtended.
         */
        public AfvExpandedImgCatalogOld(Context context, List<String> arrImgs, int sel, AfvExpandedImgCatalogListener listener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            getWindow().setFormat(_PixelModeForImgExtended);

            _expandedImgCatalogListener = listener;
            _iCurrSel = sel;
            _arrayImgs = arrImgs;
            _gdGestureDetector = new GestureDetector(context, this);

            _liInterpolator = new LinearInterpolator();
            _afvCacheImagem = new AfvImgCatalogCache(_arrayImgs, this);
            _fotoView = null;
            _objectViewImg1 = AfvImgCatalog.newFotoView(getContext());

            _objectViewImg2 = AfvImgCatalog.newFotoView(getContext());

            _objectViewImg1.setLayoutParams(getFrameLayoutParams());
            _objectViewImg2.setLayoutParams(getFrameLayoutParams());
            _objectViewImg1.setPadding(0, 0, 0, 0);

            if (_objectViewImg1 instanceof AfvWebView) {
                ((AfvWebView) _objectViewImg1).setInitialScale(100);
                ((AfvWebView) _objectViewImg1).getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            }

            _objectViewImg2.setPadding(0, 0, 0, 0);

            if (_objectViewImg2 instanceof AfvWebView) {
                ((AfvWebView) _objectViewImg2).setInitialScale(100);
                ((AfvWebView) _objectViewImg2).getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            }

            _vsSwitcher = new ViewSwitcher(getContext());
            // ViewSwitcher.setFactory calls makeView twice at once, so both pages exist before the
            // switcher is added to the parent.
            _vsSwitcher.setFactory(this);
            _vsSwitcher.setLayoutParams(getRelativeLayoutParams());

            _rlParent = new RelativeLayout(getContext());
            _rlParent.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            _rlParent.setBackgroundColor(0xDDFFFFFF);
            _rlParent.addView(_vsSwitcher);

            // The layout animation plays on the parent's children: they fade in, grow from zero
            // and slide from half their size offset over 200 milliseconds.
            ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0, 1, .5f, .5f);
            AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
            TranslateAnimation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);

            AnimationSet animSet = new AnimationSet(true);
            animSet.addAnimation(alphaAnim);
            animSet.addAnimation(scaleAnim);
            animSet.addAnimation(transAnim);
            animSet.setInterpolator(_liInterpolator);
            animSet.setDuration(200);

            LayoutAnimationController lac = new LayoutAnimationController(animSet);
            _rlParent.setLayoutAnimation(lac);

            setContentView(_rlParent);

            // The whole parent also fades in over 500 milliseconds when the dialog is built.
            startAlphaAnimation(_rlParent, 0, 1, 500);

        }

        /**
         * Without an overlay, fades the dialog out over 300 milliseconds and dismisses it when the
         * fade ends; with one, removes every view stacked above the switcher.
         */
        @Override
        public void onBackPressed() {
            if (_fotoView == null) {
                AlphaAnimation alphaAnim2 = startAlphaAnimation(_rlParent, 1, 0, 300);
                alphaAnim2.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AfvExpandedImgCatalogOld.this.dismiss();
                    }
                });
            } else {
                // Walks down from the last child and stops at the switcher, so only views added
                // after it, such as long-press overlays, are faded.
                for (int iCount = _rlParent.getChildCount() - 1; _rlParent.getChildAt(iCount) != _vsSwitcher; iCount--) {
                    View v = _rlParent.getChildAt(iCount);

                    AlphaAnimation alphaAnim = startAlphaAnimation(v, 1, 0, 300);
                    alphaAnim.setFillAfter(true);

                    alphaAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Each finished fade removes the current last child once the queue is
                            // idle, so one removal runs per faded view; returning false
                            // unregisters the handler.
                            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                                public boolean queueIdle() {
                                    _rlParent.removeViewAt(_rlParent.getChildCount() - 1);
                                    return false; // one shot
                                }
                            });
                        }
                    });
                }

                // Cleared at once, so a second Back closes the dialog even while overlays are
                // still fading.
                _fotoView = null;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches go to the gesture detector first; the gesture methods return false, so
            // default dialog handling still runs.
            _gdGestureDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }

        /**
         * The first call fills page 0 with the first picture view and draws the listener overlay;
         * the second fills page 1, whose overlay is drawn later by switchImage.
         */
        @Override
        public View makeView() {
            int iCurr = _vsSwitcher.getChildCount();
            RelativeLayout rl = new RelativeLayout(getContext());
            rl.setLayoutParams(getFrameLayoutParams());

            RelativeLayout.LayoutParams lp = getRelativeLayoutParams();
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);

            if (iCurr == 0) {
                _afvCacheImagem.setImageView(_objectViewImg1, _iCurrSel);
                _objectViewImg1.setLayoutParams(lp);

                rl.addView(_objectViewImg1, lp);

                callExpandedCatalogImgDrawListener(rl);
                return rl;
            } else {
                _afvCacheImagem.setImageView(_objectViewImg2, _iCurrSel);
                _objectViewImg2.setLayoutParams(lp);

                rl.addView(_objectViewImg2, lp);
                return rl;
            }
        }

        /**
         * Unused gesture events return false so the touch is not consumed.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            _fotoView = AfvImgCatalog.newFotoView(getContext());
            _afvCacheImagem.setImageViewExpandable(_fotoView, _iCurrSel, true);
            startAlphaAnimation(_fotoView, 0, 1, 400);
            _rlParent.addView(_fotoView, getRelativeLayoutParams());
        }

        /**
         * Only horizontal movement is checked. A fling from x 400 to x 250 at 300 pixels per
         * second passes both limits and, moving left, calls previousView.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if ((e1 != null) && (e2 != null)) {
                final float ev1X = e1.getX();
                final float ev2X = e2.getX();

                final float xdistance = Math.abs(ev1X - ev2X);
                final float xvelocity = Math.abs(velocityX);

                if ((xvelocity > SWIPE_MIN_VELOCITY) && (xdistance > SWIPE_MIN_DISTANCE)) {
                    // A leftward fling calls previousView, which moves forward in the list; a
                    // rightward one calls nextView, which moves back.
                    if (ev1X > ev2X) {
                        previousView();
                    } else {
                        nextView();
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * Starts the fade on v and returns it so callers can add a listener or fillAfter.
         */
        private AlphaAnimation startAlphaAnimation(View v, float from, float to, int duration) {
            AlphaAnimation alphaAnim = new AlphaAnimation(from, to);
            alphaAnim.setDuration(duration);
            alphaAnim.setInterpolator(_liInterpolator);
            v.startAnimation(alphaAnim);

            return alphaAnim;
        }

        /**
         * Loads the picture into the hidden page before the switch, then slides the new page in
         * from the right while the old one leaves to the left.
         */
        private void previousView() {
            previousPosition();
            switchImage();

            AnimationSet animSet1 = new AnimationSet(true);
            AlphaAnimation alphaAnim1 = new AlphaAnimation(0, 1);
            TranslateAnimation transAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            animSet1.addAnimation(alphaAnim1);
            animSet1.addAnimation(transAnim1);
            animSet1.setInterpolator(_liInterpolator);
            animSet1.setDuration(500);

            AnimationSet animSet2 = new AnimationSet(true);
            AlphaAnimation alphaAnim2 = new AlphaAnimation(1, 0);
            TranslateAnimation transAnim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            animSet2.addAnimation(alphaAnim2);
            animSet2.addAnimation(transAnim2);
            animSet2.setInterpolator(_liInterpolator);
            animSet2.setDuration(500);

            _vsSwitcher.setInAnimation(animSet1);
            _vsSwitcher.setOutAnimation(animSet2);

            // The switch runs once the message queue is idle, after the gesture has been handled;
            // returning false runs it only once.
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                public boolean queueIdle() {
                    _vsSwitcher.showPrevious();
                    return false; // one shot
                }
            });
        }

        /**
         * Same as previousView with the slide directions reversed: the new page enters from the
         * left and the old one leaves to the right.
         */
        private void nextView() {
            nextPosition();
            switchImage();

            AnimationSet animSet1 = new AnimationSet(true);
            AlphaAnimation alphaAnim1 = new AlphaAnimation(0, 1);
            TranslateAnimation transAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            animSet1.addAnimation(alphaAnim1);
            animSet1.addAnimation(transAnim1);
            animSet1.setInterpolator(_liInterpolator);
            animSet1.setDuration(500);

            AnimationSet animSet2 = new AnimationSet(true);
            AlphaAnimation alphaAnim2 = new AlphaAnimation(1, 0);
            TranslateAnimation transAnim2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
            animSet2.addAnimation(alphaAnim2);
            animSet2.addAnimation(transAnim2);
            animSet2.setInterpolator(_liInterpolator);
            animSet2.setDuration(500);

            _vsSwitcher.setInAnimation(animSet1);
            _vsSwitcher.setOutAnimation(animSet2);

            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                public boolean queueIdle() {
                    _vsSwitcher.showNext();
                    return false; // one shot
                }
            });
        }

        /**
         * Steps forward; with 5 images, index 4 wraps to 0.
         */
        private void previousPosition() {
            _iCurrSel++;

            if (_iCurrSel == _arrayImgs.size()) {
                _iCurrSel = 0;
            }
        }

        /**
         * Steps back; index 0 wraps to the last index, so 5 images give 4.
         */
        private void nextPosition() {
            _iCurrSel--;

            if (_iCurrSel < 0) {
                _iCurrSel = _arrayImgs.size() - 1;
            }
        }

        /**
         * Must run before the switcher flips: it reads the page still on screen and loads the
         * other one, page 1 holding the second picture view and page 0 the first.
         */
        private void switchImage() {
            int iCurr = _vsSwitcher.getDisplayedChild();

            setLoadImage(iCurr);

            if (_expandedImgCatalogListener != null) {
                RelativeLayout rl;

                if (iCurr == 0)
                    rl = (RelativeLayout) _objectViewImg2.getParent();
                else
                    rl = (RelativeLayout) _objectViewImg1.getParent();

                // The overlay is redrawn on the page about to be shown, so the listener sees the
                // new index.
                callExpandedCatalogImgDrawListener(rl);
            }
        }

        private void setLoadImage(int iCurr) {
            if (iCurr == 0) {
                _afvCacheImagem.setImageView(_objectViewImg2, _iCurrSel);
            } else {
                _afvCacheImagem.setImageView(_objectViewImg1, _iCurrSel);
            }
        }

        /**
         * Child 0 of a page is the picture and child 1 the overlay. A returned view is reported
         * through onExpandedCatalogPageFocus, added when the page had no overlay, and an existing
         * overlay is removed when null comes back.
         */
        private void callExpandedCatalogImgDrawListener(RelativeLayout rl) {
            if (_expandedImgCatalogListener != null) {
                int iChildCount = rl.getChildCount();
                // getChildAt returns null when the page has only the picture, which is how v1
                // tells that no overlay exists yet.
                View v1 = rl.getChildAt(1);

                View v2 = _expandedImgCatalogListener.onExpandedCatalogImgDraw(_iCurrSel, iChildCount > 1 ? v1 : null, getCurrentFocus());
                if (v2 != null) {
                    _expandedImgCatalogListener.onExpandedCatalogPageFocus(_iCurrSel, v2);
                }

                if (v1 == null) {
                    if (v2 != null) {
                        if (v2.getLayoutParams() != null) {
                            rl.addView(v2, v2.getLayoutParams());
                        } else {
                            rl.addView(v2);
                        }
                    }
                } else if (v2 == null) {
                    rl.removeViewAt(1);
                }
            }
        }

        /**
         * Supplies the static not-found drawable to this dialog's cache.
         */
        @Override
        public Drawable getDefaultNotFoundImg() {
            return _dwDefaultNotFoundImg;
        }
    }

    /**
     * Newer viewer: one ViewPager page per image, with listener overlays, focus callbacks and a
     * nested single-image viewer opened by long-pressing an overlay.
     */
    private static class AfvExpandedImgCatalogEx extends Dialog implements AfvImgNotFoundCatalogListener {
        private final ViewPager _vpMain;
        private final List<String> _arrayImagens;
        private final AfvImgCatalogCache _afvImagemCache;
        private final AfvExpandedImgCatalogListener _expandedImgCatalogListener;

        public AfvExpandedImgCatalogEx(Context context, List<String> arrayImagens, int posicaoSelecionada, AfvExpandedImgCatalogListener listener) {
            // An opaque light theme in ImageView mode and a translucent one for web views; the
            // static pixel format is not applied here.
            super(context, _isEnabledLoadImageView ? android.R.style.Theme_Light_NoTitleBar_Fullscreen : android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

            _expandedImgCatalogListener = listener;
            _arrayImagens = arrayImagens;
            // A separate cache over the list it was given, so placeholder paths replace entries in
            // that caller's list.
            _afvImagemCache = new AfvImgCatalogCache(_arrayImagens, this);

            // Conteúdo principal da janela de dialogo
            _vpMain = new ViewPager(context);
            _vpMain.setAdapter(new AfvExpandedImgCatalogAdapter());
            _vpMain.addOnPageChangeListener(getOnPageChangeListener());

            setContentView(_vpMain);
            // The pager and adapter must exist before the position is set, which is why this runs
            // last.
            setCurrentItem(posicaoSelecionada, _arrayImagens.size());
        }

        public AfvExpandedImgCatalogEx(Context context, List<String> arrayImagens) {
            // Used for the nested viewer, which has no listener, so its pages get the zoomable
            // picture setup.
            this(context, arrayImagens, 0, null);
        }

        @Override
        public void onBackPressed() {
            if (_vpMain != null) { // limpa o foco da imagem
                // Taking focus onto the pager removes it from the picture or overlay before
                // dismissing.
                _vpMain.requestFocus();
            }

            dismiss();
        }

        /**
         * Clears only the cached paths and HTML; the list and any placeholder files stay.
         */
        public void clearImageCatalogCache() {
            _afvImagemCache.clearHashMaps();
        }

        private void setCurrentItem(int iCurrSel, int arraySize) {
            // define a posição atual
            _vpMain.setCurrentItem(iCurrSel < 0 || iCurrSel >= arraySize ? 0 : iCurrSel, false);
        }

        /**
         * Reports page focus to the listener once for the first page shown and then for each newly
         * selected page.
         */
        private ViewPager.OnPageChangeListener getOnPageChangeListener() {
            return new ViewPager.OnPageChangeListener() {
                // True from drag to settling until settling turns idle, so the first-page report
                // is not taken during a user swipe.
                private boolean userScrollChange = false;
                private int previousState = -1;
                // Stays true until the first onPageScrolled outside a user swipe; until then
                // onPageSelected sends no report.
                private boolean onCreatePage = true;

                @Override
                public void onPageSelected(int position) {
                    if (!onCreatePage) {
                        setCatalogPageFocus(position);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (!userScrollChange && onCreatePage) {
                        setCatalogPageFocus(position);
                        onCreatePage = false;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Only the drag then settle sequence counts as a user swipe; previousState
                    // keeps the last state for this check.
                    if (previousState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
                        userScrollChange = true;
                    } else if (previousState == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE) {
                        userScrollChange = false;
                    }
                    previousState = state;
                }

                // Takes focus onto the pager if needed, then finds the page through the tag set in
                // getView.
                private void setCatalogPageFocus(int position) {
                    if (!_vpMain.isFocused()) {
                        _vpMain.requestFocus();
                    }

                    if (_expandedImgCatalogListener != null) {
                        // Position 2 builds "2-2", the same tag getView gives that page; the
                        // lookup yields null for a page the pager has not created.
                        _expandedImgCatalogListener.onExpandedCatalogPageFocus(position, _vpMain.findViewWithTag(String.valueOf(position + "-" + position)));
                    }
                }
            };
        }

        private RelativeLayout.LayoutParams getRelativeLayoutParams() {
            RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            relativeLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            return relativeLayout;
        }

        /**
         * Builds one page: a base layout with the picture view, an optional listener overlay on
         * top, and a tag that setCatalogPageFocus can find.
         */
        private View getView(int position, Context context) {
            RelativeLayout relativeLayoutBase = new RelativeLayout(context);
            relativeLayoutBase.setLayoutParams(getRelativeLayoutParams());

            View produtoFoto = AfvImgCatalog.newFotoView(context);
            setImageView(produtoFoto, position);
            produtoFoto.setLayoutParams(getRelativeLayoutParams());

            relativeLayoutBase.addView(produtoFoto);

            if (_expandedImgCatalogListener != null) {
                // The listener gets null as the current view and the base layout as the container,
                // so each page asks for a fresh overlay.
                View frontLayout = _expandedImgCatalogListener.onExpandedCatalogImgDraw(position, null, relativeLayoutBase);
                if (frontLayout != null) {
                    // Long-pressing the overlay opens the nested viewer; without an overlay no
                    // long-press handler is added.
                    frontLayout.setOnLongClickListener(getOnLongClickListener());
                    relativeLayoutBase.addView(frontLayout);
                }
            }
            relativeLayoutBase.setTag(String.valueOf(position + "-" + position));
            return relativeLayoutBase;
        }

        private View.OnLongClickListener getOnLongClickListener() {
            return new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // -1 when the pager is missing, which getOnlyItemOnArray turns into an empty
                    // list, so no dialog opens.
                    List<String> arrayProduto = getOnlyItemOnArray(_vpMain != null ? _vpMain.getCurrentItem() : -1);
                    if (arrayProduto != null && arrayProduto.size() > 0) {
                        // The nested viewer gets a one-item list, so its cache can only rewrite
                        // that copy, not this dialog's list.
                        final AfvExpandedImgCatalogEx dlg = new AfvExpandedImgCatalogEx(getContext(), arrayProduto);
                        dlg.setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Drops the nested viewer's cached entries once it is closed.
                                dlg.clearImageCatalogCache();
                            }
                        });
                        dlg.show();
                    }
                    // Returns false, leaving the long press unconsumed after the nested viewer is
                    // shown.
                    return false;
                }
            };
        }

        /**
         * Returns a new list with at most the current image; an out-of-range index gives an empty
         * list.
         */
        private List<String> getOnlyItemOnArray(int currentItem) {
            final ArrayList<String> arrayProduto = new ArrayList<String>();

            if (currentItem > -1 && currentItem < _arrayImagens.size()) {
                arrayProduto.add(_arrayImagens.get(currentItem));
            }

            return arrayProduto;
        }

        /**
         * With a listener, pages get the plain setup; without one they get the zoomable setup with
         * touch panning or web zoom.
         */
        public void setImageView(View view, int position) {
            if (_expandedImgCatalogListener != null) {
                _afvImagemCache.setImageView(view, position);
            } else {
                _afvImagemCache.setImageViewExpandable(view, position, true);
            }
        }

        /**
         * Page adapter over the dialog's list; pages are built by getView on demand and dropped on
         * destroy.
         */
        private class AfvExpandedImgCatalogAdapter extends PagerAdapter {

            @Override
            public int getCount() {
                // A null list shows no pages.
                return _arrayImagens != null ? _arrayImagens.size() : 0;
            }

            @Override
            public Object instantiateItem(View collection, int position) {
                // The page is added at index 0 and returned as its own key, which isViewFromObject
                // checks by identity.
                View view = getView(position, ((ViewPager) collection).getContext());
                ((ViewPager) collection).addView(view, 0);
                return view;
            }

            @Override
            public void destroyItem(View arg0, int arg1, Object arg2) {
                View v = (View) arg2;
                ((ViewPager) arg0).removeView(v);
                v = null;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // Matches by identity, since instantiateItem returns the page view itself.
                return arg0 == ((View) arg1);
            }

            @Override
            public Parcelable saveState() {
                // Nothing is saved, so the pager rebuilds pages from the list after a restore.
                return null;
            }
        }

        @Override
        public Drawable getDefaultNotFoundImg() {
            return _dwDefaultNotFoundImg;
        }
    }

    /**
     * Loads an image into a picture view by list position, caching per position the resolved path
     * for an ImageView or the generated HTML for a web view, and substituting a placeholder file
     * for missing paths.
     */
    public static class AfvImgCatalogCache {
        private final AfvImgNotFoundCatalogListener imgNotFoundListener;
        /**
         * Keyed by list position only, so clearHashMaps must be called whenever the list behind
         * the positions changes order or content.
         */
        private final SparseArray<String> mapCachePathOfFiles;
        private final List<String> arrayImages;
        /**
         * Fixed at construction. The main catalog's cache is built while its list is empty, so
         * this stays empty and placeholders go beside each missing file.
         */
        private final String pathDefaultOfImages;

        public AfvImgCatalogCache(List<String> arrImgs, AfvImgNotFoundCatalogListener imgNotFoundListener) {
            arrayImages = arrImgs;
            this.imgNotFoundListener = imgNotFoundListener;
            mapCachePathOfFiles = new SparseArray<String>();

            // Obs.: Concede puxar o caminho padrão para as imagens principais
            // Ao invés de descarregar o caminho das imagens principais com o indicado na classe
            // "AfvImgCatalog"
            pathDefaultOfImages = arrImgs != null && arrImgs.size() > 0 ? FileSystem.getPath(arrImgs.get(0)) : "";
        }

        public void clearHashMaps() {
            mapCachePathOfFiles.clear();
        }

        /**
         * With an empty default path, a missing /a/b/x.jpg uses /a/b as the placeholder directory.
         */
        private String getDefaultPathOfImage(File file) {
            return StringUtils.isEmpty(pathDefaultOfImages) ? file.getParent() : pathDefaultOfImages;
        }

        private Drawable getDefaultNotFoundImg() {
            // Null without a listener, which makes makeErrorImg draw its own placeholder.
            return imgNotFoundListener != null ? imgNotFoundListener.getDefaultNotFoundImg() : null;
        }

        /**
         * Writes or reuses a placeholder and stores its path in the list at the same index, so
         * later lookups of that position skip the missing file.
         */
        private File createErrorImageTemporary(int iCurrSel, File file) {
            if (iCurrSel > -1 && iCurrSel < arrayImages.size()) {
                final File f2 = makeErrorImg(getDefaultPathOfImage(file), getDefaultNotFoundImg());

                if (f2 != null) {
                    arrayImages.set(iCurrSel, f2.getAbsolutePath());
                }

                return f2;
            }
            return null;
        }

        /**
         * The placeholder is named error.jpg in the given directory, for example /a/b/error.jpg.
         * An existing one is reused and not redrawn, and the File is returned whether or not
         * writing succeeded.
         */
        private File makeErrorImg(String pathOfImages, Drawable notFoundImg) {
            final String strFName = pathOfImages + File.separator + "error.jpg";
            File f2 = new File(strFName);

            try {
                if (notFoundImg == null) {
                    if (!f2.exists()) {
                        // With no drawable, draws a 256 by 256 white square with a red 3 pixel
                        // border inset by 2 and both diagonals.
                        Bitmap bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                        Canvas cvs = new Canvas(bmp);
                        Path path1 = new Path();
                        Path path2 = new Path();
                        Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
                        
                        path1.addRect(2, 2, 254, 254, Path.Direction.CW);
                        path2.moveTo(0, 0);
                        path2.lineTo(256, 256);
                        path2.moveTo(0, 256);
                        path2.lineTo(256, 0);
                        
                        pnt.setStyle(Paint.Style.STROKE);
                        pnt.setStrokeWidth(3);
                        pnt.setColor(0xFF_FF_00_00);
                        
                        cvs.drawColor(Color.WHITE);
                        cvs.drawPath(path1, pnt);
                        cvs.drawPath(path2, pnt);
                        
                        // Saves only when the directory exists or can be created.
                        if (FileSystem.createDirRecursivety(f2.getParent())) {
                            AfvImgCatalog.createNoMediaFileFromPath(f2.getAbsolutePath());
                            AfvThumbnailMgr.saveBmpInPNG(bmp, f2.getAbsolutePath());
                        }
                    }
                } else if (!f2.exists() && FileSystem.createDirRecursivety(f2.getParent())) {
                    AfvImgCatalog.createNoMediaFileFromPath(f2.getAbsolutePath());
                    // A custom drawable is turned into a bitmap through drawableToBitmap before
                    // saving; the extra false argument goes to saveBmpInPNG.
                    AfvThumbnailMgr.saveBmpInPNG(drawableToBitmap(notFoundImg), f2.getAbsolutePath(), false);
                }
            } catch (Exception e) {
                Sys.addLog(e);
            }

            return f2;
        }

        public void setImageView(View view, int iCurrSel) {
            // Plain setup, as used by grid cells and pages that have a listener.
            setImageViewExpandable(view, iCurrSel, false);
        }

        /**
         * Resolves the position from the cache or the list, then configures the view; any
         * exception, including an index out of range, is logged and the view is left as it was.
         */
        private void setImageViewExpandable(View view, int iCurrSel, boolean isExpandableCatalog) {
            try {
                if (view instanceof ImageView) {
                    // In ImageView mode the cached value is an absolute file path.
                    String pathImage = mapCachePathOfFiles != null ? mapCachePathOfFiles.get(iCurrSel) : null;

                    if (pathImage == null || pathImage.length() == 0) {
                        File file = new File(arrayImages.get(iCurrSel));

                        if (!file.exists()) {
                            file = createErrorImageTemporary(iCurrSel, file);
                        }

                        pathImage = file.getAbsolutePath();
                        // Cached even when it points to a placeholder, so the original path is not
                        // checked again for this position.
                        mapCachePathOfFiles.put(iCurrSel, pathImage);
                    }

                    // The zoom listener is set for the expanded view and cleared otherwise, so a
                    // reused view loses a zoom listener from an earlier use.
                    view.setOnTouchListener(isExpandableCatalog ? getCustomTouchListenerForImageViewZoomInAndZoomOut() : null);
                    AfvLoadImage.getInstance().load(view.getContext(), (ImageView) view, pathImage);
                } else {
                    // In web view mode the same map holds a whole HTML page instead of a path.
                    String htmlCode = mapCachePathOfFiles != null ? mapCachePathOfFiles.get(iCurrSel) : null;

                    if (htmlCode == null || htmlCode.length() == 0) {
                        File file = new File(arrayImages.get(iCurrSel));

                        if (!file.exists()) {
                            file = createErrorImageTemporary(iCurrSel, file);
                        }

                        // The HTML style depends on isExpandableCatalog only the first time; later
                        // calls for the position reuse the cached page.
                        htmlCode = getHtmlCodeForWebView(file.getAbsolutePath(), isExpandableCatalog);
                        mapCachePathOfFiles.put(iCurrSel, htmlCode);
                    }

                    AfvWebView webView = (AfvWebView) view;

                    // Expanded pages start fully zoomed out with a wide viewport, overview mode
                    // and built-in zoom, so the user can zoom in.
                    if (isExpandableCatalog) {
                        webView.setInitialScale(1);
                        webView.setEnableTouchEvent();
                        webView.getSettings().setLoadWithOverviewMode(true);
                        webView.getSettings().setUseWideViewPort(true);
                        webView.getSettings().setBuiltInZoomControls(true);
                    } else {
                        // Grid cells turn off clicks, long clicks and scrolling on the web view.
                        webView.setClickable(false);
                        webView.setLongClickable(false);
                        webView.setScrollContainer(false);
                        webView.setVerticalScrollBarEnabled(false);
                        webView.setHorizontalScrollBarEnabled(false);
                    }

                    // Hardware layers from KitKat on, software layers below it.
                    setWebViewLayerType(webView);
                    setRenderPriority(webView.getSettings());
                    // The page is built in memory, loaded with a null base URL, and points at the
                    // image through a file: URL.
                    webView.loadDataWithBaseURL(null, htmlCode, "text/html", "utf-8", null);
                }

            } catch (Exception e) {
                Sys.addLog(e);
            }

        }

        /**
         * Each call returns a listener with its own matrices, so every view keeps its pan and zoom
         * apart from the others.
         */
        private View.OnTouchListener getCustomTouchListenerForImageViewZoomInAndZoomOut() {
            return new View.OnTouchListener() {
                // Variaveis puras para serem utilizadas somente dentro do listener.
                private final Matrix matrix = new Matrix();
                private final Matrix savedMatrix = new Matrix();
                private static final int NONE = 0;
                private static final int DRAG = 1;
                private static final int ZOOM = 2;
                // NONE, then DRAG after the first finger, ZOOM after a second finger far enough
                // away; any finger lifting returns to NONE.
                private int mode = NONE;
                private final PointF start = new PointF();
                private final PointF mid = new PointF();
                // Finger spacing at the start of a zoom; each move scales relative to it.
                private float oldDist = 1f;

                // Distance between the first two pointers: fingers at (0,0) and (30,40) are 50
                // pixels apart.
                private float spacing(MotionEvent event) {
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    return (float) Math.sqrt((x * x) + (y * y));
                }

                // Midpoint of the first two pointers, used as the zoom center.
                private void midPoint(PointF point, MotionEvent event) {
                    float x = event.getX(0) + event.getX(1);
                    float y = event.getY(0) + event.getY(1);
                    point.set(x / 2, y / 2);
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageView view = (ImageView) v;
                    // MATRIX is set on every touch so the matrix below controls the image
                    // placement.
                    view.setScaleType(ImageView.ScaleType.MATRIX);
                    float scale = 0f;

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // The saved matrix is the base that each move rebuilds from, so
                            // movements do not build up across events.
                            savedMatrix.set(matrix);
                            start.set(event.getX(), event.getY());
                            mode = DRAG;
                            break;
                        case MotionEvent.ACTION_UP:
                        // Lifting any finger ends both drag and zoom until a new touch starts.
                        case MotionEvent.ACTION_POINTER_UP:
                            mode = NONE;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (mode == DRAG) {
                                matrix.set(savedMatrix);
                                // Offsets by the total movement since the finger went down: from
                                // (100,100) to (130,90) shifts the saved matrix by (30,-10).
                                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                            } else if (mode == ZOOM) {
                                float newDist = spacing(event);

                                // Spacings of 5 pixels or less are ignored so a near-zero distance
                                // does not produce an extreme scale.
                                if (newDist > 5f) {
                                    matrix.set(savedMatrix);
                                    // Fingers that started 100 pixels apart and are now 150 apart
                                    // scale by 1.5 around the starting midpoint.
                                    scale = newDist / oldDist;
                                    matrix.postScale(scale, scale, mid.x, mid.y);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            oldDist = spacing(event);

                            // Zoom starts only when the two fingers are more than 5 pixels apart,
                            // which keeps oldDist from being near zero.
                            if (oldDist > 5f) {
                                savedMatrix.set(matrix);
                                midPoint(mid, event);
                                mode = ZOOM;
                            }
                            break;
                    }

                    // The matrix is applied after every event and all events are consumed, so the
                    // view gets no clicks while this listener is set.
                    view.setImageMatrix(matrix);
                    return true;
                }
            };
        }

        @SuppressWarnings("deprecation")
        private void setWebViewLayerType(AfvWebView webView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        /**
         * Any exception from the render priority call is logged and ignored.
         */
        private void setRenderPriority(WebSettings webSettings) {
            try {
                if (webSettings != null) {
                    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                }
            } catch (Exception e) {
                Sys.addLog(e);
            }
        }

        /**
         * The viewer-style page, used when the static switch is on or for expanded views, centers
         * the image as a background scaled to fit. The other page is a centered img limited to the
         * page size, with the path joined into a file URL as is.
         */
        private static String getHtmlCodeForWebView(String fileNameAndPath, boolean isExpandableCatalog) {
            return (_isEnableAfvExpandedImgCatalogV2 || isExpandableCatalog) ? "<html>"
                    + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\"/>"
                    + "<style type=\"text/css\">"
                    + ".container {"
                    + "\t\tposition: relative;"
                    + "\t\twidth: 100%;"
                    + "\t\theight: 100%;"
                    + "\t\tbackground: url(file:"
                    + fileNameAndPath
                    + ") no-repeat center;"
                    + "\t\tbackground-size: contain; "
                    + "       -webkit-background-size: contain; "
                    + "       -moz-background-size: contain; "
                    + "       -o-background-size: contain; "
                    + "\t\tmargin: 0 auto;"
                    + "\t\tz-index: 0;"
                    + "}"
                    + "</style>"
                    + "<body class=\"container\">"
                    + "</body>"
                    + "</html>" : "<html>"
                    + "\t<body>"
                    + "\t\t<div align=\"center\">"
                    + "\t\t\t<img src=\"file://" + fileNameAndPath + "\" style=max-height:100%; max-width:100%; align=\"middle\" />"
                    + "\t\t</div>\t"
                    + "\t</body>"
                    + "</html>";
        }
    }

    /**
     * Public entry point for showing the viewer without a grid; the static switch picks which
     * dialog it wraps.
     */
    public static class AfvExpandedImgCatalog {
        private final Dialog dialog;

        public AfvExpandedImgCatalog(Context context, ArrayList<String> arrayImagens) {
            this(context, arrayImagens, 0, null);
        }

        public AfvExpandedImgCatalog(Context context, ArrayList<String> arrayImagens, int posicaoSelecionada) {
            this(context, arrayImagens, posicaoSelecionada, null);
        }

        public AfvExpandedImgCatalog(Context context, final List<String> arrayImagens, int posicaoSelecionada, final AfvExpandedImgCatalogListener listener) {
            dialog = _isEnableAfvExpandedImgCatalogV2 ? new AfvExpandedImgCatalogEx(context, arrayImagens, posicaoSelecionada, listener) : new AfvExpandedImgCatalogOld(context, arrayImagens, posicaoSelecionada, listener);
            // The only dismiss handling is passing the dialog's focused view to the listener when
            // one is given.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInter) {
                    if (listener != null) {
                        listener.onExpandedCatalogClosed(dialog.getCurrentFocus());
                    }
                }
            });
        }

        /**
         * Shows the dialog built in the constructor; calling it again shows the same instance.
         */
        public void show() {
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Hooks for grid cells: drawing an overlay per cell and reacting to clicks and long clicks.
     */
    public static interface AfvImgCatalogListener {
        /**
         * Gets the overlay's current first child or null; returning null clears it, returning a
         * new view adds it only when none existed.
         */
        public View onImgCatalogCellDraw(int position, View cellView);

        public void onImgCatalogItemClick(int position);

        /**
         * Return true to keep the catalog from opening its own viewer for this long press.
         */
        public boolean onImgCatalogItemLongClick(int position);
    }

    /**
     * Hooks for the viewer dialogs: page overlays, focus changes and closing.
     */
    public static interface AfvExpandedImgCatalogListener {
        /**
         * The older viewer passes the page's current overlay or null and the dialog's focused
         * view; the newer one passes null and the page's base layout.
         */
        public View onExpandedCatalogImgDraw(int position, View currentView, View container);

        public void onExpandedCatalogClosed(View focusedView);

        /**
         * The older viewer calls it after each overlay draw that returns a view; the newer one
         * calls it with the tagged page, which may be null.
         */
        public void onExpandedCatalogPageFocus(int position, View pageView);
    }

    /* Utilizar a classe AfvPixelFormat */
    public static void setPixelFormatForImgExtended(AfvPixelFormat pixelFormat) {
        // Only older-style viewer dialogs created after this call use the new format.
        _PixelModeForImgExtended = pixelFormat.get();
    }

    /**
     * Restricts the viewer window format to these four PixelFormat constants.
     */
    public static enum AfvPixelFormat {
        TRANSPARENT(PixelFormat.TRANSPARENT),
        TRANSLUCENT(PixelFormat.TRANSLUCENT),
        RGB_888(PixelFormat.RGB_888),
        OPAQUE(PixelFormat.OPAQUE);

        private final int value;

        private AfvPixelFormat(int ivalue) {
            value = ivalue;
        }

        int get() {
            return value;
        }
    }

    /**
     * Deletes every .jpg under each directory, recursively, since no name filter is given. A path
     * that is not a directory counts as success, and the result is false only when a directory's
     * deletion threw.
     */
    public static boolean deleteAllImagesFromCatalog(String... variosDiretorios) {
        boolean retorno = true;
        if (variosDiretorios != null) {
            for (String diretorio : variosDiretorios) {
                final File filePath = new File(diretorio);
                // The call is evaluated before retorno, so every directory is processed even after
                // an earlier failure.
                retorno = deleteImagesFromCatalog((List<String>) null, filePath.isDirectory() ? filePath.getAbsolutePath() : null) && retorno;
            }
        }

        return retorno;
    }

    /**
     * Applies the File overload to each path; a null or non-directory path does nothing and counts
     * as success.
     */
    public static boolean deleteImagesFromCatalog(List<String> filesToExclude, String... variosDiretorios) {
        boolean retorno = true;
        if (variosDiretorios != null) {
            for (String diretorio : variosDiretorios) {
                // a null entry marks a path that is not a directory
                final File filePath = diretorio != null ? new File(diretorio) : null;
                retorno = deleteImagesFromCatalog(filePath != null && filePath.isDirectory() ? filePath : null, filesToExclude) && retorno;
            }
        }

        return retorno;
    }

    /**
     * Deletes .jpg files under the directory, recursively. A null list deletes them all; otherwise
     * only files whose upper-cased names match a list entry are deleted, and list entries must be
     * upper-case to match.
     */
    public static boolean deleteImagesFromCatalog(File diretorioRaiz, List<String> filesToExclude) {
        try {
            if (diretorioRaiz != null && diretorioRaiz.isDirectory()) {
                // FileUtils.listFiles with recursion true walks all subdirectories and keeps names
                // ending in ".jpg".
                final List<File> files = (List<File>) FileUtils.listFiles(diretorioRaiz, EXTENSION_OF_IMAGES, true);

                if (files != null) {
                    // Upper-cased once so it can be removed from the upper-cased names below.
                    final String prefixoMiniatura = getPrefixoArquivoDeMiniatura().toUpperCase(Locale.getDefault());

                    for (File file : files) {
                        boolean isDeleteFile = filesToExclude == null;

                        if (!isDeleteFile) {
                            final String nameFile = file.getName().toUpperCase(Locale.getDefault());
                            final String fullName = StringUtils.indexOfIgnoreCase(nameFile, prefixoMiniatura) != -1 ? StringUtils.remove(nameFile, prefixoMiniatura) : nameFile;
                            // For mini_prod_123.jpg the name becomes MINI_PROD_123.JPG, then
                            // PROD_123.JPG after removing the prefix; the file is deleted if the
                            // list holds PROD_123.JPG, or 123, the part of the base name PROD_123
                            // after the last separator.
                            isDeleteFile = filesToExclude.contains(fullName) || filesToExclude.contains(StringUtils.substringAfterLast(FilenameUtils.getBaseName(fullName), FILE_NAME_SEPARATOR));
                        }

                        if (isDeleteFile) {
                            // A file that cannot be deleted now is scheduled for deletion when the
                            // JVM exits and does not count as a failure.
                            if (!file.delete()) {
                                file.deleteOnExit();
                            }
                        }
                    }
                }
            }
            // True also when the directory is null or not a directory; only an exception gives
            // false.
            return true;
        } catch (Exception e) {
            Sys.addLog(e);
        }

        return false;
    }
}

/*
 * Exercises the library's catalog views and bitmap helpers under Robolectric with native graphics.
 * Each test writes real image files into a JUnit temporary folder, builds a catalog on the
 * activity made in setUp, shows it, and checks cells, listener callbacks, page reports and files
 * on disk. setUp must run first, because it resets two static switches of AfvImgCatalog and
 * registers the activity with Sys. The helpers all share that activity: show sets a view as its
 * content and idles the looper, draw forces a software draw, and waitFor polls for background
 * image loads that finish on the main looper.
 */
package aca.libs.ui;

import static aca.libs.ui.ScreenActivityTest.idle;
import static aca.libs.ui.ScreenActivityTest.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aca.libs.AfvSampledBitmapMgr;
import aca.libs.AfvThumbnailMgr;
import aca.libs.Sys;
import aca.libs.adapters.AfvPagerGalleryAdapter;
import aca.libs.listeners.AfvImgCatalog2ItemListener;
import aca.libs.listeners.AfvImgCatalog2Listener;
import aca.libs.listeners.AfvImgCatalog2OnPageChangeListener;
import aca.libs.listeners.AfvImgCatalog2ViewHolder;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCatalogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Both switches are static, so a value set by one test would carry into the next one in
		// the same JVM; setting them to false by reflection gives every test the same starting
		// state.
		for (String name : new String[] { "_isEnableAfvExpandedImgCatalogV2", "_isEnabledLoadImageView" }) {
			Field f = AfvImgCatalog.class.getDeclaredField(name);
			f.setAccessible(true);
			// Passing null as the target works only because the fields are static; a name that is
			// not declared throws NoSuchFieldException and fails setUp.
			f.set(null, false);
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Registered after setup(), so the activity handed to Sys has already been created and
		// resumed.
		Sys.setMainContext(activity);
	}

	/**
	 * Writes a w×h bitmap filled with one opaque colour to dir/name at quality 90 and returns the
	 * file. The extension plays no part in the format, so a call with PNG writes PNG data whatever
	 * the name is.
	 */
	private File jpeg(File dir, String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF3366CC);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(format, 90, out);
		}
		return f;
	}

	private View show(View v) {
		activity.setContentView(v);
		// idle() runs queued main-looper work, so layout and posted callbacks have happened before
		// the caller asserts.
		idle();
		return v;
	}

	/** The catalog marks itself laid out when it draws; Robolectric draws only on request. */
	private void draw() {
		View decor = activity.getWindow().getDecorView();
		// Draws into a throwaway bitmap of the decor's size. The decor must already have been laid
		// out by show, because a zero width or height makes createBitmap throw.
		decor.draw(new android.graphics.Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}

	/** Waits for work done on real threads (Glide, AsyncTask) that ends on the main looper. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Sets a 10 s wall-clock deadline. The condition is checked first, so one that is already
		// true returns without sleeping; after each failed check the loop asserts the deadline,
		// sleeps 20 ms and idles the looper so posted results can land.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	// ---------------------------------------------------------------- AfvImgCatalog

	@Test
	public void imgCatalogShowsThumbnailsSelectsAndOpensTheViewer() throws Exception {
		File dir = tmp.newFolder("fotos");
		jpeg(dir, "a.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
		jpeg(dir, "b.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
		final List<String> events = new ArrayList<>();
		AfvImgCatalog cat = new AfvImgCatalog(activity);
		// Two 400×300 JPEGs give two cells. The listener supplies an overlay view only for
		// position 0 and reuses convertView when one is given.
		cat.setImgCatalogListener(new AfvImgCatalog.AfvImgCatalogListener() {
			public View onImgCatalogCellDraw(int position, View convertView) {
				if (position != 0) return null;
				TextView t = convertView != null ? (TextView) convertView : new TextView(activity);
				t.setText("novo");
				return t;
			}
			public void onImgCatalogItemClick(int position) { events.add("click " + position); }
			public boolean onImgCatalogItemLongClick(int position) { events.add("long " + position); return false; }
		});
		cat.addImgs(dir.getPath(), false);
		show(cat);
		// A further pass through the looper after invalidate lets any work started by the redraw
		// finish before the checks.
		cat.invalidate();
		idle();

		// thumbnails written to the default folder, shown instead of the error image
		File mini = new File(activity.getApplicationInfo().dataDir, "temp/mini_a.jpg");
		// The thumbnail is expected under the app data directory's temp folder, named with a mini_
		// prefix, and narrower than the 400-pixel source.
		assertTrue(mini.isFile());
		BitmapFactory.Options o = AfvSampledBitmapMgr.decodeInfoFromFile(mini.getPath());
		assertTrue(o.outWidth > 0 && o.outWidth < 400);
		GridView grid = (GridView) cat.getChildAt(0);
		assertEquals(2, grid.getChildCount());
		// The test relies on this cell layout: the cell's first child holds the photo container at
		// index 0 and the overlay container at index 1, and the photo's first child is a WebView.
		LinearLayout cell0 = (LinearLayout) grid.getChildAt(0);
		RelativeLayout photo = (RelativeLayout) ((RelativeLayout) cell0.getChildAt(0)).getChildAt(0);
		RelativeLayout overlay = (RelativeLayout) ((RelativeLayout) cell0.getChildAt(0)).getChildAt(1);
		// The WebView shadow records the last loadDataWithBaseURL call. Its HTML should point at
		// the mini_ thumbnail, not at the error image.
		String html = shadowOf((android.webkit.WebView) photo.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("temp/mini_"));
		assertFalse(html.contains("error.jpg"));
		// Exactly one overlay child is expected: the TextView the listener returned for position
		// 0.
		assertEquals(1, overlay.getChildCount());

		// the cell reused for position 1: the listener gives no overlay, so the old one goes
		grid.getAdapter().getView(1, cell0, grid);
		assertEquals(0, overlay.getChildCount());
		// Rebinds position 0 into the same cell, so the clicks below act on the first item again.
		grid.getAdapter().getView(0, cell0, grid);

		// selection, then the full-screen viewer on a long press
		photo.performClick();
		assertEquals("[click 0]", events.toString());
		assertEquals(0xFF55B7FF, ((android.graphics.drawable.ColorDrawable) cell0.getBackground()).getColor());
		photo.performLongClick();
		idle();
		// ShadowDialog keeps the most recently created dialog, which here is the viewer opened by
		// the long press.
		Dialog viewer = ShadowDialog.getLatestDialog();
		assertTrue(viewer.isShowing());
		assertEquals("[click 0, long 0]", events.toString());
		viewer.dismiss();
		idle();

		// clearTempDir is expected to delete the thumbnails written under temp.
		cat.clearTempDir();
		assertFalse(mini.exists());
	}

	// ---------------------------------------------------------------- AfvImgCatalog2 + AfvLoadImage

	public static class Item implements AfvImgCatalog2ItemListener {
		/**
		 * Code and path are handed back unchanged; every Item in the second test points at the
		 * same image file.
		 */
		final String code, path;
		Item(String code, String path) { this.code = code; this.path = path; }
		public String getCodigo() { return code; }
		public String getPathImage() { return path; }
	}

	static class Holder extends AfvImgCatalog2ViewHolder<Item> {
		/**
		 * 77 matches the id that the cell factory gives its ImageView, so the holder is built on a
		 * root that already contains a view with that id.
		 */
		Holder(View v) throws Exception { super(v, 77); }
		public void bind(Item item) {}
	}

	@Test
	public void imgCatalog2SizesCellsLoadsImagesAndReportsPages() throws Exception {
		File img = jpeg(tmp.getRoot(), "p.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
		ArrayList<Item> items = new ArrayList<>();
		// Ten items on a 2×2 grid fill pages of four, giving 3 pages (4 + 4 + 2), with page 1
		// starting at item 4.
		for (int i = 0; i < 10; i++) items.add(new Item("c" + i, img.getPath()));
		final List<String> loads = new ArrayList<>();
		final List<Object> clicks = new ArrayList<>();
		final List<ImageView> views = new ArrayList<>();
		AfvImgCatalog2<Holder, Item> cat = new AfvImgCatalog2<>(activity);
		cat.setNumColumns(2);
		cat.setNumRows(2);
		cat.setImageNotFoundResource(android.R.drawable.ic_menu_gallery);
		// A null listener is added first to check that it is accepted without breaking the page
		// reports that follow.
		cat.addOnPageChangeListener(null);
		final List<Integer> pages = new ArrayList<>();
		cat.addOnPageChangeListener(new AfvImgCatalog2OnPageChangeListener() {
			public void onPageSelected(int position) { pages.add(position); }
		});
		cat.load(items, new AfvImgCatalog2Listener<Holder, Item>() {
			public Holder onImgCatalogNewCell(ViewGroup root) {
				ImageView iv = new ImageView(root.getContext());
				iv.setId(77);
				root.addView(iv, new FrameLayout.LayoutParams(-1, -1));
				try { return new Holder(root); } catch (Exception e) { throw new RuntimeException(e); }
			}
			public void onImgCatalogCellDraw(Holder holder, Item item) {}
			public void onImgCatalogItemClick(Item item) { clicks.add(item); }
			public void onImgCatalogItemLongClick(Item item) {}
			// Records the size and placeholder the catalog requests, then loads through
			// AfvLoadImage, whose result arrives later and is awaited with waitFor.
			public void onLoadImage(ImageView iv, String path, int width, int height, int placeHolder) {
				loads.add(width + "x" + height + " " + placeHolder);
				views.add(iv);
				AfvLoadImage.getInstance().load(iv.getContext(), iv, path, placeHolder, width, height);
			}
		});
		show(cat);
		idle();
		assertEquals(3, cat.getPageCount());
		int w = cat.getPageWidth(), h = cat.getPageHeigth();
		assertTrue(w > 0 && h > 0);
		// With 2 columns the cell width is half the page width, rounded down by integer division;
		// for example, a 481-pixel page gives 240.
		assertEquals(w / 2, cat.getCellWidth());
		// The last load request should carry the cell size (half the width by half the height for
		// 2×2) and the placeholder set above.
		String expected = (w / 2) + "x" + (h / 2) + " " + android.R.drawable.ic_menu_gallery;
		assertEquals(expected, loads.get(loads.size() - 1));
		final ImageView iv = views.get(views.size() - 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return iv.getDrawable() != null && iv.getDrawable().getIntrinsicWidth() > 0; }
		});
		// The decoded drawable should be no wider than one cell.
		assertTrue(iv.getDrawable().getIntrinsicWidth() <= w / 2);

		// Clicking child 1 of the catalog should hand items.get(1) to the listener.
		cat.getChildAt(1).performClick();
		assertSame(items.get(1), clicks.get(0));

		// a scroll past the first page is reported once it pauses
		cat.scrollBy(w + 10, 0);
		// idleFor(500) advances the looper past the pause after the scroll. w + 10 pixels lies
		// just beyond the right edge of page 0, so page 1 should be reported once, and its first
		// item is item 4 (page 1 × 4 cells).
		idleFor(500);
		assertEquals("[1]", pages.toString());
		assertSame(items.get(4), cat.getFirstItemOfPage(1));
	}

	@Test
	public void loadImageAppliesTheSizeOverride() throws Exception {
		File img = jpeg(tmp.getRoot(), "g.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
		final ImageView iv = new ImageView(activity);
		// 100×75 keeps the 4:3 ratio of the 400×300 source, so the override can be checked exactly
		// on both sides of the intrinsic size.
		AfvLoadImage.getInstance().load(activity, iv, img.getPath(), AfvLoadImage.IMAGE_NOT_FOUND, 100, 75);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return iv.getDrawable() != null; }
		});
		assertEquals(100, iv.getDrawable().getIntrinsicWidth());
		assertEquals(75, iv.getDrawable().getIntrinsicHeight());
	}

	// ---------------------------------------------------------------- AfvImageCatalog

	@Test
	public void imageCatalogPagesThroughImages() throws Exception {
		String[] paths = new String[5];
		// Five small 40×30 images, which the test expects to give one page each.
		for (int i = 0; i < 5; i++) paths[i] = jpeg(tmp.getRoot(), "i" + i + ".jpg", 40, 30, Bitmap.CompressFormat.JPEG).getPath();
		final List<String> changes = new ArrayList<>();
		AfvImageCatalog cat = new AfvImageCatalog(activity);
		cat.setOnPageChangedListener(new AfvImageCatalog.PageChangedListener() {
			public void onPageChanged(int currPage, int direction, RelativeLayout frame) {
				changes.add(currPage + "/" + direction);
			}
		});
		cat.setImgArrayPaths(paths);
		show(cat);
		idle();
		draw();
		assertEquals(5, cat.getPageCount());
		cat.setCurrentPage(3);
		idleFor(500);
		draw();
		assertEquals(3, cat.getCurrentPage());
		// The jump from page 0 to page 3 is expected to report currPage 3 with direction -3, which
		// equals 0 − 3 here. contains is used because other changes may also be reported.
		assertTrue(changes.toString(), changes.contains("3/-3"));
	}

	// ---------------------------------------------------------------- AfvDigitalCatalog

	static class DigitalRecorder implements AfvDigitalCatalog.AfvDigitalCatalogListener {
		/**
		 * Records every cell position requested, every page report and every click;
		 * freeDigitalCatalogView returns true for every view.
		 */
		final List<Integer> cells = new ArrayList<>(), pages = new ArrayList<>(), clicks = new ArrayList<>();
		public View getDigitalCatalogCellView(int position, View convertView, AfvDigitalCatalog parent) {
			cells.add(position);
			TextView t = new TextView(parent.getContext());
			t.setText("c" + position);
			return t;
		}
		public void onDigitalCatalogCellClick(int position) { clicks.add(position); }
		public void onDigitalCatalogCellLongClick(int position) {}
		public void onDigitalCatalogPageChanged(int page) { pages.add(page); }
		public boolean freeDigitalCatalogView(View convertView) { return true; }
	}

	@Test
	public void digitalCatalogKeepsGridPagesOnRebuildAndReportsPagesOfASmallCatalog() {
		AfvDigitalCatalog cat = new AfvDigitalCatalog(activity);
		DigitalRecorder rec = new DigitalRecorder();
		cat.setDigitalCatalogListener(rec);
		cat.setDimensions(2, 2);
		cat.setCoverCell(0, true);
		cat.setPageCount(3);
		// setPageCount runs twice with the record cleared between the calls, so the check covers
		// only the rebuild. Sorting removes any dependence on the order in which cells are
		// requested.
		rec.cells.clear();
		cat.setPageCount(3);
		// a cover page (position 0), then two pages of 2x2 cells
		Collections.sort(rec.cells);
		// Nine positions are expected: the cover at 0 plus 2 pages × 4 cells. So setPageCount(3)
		// counts the cover page as one of the three.
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8]", rec.cells.toString());
		assertTrue(cat.isCover(0));
		assertFalse(cat.isCover(4));

		show(cat);
		cat.setCurrentPage(1);
		idle();
		assertEquals(1, cat.getCurrentPage());
		// pages was never cleared, so the setPageCount calls made before show are expected to
		// report no page at all.
		assertEquals("[1]", rec.pages.toString());
	}

	// ---------------------------------------------------------------- AfvHorizontalDigitalCatalog

	static class HorizontalRecorder implements AfvHorizontalDigitalCatalog.AfvHorizontalDigitalCatalogListener {
		/**
		 * Each cell carries its position as a tag, so the free callback can record which position
		 * went. A reused convertView is returned as it is and keeps its old tag.
		 */
		final List<Integer> pages = new ArrayList<>(), thumbs = new ArrayList<>(), clicks = new ArrayList<>(), freed = new ArrayList<>();
		public void onHorizontalDigitalCatalogCellClick(int position) { clicks.add(position); }
		public void onHorizontalDigitalCatalogCellLongClick(int position) {}
		public void onHorizontalDigitalCatalogPageChanged(int index) { pages.add(index); }
		public View getHorizontalDigitalCatalogCellView(int position, View convertView, AfvHorizontalDigitalCatalog parent) {
			if (convertView != null) return convertView;
			View v = new View(parent.getContext());
			v.setTag(position);
			return v;
		}
		public View getHorizontalDigitalCatalogThumbnailView(int position, View cellView, View convertView, AfvHorizontalDigitalCatalog parent) {
			thumbs.add(position);
			// Returning null supplies no thumbnail view; only the positions requested are
			// recorded.
			return null;
		}
		public boolean freeHorizontalDigitalCatalogView(View convertView) {
			if (convertView != null) freed.add((Integer) convertView.getTag());
			return true;
		}
	}

	@Test
	public void horizontalCatalogReportsPagesAndClicksAndFreesTheOldWindow() {
		AfvHorizontalDigitalCatalog cat = new AfvHorizontalDigitalCatalog(activity);
		HorizontalRecorder rec = new HorizontalRecorder();
		cat.setHorizontalDigitalCatalogoListener(rec);
		show(cat);
		// The page count is set after show; the catalog should then report page 0 and request its
		// thumbnail once.
		cat.setPageCount(3);
		idle();
		assertEquals("[0]", rec.pages.toString());
		assertEquals("[0]", rec.thumbs.toString());

		// a tap on the page's cell
		long t = SystemClock.uptimeMillis();
		// A down and then an up at (50, 50), 50 ms apart and with no movement, should count as a
		// tap on the cell of page 0.
		cat.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		cat.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		idle();
		assertEquals("[0]", rec.clicks.toString());

		// jumps of more than 4 pages free the far edge of the old window (pages 2, then 6)
		cat.setPageCount(10);
		idle();
		rec.freed.clear();
		// From page 0 to page 7 the freed position should be 2, and from page 8 to page 0 it
		// should be 6. freed is cleared after each setup step, so only the jump's frees are
		// checked. The check runs before idle, so the freeing must happen inside setCurrentPage
		// itself.
		cat.setCurrentPage(7);
		assertEquals("[2]", rec.freed.toString());
		idle();
		cat.setCurrentPage(8);
		idle();
		rec.freed.clear();
		cat.setCurrentPage(0);
		assertEquals("[6]", rec.freed.toString());
	}

	// ---------------------------------------------------------------- pager gallery

	@Test
	public void pagerGalleryLoadsCellsInTheBackgroundAndReportsGlobalPositions() throws Exception {
		final File img = jpeg(tmp.getRoot(), "x.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
		File notFound = jpeg(tmp.getRoot(), "nf.jpg", 20, 20, Bitmap.CompressFormat.JPEG);
		// Synchronized because the loading callbacks are expected on background threads while the
		// test thread reads the list.
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final List<RelativeLayout> overlays = new ArrayList<>();
		final ViewPager pager = new ViewPager(activity);
		// The numeric arguments are used as they are. From them the test expects 2 pages and 3
		// loaded cells, and expects the item at index 0 of page 1 to be reported as global
		// position 2.
		AfvPagerGalleryAdapter adapter = new AfvPagerGalleryAdapter(activity, 1, 2, 3, notFound.getPath(),
				new AfvPagerGalleryAdapter.AfvPagerGalleryAdapterListener() {
					public void onAfvPagerGalleryAdapterItemClick(int position) { events.add("click " + position); }
					public void onAfvPagerGalleryAdapterItemLongClick(int position) {}
					public void onAfvPagerGalleryAdapterLoadingData(int position) { events.add("data " + position); }
					public void onAfvPagerGalleryAdapterLoadDataFinished(int position, RelativeLayout layout) { overlays.add(layout); }
					public String onAfvPagerGalleryAdapterLoadingBitmap(int position) {
						// Position 2 gets a path that does not exist, so its cell should fall back
						// to the not-found image; that is why three cells still count as holding
						// bitmaps.
						return position == 2 ? "/nada/missing.jpg" : img.getPath();
					}
				});
		pager.setAdapter(adapter);
		show(pager);
		assertEquals(2, adapter.getCount());
		waitFor(new Callable<Boolean>() {
			// Waits until three image views hold a bitmap and three overlay layouts have been
			// handed back.
			public Boolean call() { return bitmaps(pager) == 3 && overlays.size() >= 3; }
		});
		assertTrue(events.containsAll(java.util.Arrays.asList("data 0", "data 1", "data 2")));

		// Page grids are found by the string form of their page index used as a tag.
		GridView page1 = (GridView) pager.findViewWithTag("1");
		page1.performItemClick(page1.getChildAt(0), 0, 0);
		assertTrue(events.contains("click 2"));
		adapter.release();
	}

	/**
	 * Counts the grid cells, across all pager pages, whose first ImageView found depth-first holds
	 * a BitmapDrawable with a bitmap. Every pager child is cast to ViewGroup, and each cell counts
	 * at most once.
	 */
	private static int bitmaps(ViewGroup pager) {
		int n = 0;
		for (int p = 0; p < pager.getChildCount(); p++) {
			ViewGroup grid = (ViewGroup) pager.getChildAt(p);
			for (int i = 0; i < grid.getChildCount(); i++) {
				ImageView iv = findImage(grid.getChildAt(i));
				Drawable d = iv != null ? iv.getDrawable() : null;
				if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) n++;
			}
		}
		return n;
	}

	/**
	 * Depth-first search that returns the view itself when it is an ImageView, otherwise the first
	 * ImageView among its descendants, or null when there is none.
	 */
	private static ImageView findImage(View v) {
		if (v instanceof ImageView) return (ImageView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageView iv = findImage(((ViewGroup) v).getChildAt(i));
				if (iv != null) return iv;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- bitmap helpers

	@Test
	public void thumbnailsKeepTheSourceFormatAndSampledDecodingShrinks() throws Exception {
		File src = jpeg(tmp.getRoot(), "s.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
		File png = jpeg(tmp.getRoot(), "s.png", 400, 300, Bitmap.CompressFormat.PNG);
		File out1 = new File(tmp.getRoot(), "t1"), out2 = new File(tmp.getRoot(), "t2");
		// A scale of 0.25 on the 400×300 source gives the 100×75 checked below.
		assertTrue(AfvThumbnailMgr.createAndSaveThumbnail(src.getPath(), out1.getPath(), 0.25f));
		// The PNG source should yield a PNG thumbnail even though out2 has no extension.
		assertTrue(AfvThumbnailMgr.createAndSaveThumbnail(png.getPath(), out2.getPath(), 100, 75));
		BitmapFactory.Options o1 = AfvSampledBitmapMgr.decodeInfoFromFile(out1.getPath());
		BitmapFactory.Options o2 = AfvSampledBitmapMgr.decodeInfoFromFile(out2.getPath());
		assertEquals("image/jpeg", o1.outMimeType);
		assertEquals(100, o1.outWidth);
		assertEquals(75, o1.outHeight);
		assertEquals("image/png", o2.outMimeType);

		// Decoding the 400×300 file for a 100×75 target should give a bitmap exactly 100 pixels
		// wide.
		Bitmap b = AfvSampledBitmapMgr.decodeSampledBitmapFromFile(src.getPath(), 100, 75);
		assertEquals(100, b.getWidth());
		// A path that does not exist should give null rather than an exception.
		assertNull(AfvThumbnailMgr.createThumbnail(new File(tmp.getRoot(), "none.jpg").getPath(), 0.5f));
		BitmapFactory.Options big = new BitmapFactory.Options();
		big.outWidth = 3000;
		big.outHeight = 2000;
		// An inSampleSize of 3 is expected, not a power of two. This agrees with the smaller of
		// the two ratios, 3000/800 = 3.75 and 2000/600 ≈ 3.33, rounded down.
		assertEquals(3, AfvSampledBitmapMgr.calculateInSampleSize(big, 800, 600));
		assertNotNull(b);
	}
}

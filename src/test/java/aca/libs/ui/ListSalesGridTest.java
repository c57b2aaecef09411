/*
 * Exercises the two sales grids. AfvSalesGrid is filled from an Infos object, and its cells and
 * totals are reached by fixed child-index paths through a three-by-three arrangement of bands. Its
 * tests step values by click, set them through a long-press dialog that enforces a step, check
 * row, column and grand totals, and drag the body so that the header bands follow. AfvSalesGrid2
 * is filled from a cursor and reports totals, clicks and long presses to one App object, which
 * records them as strings.
 */
package aca.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import aca.libs.Sys;
import aca.libs.adapters.AfvSalesAdapter;
import aca.libs.listeners.AfvSalesGridAnythingListener;
import aca.libs.listeners.AfvSalesGridHeaderListener;
import aca.libs.listeners.AfvSalesGridWithTotalListener;

@RunWith(RobolectricTestRunner.class)
public class ListSalesGridTest {

    private Activity act;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        Sys.setMainContext(act);
    }

    /**
     * Clears the main context that setUp registered, so no test inherits the previous activity.
     */
    @After
    public void tearDown() {
        Sys.setMainContext(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(long down, long at, int action, float x, float y) {
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    /** A finger held past the long-press timeout, then lifted. */
    private static void longPressByTouch(View v) {
        // Advancing the looper clock past the timeout lets the view's own long-press handling fire
        // while the finger is down. The up event reuses the down time so that it ends the same
        // gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 5, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
        long up = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(t, up, MotionEvent.ACTION_UP, 5, 5));
        idle();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    // grid: 0 top band, 1 middle band, 2 bottom band; each band: 0 left, 1 centre, 2 right.
    private static ViewGroup band(AfvSalesGrid g, int band, int part) {
        return (ViewGroup) ((ViewGroup) g.getChildAt(band)).getChildAt(part);
    }

    private static ViewGroup body(AfvSalesGrid g) {
        // Two levels inside the centre of the middle band. Its scroll position is what the drag
        // test reads, and its first child holds the rows.
        return (ViewGroup) ((ViewGroup) band(g, 1, 1).getChildAt(0)).getChildAt(0);
    }

    private static View cell(AfvSalesGrid g, int row, int col) {
        ViewGroup rows = (ViewGroup) body(g).getChildAt(0);
        return ((ViewGroup) ((ViewGroup) rows.getChildAt(row)).getChildAt(col)).getChildAt(0);
    }

    private static String rowTotal(AfvSalesGrid g, int row) {
        // Row totals sit at even child indices of the right part of the middle band, so row r is
        // child 2r.
        return text(((ViewGroup) ((ViewGroup) band(g, 1, 2).getChildAt(0)).getChildAt(0)).getChildAt(row * 2));
    }

    private static String colTotal(AfvSalesGrid g, int col) {
        return text(((ViewGroup) ((ViewGroup) band(g, 2, 1).getChildAt(0)).getChildAt(0)).getChildAt(col));
    }

    private static String grandTotal(AfvSalesGrid g) {
        return text(band(g, 2, 2).getChildAt(0));
    }

    private AfvSalesGrid grid(int cols) {
        AfvSalesGrid.Infos in = new AfvSalesGrid.Infos();
        for (int j = 0; j < cols; j++) in.addTopHeader("T" + j);
        in.addLeftHeader("Vermelho");
        in.addLeftHeader("Azul");
        // Only cells (0,0)=1, (1,0)=2 and (1,1)=3 get values, so the row totals are 1 and 5,
        // column 0 totals 3 and the grand total is 6; cells without a value stay disabled, as
        // (0,2) shows. The fifth argument is the step: 1 for (0,0) and 2 for (1,0).
        in.adiconarValor(0, 0, 1, "a", 1, true);
        in.adiconarValor(1, 0, 2, "b", 2, true);
        in.adiconarValor(1, 1, 3, "c", 1, true);
        AfvSalesGrid g = new AfvSalesGrid(act);
        g.setInfos(in);
        act.setContentView(g);
        idle();
        return g;
    }

    @Test
    public void salesGridStepsByClickAndTakesAnExactMultipleByLongPress() {
        AfvSalesGrid g = grid(3);
        assertEquals("1", rowTotal(g, 0));
        assertEquals("5", rowTotal(g, 1));
        assertEquals("3", colTotal(g, 0));
        assertEquals("6", grandTotal(g));
        assertTrue(!cell(g, 0, 2).isEnabled());

        // One click adds the step of 1. The cell goes from 1 to 2, row 0 to 2, column 0 to 3+1=4
        // and the grand total to 7.
        cell(g, 0, 0).performClick();
        assertEquals("2", text(cell(g, 0, 0)));
        assertEquals("2", rowTotal(g, 0));
        assertEquals("4", colTotal(g, 0));
        assertEquals("7", grandTotal(g));

        // A long press opens the dialog and does not step the value as well.
        longPressByTouch(cell(g, 1, 0));
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dlg);
        assertTrue(dlg.isShowing());
        assertEquals(2, g.getData()[1][0].getValor());

        // Step 2: 7 is refused with a toast and the dialog comes back; 8 is taken.
        findEdit(dlg.getWindow().getDecorView()).setText("7");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("O valor deve ser múltiplo de 2.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, g.getData()[1][0].getValor());
        assertTrue(dlg.isShowing());
        findEdit(dlg.getWindow().getDecorView()).setText("8");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With 8 taken, row 1 becomes 8+3=11, column 0 becomes 2+8=10 and the grand total
        // 2+8+3=13.
        assertEquals(8, g.getData()[1][0].getValor());
        assertEquals("8", text(cell(g, 1, 0)));
        assertEquals("11", rowTotal(g, 1));
        assertEquals("10", colTotal(g, 0));
        assertEquals("13", grandTotal(g));
    }

    @Test
    public void draggingTheBodyScrollsItAndTheHeadersFollow() {
        // Twelve columns make the body wider than its visible part, so it has room to scroll.
        AfvSalesGrid g = grid(12);
        ViewGroup body = body(g);
        View top = band(g, 0, 1).getChildAt(0), bottom = band(g, 2, 1).getChildAt(0);
        int x = body.getWidth() / 2, y = 10;
        long t = SystemClock.uptimeMillis();
        // The drag starts on an enabled cell; the cell must not take it as a click.
        body.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y));
        // The 100 expected after a 130-pixel move leaves out the first 30-pixel move, which only
        // starts the drag. The top and bottom header bands must show the same offset.
        body.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_MOVE, x - 30, y));
        body.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, x - 130, y));
        assertEquals(100, body.getScrollX());
        assertEquals(100, top.getScrollX());
        assertEquals(100, bottom.getScrollX());
        // Lifting two seconds later ends the drag. The grand total is still 6, so the cell under
        // the finger was not stepped.
        body.dispatchTouchEvent(touch(t, t + 2000, MotionEvent.ACTION_UP, x - 130, y));
        idle();
        assertEquals("6", grandTotal(g));

        // Never past the end of the body.
        body.scrollTo(100000, 0);
        // The farthest scroll is the content width minus the visible width; scrollTo is held to
        // it, and vertical scroll stays 0.
        int max = body.getChildAt(0).getWidth() - body.getWidth();
        assertTrue(max > 0);
        assertEquals(max, body.getScrollX());
        assertEquals(0, body.getScrollY());
    }

    /**
     * One object serves all three listener kinds and logs each call as a short string built from
     * the ids it receives. Its onItemClick also adds 1 to the cell value, which the click check in
     * the cursor test relies on, and sendTotal keeps the latest totals map.
     */
    private static class App implements AfvSalesGridWithTotalListener, AfvSalesGridHeaderListener, AfvSalesGridAnythingListener {
        final List<String> events = new ArrayList<>();
        HashMap<String, Integer> total;

        public void sendTotal(HashMap<String, Integer> t) { total = t; }
        public void onItemClick(AfvSalesAdapter.AfvGridHorizontal h) { events.add("click " + h.getIdVertical() + h.getIdHorizontal()); h.setValue(h.getValue() + 1); }
        public void onItemLongClick(AfvSalesAdapter.AfvGridHorizontal h) { events.add("long " + h.getIdVertical() + h.getIdHorizontal()); }
        public void onItemClickVertical(ArrayList<AfvSalesAdapter.AfvGridHorizontal> a) { events.add("vertical " + a.size()); }
        public void onItemLongClickVertical(ArrayList<AfvSalesAdapter.AfvGridHorizontal> a) { events.add("longvertical " + a.size()); }
        public void onItemClickHeader(String grid, String vertical, String horizontal) { events.add("header " + grid + vertical + horizontal); }
        public void onItemLongClickHeader(String grid, String vertical, String horizontal) { events.add("longheader " + horizontal); }
        public void onItemClickAnything(String grid, String vertical) { events.add("anything " + grid + vertical); }
        public void onItemLongClickAnything(String grid, String vertical) { events.add("longanything " + vertical); }
        public String getDescription() { return "Obs"; }
    }

    @Test
    public void salesGrid2FromACursorTellsTheFourListenerKinds() {
        // Grid, vertical and horizontal codes each come with a description, followed by stock,
        // value and two further columns. The last column is 0 only for the B/M row, the cell later
        // found disabled.
        String[] cols = {"grade", "dgrade", "vert", "dvert", "hor", "dhor", "estoque", "valor", "vhab", "hab"};
        MatrixCursor cr = new MatrixCursor(cols);
        cr.addRow(new Object[]{"G", "Camisa", "R", "Red", "P", "Peq", 9, 2, 1, 1});
        cr.addRow(new Object[]{"G", "Camisa", "R", "Red", "M", "Med", 4, 0, 1, 1});
        cr.addRow(new Object[]{"G", "Camisa", "B", "Blue", "P", "Peq", 1, 3, 1, 1});
        cr.addRow(new Object[]{"G", "Camisa", "B", "Blue", "M", "Med", 1, 1, 1, 0});
        App app = new App();
        AfvSalesGrid2 g = new AfvSalesGrid2(act);
        g.addDescriptionStock("Estoque");
        g.addHeaderListener(app);
        g.addAnythingListener(app);
        // Filling closes the cursor and sends totals per horizontal code: P is 2+3=5 and M is
        // 0+1=1. The descending TreeMap only makes the printed order stable.
        g.setCursor(cr, app);
        assertTrue(cr.isClosed());
        assertEquals("{P=5, M=1}", new java.util.TreeMap<>(app.total).descendingMap().toString());
        act.setContentView(g);
        idle();

        // One row view per vertical code, R first, then B.
        assertEquals(2, g.getChildCount());
        View row0 = g.getChildAt(0);
        ViewGroup values = row0.findViewById(AfvSalesCell.ID_LL_VALUE);
        assertEquals("2", text(values.getChildAt(0)));
        assertEquals("0", text(values.getChildAt(1)));
        // Row R: values 2 and 0 add to 2, and stocks 9 and 4 add to 13.
        assertEquals("2", text(row0.findViewById(AfvSalesCell.ID_BTN_TOTAL_VALUE)));
        assertEquals("13", text(row0.findViewById(AfvSalesCell.ID_BTN_TOTAL_STOCK)));
        assertTrue(!((ViewGroup) g.getChildAt(1).findViewById(AfvSalesCell.ID_LL_VALUE)).getChildAt(1).isEnabled());

        // App's onItemClick raises R/P from 2 to 3. After invalidateView the row total reads 3,
        // and the resent totals give P as 3+3=6.
        values.getChildAt(0).performClick();
        g.invalidateView();
        idle();
        assertEquals("3", text(g.getChildAt(0).findViewById(AfvSalesCell.ID_BTN_TOTAL_VALUE)));
        assertEquals(6, (int) app.total.get("P"));

        ((ViewGroup) g.getChildAt(0).findViewById(AfvSalesCell.ID_LL_VERTICAL)).getChildAt(0).performClick();
        ((ViewGroup) g.getChildAt(1).findViewById(AfvSalesCell.ID_LL_HORIZONTAL)).getChildAt(1).performClick();
        g.getChildAt(1).findViewById(AfvSalesCell.ID_BTN_ANYTHING).performClick();
        // Expected, in order: the R/P click, the R vertical header with its 2 cells, horizontal
        // header M of row B in grid G, and the anything button of row B.
        assertEquals("[click RP, vertical 2, header GBM, anything GB]", app.events.toString());

        // A long press is told once, as a long press only.
        app.events.clear();
        // Row B's first value cell is B/P, and row 0's anything button reports vertical R.
        longPressByTouch(((ViewGroup) g.getChildAt(1).findViewById(AfvSalesCell.ID_LL_VALUE)).getChildAt(0));
        longPressByTouch(g.getChildAt(0).findViewById(AfvSalesCell.ID_BTN_ANYTHING));
        assertEquals("[long BP, longanything R]", app.events.toString());
    }
}

/*
 * Robolectric tests that drive AfvListView2 with a three-row MatrixCursor and a listener standing
 * in for the app. The listener fills each cell from the cursor, colours each line, and records
 * line draws, clicks and long clicks as strings in events. setUp builds a two-column header and
 * reaches the inner ListView by child index. fill sets the choice mode and cursor, attaches the
 * view, runs the main looper and then empties events, so assertions only see what later actions
 * cause. Each test compares recorded events, selected positions and row background colours with
 * SEL and LINE.
 */
package aca.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import aca.libs.Sys;
import aca.libs.adapters.AfvLv2Adapter;

@RunWith(RobolectricTestRunner.class)
public class ListView2Test {

    /**
     * The listener gives every selected line SEL and every other line LINE, so bg() reading one of
     * these colours tells which rows the control last drew as selected.
     */
    private static final int SEL = 0xff00aa00, LINE = 0xffffffff;

    private Activity act;
    private AfvListView2 lv;
    private ListView list;
    /**
     * Entries look like "line1" or "line1S" for a draw, "click1:Bia:true" for a click and
     * "long2:true" for a long press, so tests can check them with contains.
     */
    private final List<String> events = new ArrayList<>();

    /** The app draws the cells (code, name) and the line colour, and records what it is told. */
    private final AfvLv2Adapter.AfvLv2NotifyListener app = new AfvLv2Adapter.AfvLv2NotifyListener() {
        @Override
        public void onLv2DrawLine(AfvListView2 l, AfvLv2Adapter.AfvLv2DrawLine line) {
            events.add("line" + line.getLine() + (line.isSelected() ? "S" : ""));
            // isColor is set before resId receives a raw ARGB value, and the tests later read that
            // same value back as the ColorDrawable colour of the row.
            line.isColor = true;
            line.resId = line.isSelected() ? SEL : LINE;
        }

        @Override
        public void onLv2DrawItem(AfvListView2 l, AfvLv2Adapter.AfvLv2DrawItem item) {
            // A view passed back in is reused and only a missing one gets a new TextView. Cursor
            // column 0 is _id, so cell column 0 reads "cod" and cell column 1 reads "nome".
            if (item.view == null) item.view = new TextView(l.getContext());
            ((TextView) item.view).setText(item.cursor.getString(item.getCol() + 1));
        }

        @Override
        public void onLv2ItemClick(AfvListView2 l, AfvLv2Adapter.AfvLv2ItemClick info) {
            // Cursor column 2 is "nome". In single choice mode, clicking row 1 records
            // "click1:Bia:true".
            events.add("click" + info.line + ":" + info.cursor.getString(2) + ":" + info.selected);
        }

        @Override
        public void onLv2ItemLongClick(AfvListView2 l, AfvLv2Adapter.AfvLv2ItemClick info) {
            events.add("long" + info.line + ":" + info.selected);
        }
    };

    @Before
    public void setUp() {
        // Library code reads Sys's main context, so it is set before the control is built and
        // cleared in tearDown so later tests never see this activity.
        act = Robolectric.buildActivity(Activity.class).setup().get();
        Sys.setMainContext(act);
        lv = new AfvListView2(act);
        // Widths are 100 and 200, and the second column is right-aligned. The single-choice test
        // checks that 200 reaches the cell's layout params.
        lv.createHeader(new AfvLv2Column.Builder(0).add("Cod", 100).add("Nome", 200, AfvLv2Column.Align.RIGHT).createHeader());
        // The cast relies on the control's layout: its first child is a group whose second child
        // is the ListView.
        list = (ListView) ((ViewGroup) lv.getChildAt(0)).getChildAt(1);
    }

    @After
    public void tearDown() {
        Sys.setMainContext(null);
    }

    private void fill(int choiceMode) {
        // _id comes first, so the two data columns sit at indexes 1 and 2, which the listener's
        // getCol() + 1 and getString(2) depend on.
        MatrixCursor cr = new MatrixCursor(new String[]{"_id", "cod", "nome"});
        cr.addRow(new Object[]{1, "10", "Ana"});
        cr.addRow(new Object[]{2, "20", "Bia"});
        cr.addRow(new Object[]{3, "30", "Caio"});
        lv.setChoiceMode(choiceMode);
        lv.setCursor(cr, app);
        act.setContentView(lv);
        // Idling lets layout run so the three rows exist before any test calls getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
    }

    private void click(int pos) {
        // The id argument is pos + 1, matching the _id values 1 to 3 of the rows at positions 0 to
        // 2.
        list.performItemClick(list.getChildAt(pos), pos, pos + 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int bg(View v) {
        // The cast fails unless the listener's colour reaches the row as a plain ColorDrawable
        // background.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void singleChoiceShowsTheAppsCellsAndReadsTheChoiceBack() {
        fill(ListView.CHOICE_MODE_SINGLE);
        assertEquals(3, list.getChildCount());
        ViewGroup row1 = (ViewGroup) list.getChildAt(1);
        assertEquals("20", ((TextView) row1.getChildAt(0)).getText().toString());
        assertEquals("Bia", ((TextView) row1.getChildAt(1)).getText().toString());
        assertEquals(200, row1.getChildAt(1).getLayoutParams().width);

        click(1);
        assertTrue(events.toString(), events.contains("click1:Bia:true"));
        assertEquals(1, lv.getSelectedItemPosition());
        // Row 1 takes the selected colour and row 0 keeps the line colour.
        assertEquals(SEL, bg(list.getChildAt(1)));
        assertEquals(LINE, bg(list.getChildAt(0)));

        // Moving the single choice to row 2 must repaint row 1 back to LINE.
        click(2);
        assertEquals(2, lv.getSelectedItemPosition());
        assertEquals(LINE, bg(list.getChildAt(1)));
        assertEquals(SEL, bg(list.getChildAt(2)));
    }

    @Test
    public void multipleChoiceKeepsTheMapAndTheScreenInStep() {
        fill(ListView.CHOICE_MODE_MULTIPLE);
        click(0);
        click(2);
        // Row 1 is clicked twice, checked and then unchecked, so only rows 0 and 2 remain.
        click(1);
        click(1);
        assertEquals("[0, 2]", lv.getSelectedItemsPositions().toString());

        // A long press on a checked row leaves it checked, on screen and in the positions.
        list.getChildAt(2).performLongClick();
        assertTrue(events.contains("long2:true"));
        assertTrue(list.isItemChecked(2));
        assertEquals("[0, 2]", lv.getSelectedItemsPositions().toString());
        assertEquals(SEL, bg(list.getChildAt(2)));

        // Row 1 was unchecked, so a long press adds it to the positions.
        list.getChildAt(1).performLongClick();
        assertEquals("[0, 1, 2]", lv.getSelectedItemsPositions().toString());

        lv.uncheckAll();
        assertEquals("[]", lv.getSelectedItemsPositions().toString());
        lv.checkAll();
        assertEquals("[0, 1, 2]", lv.getSelectedItemsPositions().toString());
    }

    @Test
    public void withoutChoiceModeTheLinesAreStillDrawn() {
        fill(ListView.CHOICE_MODE_NONE);
        // events was emptied after the first layout, so the views are redrawn to record line
        // callbacks again.
        lv.invalidateViews();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList("line0", "line1", "line2")));
        assertEquals(LINE, bg(list.getChildAt(1)));
        click(1);
        // With no choice mode the click still reaches the app, but selected is false.
        assertTrue(events.contains("click1:Bia:false"));
    }
}

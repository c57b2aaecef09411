/*
 * Robolectric tests of AfvListView filled in three ways: from an SQL query run through Dta, from
 * values set cell by cell, and from a MatrixCursor. A fourth test builds the header from XML
 * attributes. The helpers attach a view and run the looper (show), read a cell's text (cell) and
 * read a background colour (color), and tests check rows, selection and stripe colours against
 * them. tearDown closes the database engine and clears Sys's main context after every test.
 */
package aca.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import aca.libs.Dta;
import aca.libs.Sys;

@RunWith(RobolectricTestRunner.class)
public class ListViewTest {

    private Activity act;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        Sys.setMainContext(act);
    }

    @After
    public void tearDown() {
        // Two of the tests open the engine with restartDatabaseEngine, and closing it here keeps
        // them from sharing an open engine.
        Dta.closeDatabaseEngine();
        Sys.setMainContext(null);
    }

    /** Idle handlers (setSel, redraw) run only once a message passes through the queue. */
    private static void idle() {
        // The empty runnable only serves to push a message through the queue so that idle()
        // triggers the idle handlers.
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { } });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(View v) {
        act.setContentView(v);
        idle();
    }

    private static String cell(ListView lv, int row, int col) {
        // Assumes every row is a ViewGroup whose child at col is a TextView.
        return ((TextView) ((ViewGroup) lv.getChildAt(row)).getChildAt(col)).getText().toString();
    }

    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void fillGridFromSqlShowsColumnsAndTellsTheAppOfClicksAndSurvivesRedraw() {
        // The database file lives in the app's data directory.
        Dta.restartDatabaseEngine(act, new File(act.getApplicationInfo().dataDir, "listview.db").getAbsolutePath());
        Dta.sqlRun("CREATE TABLE CLI (COD INTEGER, NOME TEXT)");
        Dta.sqlRun("INSERT INTO CLI VALUES (1, 'Ana'), (2, 'Bia'), (3, 'Caio')");

        AfvListView lv = new AfvListView(act);
        lv.addHeaderPX("Cod", 100);
        lv.addHeaderPX("Nome", 200);
        final List<String> events = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // The usual app listener: it takes clicks and leaves all drawing to the control.
        lv.fillGrid("SELECT COD, NOME FROM CLI ORDER BY COD", new AfvAdapter.NotifyListener() {
            @Override
            public void onNotify(int code, NotifyParams params) {
                if (code == NOTIFY_ITEMCLICK || code == NOTIFY_ITEMPRECLICK) {
                    events.add(code + ":" + ((ClickParams) params).getLineIndex());
                    names.add(params.getString("NOME"));
                }
            }
        });
        show(lv);

        ListView list = (ListView) lv.getViewGroup();
        assertEquals(3, list.getChildCount());
        // The header row is child 0 of the control's first child, and its first TextView holds the
        // first column's title.
        assertEquals("Cod", ((TextView) ((ViewGroup) ((ViewGroup) lv.getChildAt(0)).getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("2", cell(list, 1, 0));
        assertEquals("Caio", cell(list, 2, 1));

        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        assertEquals("[32:0, 47:0, 32:2]", events.toString());
        assertEquals("[Ana, Ana, Caio]", names.toString());
        // After the clicks, getSel is the last clicked row and getString reads from that row.
        assertEquals(2, lv.getSel());
        assertEquals("Caio", lv.getString("NOME"));

        // The listener draws no selected row: redraw must still rebuild the rows and keep the choice.
        Dta.sqlRun("INSERT INTO CLI VALUES (4, 'Davi')");
        // After the redraw, the row inserted after filling appears, so redraw runs the query again
        // while keeping selection 2.
        lv.redraw();
        idle();
        assertEquals(4, list.getChildCount());
        assertEquals("Davi", cell(list, 3, 1));
        assertEquals(2, lv.getSel());
    }

    @Test
    public void fillGridFromValuesDrawsStripesAndMovesTheSelection() {
        Dta.restartDatabaseEngine(act, new File(act.getApplicationInfo().dataDir, "listview.db").getAbsolutePath());
        AfvListView lv = new AfvListView(act);
        lv.addHeaderDP("Item", 80);
        lv.addHeaderDP("Qtd", 60);
        // Rows 0 and 2 hold the same values and row 1 contains an apostrophe, so the cells must
        // show the text as given.
        String[][] rows = {{"Caneta", "2"}, {"D'agua", "1"}, {"Caneta", "2"}};
        for (int i = 0; i < rows.length; i++) {
            // insertValue adds row i with its first cell, and setValue fills column 1 of that row.
            lv.insertValue(i, rows[i][0]);
            lv.setValue(i, 1, rows[i][1]);
        }
        lv.fillGrid();
        show(lv);

        ListView list = (ListView) lv.getViewGroup();
        assertEquals(3, list.getChildCount());
        assertEquals("D'agua", cell(list, 1, 0));
        assertEquals("Caneta", cell(list, 2, 0));
        // Unselected rows alternate between 0xffefffff and 0xffffffff. A selected row shows
        // 0xffffffef.
        assertEquals(0xffefffff, color(list.getChildAt(0)));
        assertEquals(0xffffffff, color(list.getChildAt(1)));

        list.getChildAt(0).performClick();
        // The clicked row turns to the selected colour.
        assertEquals(0xffffffef, color(list.getChildAt(0)));
        assertEquals(0, lv.getSel());
        // Chosen by code without a redraw, then by touch: row 1 is repainted from its own line.
        lv.setSel(1, false);
        idle();
        // Row 0 goes back to its own stripe colour once the choice moves to row 1 in code.
        assertEquals(0xffefffff, color(list.getChildAt(0)));
        assertEquals(1, lv.getSel());
        list.getChildAt(2).performClick();
        // The row left behind takes back its own stripe, not the clicked row's.
        assertEquals(0xffffffff, color(list.getChildAt(1)));
        assertEquals(0xffffffef, color(list.getChildAt(2)));
        assertEquals(2, lv.getSel());

        lv.resetContent();
        // resetContent leaves no selection, which getSel reports as -1.
        assertEquals(-1, lv.getSel());
    }

    @Test
    public void setCursorSelectsByCodeAndTakesHeaderStyling() {
        MatrixCursor cr = new MatrixCursor(new String[]{"_id", "nome"});
        cr.addRow(new Object[]{1, "Ana"});
        cr.addRow(new Object[]{2, "Bia"});
        AfvListView lv = new AfvListView(act);
        // Besides the title, this form takes 50, 40 and a gravity. The next check compares its
        // padding with the two-argument form.
        lv.addHeaderPX("Id", 50, 40, android.view.Gravity.LEFT);
        lv.addHeaderPX("Nome", 50);
        LinearLayout header = (LinearLayout) ((ViewGroup) lv.getChildAt(0)).getChildAt(0);
        // The four-argument form pads like the others.
        assertEquals(header.getChildAt(1).getPaddingLeft(), header.getChildAt(0).getPaddingLeft());

        // -1 (Color.WHITE) means no background.
        lv.setHeaderBackgroundColor(Color.WHITE);
        // White sets no drawable at all, while any other colour becomes a ColorDrawable on every
        // header cell.
        assertNull(header.getChildAt(0).getBackground());
        lv.setHeaderBackgroundColor(0xff112233);
        assertEquals(0xff112233, color(header.getChildAt(1)));
        // No standard header or selected-line drawables have been set in this test.
        assertNull(AfvListView.getStdHeaderDrawable());
        assertNull(AfvListView.getStdLineSelDrawable());

        // A null listener is accepted, and the control still draws rows and the selection.
        lv.setCursor(cr, null);
        show(lv);
        lv.setSel(1);
        idle();
        assertEquals(1, lv.getSel());
        assertEquals("Bia", lv.getString("nome"));
        ListView list = (ListView) lv.getViewGroup();
        // Selecting in code paints row 1 with the same selected colour that a click gives.
        assertEquals(0xffffffef, color(list.getChildAt(1)));

        LinearLayout root = new LinearLayout(act);
        TextView tv = AfvListView.inflateTextView(android.R.layout.simple_list_item_1, root);
        assertNotNull(tv);
        // The inflated TextView is returned but not added to the root passed in.
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void xmlHeadersWithoutBackgroundInflate() throws Exception {
        XmlPullParser p = Xml.newPullParser();
        // Column 0 gets a title and a width. Column 1 gets a title and a gravity but no width.
        p.setInput(new StringReader("<aca.libs.ui.AfvListView colHeaderText0=\"Cod\" colHeaderWidth0=\"60\""
                + " colHeaderText1=\"Nome\" colHeaderGravity1=\"center_vertical|right\"/>"));
        p.next();
        AttributeSet attrs = Xml.asAttributeSet(p);
        // The View constructor takes only compiled XML, so the attributes go in as inflation
        // would see them and draw() parses them.
        AfvListView lv = new AfvListView(act, null);
        // The reflection depends on the private names _attrs and draw in AfvListView.
        Field f = AfvListView.class.getDeclaredField("_attrs");
        f.setAccessible(true);
        f.set(lv, attrs);
        Method draw = AfvListView.class.getDeclaredMethod("draw");
        draw.setAccessible(true);
        draw.invoke(lv);
        assertEquals(2, lv.getColumnCount());
        LinearLayout header = (LinearLayout) ((ViewGroup) lv.getChildAt(0)).getChildAt(0);
        assertEquals("Nome", ((TextView) header.getChildAt(1)).getText().toString());
        assertNotNull(header.getChildAt(0).getBackground());
        // The first header cell has a background, and the two cells do not share one drawable
        // object.
        assertTrue(header.getChildAt(0).getBackground() != header.getChildAt(1).getBackground());
    }
}

/*
 * Runs AfvCursor and AfvSelMgr against a small PRECO table in a fresh database under Robolectric.
 * The cursor test checks number formatting, NULL handling and column type queries on a database
 * cursor. It also checks a wrapped MatrixCursor that holds only text. The selection tests cover
 * single and multiple selection: filling from a query, selecting by index or id, clearing, and
 * removing items.
 */
package aca.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DbCursorSelTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Locale locale;

    @Before
    public void open() {
        // The default locale is saved and replaced with pt-BR because the expected strings use '.'
        // for thousands and ',' for decimals. close() restores it, so other tests keep their own
        // locale.
        locale = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        Dta.restartDatabaseEngine(context, new File(context.getApplicationInfo().dataDir, "afv/cursor.db").getAbsolutePath());
        Dta.sqlRun("CREATE TABLE PRECO (ID INTEGER PRIMARY KEY, DESCRICAO TEXT, QTD INTEGER, VALOR REAL, FOTO BLOB)");
        // Row 2 is NULL in every column except the key, which gives the null-reading assertions
        // their input. Row 3 exists for the selection tests.
        Dta.sqlRun("INSERT INTO PRECO VALUES (1, 'Arroz', 7, 1234.5, X'0102'), (2, NULL, NULL, NULL, NULL), (3, 'Feijao', 3, 8.25, NULL)");
    }

    @After
    public void close() {
        Locale.setDefault(locale);
        Dta.closeDatabaseEngine();
    }

    @Test
    public void cursorReadsNullsSafelyAndFormatsMoneyAndPercent() {
        AfvCursor cr = Dta.sqlExec("SELECT * FROM PRECO ORDER BY ID");
        assertTrue(cr.moveToFirst());
        // Money formatting gives two decimals with grouping: 1234.5 becomes "1.234,50". The
        // percent form with 1 decimal gives "1234,5", with no grouping.
        assertEquals("1.234,50", cr.getStringMoney("VALOR"));
        assertEquals("1234,5", cr.getStringPercent(cr.getColumnIndex("VALOR"), 1));
        assertEquals("7,00", cr.getStringMoney("QTD"));
        // A text column passes through getStringMoney unchanged instead of failing.
        assertEquals("Arroz", cr.getStringMoney("DESCRICAO"));
        assertTrue(cr.isFloat("VALOR") && cr.isLong("QTD") && cr.isString("DESCRICAO") && cr.isBlob("FOTO"));
        assertEquals(Cursor.FIELD_TYPE_FLOAT, cr.getType(cr.getColumnIndex("VALOR")));
        assertArrayEquals(new byte[]{1, 2}, cr.getBlob("FOTO"));

        assertTrue(cr.moveToNext());
        assertTrue(cr.isNull("VALOR"));
        // On a NULL row each getter returns an empty value instead of null or an exception: "" for
        // text, 0 for numbers and an empty array for the blob. getStringMoney likewise gives ""
        // and not "0,00".
        assertEquals("", cr.getString("DESCRICAO"));
        assertEquals(0, cr.getInt("QTD"));
        assertEquals(0L, cr.getLong("QTD"));
        assertEquals(0.0, cr.getDouble("VALOR"), 0);
        assertEquals(0, cr.getBlob("FOTO").length);
        assertEquals("", cr.getStringMoney("VALOR"));
        cr.close();

        // A matrix cursor keeps text only: numbers are told by their form.
        MatrixCursor matrix = new MatrixCursor(new String[]{"VALOR"});
        matrix.addRow(new Object[]{"12.5"});
        matrix.addRow(new Object[]{"-3"});
        cr = new AfvCursor(matrix);
        assertTrue(cr.moveToFirst());
        // The text "12.5" is taken as a number and formatted with two decimals. The text "-3" is
        // returned as it stands by getStringMoney.
        assertEquals("12,50", cr.getStringPercent("VALOR"));
        assertTrue(cr.moveToNext());
        assertEquals("-3", cr.getStringMoney("VALOR"));
        cr.close();
        assertTrue(cr.isClosed());
        // A closed wrapper reports a count of 0 instead of throwing.
        assertEquals(0, cr.getCount());
    }

    @Test
    public void singleSelectionKeepsOneChoiceAndCanBeCleared() {
        AfvSelMgr sel = new AfvSelMgr(AfvSelMgr.SINGLESEL);
        // Labels come from DESCRICAO and ids from ID, giving Arroz and Feijao; the NULL row is
        // filtered out by the query.
        assertTrue(sel.fillList(Dta.sqlExec("SELECT ID, DESCRICAO FROM PRECO WHERE DESCRICAO IS NOT NULL ORDER BY ID"), "DESCRICAO", "ID", true));
        // The third argument selects the new label. In single mode that leaves index 2 (Sal) as
        // the only choice.
        sel.putLabel("Sal", "9", true);
        assertArrayEquals(new String[]{"Arroz", "Feijao", "Sal"}, sel.getLabels());
        assertArrayEquals(new int[]{2}, sel.getSel());

        // getIndexById("3") gives 1, Feijao's position. Selecting it moves the single choice there
        // and drops Sal.
        assertTrue(sel.setSel(sel.getIndexById("3")));
        assertArrayEquals(new int[]{1}, sel.getSel());
        assertArrayEquals(new Object[]{"3"}, sel.getSelId());
        // Unchecking another item leaves the choice as it is.
        assertTrue(sel.setSel(0, false));
        assertArrayEquals(new boolean[]{false, true, false}, sel.getSels());
        assertArrayEquals(new String[]{"Feijao"}, sel.getSelLabel());

        // An index of -1 clears the choice, and getSel then returns null instead of an empty
        // array. An index past the end, as with 5 for three items, is refused with false.
        sel.setSel(-1);
        assertNull(sel.getSel());
        assertArrayEquals(new boolean[]{false, false, false}, sel.getSels());
        assertFalse(sel.setSel(5));
        // The spinner clears its single choice this way.
        sel.setSel(2);
        sel.checkAll(false);
        assertEquals(0, sel.getSelCount());
    }

    @Test
    public void multipleSelectionFollowsRemovedItems() {
        AfvSelMgr sel = new AfvSelMgr(AfvSelMgr.MULTISEL);
        for (String lb : new String[]{"A", "B", "C", "D"})
            sel.putLabel(lb, lb.toLowerCase());
        // getSel lists indexes in ascending order whatever order they were selected in.
        sel.setSel(3);
        sel.setSel(1);
        assertArrayEquals(new int[]{1, 3}, sel.getSel());

        // Removing index 1 (B) shifts later items down. The selection on D moves from 3 to 2, and
        // the removed item's selection goes with it.
        assertTrue(sel.removeItem(1));
        assertArrayEquals(new String[]{"A", "C", "D"}, sel.getLabels());
        assertArrayEquals(new int[]{2}, sel.getSel());
        assertArrayEquals(new String[]{"D"}, sel.getSelLabel());
        assertArrayEquals(new Object[]{"d"}, sel.getSelId());

        sel.checkAll();
        assertEquals(3, sel.getSelCount());
        sel.checkAll(false);
        // With nothing selected, getSel returns null here too, while getSelCount would give 0.
        assertNull(sel.getSel());
        assertEquals(2, sel.getIndexByLabel("D"));
    }
}

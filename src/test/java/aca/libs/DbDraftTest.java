/*
 * Exercises the draft, mirror and copy features of AfvBaseHelper, AfvMirrorTable and
 * AfvDraftTablesMaintenance on an ITEM table keyed by order and item number. ItemHelper edits a
 * DRAFT_ITEM copy of one order's rows. save and delete touch only the draft, commit writes the
 * draft back to ITEM, and rollBack discards it. Each test opens a fresh database and empties the
 * static script cache first, so scripts read from an earlier test's schema are not reused.
 */
package aca.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DbDraftTest {

    /** Items of an order, keyed by order and item number, edited through a draft. */
    static class ItemHelper extends AfvBaseHelper {
        /**
         * pedido selects which order's rows are cloned into the draft; item and the other fields
         * describe the row that the next save or delete acts on.
         */
        final int pedido;
        int item;
        String produto = "";
        /**
         * NaN is the starting quantity. The delete in the first test passes NaN alongside an empty
         * product, since only the key fields matter there.
         */
        double qtd = Double.NaN;

        ItemHelper(int pedido) {
            super("ITEM");
            this.pedido = pedido;
        }

        ItemHelper set(int item, String produto, double qtd) {
            this.item = item;
            this.produto = produto;
            this.qtd = qtd;
            return this;
        }

        @Override
        protected boolean assertKey() {
            // A row key needs both parts positive, while cloning the draft needs only the order.
            // So the draft can be prepared before any item number is set.
            return pedido > 0 && item > 0;
        }

        @Override
        protected boolean assertDraftTableClonetKey() {
            return pedido > 0;
        }

        @Override
        protected void updateData() {
        }

        @Override
        protected ContentValues draftData() {
            ContentValues ctv = new ContentValues();
            addValue(ctv, "PEDIDO", pedido);
            addValue(ctv, "ITEM", item);
            addValue(ctv, "PRODUTO", produto);
            addValue(ctv, "QTD", qtd);
            return ctv;
        }

        @Override
        protected String whereDraftTableCloneClause() {
            // Both clauses are built by concatenating ints, so they contain no quotes or user
            // text. The clone clause picks every item of the order, and the key clause picks one
            // row.
            return "PEDIDO = " + pedido;
        }

        @Override
        protected String whereKeyClause() {
            return "PEDIDO = " + pedido + " AND ITEM = " + item;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void openDatabase() throws Exception {
        // The cache is static and keyed by table name. Without clearing it, a test could rebuild a
        // mirror or draft from scripts read from a different database.
        Field cache = AfvMirrorTable.class.getDeclaredField("_mapCacheScript");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Dta.restartDatabaseEngine(context, new File(context.getApplicationInfo().dataDir, "afv/draft.db").getAbsolutePath());
        assertTrue(Dta.sqlRun("CREATE TABLE ITEM (PEDIDO INTEGER, ITEM INTEGER, PRODUTO TEXT NOT NULL, QTD REAL, PRIMARY KEY (PEDIDO, ITEM))"));
        assertTrue(Dta.sqlRun("INSERT INTO ITEM VALUES (1, 1, 'Arroz', 2), (1, 2, 'Feijao', 1)"));
    }

    @After
    public void closeDatabase() {
        Dta.closeDatabaseEngine();
    }

    private static String itens(int pedido) {
        // Lists one order's rows as item:product:quantity in item order. QTD is REAL, so 2 prints
        // as "2.0". An order with no rows gives "", which is how sqlGet renders the NULL from
        // GROUP_CONCAT.
        return Dta.sqlGet("SELECT GROUP_CONCAT(ITEM || ':' || PRODUTO || ':' || QTD, ' ') FROM (SELECT * FROM ITEM WHERE PEDIDO = " + pedido + " ORDER BY ITEM)");
    }

    private static String indexes(String table) {
        // Only indexes whose origin is 'c', meaning made by CREATE INDEX, are listed, each with
        // its unique flag. An index SQLite builds itself for a copied table's primary key is left
        // out.
        return Dta.sqlGet("SELECT GROUP_CONCAT(NAME || ':' || \"UNIQUE\", ' ') FROM (SELECT * FROM PRAGMA_INDEX_LIST('" + table + "') WHERE ORIGIN = 'c' ORDER BY NAME)");
    }

    @Test
    public void draftEditsReachTheTableOnlyOnCommit() {
        // A row of order 2 is added so the commit below can be shown to leave other orders alone.
        assertTrue(Dta.sqlRun("INSERT INTO ITEM VALUES (2, 1, 'Sal', 5)"));

        ItemHelper novo = new ItemHelper(1);
        // Building the helper already prepares the draft table. save then writes there, so
        // getTableName reports DRAFT_ITEM and ITEM stays as it was.
        assertTrue(novo.isDraftTableExists());
        novo.set(3, "Cafe", 4).save();
        novo.set(1, "Arroz", 5).save();
        assertEquals("DRAFT_ITEM", novo.getTableName());
        assertTrue(novo.isExistis());
        assertEquals("1:Arroz:2.0 2:Feijao:1.0", itens(1));
        // Three draft rows: the two cloned rows of order 1, with item 1 updated to quantity 5,
        // plus the new item 3.
        assertEquals(3, Dta.sqlGetInt("SELECT COUNT(*) FROM DRAFT_ITEM"));

        // The commit replaces order 1's rows in ITEM with the draft's rows, leaves order 2
        // untouched, and empties the draft. destroyDraftTable then drops it.
        assertTrue(novo.commit());
        assertEquals("1:Arroz:5.0 2:Feijao:1.0 3:Cafe:4.0", itens(1));
        assertEquals("1:Sal:5.0", itens(2));
        assertEquals(0, Dta.sqlGetInt("SELECT COUNT(*) FROM DRAFT_ITEM"));
        novo.destroyDraftTable();
        assertFalse(novo.isDraftTableExists());

        ItemHelper desfeito = new ItemHelper(1);
        desfeito.set(2, "Feijao", 9).save();
        desfeito.rollBack();
        assertEquals("1:Arroz:5.0 2:Feijao:1.0 3:Cafe:4.0", itens(1));
        desfeito.destroyDraftTable();

        ItemHelper excluido = new ItemHelper(1);
        // A delete in the draft reaches ITEM on commit; only the key fields set here select the
        // row.
        excluido.set(2, "", Double.NaN).delete();
        assertTrue(excluido.commit());
        assertEquals("1:Arroz:5.0 3:Cafe:4.0", itens(1));
        assertEquals("1:Sal:5.0", itens(2));
    }

    @Test
    public void aFailedCommitEndsTheTransactionItBeganAndKeepsTheRows() {
        ItemHelper semProduto = new ItemHelper(1);
        // An empty text is stored as NULL in the draft; the table refuses it.
        semProduto.set(3, "", 1).save();

        // The NOT NULL constraint on PRODUTO makes the commit fail. The test then checks that no
        // transaction is left open and that order 1 still has its original two rows.
        assertFalse(semProduto.commit());
        assertFalse(Dta.inTransact());
        assertEquals("1:Arroz:2.0 2:Feijao:1.0", itens(1));
    }

    @Test
    public void copyClonesTheRowsUnderTheNewKeyValues() {
        ItemHelper pedido = new ItemHelper(1);
        assertTrue(pedido.copy(new AfvBaseHelper.CopyListener() {
            @Override
            public ContentValues onKeyValueChanging(AfvBaseHelper data, String keyName) {
                // Returning null for a key keeps its value, so ITEM numbers are kept and only
                // PEDIDO changes, from 1 to 7.
                if (!keyName.equals("PEDIDO"))
                    return null;
                ContentValues ctv = new ContentValues();
                ctv.put("PEDIDO", 7);
                return ctv;
            }
        }));

        assertEquals("1:Arroz:2.0 2:Feijao:1.0", itens(1));
        assertEquals("1:Arroz:2.0 2:Feijao:1.0", itens(7));
        // copy leaves no mirror table behind after it finishes.
        assertFalse(new AfvMirrorTable("ITEM").isMirrorExists());
    }

    @Test
    public void mirrorAndDraftCopyTheTableWithItsKeysAndIndexes() {
        assertTrue(Dta.sqlRun("CREATE INDEX I_PRODUTO ON ITEM (PRODUTO)"));
        assertTrue(Dta.sqlRun("CREATE UNIQUE INDEX I_ITEM_QTD ON ITEM (QTD, PRODUTO)"));

        AfvMirrorTable mirror = new AfvMirrorTable("ITEM");
        AfvDraftTablesMaintenance draft = new AfvDraftTablesMaintenance("ITEM");
        assertTrue(mirror.createMirror());
        assertTrue(draft.createDraftTable());
        assertTrue(mirror.isMirrorExists());
        assertTrue(draft.isDrafTableExists());
        // The mirror keeps the composite primary key in its original column order.
        assertEquals("PEDIDO:1 ITEM:2", Dta.sqlGet("SELECT GROUP_CONCAT(NAME || ':' || PK, ' ') FROM (SELECT * FROM PRAGMA_TABLE_INFO('MIRROR_ITEM') WHERE PK > 0 ORDER BY PK)"));
        // Each source index is recreated under the prefixed name with its unique flag. The
        // source's own primary-key autoindex comes back as a plain non-unique index named
        // MIRROR_sqlite_autoindex_ITEM_1.
        assertEquals("MIRROR_I_ITEM_QTD:1 MIRROR_I_PRODUTO:0 MIRROR_sqlite_autoindex_ITEM_1:0", indexes("MIRROR_ITEM"));
        assertEquals("DRAFT_I_ITEM_QTD:1 DRAFT_I_PRODUTO:0 DRAFT_sqlite_autoindex_ITEM_1:0", indexes("DRAFT_ITEM"));

        assertFalse(mirror.hasMirrorData());
        assertTrue(Dta.sqlRun("INSERT INTO MIRROR_ITEM SELECT * FROM ITEM"));
        assertTrue(mirror.hasMirrorData());
        assertTrue(mirror.clearMirror());
        assertFalse(mirror.hasMirrorData());

        // Dropping the mirror removes its indexes too, while the draft's same-named copies stay.
        assertTrue(mirror.destroyMirror());
        assertFalse(mirror.isMirrorExists());
        assertEquals("", indexes("MIRROR_ITEM"));
        assertEquals("DRAFT_I_ITEM_QTD:1 DRAFT_I_PRODUTO:0 DRAFT_sqlite_autoindex_ITEM_1:0", indexes("DRAFT_ITEM"));
        // Made again from the cached scripts.
        assertTrue(mirror.createMirror());
        assertEquals("MIRROR_I_ITEM_QTD:1 MIRROR_I_PRODUTO:0 MIRROR_sqlite_autoindex_ITEM_1:0", indexes("MIRROR_ITEM"));
    }

    @Test
    public void createMirrorReportsWhatHappened() {
        // Inside the caller's transaction the mirror is made and reported.
        assertTrue(Dta.beginTransact());
        assertTrue(new AfvMirrorTable("ITEM").createMirror());
        assertTrue(Dta.setTransactSucess());
        assertTrue(Dta.endTransact());
        assertTrue(new AfvMirrorTable("ITEM").isMirrorExists());

        // A column named by a keyword cannot be copied unquoted: the CREATE fails and says so.
        assertTrue(Dta.sqlRun("CREATE TABLE AGENDA (\"ORDER\" INTEGER, NOTA TEXT)"));
        // createMirror answers false here, leaves no half-made mirror, and leaves no transaction
        // open.
        AfvMirrorTable agenda = new AfvMirrorTable("AGENDA");
        assertFalse(agenda.createMirror());
        assertFalse(agenda.isMirrorExists());
        assertFalse(Dta.inTransact());
    }
}

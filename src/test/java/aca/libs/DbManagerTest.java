/*
 * Covers AfvDatabaseMgr and the static Dta front end on files under the app's data directory. The
 * areas are plain SQL helpers, transactions and reconnection, failure return values, and the
 * parameter listener called on each open. It also covers the backup zipped on a background thread
 * and restoring it when the file is corrupt. events records the backup listener's callbacks, so
 * each test can compare the exact sequence. The Chilkat unlock is reset and the global engine
 * closed after every test.
 */
package aca.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import com.chilkatsoft.CkUnlock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private final AfvDatabaseBackupRestoreListener backupListener = new AfvDatabaseBackupRestoreListener() {
        @Override
        public void onDatabaseRestoreStarted() {
            events.add("started");
        }

        @Override
        public void onDatabaseRestoreFinished(Calendar timeDatabaseRestored) {
            // A restore time of 0 is recorded as "finished:0", which is how a failed restore shows
            // in the sequence.
            events.add(timeDatabaseRestored.getTimeInMillis() != 0 ? "finished" : "finished:0");
        }

        @Override
        public void onDatabaseRestoreError(String error) {
            events.add("error:" + error);
        }
    };

    @After
    public void lockChilkat() {
        // The unlock flag is static, so it is reset after every test and a test that did not
        // unlock it runs with it locked.
        CkUnlock.unlockForTests(false);
        Dta.closeDatabaseEngine();
    }

    private String dbPath(String name) {
        return new File(context.getApplicationInfo().dataDir, "afv/dados/" + name).getAbsolutePath();
    }

    private File backupZip(String baseName) {
        // The backup zip sits in a bkp folder beside the default database path for the base name,
        // as <base>_bkp.zip.
        return new File(context.getDatabasePath(baseName + ".db").getParentFile(), "bkp/" + baseName + "_bkp.zip");
    }

    private static void waitForBackupThread() throws InterruptedException {
        // Joins every thread named "Backup_banco_de_dados", waiting up to 20 seconds for each, so
        // assertions see a finished zip.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("Backup_banco_de_dados".equals(t.getName()))
                t.join(20000);
    }

    private static void writeGarbage(String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Writes 512 copies of a 15-byte phrase, 7680 bytes without an SQLite header, so the
            // next open finds the file unreadable.
            for (int i = 0; i < 512; i++)
                out.write("not a database ".getBytes());
        }
    }

    private static AfvDatabaseMgr newClientes(Context ctx, String path, AfvDatabaseBackupRestoreListener listener) {
        AfvDatabaseMgr mgr = new AfvDatabaseMgr(ctx, path, null, listener);
        mgr.sqlRun("CREATE TABLE CLIENTE (CODIGO INTEGER PRIMARY KEY, NOME TEXT, LIMITE REAL)");
        mgr.sqlRun("CREATE INDEX I_NOME ON CLIENTE (NOME)");
        for (int i = 1; i <= 20; i++)
            mgr.sqlRun("INSERT INTO CLIENTE VALUES (" + i + ", 'cliente " + i + "', " + (i * 10.5) + ")");
        return mgr;
    }

    @Test
    public void opensAFileAndRunsItsSqlHelpersAndTransactions() {
        String path = dbPath("vendas.db");
        AfvDatabaseMgr mgr = new AfvDatabaseMgr(context, path);
        // A file that did not exist before the constructor reports isNewDb. Reopening the same
        // path at the end reports false.
        assertTrue(mgr.isNewDb());
        assertTrue(mgr.isConnected());
        assertEquals(path, mgr.getPathOfDataBase());

        assertTrue(mgr.sqlRun("CREATE TABLE PRODUTO (CODIGO INTEGER PRIMARY KEY, DESCRICAO TEXT, PRECO REAL)"));
        ContentValues cv = new ContentValues();
        cv.put("CODIGO", 1);
        cv.put("DESCRICAO", "Arroz");
        cv.put("PRECO", 12.5);
        // insert returns the new rowid, 1 here, and executeInsert returns 2 for the next row.
        assertEquals(1, mgr.insert("PRODUTO", null, cv, true));
        SQLiteStatement st = mgr.newSqlStatement("INSERT INTO PRODUTO VALUES (?, ?, ?)");
        st.bindLong(1, 2);
        st.bindString(2, "Feijao");
        st.bindDouble(3, 8.25);
        assertEquals(2, st.executeInsert());

        assertEquals("Feijao", mgr.sqlGet("SELECT DESCRICAO FROM PRODUTO WHERE CODIGO = 2"));
        // sqlGet returns the value as text, so the REAL 12.5 comes back as "12.5". sqlGetInt
        // returns the given default, -5, when the query finds no row.
        assertEquals("12.5", mgr.sqlGet("SELECT PRECO FROM PRODUTO WHERE CODIGO = 1"));
        assertEquals(20.75, mgr.sqlGetDouble("SELECT SUM(PRECO) FROM PRODUTO"), 1e-9);
        assertEquals(-5, mgr.sqlGetInt("SELECT CODIGO FROM PRODUTO WHERE CODIGO = 99", -5));
        cv.clear();
        cv.put("PRECO", 13.0);
        assertEquals(1, mgr.update("PRODUTO", cv, "CODIGO = ?", new String[]{"1"}, true));

        // Without setTransactSucess the work is rolled back; with it, kept.
        assertTrue(mgr.beginTransact());
        assertTrue(mgr.inTransact());
        // delete reports 2 rows gone, yet ending the transaction without marking success rolls
        // them back, so the count stays 2.
        assertEquals(2, mgr.delete("PRODUTO", null, null));
        assertTrue(mgr.endTransact());
        assertEquals(2, mgr.sqlGetInt("SELECT COUNT(*) FROM PRODUTO"));
        assertTrue(mgr.beginTransactionNonExclusive());
        assertEquals(1, mgr.delete("PRODUTO", "CODIGO = ?", new String[]{"2"}));
        assertTrue(mgr.setTransactSucess());
        assertTrue(mgr.endTransact());
        assertFalse(mgr.inTransact());

        // A closed manager reconnects to its last file on the next call.
        mgr.close();
        assertFalse(mgr.isConnected());
        // sqlExec reconnects to the stored path, and the one remaining row shows that the earlier
        // update and committed delete persisted.
        AfvCursor cr = mgr.sqlExec("SELECT CODIGO, PRECO FROM PRODUTO");
        assertTrue(mgr.isConnected());
        assertTrue(cr.moveToFirst());
        assertEquals(13.0, cr.getDouble("PRECO"), 1e-9);
        assertEquals(1, cr.getCount());
        cr.close();
        mgr.close();
        assertFalse(new AfvDatabaseMgr(context, path).isNewDb());
    }

    @Test
    public void dtaAnswersFailedSqlWithFalseOrMinusOneAndRollsBackARefusedTransaction() {
        String path = dbPath("global.db");
        Dta.restartDatabaseEngine(context, path);
        assertTrue(Dta.sqlRunWithTransact("CREATE TABLE T (A INTEGER PRIMARY KEY)"));

        // Through Dta, a failed statement gives false, -1 or a null cursor instead of throwing.
        // NADA does not exist, and T has one column, so two values fail too.
        assertFalse(Dta.sqlRun("INSERT INTO NADA VALUES (1)"));
        assertEquals(-1, Dta.sqlGetInt("SELECT A FROM NADA"));
        assertEquals(-1, Dta.delete("NADA", null));
        assertEquals(-1, Dta.update("NADA", new ContentValues(), null));
        assertNull(Dta.sqlExec("SELECT * FROM NADA"));
        assertFalse(Dta.sqlRunWithTransact("INSERT INTO T VALUES (NULL, 1)"));

        // The callback answers false: its insert is rolled back and the call reports false.
        assertFalse(Dta.sqlRunAllWithTransact(new Dta.AfvTransaction() {
            @Override
            public boolean onTransaction() {
                return Dta.sqlRun("INSERT INTO T VALUES (2)") && false;
            }
        }));
        // Once the callback has returned false, no transaction is left open and its insert is
        // gone.
        assertFalse(Dta.inTransact());
        assertEquals(0, Dta.sqlGetInt("SELECT COUNT(*) FROM T"));
        assertTrue(Dta.sqlRunAllWithTransact(new Dta.AfvTransaction() {
            @Override
            public boolean onTransaction() {
                return Dta.sqlRun("INSERT INTO T VALUES (3)");
            }
        }));
        assertEquals(3, Dta.sqlGetInt("SELECT A FROM T"));
    }

    @Test
    public void parametersListenerTunesEachOpen() {
        String path = dbPath("tuning.db");
        AfvDatabaseMgr mgr = newClientes(context, path, null);
        // Make index I_NOME disagree with its table so that the integrity check fails.
        mgr.sqlRun("PRAGMA writable_schema = ON");
        mgr.sqlRun("UPDATE SQLITE_MASTER SET SQL = 'CREATE INDEX I_NOME ON CLIENTE (LIMITE)' WHERE NAME = 'I_NOME'");
        mgr.close();

        final List<String> asked = new ArrayList<>();
        ShadowLog.clear();
        mgr = new AfvDatabaseMgr(context, path, new AfvDatabaseParametersListener() {
            @Override
            public Status onVerifyIntegrityCheck() {
                asked.add("integrity");
                return Status.ENABLED;
            }

            @Override
            public Status onAutoIndexMode() {
                asked.add("autoindex");
                return Status.DISABLE;
            }

            @Override
            public Status onAnalyzeAllIndex() {
                asked.add("analyze");
                return Status.ENABLED;
            }
        });

        // The listener's three questions are asked in this order on each open.
        assertEquals("[integrity, autoindex, analyze]", asked.toString());
        // DISABLE turns automatic indexing off. ENABLED for analyze fills sqlite_stat1 with
        // statistics for I_NOME.
        assertEquals(0, mgr.sqlGetInt("PRAGMA automatic_index"));
        assertTrue(mgr.sqlGetInt("SELECT COUNT(*) FROM SQLITE_STAT1 WHERE IDX = 'I_NOME'") > 0);
        // The failed check was logged and answered with REINDEX, which repaired the index.
        assertTrue(logged("VerifyDatabaseIntegrity"));
        assertEquals("ok", mgr.sqlGet("PRAGMA integrity_check"));
    }

    private static boolean logged(String text) {
        // Scans the Robolectric log captured since the last ShadowLog.clear for a message
        // containing the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg != null && item.msg.contains(text))
                return true;
        return false;
    }

    @Test
    public void backsUpOnOpenAndRestoresACorruptDatabase() throws Exception {
        // The zip library is unlocked for this test only so the backup can be written and read.
        CkUnlock.unlockForTests(true);
        String path = dbPath("pedidos.db");
        newClientes(context, path, backupListener).close();
        waitForBackupThread();
        // Reopening zips the database with its 20 rows.
        new AfvDatabaseMgr(context, path, null, backupListener).close();
        waitForBackupThread();
        File zip = backupZip("pedidos");
        assertTrue(zip.isFile());
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("pedidos.db") != null);
        }

        // The garbage makes the next open start a restore. The listener then reports started and
        // finished with a nonzero time, and the 20 rows return.
        writeGarbage(path);
        AfvDatabaseMgr mgr = new AfvDatabaseMgr(context, path, null, backupListener);

        assertEquals("[started, finished]", events.toString());
        assertEquals(20, mgr.sqlGetInt("SELECT COUNT(*) FROM CLIENTE"));
        assertEquals("cliente 7", mgr.sqlGet("SELECT NOME FROM CLIENTE WHERE CODIGO = 7"));
    }

    @Test
    public void aBackupThatCannotBeRestoredIsReportedWithTheZipPath() throws Exception {
        String path = dbPath("estoque.db");
        newClientes(context, path, null).close();
        File zip = backupZip("estoque");
        zip.getParentFile().mkdirs();
        // The zip holds only an entry named outro.db with a single byte, and the test expects the
        // restore from it to fail.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("outro.db"));
            out.write(1);
            out.closeEntry();
        }

        writeGarbage(path);
        AfvDatabaseMgr mgr = new AfvDatabaseMgr(context, path, null, backupListener);

        // The error carries the zip's absolute path, and finished follows with a time of 0.
        assertEquals("[started, error:" + zip.getAbsolutePath() + ", finished:0]", events.toString());
        // The corrupt file was dropped and an empty database opened in its place.
        assertTrue(mgr.isConnected());
        assertEquals(0, mgr.sqlGetInt("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'CLIENTE'"));
    }

    @Test
    public void lockedZipRefusesTheBackupButTheDatabaseStillOpens() throws Exception {
        String path = dbPath("caixa.db");
        ShadowLog.clear();
        AfvDatabaseMgr mgr = newClientes(context, path, backupListener);
        waitForBackupThread();

        assertTrue(mgr.isConnected());
        assertEquals(20, mgr.sqlGetInt("SELECT COUNT(*) FROM CLIENTE"));
        assertFalse(backupZip("caixa").exists());
        assertTrue(logged("Erro ao criar Backup do Banco de dados"));
        assertArrayEquals(new String[0], events.toArray(new String[0]));
    }
}

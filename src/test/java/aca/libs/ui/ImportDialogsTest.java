/*
 * Tests the import of text data files in two ways: ImportDlg2.importData run directly on a worker
 * thread, and AfvImportMgr.importText driven from the main looper. setUp starts the app through
 * ImportDtmTest and clears AfvImportMgr's static _importDlg. It then registers the CLIENTE table
 * and the provider data table with ImportDlg2, which creates them on import. Files are written to
 * the data folder with ImportDtmTest.dados, and a successful import removes them.
 */
package aca.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import aca.libs.Dta;
import aca.libs.Dtm;
import aca.libs.ImportDtmTest;
import aca.libs.Sys;
import aca.libs.tables.AfvProviderDataTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImportDialogsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ImportDtmTest.startApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sys.setMainContext(activity);
        // Clears the static import dialog so a dialog left by an earlier test is not reused.
        Field f = AfvImportMgr.class.getDeclaredField("_importDlg");
        f.setAccessible(true);
        f.set(null, null);
        // The app registers its tables once.
        ImportDlg2.getInstance().setDbs(new ArrayList<Dtm>(Arrays.asList(
                new ImportDtmTest.Cliente(ImportDtmTest.CREATE), new AfvProviderDataTable())));
    }

    /** Other classes' tests expect a Sys not yet started. */
    @After
    public void tearDown() throws Exception {
        aca.libs.SysStartUpTest.resetSys();
    }

    /** Runs the main looper until the import manager reports the end. */
    private int importText() throws Exception {
        // An array so the anonymous listener can write to it. It stays -1 until onFinished stores
        // the number of files processed.
        final int[] files = {-1};
        AfvImportMgr.importText(activity, new AfvImportDlg.AfvImportDlgListener() {
            @Override
            public void onFinished(int filesProcessed) {
                files[0] = filesProcessed;
            }
        });
        Handler main = new Handler(Looper.getMainLooper());
        // Up to 300 rounds of 50 ms, about 15 s. If import never reports, -1 is returned and the
        // caller's assertion fails.
        for (int i = 0; i < 300 && files[0] == -1; i++) {
            Thread.sleep(50);
            // An idle handler runs only after a message has gone through the queue.
            main.post(new Runnable() {
                public void run() { }
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
        return files[0];
    }

    @Test
    public void importDlg2CreatesTheTablesAndImportsTheDataFiles() throws Exception {
        ImportDtmTest.dados("CLIENTE.TXT", "1|ANA|" + ImportDtmTest.gz("cliente antigo") + "|10|01022023||\n2|BIA||5|||RS\n");
        // importData runs on its own thread. join gives it up to 30 s, and the test then checks
        // that the thread has ended.
        Thread importer = new Thread() {
            @Override
            public void run() {
                ImportDlg2.getInstance().importData();
            }
        };
        importer.start();
        importer.join(30000);

        assertFalse(importer.isAlive());
        // The gz-encoded OBS column arrives decoded, 01022023 is stored as 2023-02-01, and the
        // empty UF becomes SP, while row 2 keeps RS.
        assertEquals("1|ANA|cliente antigo|2023-02-01|SP", ImportDtmTest.row("SELECT CODIGO, NOME, OBS, CADASTRO, UF FROM CLIENTE WHERE CODIGO = 1"));
        assertEquals("2", Dta.sqlGet("SELECT COUNT(*) FROM CLIENTE"));
        assertTrue(Dta.UTIL.isTableExists("Provider_Data"));
        assertFalse(new File(Sys._strDIR_DADOS, "CLIENTE.TXT").exists());
    }

    @Test
    public void importManagerImportsTheRegisteredTablesAndLetsGoOfItsDialog() throws Exception {
        // No files: nothing is shown, and progress goes back to ImportDlg2 afterwards.
        assertEquals(0, importText());
        assertSame(ImportDlg2.getInstance(), AfvImportMgr.getImportDialogInterface());
        assertTrue(Dta.UTIL.isTableExists("CLIENTE"));

        ImportDtmTest.dados("CLIENTE.TXT", "7|CAIO|" + ImportDtmTest.b64("Observação") + "|1,5|31122024||\n");
        // The manager now reports one file processed, and hands progress back to ImportDlg2 once
        // it ends.
        assertEquals(1, importText());

        // The base64 observation is decoded, the decimal comma in "1,5" becomes 1.5, and 31122024
        // becomes 2024-12-31.
        assertEquals("7|CAIO|Observação|1.5|2024-12-31|SP", ImportDtmTest.row("SELECT CODIGO, NOME, OBS, LIMITE, CADASTRO, UF FROM CLIENTE"));
        assertFalse(new File(Sys._strDIR_DADOS, "CLIENTE.TXT").exists());
        assertSame(ImportDlg2.getInstance(), AfvImportMgr.getImportDialogInterface());
    }
}

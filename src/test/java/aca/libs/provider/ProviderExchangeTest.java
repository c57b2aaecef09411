package aca.libs.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import aca.libs.Dta;
import aca.libs.Sys;
import aca.libs.Util;
import aca.libs.listeners.AfvPasswordListener;
import aca.libs.listeners.AfvProviderImportUIListener;
import aca.libs.listeners.AfvProviderListener;
import aca.libs.provider.standin.AfvProviderStandIn;
import aca.libs.tables.AfvProviderContentTable;
import aca.libs.tables.AfvProviderDataTable;
import aca.libs.tables.AfvProviderMetadataTable;
import aca.libs.tables.AfvProviderPropertyTable;
import aca.libs.tables.AfvProviderTransactionTable;
import aca.libs.ui.AfvInputDlg;
import aca.libs.ui.AfvProviderImportUI;

@RunWith(RobolectricTestRunner.class)
public class ProviderExchangeTest {
    private static final String BASE = "content://" + AfvProviderStandIn.AUTHORITY + "/";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It moves dates one day back or two days ahead of the
     * device clock.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private ContentResolver resolver;
    /**
     * Alias "LOJA1" and username "ana", with app version "1.0.0". Every seeded row uses the same
     * pair so the exchange finds it.
     */
    private final AfvProviderParam param = new AfvProviderParam("LOJA1", "ana", "Pedidos", "1.0.0", "app.apk", "aca.libs");
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Zeroes Sys's private _iStarted before StartUp, so each test starts Sys again on its own
        // database file.
        ReflectionHelpers.setStaticField(Sys.class, "_iStarted", 0);
        assertTrue(Sys.StartUp(activity, "/dados", "/envia", "/gerencial", tmp.newFolder("db").getAbsolutePath() + "/app.db"));
        Sys.setMainContext(activity);
        // Clears the "aca.libs.comcfg" preferences so settings from an earlier test do not carry
        // over.
        activity.getSharedPreferences("aca.libs.comcfg", 0).edit().clear().commit();
        // Until this registration, resolver calls on BASE have no provider to reach.
        Robolectric.buildContentProvider(AfvProviderStandIn.class).create(AfvProviderStandIn.AUTHORITY);
        resolver = activity.getContentResolver();
        new AfvProviderTransactionTable().CreateTable();
        new AfvProviderMetadataTable().CreateTable();
        new AfvProviderPropertyTable().CreateTable();
        new AfvProviderDataTable().CreateTable();
        new AfvProviderContentTable().CreateTable();
    }

    /**
     * Writes user 1 for LOJA1/ana. The tests show how import reads it: flagCredential 0 refuses
     * access and 1 lets import proceed, and a lastTransaction ahead of the device date is refused.
     */
    private void seedUser(int flagCredential, long lastTransaction) {
        ContentValues user = new ContentValues();
        user.put("alias", "LOJA1");
        user.put("username", "ana");
        user.put("flagCredential", flagCredential);
        user.put("lastTransaction", lastTransaction);
        user.put("flagDownloading", 0);
        resolver.insert(Uri.parse(BASE + "User/1"), user);
    }

    /**
     * Records password, credential, error and completion callbacks as strings and ignores
     * progress. A completion reads "complete <route> <firstOfDay>", so an empty route leaves two
     * spaces, as in "complete  false".
     */
    private AfvProviderListener recorder() {
        return new AfvProviderListener() {
            public void passwordToProceed(boolean needUpload, AfvPasswordListener passwordListener) { events.add("password"); }
            public void setCredential(String alias, String username) { events.add("credential " + alias + " " + username); }
            public void startProgress(String message) { }
            public void endProgress() { }
            public void onError(Throwable throwable) { events.add("error " + throwable); }
            public void onComplete(String route, boolean firstOfDay) { events.add("complete " + route + " " + firstOfDay); }
        };
    }

    /**
     * Makes up to 500 rounds 10 ms apart, about 5 s in all, and runs pending main-looper work each
     * round. It returns at the first event starting with prefix, or fails with the events it saw.
     */
    private void waitFor(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String event : events)
                if (event.startsWith(prefix)) return;
            Thread.sleep(10);
        }
        fail("no " + prefix + " in " + events);
    }

    /**
     * Returns a new temporary folder holding one UTF-8 file, which seedTransaction stores as the
     * transaction's directory.
     */
    private File folderWith(String name, String fileName, String text) throws Exception {
        File dir = tmp.newFolder(name);
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /**
     * Adds a "Clientes" transaction for LOJA1, with the username passed in the query string. main
     * is 1 in every test here.
     */
    private void seedTransaction(String id, int main, long createdAt, File dir) {
        ContentValues t = new ContentValues();
        t.put("alias", "LOJA1");
        t.put("main", main);
        t.put("route", "Clientes");
        t.put("createdAt", createdAt);
        t.put("directory", dir.getAbsolutePath());
        resolver.insert(Uri.parse(BASE + "Transaction/" + id + "?username=ana"), t);
    }

    @Test
    public void exportStagesRowsSendsThemAndPullsTheSentStatusBack() throws Exception {
        Dta.sqlRun("CREATE TABLE PEDIDO (NUM INTEGER, CLIENTE TEXT, VALOR REAL, ENVIADO INTEGER)");
        Dta.sqlRun("INSERT INTO PEDIDO VALUES (1, 'Ana', 10.5, 0), (2, 'Bia', 20, 0)");
        AfvProviderExport export = new AfvProviderExport(new Date(), "12", "CONTROLE");
        // Besides the rows of the query, this takes an update statement. After saveExport both
        // PEDIDO rows have ENVIADO = 1, and the rows are stored with "§" between fields.
        export.addExport("PEDIDO.TXT", Dta.sqlExec("SELECT NUM, CLIENTE, VALOR FROM PEDIDO"), "UPDATE PEDIDO SET ENVIADO = 1");
        AfvExportResult result = export.saveExport(param);
        assertTrue(result.isSuccess());
        String id = result.getTransactionId();
        assertEquals(2, Dta.sqlGetInt("SELECT COUNT(*) FROM PEDIDO WHERE ENVIADO = 1"));
        // Straight after saving, the local transaction has status 10 and has not yet gone to the
        // provider.
        assertEquals(10, Dta.sqlGetInt("SELECT status FROM Provider_Transactions WHERE id = '" + id + "'"));
        assertTrue(Dta.sqlGet("SELECT C.value FROM Provider_Contents C JOIN Provider_Data D ON D.id = C.dataId JOIN Provider_Metadata M ON M.id = D.metadataId WHERE M.model = 'PEDIDO.TXT'").contains("1§Ana§10.5§"));

        Util.setComCfg();
        seedUser(1, System.currentTimeMillis());
        // Export completes on the calling thread: events are checked right away, without waitFor.
        // The completion carries an empty route and firstOfDay false.
        AfvProviderCommunication.exportTransaction(resolver, param, recorder());

        assertEquals("[complete  false]", events.toString());
        assertEquals(AfvProviderStatus.EXPORT_FINISH.getCode(), Dta.sqlGetInt("SELECT status FROM Provider_Transactions WHERE id = '" + id + "'"));
        assertEquals(0, Dta.sqlGetInt("SELECT COUNT(*) FROM Provider_Metadata WHERE status < 13"));

        // The companion app uploads it and marks it sent; the next import pulls that status back.
        ContentValues sent = new ContentValues();
        sent.put("status", AfvProviderStatus.EXPORT_SENT.getCode());
        assertEquals(1, resolver.update(Uri.parse(BASE + "Transaction/" + id), sent, null, null));
        events.clear();
        AfvProviderCommunication.importTransaction(resolver, param, recorder());
        waitFor("complete ");
        assertEquals(AfvProviderStatus.EXPORT_SENT.getCode(), Dta.sqlGetInt("SELECT status FROM Provider_Transactions WHERE id = '" + id + "'"));
    }

    @Test
    public void importTakesTheNewestMainTransactionAndANewerApk() throws Exception {
        Util.setComCfg();
        seedUser(1, System.currentTimeMillis());
        // T1 is one second old and T0 one day older. Both are main, so import must pick T1 by its
        // createdAt.
        long newer = System.currentTimeMillis() - 1000;
        seedTransaction("T1", 1, newer, folderWith("t1", "CLIENTE.TXT", "1|Ana"));
        seedTransaction("T0", 1, newer - DAY, folderWith("t0", "CLIENTE.TXT", "0|Old"));
        File apk = new File(folderWith("apk", "novo.apk", "apk-bytes"), "novo.apk");
        ContentValues version = new ContentValues();
        version.put("alias", "LOJA1");
        version.put("username", "ana");
        version.put("major", 2);
        version.put("minor", 0);
        version.put("patch", 0);
        version.put("filePath", apk.getAbsolutePath());
        // Version 2.0.0 is newer than the "1.0.0" in param and has a file, so import copies it
        // into the data folder as "app.apk".
        resolver.insert(Uri.parse(BASE + "Version/v2"), version);

        AfvProviderCommunication.importTransaction(resolver, param, recorder());
        waitFor("complete ");

        assertEquals("[complete Clientes false]", events.toString());
        // Only one "Dados" zip exists, so T0 was not fetched. Its name is "Dados" plus T1's
        // createdAt as yyyyMMddHHmmss.
        File[] zips = new File(Sys._strDIR_DADOS).listFiles((d, n) -> n.startsWith("Dados"));
        assertEquals(1, zips.length);
        assertEquals("Dados" + Util.dateToStr(new Date(newer), "yyyyMMddHHmmss") + ".zip", zips[0].getName());
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertTrue(zip.getEntry("CLIENTE.TXT") != null);
        }
        assertTrue(new File(Sys._strDIR_DADOS, "app.apk").isFile());
        android.database.Cursor left = resolver.query(Uri.parse(BASE + "TransactionWithFile?alias=LOJA1&username=ana"), null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();
    }

    @Test
    public void importStopsOnRefusedAccessAndOnADeviceDateBehindTheProvider() {
        // flagCredential 0 makes import throw AccessInvalid on the calling thread.
        seedUser(0, System.currentTimeMillis());
        try {
            AfvProviderCommunication.importTransaction(resolver, param, recorder());
            fail();
        } catch (AfvProviderException e) {
            assertTrue(e instanceof AfvProviderException.AccessInvalid);
        }

        ContentValues user = new ContentValues();
        user.put("flagCredential", 1);
        // The provider's last transaction is two days ahead of the device clock, so import throws
        // DateInvalid.
        user.put("lastTransaction", System.currentTimeMillis() + 2 * DAY);
        resolver.update(Uri.parse(BASE + "User/1"), user, null, null);
        try {
            AfvProviderCommunication.importTransaction(resolver, param, recorder());
            fail();
        } catch (AfvProviderException e) {
            assertTrue(e instanceof AfvProviderException.DateInvalid);
        }
        // Neither refusal reached the listener.
        assertTrue(events.isEmpty());
    }

    /**
     * Screen listener that records alias setting, retry, exit and finish. newUser decides whether
     * the screen treats LOJA1/ana as a different user from the one already on the device.
     */
    private class UiListener implements AfvProviderImportUIListener {
        boolean newUser;
        public boolean isNewUser(String alias, String username) { return newUser; }
        public boolean isChangeManualDatabase() { return false; }
        public void setAliasAndUsername(String alias, String username) { events.add("set " + alias + " " + username); }
        public AfvProviderParam getParams() { return param; }
        public int getSellerCode() { return 12; }
        public File getFileBackup() { return new File(tmp.getRoot(), "bkp"); }
        public void tryAgain() { events.add("tryAgain"); }
        public void exitSystem() { events.add("exit"); }
        public void onFinish(String route, boolean firstOfDay) { events.add("complete " + route + " " + firstOfDay); }
    }

    private Intent intent() {
        return new Intent().putExtra("ALIAS", "LOJA1").putExtra("USERNAME", "ana");
    }

    /**
     * The first idle lets a pending dialog show before its button is clicked. The second idle runs
     * what the click posted.
     */
    private void click(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void importScreenImportsOnASynchronisedDay() throws Exception {
        // A user synchronised now plus a transaction created now lets the screen import without
        // any question: it sets the alias and then completes.
        Util.setComCfg();
        seedUser(1, System.currentTimeMillis());
        seedTransaction("T1", 1, System.currentTimeMillis(), folderWith("t1", "CLIENTE.TXT", "1|Ana"));

        AfvProviderImportUI.newInstance(activity, new UiListener()).importProvider(intent());
        waitFor("complete ");

        assertEquals("[set LOJA1 ana, complete Clientes false]", events.toString());
        // The wait cursor's own thread finishes its dialogs before the next test.
        shadowOf(((android.os.HandlerThread) ReflectionHelpers.getStaticField(aca.libs.ui.WaitCursor2.class, "_handlerThread")).getLooper()).idle();
    }

    @Test
    public void importScreenRefusesThePasswordOfTheDay() throws Exception {
        // A last transaction one day back makes the screen ask about the pending load of the day.
        seedUser(1, System.currentTimeMillis() - DAY);

        AfvProviderImportUI.newInstance(activity, new UiListener()).importProvider(intent());
        click(DialogInterface.BUTTON_NEGATIVE); // "Carga do DIA PENDENTE": no, ask the password

        AfvInputDlg password = (AfvInputDlg) ShadowDialog.getLatestDialog();
        ((EditText) ReflectionHelpers.getField(password, "_edtInput")).setText("1234");
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming replaces the password dialog with a new one. Its negative button exits.
        assertTrue(ShadowDialog.getLatestDialog() != password); // "Senha inválida": retry or exit
        click(DialogInterface.BUTTON_NEGATIVE);

        assertEquals("[set LOJA1 ana, exit]", events.toString());
        // A refused password leaves no "Dados" zip in the data folder.
        assertEquals(0, new File(Sys._strDIR_DADOS).listFiles((d, n) -> n.startsWith("Dados")).length);
    }

    @Test
    public void importScreenWipesTheDataOfADifferentUserAfterAsking() {
        // Creates an app table that the wipe must drop, together with the provider tables.
        Dta.sqlRun("CREATE TABLE PEDIDO (NUM INTEGER)");
        UiListener listener = new UiListener();
        listener.newUser = true;

        AfvProviderImportUI.newInstance(activity, listener).importProvider(intent());
        // Two confirmations lead to the wipe. The screen then exits, so no import runs.
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);

        assertFalse(Dta.UTIL.isTableExists("PEDIDO"));
        assertFalse(Dta.UTIL.isTableExists("Provider_Transactions"));
        assertEquals("[set LOJA1 ana, exit]", events.toString());
    }
}

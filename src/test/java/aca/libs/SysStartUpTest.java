/*
 * Tests Sys start-up and logging on Robolectric, and holds the helpers the other Sys tests share:
 * resetSys, dataDir and write. One test drives StartUp2 over a folder given as the SD path. It
 * checks that plain files are moved into the data folder, zips are unpacked, and a dropped APK is
 * filed as the new version and handed to the installer. The other test checks that StartUp answers
 * at once when Sys is already started. It also checks that addLog shows a toast and writes the log
 * file, which copyLog then copies and cleanLog empties.
 */
package aca.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import aca.libs.listeners.AfvVersionListener;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SysStartUpTest {

    /** Sys keeps its state in statics, which live on across the tests of one sandbox. */
    public static void resetSys() throws Exception {
        // Each row pairs a private static field of Sys with the value it holds before start-up;
        // putting _iStarted back to 0 lets the next StartUp run in full instead of returning at
        // once.
        Object[][] values = {{"_iStarted", 0}, {"_bEnableToastOnError", false}, {"_equipInfomation", null},
                {"_versInformation", null}, {"_strDIR_SD", ""}, {"_strDIR_BACKUP", ""}};
        for (Object[] v : values) {
            Field f = Sys.class.getDeclaredField((String) v[0]);
            // The fields are private, so access must be opened before set; null works as the
            // target because the fields are static.
            f.setAccessible(true);
            f.set(null, v[1]);
        }
    }

    static String dataDir() {
        // The application's data directory under Robolectric; every path in these tests sits
        // beneath it.
        return RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
    }

    static void write(File file, String text) throws Exception {
        // FileUtils creates missing parent folders, so callers pass deep paths without mkdirs.
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        resetSys();
    }

    /** Other classes' tests expect a Sys not yet started. */
    @After
    public void tearDown() throws Exception {
        resetSys();
    }

    @Test
    public void startUp2BringsInTheSdFilesUnpacksTheZipsAndHandsTheDroppedApkToTheInstaller() throws Exception {
        // StartUp2 needs a real Activity because it starts the installer for a result and finishes
        // the activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This folder is passed to StartUp2 as the SD path, where the files to import are dropped.
        File sd = new File(dataDir(), "sdcard/AFV");
        write(new File(sd, "CLIENTE.TXT"), "1|ANA\n");
        write(new File(sd, "app.apk"), "apk bytes");
        // The zip holds a top-level file, a folder entry and a file inside it, so the unpacked
        // structure can be checked.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sd, "Carga.zip")))) {
            zip.putNextEntry(new ZipEntry("PRODUTO.TXT"));
            zip.write("10|ARROZ\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("fotos/"));
            zip.putNextEntry(new ZipEntry("fotos/10.jpg"));
            zip.write(new byte[]{1, 2, 3});
        }
        String dbName = new File(dataDir(), "afv/app.db").getAbsolutePath();
        String novaApk = sd.getAbsolutePath() + "/Backup/Versao/Nova/app.apk";
        // The package manager shadow returns this info for the new APK's path, which is how
        // ultimaVersaoRecebida can report version 2.5 below.
        PackageInfo archive = new PackageInfo();
        archive.packageName = "aca.libs";
        archive.versionName = "2.5";
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(novaApk, archive);

        // An update was found: StartUp2 answers false and finishes the activity.
        assertFalse(Sys.StartUp2(activity, "/dados", "/envia", "/gerencial", dbName, "app.apk", sd.getAbsolutePath(), ""));

        File dados = new File(dataDir(), "dados");
        // The folder names become subfolders of the data directory, and _strDIR_DADOS holds the
        // absolute path of dados.
        assertTrue(new File(dataDir(), "envia").isDirectory() && new File(dataDir(), "gerencial").isDirectory());
        assertEquals(dados.getAbsolutePath(), Sys._strDIR_DADOS);
        assertEquals(dbName, Dta.getPathOfDataBase());
        assertEquals("1|ANA\n", FileUtils.readFileToString(new File(dados, "CLIENTE.TXT"), StandardCharsets.UTF_8));
        // CLIENTE.TXT is moved, not copied: it is gone from the SD folder.
        assertFalse(new File(sd, "CLIENTE.TXT").exists());
        assertEquals("10|ARROZ\n", FileUtils.readFileToString(new File(dados, "PRODUTO.TXT"), StandardCharsets.UTF_8));
        // The nested image is unpacked with its folder, all 3 bytes, and the zip itself is not
        // left in dados.
        assertEquals(3, new File(dados, "fotos/10.jpg").length());
        assertFalse(new File(dados, "Carga.zip").exists());
        assertFalse(new File(dados, "app.apk").exists());
        // The APK does not stay in dados; it is filed under Backup/Versao/Nova in the SD folder.
        assertEquals("apk bytes", FileUtils.readFileToString(new File(novaApk), StandardCharsets.UTF_8));

        // The install request is the intent started for a result: a VIEW of the APK file with the
        // package-archive MIME type.
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(new File(novaApk)), install.getData());
        assertTrue(activity.isFinishing());

        // The anonymous listener can only write to an effectively final local, so results go into
        // this array.
        final String[] got = new String[2];
        Sys.ultimaVersaoRecebida("app.apk", new AfvVersionListener() {
            @Override
            public void onLastVersion(String versionName, String dowloadUrl) {
                got[0] = versionName;
                got[1] = dowloadUrl;
            }

            @Override
            public void onWithoutVersion() {
                got[0] = "none";
            }
        });
        assertEquals("2.5", got[0]);
        assertEquals(novaApk, got[1]);

        // A second APK of the same name moves the previous one to Antiga.
        write(new File(dados, "APP.apk"), "apk 2");
        // APP.apk in dados is matched to app.apk regardless of case: one APK is found, the old
        // copy in Nova goes to Antiga, and the new one takes its place in Nova.
        assertEquals(1, Sys.getNovoApkPastaInterna().size());
        assertEquals("apk bytes", FileUtils.readFileToString(new File(sd, "Backup/Versao/Antiga/app.apk"), StandardCharsets.UTF_8));
        assertEquals("apk 2", FileUtils.readFileToString(new File(novaApk), StandardCharsets.UTF_8));
    }

    @Test
    public void startUpKeepsTheToastSwitchAndLogsToTheLogFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Set before StartUp; the toast after addLog shows that start-up kept the switch on.
        Sys.enableToastOnError(true);
        assertTrue(Sys.StartUp(app, "/dados", "/envia", "/gerencial", new File(dataDir(), "app.db").getAbsolutePath()));
        // Already started: answered at once, the switch still kept.
        assertTrue(Sys.StartUp(app, "/outro", "/envia", "/gerencial", "x.db"));
        // The second call returns before creating any folder, so /outro never appears.
        assertFalse(new File(dataDir(), "outro").exists());

        Sys.addLog(new IllegalStateException("falha na carga"));
        // With toasts enabled, the toast shows the exception's simple class name and its message.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("IllegalStateException: falha na carga"));

        File log = new File(dataDir(), "log.log");
        String text = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
        // Each entry opens with a marker line, includes device information and writes the full
        // stack trace, whose first frame is this test.
        assertTrue(text.startsWith("####### "));
        assertTrue(text.contains("Equipamento"));
        assertTrue(text.contains("java.lang.IllegalStateException: falha na carga\n\tat aca.libs.SysStartUpTest"));

        Sys.addLog("segunda", false);
        File copy = new File(dataDir(), "copia/log.txt");
        copy.getParentFile().mkdirs();
        // The parent folder of the copy is made first; copyLog copies the whole log there.
        assertTrue(Sys.copyLog(copy.getAbsolutePath()));
        // A string entry is appended after the exception entry, which stays at the start, and ends
        // with two CRLF pairs.
        assertTrue(FileUtils.readFileToString(copy, StandardCharsets.UTF_8).endsWith("segunda\r\n\r\n"));
        assertTrue(FileUtils.readFileToString(copy, StandardCharsets.UTF_8).startsWith(text));

        assertTrue(Sys.cleanLog());
        // After cleanLog the log has zero bytes.
        assertEquals(0, log.length());
        // Turned off here as well as by the reset in tearDown.
        Sys.enableToastOnError(false);
    }
}

/*
 * Robolectric tests of the device helpers, each run after a fresh Sys.StartUp on app.db and reset
 * again afterwards. The helpers are AfvDeviceInformation's IMEI fallback to the Android ID, AfvGps
 * fixes from simulated GNSS data, and AfvAsync showing and closing its wait dialog. The class also
 * covers AfvTransformationEditText applying a static configuration, and AfvLogUncatchExeptions
 * writing a crash log and restoring the earlier handler. Static state each test sets (GPS
 * listener, async executor, edit-text config, default exception handler) is cleared at that test's
 * end.
 */
package aca.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import aca.libs.listeners.AfvAsyncInterface;
import aca.libs.listeners.AfvConfigEditTextListener;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SysDeviceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        SysStartUpTest.resetSys();
        app = RuntimeEnvironment.getApplication();
        assertTrue(Sys.StartUp(app, "/dados", "/envia", "/gerencial", new File(SysStartUpTest.dataDir(), "app.db").getAbsolutePath()));
    }

    /** Other classes' tests expect a Sys not yet started. */
    @After
    public void tearDown() throws Exception {
        SysStartUpTest.resetSys();
    }

    @Test
    public void deviceSnapshotFallsBackToAndroidIdWhenTheImeiIsRefused() {
        // READ_PHONE_STATE is in the manifest, yet getImei throws (as on API 29+ for normal apps).
        TelephonyManager tm = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei("359881234567890");
        // With the permission flag false the shadow's getImei throws, which forces the Android ID
        // path.
        shadowOf(tm).setReadPhoneStatePermission(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ShadowBuild.setManufacturer("Zebra");
        ShadowBuild.setModel("TC21");

        AfvDeviceInformation.DeviceInformationModel model = AfvDeviceInformation.createModel(app);

        assertEquals("a1b2c3d4", model.imeiDispositivo);
        // The device name is manufacturer, a space, then model.
        assertEquals("Zebra TC21", model.nomeDispositivo);
        assertEquals("TC21", model.modeloDispositivo);
        assertFalse(model.quantidadeMemoriaInternaDisponivel.isEmpty());
        // Once the permission flag is true, getDeviceImei returns the real IMEI.
        shadowOf(tm).setReadPhoneStatePermission(true);
        assertEquals("359881234567890", new AfvDeviceInformation(app).getDeviceImei());
    }

    @Test
    public void gpsWithoutExpiryGivesAGoodFixUntilStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Fine-location permission and an enabled GPS provider are needed before start can return
        // true.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final boolean[] heard = new boolean[1];
        AfvGps.setGpsListener(new AfvGps.AfvGpsListener() {
            @Override
            public void onGpsLocationChanged(boolean isGoodFix, boolean isFromNetwork, double latitude, double longitude) {
                heard[0] = isGoodFix && !isFromNetwork && latitude == -23.5;
            }
        });

        assertTrue(AfvGps.start(3, -1, 50));
        GnssStatus.Builder sats = new GnssStatus.Builder();
        for (int svid = 1; svid <= 4; svid++)
            sats.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 10f, 20f, true, true, svid != 4, false, 0f, false, 0f);
        shadowOf(lm).simulateGnssStatus(sats.build());
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(-23.5);
        loc.setLongitude(-46.6);
        loc.setAccuracy(12f);
        // The fix is stamped ten minutes in the past and is still reported as good, which is the
        // no-expiry case in the test name.
        loc.setTime(System.currentTimeMillis() - 10 * 60 * 1000);
        shadowOf(lm).simulateLocation(loc);
        // Idling the main looper delivers the GNSS and location callbacks to AfvGps and its
        // listener.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, AfvGps.getSatellitesUsed());
        assertTrue(AfvGps.isGoodFix());
        assertTrue(heard[0]);
        assertEquals(-46.6, AfvGps.getLongitude(), 1e-9);

        assertTrue(AfvGps.stop());
        assertFalse(AfvGps.isGoodFix());
        // The listener is static, so it is cleared to keep it from outliving the test.
        AfvGps.setGpsListener(null);
    }

    @Test
    public void asyncRunsTheWorkBehindTheWaitCursor() {
        // Running each task inline makes the background work synchronous. Idling the main looper
        // then delivers the result.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        final String[] result = new String[1];
        new AfvAsync<String>(true, "Calculando...", new AfvAsyncInterface<String>() {
            @Override
            public String process(String... strPathBase) {
                return "pronto";
            }

            @Override
            public void result(String objResult) {
                result[0] = objResult;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("pronto", result[0]);
        ProgressDialog cursor = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertNotNull(cursor);
        // The wait dialog was shown and has been closed by the time the result arrives.
        assertFalse(cursor.isShowing());
        // Restores the default AsyncTask executor for later tests.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void transformerAppliesTheAppConfiguration() {
        final InputFilter[] filters = {new InputFilter.LengthFilter(5)};
        // transformer reads this static listener; it is cleared right after the call so other
        // tests see no configuration.
        AfvTransformationEditText._configEditTextListener = new AfvConfigEditTextListener() {
            public boolean isVisiblePassword() { return true; }
            public boolean isUpperCase() { return true; }
            public InputFilter[] getInputFilter() { return filters; }
        };
        EditText edit = new EditText(app);
        AfvTransformationEditText.transformer(edit);
        AfvTransformationEditText._configEditTextListener = null;

        // Upper case maps to CAP_CHARACTERS on a text input type.
        assertEquals(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT, edit.getInputType());
        // The filter array is installed as the same instance, not a copy.
        assertSame(filters, edit.getFilters());
    }

    @Test
    public void crashRecorderWritesUncatchLogAndHandsBackThePlatformHandler() throws Exception {
        Thread.UncaughtExceptionHandler platform = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) { }
        };
        Thread.setDefaultUncaughtExceptionHandler(platform);
        final AfvLogUncatchExeptions recorder = new AfvLogUncatchExeptions(-1, true);
        recorder.setExtraHeaderInfo("Vendedor 12");
        // Constructing the recorder installs it as the default handler.
        assertSame(recorder, Thread.getDefaultUncaughtExceptionHandler());

        // The crash runs on its own thread because the handler shows a dialog and blocks there
        // until it is dismissed.
        Thread crash = new Thread() {
            @Override
            public void run() {
                recorder.uncaughtException(this, new IllegalArgumentException("pedido sem itens"));
            }
        };
        crash.start();
        AlertDialog dialog = null;
        // Polls up to 100 times at 100 ms, about 10 s, for the dialog to appear.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        // Never its "Finalizar" button (System.exit): a dismiss ends the dialog's looper.
        dialog.dismiss();
        crash.join(10000);
        assertFalse(crash.isAlive());

        // The log is uncatch.log in the data folder. The timestamped header comes first, then the
        // extra header text, a blank line and the exception.
        String log = FileUtils.readFileToString(new File(recorder.getLogFilePath()), StandardCharsets.UTF_8);
        assertEquals(new File(SysStartUpTest.dataDir(), "uncatch.log").getAbsolutePath(), recorder.getLogFilePath());
        assertTrue(log.startsWith("######## Erro Fatal ocorrido em "));
        assertTrue(log.contains("Vendedor 12\n\njava.lang.IllegalArgumentException: pedido sem itens"));

        recorder.setRecordUncatchExceptions(false);
        // Turning recording off puts the handler that was installed before the recorder back as
        // the default.
        assertSame(platform, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}

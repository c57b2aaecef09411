/*
 * Gathers device facts for reporting: OS release, model, a hardware identifier, serial, network
 * kind, location-provider and automatic date/time settings, free internal storage and battery
 * level. Each getter reads one system service or setting when called. Getters that touch a guarded
 * service first check the permission through the shared package-manager helper, and exceptions are
 * logged and turned into a neutral result. createModel snapshots all of them into an inner
 * DeviceInformationModel, storing the two enum results as ordinals. Battery level is the
 * exception: it arrives asynchronously through a one-shot broadcast receiver and a listener
 * callback.
 */
package aca.libs;

import aca.libs.stringutils.StringUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class AfvDeviceInformation {
    private static final String TAG = AfvDeviceInformation.class.getSimpleName();

    /**
     * Values returned by getDeviceGpsStats; the model stores the ordinal (0 disabled, 1 GPS only,
     * 2 network only, 3 both), so reordering these constants changes the stored flags.
     */
    public static enum LocationMode {
        LOCATION_DISABLE, LOCATION_USING_GPS_ONLY, LOCATION_USING_NETWORK_ONLY, LOCATION_USING_GPS_AND_NETWORK
    }

    /**
     * Values returned by getDeviceDateTimeStats; the model stores the ordinal (0 none, 1 automatic
     * time only, 2 automatic zone only, 3 both), so the constant order is part of the stored
     * meaning.
     */
    public static enum DateTimeMode {
        UNCHECKED_ALL, AUTO_DATETIME_CHECKED_ONLY, AUTO_TIMEZONE_CHECKED_ONLY, AUTO_DATETIME_AND_AUTO_TIMEZONE_CHECKED
    }

    /**
     * Every lookup goes through this context for system services, the content resolver and the
     * package name.
     */
    public final Context context;

    public AfvDeviceInformation(Context context) {
        this.context = context;
    }

    private Context getContext() {
        return this.context;
    }

    public String getDeviceSOVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceSimpleName() {
        return AfvDevices.getInstance(getContext()).getDeviceName();
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Asks the package manager whether the given permission is granted to this app's own package.
     * Getters call it before touching a guarded service, so a missing grant yields the fallback
     * value instead of a security exception.
     */
    private boolean isCheckPermissionOfManifest(String paramString) {
        PackageManager lObjPackageManager = getContext().getPackageManager();
        return (lObjPackageManager.checkPermission(paramString, getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns the raw secure-setting value, or 0 when the read throws, so a failed read looks the
     * same as a setting that is off.
     */
    public int getInstallNonMarketApps() {
        try {
            return Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return 0;
        }
    }

    /**
     * Reads the telephony identifier only when READ_PHONE_STATE is granted: from Android O the
     * IMEI call, earlier the generic device id. A null or empty answer falls back to the secure
     * ANDROID_ID. That fallback sits inside the permission check, so without the grant nothing is
     * read and null reaches defaultString.
     */
    @SuppressLint("MissingPermission")
    public String getDeviceImei() {

        String lStrIMEI = null;

        if (isCheckPermissionOfManifest(Manifest.permission.READ_PHONE_STATE)) {
            try {
                Object lObj = getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (lObj != null && lObj instanceof TelephonyManager) {
                    TelephonyManager manager = (TelephonyManager) lObj;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        lStrIMEI = manager.getImei();
                    } else {
                        lStrIMEI = manager.getDeviceId();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            if (lStrIMEI == null || lStrIMEI.length() == 0)
                lStrIMEI = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return StringUtils.defaultString(lStrIMEI);
    }

    /**
     * Tries three system property keys in order through the hidden SystemProperties.get(key,
     * default) method. It passes "Error" as the default so an absent key can be told apart, and
     * the first value that is neither empty nor that sentinel is returned at once.
     */
    public String getDeviceSerialNumber() {
        String lStrSerialKey = null;
        try {
            // Reads hidden system properties through reflection
            String[] lListKeys = {"sys.serialnumber", "ril.serialnumber", "ro.serialno"};
            Object lObj = Class.forName("android.os.SystemProperties");
            if (lObj != null) {
                // The looked-up get method is static, so the Class object later passed to invoke
                // as receiver is ignored.
                Method m = ((Class<?>) lObj).getMethod("get", String.class, String.class);
                if (m != null) {
                    for (String key : lListKeys) {
                        lStrSerialKey = (String) m.invoke(lObj, key, "Error");
                        if (StringUtils.isNotEmpty(lStrSerialKey) && !StringUtils.equals(lStrSerialKey, "Error"))
                            return lStrSerialKey;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // Reached when no key matched or reflection failed; in the first case the variable still
        // holds whatever the last key returned.
        return StringUtils.defaultString(lStrSerialKey);
    }

    /**
     * Reports "WIFI", a 2G/3G/4G bucket for mobile links, or "Unknown" for unlisted mobile
     * subtypes. Other connection types, no active network, no ACCESS_NETWORK_STATE grant or an
     * exception leave the value null before defaultString.
     */
    public String getNetworkType() {

        String lStrType = null;

        if (isCheckPermissionOfManifest(Manifest.permission.ACCESS_NETWORK_STATE)) {
            try {

                Object lObj = getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (lObj != null && lObj instanceof ConnectivityManager) {
                    ConnectivityManager lObjConnectionManager = (ConnectivityManager) lObj;
                    if (lObjConnectionManager != null) {
                        NetworkInfo ni = lObjConnectionManager.getActiveNetworkInfo();
                        if (ni != null) {
                            int networkType = ni.getType();
                            int iSubNetworkType = ni.getSubtype();

                            if (networkType == ConnectivityManager.TYPE_WIFI) {
                                lStrType = "WIFI";
                            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                                // Maps the mobile subtype to a generation, e.g. NETWORK_TYPE_HSPAP
                                // gives "3G" and NETWORK_TYPE_LTE gives "4G". Any subtype not
                                // listed, newer ones included, falls to "Unknown".
                                switch (iSubNetworkType) {
                                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    case TelephonyManager.NETWORK_TYPE_CDMA:
                                    case TelephonyManager.NETWORK_TYPE_EDGE:
                                    case TelephonyManager.NETWORK_TYPE_GPRS:
                                    case TelephonyManager.NETWORK_TYPE_IDEN:
                                        lStrType = "2G";
                                        break;

                                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    case TelephonyManager.NETWORK_TYPE_HSPA:
                                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    case TelephonyManager.NETWORK_TYPE_UMTS:
                                        lStrType = "3G";
                                        break;

                                    case TelephonyManager.NETWORK_TYPE_LTE:
                                        lStrType = "4G";
                                        break;

                                    default:
                                        lStrType = "Unknown";
                                        break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return StringUtils.defaultString(lStrType);
    }

    /**
     * Either location permission is enough. The GPS and network providers are checked
     * independently and their two flags combined. No permission, no enabled provider or an
     * exception all give LOCATION_DISABLE.
     */
    public LocationMode getDeviceGpsStats() {
        if (isCheckPermissionOfManifest(Manifest.permission.ACCESS_COARSE_LOCATION)
                || isCheckPermissionOfManifest(Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {

                Object lObj = getContext().getSystemService(Context.LOCATION_SERVICE);
                if (lObj != null && lObj instanceof LocationManager) {
                    LocationManager lm = (LocationManager) lObj;

                    boolean lBReadingForGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean lBReadingForNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    if (lBReadingForGPS && lBReadingForNetwork)
                        return LocationMode.LOCATION_USING_GPS_AND_NETWORK;
                    else if (lBReadingForGPS)
                        return LocationMode.LOCATION_USING_GPS_ONLY;
                    else if (lBReadingForNetwork)
                        return LocationMode.LOCATION_USING_NETWORK_ONLY;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return LocationMode.LOCATION_DISABLE;
    }

    @SuppressLint("InlinedApi")
    public DateTimeMode getDeviceDateTimeStats() {
        try {
            // Both settings are read with default 0, so a missing entry counts as off and any
            // positive value counts as on.
            boolean lBAutoTime = Settings.System.getInt(getContext().getContentResolver(), Settings.Global.AUTO_TIME, 0) > 0;
            boolean lBAutoTimeZone = Settings.System.getInt(getContext().getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) > 0;
            if (lBAutoTime && lBAutoTimeZone)
                return DateTimeMode.AUTO_DATETIME_AND_AUTO_TIMEZONE_CHECKED;
            else if (lBAutoTime)
                return DateTimeMode.AUTO_DATETIME_CHECKED_ONLY;
            else if (lBAutoTimeZone)
                return DateTimeMode.AUTO_TIMEZONE_CHECKED_ONLY;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return DateTimeMode.UNCHECKED_ALL;
    }

    /**
     * Free space on the data partition is block size times available blocks, both held as long so
     * the product does not overflow. For example, 4096-byte blocks with 1,000,000 free give
     * 4,096,000,000 bytes, which Formatter turns into a short readable size. Any failure returns
     * an empty string.
     */
    public String getDeviceFreeInternalMemory() {
        try {
            final File lObjPath = Environment.getDataDirectory();
            final StatFs lObjStat = new StatFs(lObjPath.getPath());
            final long lLongBlockSize = lObjStat.getBlockSize();
            final long lLongAvailableBlocks = lObjStat.getAvailableBlocks();
            return Formatter.formatFileSize(getContext(), lLongBlockSize * lLongAvailableBlocks);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return "";
        }
    }

    public static interface BatteryPercentListener {
        void onPercentualBattery(float percent);
    }

    /**
     * Registers for the sticky battery-changed broadcast, and the receiver unregisters itself on
     * its first delivery, so the listener fires at most once per call. Percent is level*100/scale:
     * level 45 of scale 50 gives 90.0. A negative or missing level, or a scale of 0 or below,
     * reports 0.
     */
    public void requestDeviceBatteryLevel(final BatteryPercentListener listenerBattery) {
        try {
            BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Unregistering before reading the extras keeps the receiver from staying
                    // registered if anything later in this method throws.
                    context.unregisterReceiver(this);
                    int rawlevel = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    float level = 0;

                    if (rawlevel >= 0 && scale > 0) {
                        level = rawlevel * 100.0f / scale;
                    }

                    if (listenerBattery != null)
                        listenerBattery.onPercentualBattery(level);
                }
            };
            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            getContext().registerReceiver(batteryLevelReceiver, batteryLevelFilter);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * DeviceInformationModel is an inner class with a private constructor, so it needs an
     * enclosing AfvDeviceInformation. This factory builds one from the context and returns the
     * snapshot.
     */
    public static DeviceInformationModel createModel(Context context) {
        AfvDeviceInformation d = new AfvDeviceInformation(context);
        return d.new DeviceInformationModel();
    }

    /**
     * Snapshot of every getter, taken once at construction; all fields except the battery value
     * are final.
     */
    public class DeviceInformationModel {
        public final String imeiDispositivo;
        public final String nomeDispositivo;
        public final String modeloDispositivo;
        public final String numeroSerieDispositivo;
        public final String versaoSODispositivo;
        public final int flagPermiteInstalarNaoMarketApps;
        public final String tipoConectividadeComInternet;
        public final int flagTipoParametrosLocalizacao;
        public final int flagTipoSincronizacaoDataHora;
        public final String quantidadeMemoriaInternaDisponivel;
        /**
         * Set later by the battery callback, so it reads 0 until the broadcast has been delivered
         * and handled.
         */
        public float percentualBateria = 0;

        private DeviceInformationModel() {
            imeiDispositivo = getDeviceImei();
            nomeDispositivo = getDeviceSimpleName();
            modeloDispositivo = getDeviceModel();
            numeroSerieDispositivo = getDeviceSerialNumber();
            versaoSODispositivo = getDeviceSOVersion();
            flagPermiteInstalarNaoMarketApps = getInstallNonMarketApps();
            tipoConectividadeComInternet = getNetworkType();
            // Stores enum ordinals; see the two enum declarations for what each number means.
            flagTipoParametrosLocalizacao = getDeviceGpsStats().ordinal();
            flagTipoSincronizacaoDataHora = getDeviceDateTimeStats().ordinal();
            quantidadeMemoriaInternaDisponivel = getDeviceFreeInternalMemory();
            requestDeviceBatteryLevel(new BatteryPercentListener() {
                @Override
                public void onPercentualBattery(float percent) {
                    percentualBateria = percent;
                }
            });
        }
    }
}

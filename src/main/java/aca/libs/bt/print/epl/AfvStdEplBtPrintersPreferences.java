/*
 * Static facade over one shared preference manager for EPL printers: every public method hands its
 * call straight to that manager, and the nested Preference subclass supplies the prefix the base
 * manager asks for. Because the instance is static, all callers and
 * AfvStdEplBtPrinter.printerPreferenceMgr see the same stored printers and default.
 */
package aca.libs.bt.print.epl;

import aca.libs.bt.print.AfvBtPrinterPrefMgr;
import aca.libs.bt.print.AfvBtPrinterPreference;

import android.content.Context;

import java.util.ArrayList;

public class AfvStdEplBtPrintersPreferences {
    /**
     * Built once when the class loads and never replaced, so getManager always returns this same
     * object.
     */
    private static AfvBtPrinterPrefMgr _printerPreferences = new Preference();

    public static AfvBtPrinterPrefMgr getManager() {
        return _printerPreferences;
    }

    public static void add(Context context, AfvBtPrinterPreference pref) {
        _printerPreferences.add(context, pref);
    }

    public static void remove(Context context, AfvBtPrinterPreference pref) {
        _printerPreferences.remove(context, pref);
    }

    public static AfvBtPrinterPreference getPreference(Context context, String addr) {
        return _printerPreferences.getPreference(context, addr);
    }

    public static ArrayList<AfvBtPrinterPreference> getAllPreferences(Context context) {
        return _printerPreferences.getAllPreferences(context);
    }

    public static AfvBtPrinterPreference getDefaultPreference(Context context) {
        return _printerPreferences.getDefaultPreference(context);
    }

    public static void setDefaultPrinter(Context context, AfvBtPrinterPreference pref) {
        _printerPreferences.setDefaultPrinter(context, pref);
    }

    public static boolean isDefaultPrinter(Context context, AfvBtPrinterPreference pref) {
        return _printerPreferences.isDefaultPrinter(context, pref);
    }

    /**
     * Only prefix() is overridden; storage and the default-printer logic come from
     * AfvBtPrinterPrefMgr.
     */
    public static class Preference extends AfvBtPrinterPrefMgr {
        @Override
        protected String prefix() {
            return "EPL";
        }
    }
}

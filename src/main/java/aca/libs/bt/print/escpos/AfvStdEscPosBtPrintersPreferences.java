/*
 * Holds a single AfvBtPrinterPrefMgr for the ESC/POS printers in a static field and forwards every
 * static call, with its context and arguments, to it. Because of this, preferences added, removed
 * or made default here are the ones AfvStdEscPosBtPrinter reads through getManager().
 */
package aca.libs.bt.print.escpos;

import aca.libs.bt.print.AfvBtPrinterPrefMgr;
import aca.libs.bt.print.AfvBtPrinterPreference;

import android.content.Context;

import java.util.ArrayList;

public class AfvStdEscPosBtPrintersPreferences {
	
	private static AfvBtPrinterPrefMgr _printerPreferences = new Preference();
	
	public static AfvBtPrinterPrefMgr getManager() { return _printerPreferences; }
	
	public static void add(Context context,AfvBtPrinterPreference printer) {
		_printerPreferences.add(context,printer);
	}
	public static void remove(Context context,AfvBtPrinterPreference printer) { _printerPreferences.remove(context,printer); }
	public static AfvBtPrinterPreference getPreference(Context context,String addr) { return _printerPreferences.getPreference(context,addr); }
	public static ArrayList<AfvBtPrinterPreference> getAllPreferences(Context context) { return _printerPreferences.getAllPreferences(context); }
	public static AfvBtPrinterPreference getDefaultPreference(Context context) { return _printerPreferences.getDefaultPreference(context); }
	public static void setDefaultPrinter(Context context,AfvBtPrinterPreference pref) { _printerPreferences.setDefaultPrinter(context,pref); }
	public static boolean isDefaultPrinter(Context context,AfvBtPrinterPreference pref) { return _printerPreferences.isDefaultPrinter(context, pref); }
	
	/**
	 * Overrides only prefix(), returning ESCPOS, where the Oki manager returns a different value.
	 */
	public static class Preference extends AfvBtPrinterPrefMgr {
		@Override
		protected String prefix() { return "ESCPOS";  }
	}
}

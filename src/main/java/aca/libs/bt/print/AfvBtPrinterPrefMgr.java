/*
 * Routes every printer-preference operation to the static AfvBtPrintersPrefMgr, passing the
 * Context unchanged along with the prefix the subclass supplies. Each subclass therefore works
 * only on preferences scoped by its own prefix.
 */
package aca.libs.bt.print;

import android.content.Context;

import java.util.ArrayList;

public abstract class AfvBtPrinterPrefMgr {
	
	/**
	 * Called again on every operation, so a changing value would make later lookups use a
	 * different prefix than earlier adds.
	 */
	protected abstract String prefix();
	
	public void add(Context context, AfvBtPrinterPreference pref) {
		AfvBtPrintersPrefMgr.add(context, prefix(), pref);
	}
	
	public void remove(Context context, AfvBtPrinterPreference pref) {
		AfvBtPrintersPrefMgr.remove(context, prefix(), pref);
	}
	
	public AfvBtPrinterPreference getPreference(Context context, String addr) {
		return (AfvBtPrintersPrefMgr.getPreference(context, prefix(), addr));
	}
	
	public ArrayList<AfvBtPrinterPreference> getAllPreferences(Context context) {
		return (AfvBtPrintersPrefMgr.getAllPreferences(context, prefix()));
	}
	
	public AfvBtPrinterPreference getDefaultPreference(Context context) {
		return (AfvBtPrintersPrefMgr.getDefaultPreference(context, prefix()));
	}
	
	public void setDefaultPrinter(Context context, AfvBtPrinterPreference pref) {
		AfvBtPrintersPrefMgr.setDefaultPreference(context, prefix(), pref);
	}
	
	public boolean isDefaultPrinter(Context context, AfvBtPrinterPreference pref) {
		return (AfvBtPrintersPrefMgr.isDefaultPrinter(context, prefix(), pref));
	}
	
}

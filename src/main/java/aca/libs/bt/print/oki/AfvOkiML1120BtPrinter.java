/*
 * An 80-column Oki model: the column count of 80 bounds the margin checks in AfvStdOkiBtPrinter,
 * and the print width is reported as 0.
 */
package aca.libs.bt.print.oki;

import aca.libs.bt.print.AfvBtPrinterPrefMgr;

import android.content.Context;

public class AfvOkiML1120BtPrinter extends AfvStdOkiBtPrinter {
	public AfvOkiML1120BtPrinter(Context context) {
		super(context);
	}
	
	@Override
	public int getPrintWidth() { return 0; }
	
	@Override
	public int getColumnCount() { return 80; }
	
	@Override
	protected AfvBtPrinterPrefMgr printerPreferenceMgr() {
	    return AfvStdOkiBtPrintersPreferences.getManager();
	}
}

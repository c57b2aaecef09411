package aca.libs.bt.print.escpos;

import android.content.Context;

public class AfvMptIIIBtPrinter extends AfvMtpIIBtPrinter {
	
	/**
	 * @param context contexto da activity
	 */
	public AfvMptIIIBtPrinter(Context context) {
		super(context);
	}
}

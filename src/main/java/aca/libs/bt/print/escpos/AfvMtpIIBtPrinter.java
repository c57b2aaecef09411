package aca.libs.bt.print.escpos;

import android.content.Context;

public class AfvMtpIIBtPrinter extends AfvStdEscPosBtPrinter {
	
	/**
	 * @param context contexto da activity
	 */
	public AfvMtpIIBtPrinter(Context context) {
		super(context);
		
	}
	
	/**
	 * Retorna a largura da impressão
	 */
	@Override
	public int getPrintWidth() { return 384; }
	
	@Override
	public void setAFont() { super.setAFont(); 	}
	
	@Override
	public void setBFont() { super.setBFont();	}

	/**
	 * stub, no commands
	 */
	@Override
	protected byte[] getStartCommand() { return new byte[]{}; }
}

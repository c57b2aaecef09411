/*
 * Supplies fixed settings for one printer model to the base AfvBtPrinter: a 1536 remote input
 * buffer, 40 columns, short byte sequences for start and end, null instead of a status-read
 * sequence, a per-line delay of 800, and the MAC address held by AfvBtPrinterMgr.
 */
package aca.libs.bt.print;

import aca.libs.bt.AfvBtPrinterMgr;

/**
 * Specialized class to control DP8340 Bluetooth printers.
 */
public class AfvStarDP8340BtPrinter extends aca.libs.bt.AfvBtPrinter {

	@Override
	protected int getMaxRemoteBufferInputSize() {
		return 1536;
	}
	
	@Override
	protected int getMaxCols() {
		return 40;
	}
			
	@Override
	protected byte[] getBeginningCommands() {
		return new byte[] { 0x1B, 0x40 };
	}

	@Override
	protected byte[] getReadStatusCommands() {
		return null;
	}
	
	@Override
	protected byte[] getEndCommands() {
		return new byte[]{ 0x07 };
	}

	@Override
	public int getDelayPerPrintedLine() {
		return 800 * 1;
	}  
	
	@Override
	protected String getMacAddress() {
		return AfvBtPrinterMgr.getPrinterMacAddress();
	}
}

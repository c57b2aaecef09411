/*
 * Configures the base Bluetooth printer class for 80 columns, a 65536-byte remote buffer, 600 ms
 * per printed line, and AfvBtPrinterMgr's MAC address.
 */
package aca.libs.bt.print;

import aca.libs.bt.AfvBtPrinterMgr;

public class AfvEpsonLX300BtPrinter extends aca.libs.bt.AfvBtPrinter {
	@Override
	protected int getMaxRemoteBufferInputSize() {	return 65536; } 

	@Override
	protected int getMaxCols() { return 80; }
	
	@Override
	protected byte[] getBeginningCommands() { return new byte[] { 0x1b, '@', 0x07 }; }

	@Override
	protected byte[] getReadStatusCommands() { return null; }

	@Override
	protected byte[] getEndCommands() { return new byte[] { 0x07 }; }

	@Override
	public int getDelayPerPrintedLine() { return 600; }
		
	@Override
	protected String getMacAddress()
	{
		return AfvBtPrinterMgr.getPrinterMacAddress();
	}
}

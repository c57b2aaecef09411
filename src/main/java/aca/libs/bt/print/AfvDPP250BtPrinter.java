/*
 * Supplies the base Bluetooth printer class with the same values as AfvCMP10BtPrinter: 32 columns,
 * a 65536-byte remote buffer, 600 ms per printed line, identical start, status and end bytes, and
 * AfvBtPrinterMgr's MAC address.
 */
package aca.libs.bt.print;

import aca.libs.bt.AfvBtPrinterMgr;

public class AfvDPP250BtPrinter extends aca.libs.bt.AfvBtPrinter {

	@Override
	protected int getMaxRemoteBufferInputSize() {	return 65536; } 

	@Override
	protected int getMaxCols() { return 32; }

	@Override
	protected byte[] getBeginningCommands() { return new byte[] { 0x1b, '@', 0x07, 0x1B, '!', 0x00 }; }

	@Override
	protected byte[] getReadStatusCommands() { return new byte[] { 0x1B, 'v' }; }

	@Override
	protected byte[] getEndCommands() { return new byte[] { '\n', 0x07 }; }
	
	@Override
	public int getDelayPerPrintedLine() { return 600; }
	
	@Override
	protected String getMacAddress()
	{
		return AfvBtPrinterMgr.getPrinterMacAddress();
	}

}

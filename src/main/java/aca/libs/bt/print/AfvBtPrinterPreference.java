/*
 * Immutable value holding one printer's name, Bluetooth address and safeConn flag.
 */
package aca.libs.bt.print;

public class AfvBtPrinterPreference {
	public final String name, addr;
	public final boolean safeConn;
	public AfvBtPrinterPreference(String name, String addr, boolean safeConn) {
		this.name = name;
		this.addr = addr;
		this.safeConn = safeConn;
	}
}

/*
 * Prints an ESC/POS receipt on an MPT-II printer through a Robolectric socket and compares every
 * byte sent. A second test checks that printing without a default printer fails and keeps the
 * queued data.
 */
package aca.libs.bt.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import aca.libs.bt.BtSupport;
import aca.libs.bt.print.escpos.AfvMtpIIBtPrinter;
import aca.libs.bt.print.escpos.AfvStdEscPosBtPrinter;
import aca.libs.bt.print.escpos.AfvStdEscPosBtPrintersPreferences;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BtEscPosTest {

	@Test
	public void receiptReachesThePrinterWithItsCommands() throws Exception {
		Application app = BtSupport.enable();
		AfvBtPrinterPreference pref = new AfvBtPrinterPreference("MPT-II", "AA:BB:CC:00:01:01", true);
		AfvStdEscPosBtPrintersPreferences.add(app, pref);
		AfvStdEscPosBtPrintersPreferences.setDefaultPrinter(app, pref);
		ShadowBluetoothSocket ss = BtSupport.newSocket(pref.addr);

		AfvMtpIIBtPrinter p = new AfvMtpIIBtPrinter(app);
		p.setCodePage(16);
		p.setLineFeedAmount(30);
		p.alignToCenter();
		p.setBFont();
		p.addLine("Olá");
		p.alignToRight();
		p.setAFont();
		p.printBarCode2(2, 80, AfvStdEscPosBtPrinter.HRIPosition.Bottom, AfvStdEscPosBtPrinter.BarCodeType.Code128C, "12345");
		p.alignToLeft();
		p.downloadBitImage(1, 1, AfvStdEscPosBtPrinter.ImageEnlargement.DoubleWidth, os -> os.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
		BtSupport.Events ev = new BtSupport.Events();
		p.setPrinterListener(ev);
		assertTrue(p.print("recibo"));
		assertEquals("[start recibo, finish recibo]", ev.await());

		// Expected bytes follow the call order: ESC t 16 sets the code page, ESC 3 30 the line
		// feed, ESC a 1 centres and ESC M 1 picks font B. Then comes Olá, with á sent as the
		// single byte 0xe1, followed by CRLF.
		ByteArrayOutputStream exp = new ByteArrayOutputStream();
		exp.write(new byte[] { 0x1b, 't', 16, 0x1b, '3', 30, 0x1b, 'a', 1, 0x1b, 'M', 1 });
		exp.write(new byte[] { 'O', 'l', (byte) 0xe1, '\r', '\n', 0x1b, 'a', 2, 0x1b, 'M', 0 });
		// The barcode sets width 2, height 80 and HRI position 2 for Bottom, then GS k 73 for
		// Code128C, whose digits are sent as the values 1, 23 and 45 rather than as characters.
		exp.write(new byte[] { 0x1d, 'w', 2, 0x1d, 'h', 80, 0x1d, 'H', 2, 0x1d, 'k', 73, 5, '{', 'C', 1, 23, 45, ' ' });
		// The bit image goes out as GS * with sizes 1 and 1 and the eight bytes from the callback,
		// then GS / 1 for double width.
		exp.write(new byte[] { 0x1b, 'a', 0, 0x1d, '*', 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 0x1d, '/', 1 });
		assertArrayEquals(exp.toByteArray(), BtSupport.read(ss));
	}

	@Test
	public void noDefaultPrinterKeepsTheData() {
		Application app = BtSupport.enable();
		AfvMtpIIBtPrinter p = new AfvMtpIIBtPrinter(app);
		p.addLine("x");
		// With no default printer stored, print returns false and the added line stays in data.
		assertEquals(false, p.print("recibo"));
		assertEquals(1, p.data.size());
	}
}

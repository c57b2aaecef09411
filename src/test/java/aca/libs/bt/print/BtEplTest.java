/*
 * Prints EPL labels on a TLP2844 and an RW420 through a Robolectric Bluetooth socket and compares
 * the exact command text that reached it. Each test stores a default printer, opens a fresh socket
 * for its address and builds labels. It then prints with a BtSupport listener and waits for
 * onFinished before reading the socket's output. The RW420 test also feeds the printer's replies,
 * to check that each label's answer is read before the next label goes out.
 */
package aca.libs.bt.print;

import static org.junit.Assert.assertEquals;

import aca.libs.bt.BtSupport;
import aca.libs.bt.print.epl.AfvRw420BtPrinter;
import aca.libs.bt.print.epl.AfvStdEplBtPrinter;
import aca.libs.bt.print.epl.AfvStdEplBtPrinter.StdEplLabel;
import aca.libs.bt.print.epl.AfvStdEplBtPrintersPreferences;
import aca.libs.bt.print.epl.AfvTlp2844BtPrinter;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BtEplTest {

	/**
	 * Stores the printer in the EPL preferences and makes it the default, which the job uses to
	 * pick its address; the socket is created last so it is the one given to that device.
	 */
	private ShadowBluetoothSocket setDefault(Application app, String mac) throws Exception {
		AfvBtPrinterPreference pref = new AfvBtPrinterPreference("ZEBRA", mac, true);
		AfvStdEplBtPrintersPreferences.add(app, pref);
		AfvStdEplBtPrintersPreferences.setDefaultPrinter(app, pref);
		return BtSupport.newSocket(mac);
	}

	@Test
	public void tlp2844LabelHasTextBoxLineAndBarcode() throws Exception {
		Application app = BtSupport.enable();
		ShadowBluetoothSocket ss = setDefault(app, "AA:BB:CC:00:02:01");
		AfvTlp2844BtPrinter p = new AfvTlp2844BtPrinter(app);
		p.setBluetoothByteRate(0);
		// No reply is fed to this socket, so response checking is turned off.
		p.setCheckPrinterResponse(false);
		AfvTlp2844BtPrinter.Tpl2844Label l = p.newLabel(new AfvStdEplBtPrinter.ContinuousMediaPrintMode(24));
		l.asciiText(10, 10, StdEplLabel.Rotation.R0, AfvTlp2844BtPrinter.Tlp2844Font.F8X12, 1, 1, "Hi \"x\"");
		l.asciiReverseText(10, 30, StdEplLabel.Rotation.R90, AfvTlp2844BtPrinter.Tlp2844Font.F10X16, 2, 2, "R");
		l.drawBox(5, 5, 100, 50, 2);
		l.drawLine(0, 100, 800, 3);
		l.barcode(StdEplLabel.Barcode.EAN13, 10, 40, StdEplLabel.Rotation.R0, 2, 4, 50, true, "789123456789");
		BtSupport.Events ev = new BtSupport.Events();
		p.setPrinterListener(ev);
		p.print("etq");
		assertEquals("[start etq, finish etq]", ev.await());
		// Traced from the calls: ContinuousMediaPrintMode(24) gives Q24,0, the quotes in Hi "x"
		// are escaped, R90 becomes rotation 1, and the box at 5,5 sized 100 by 50 ends at 105,55.
		assertEquals("\nN\nN\nq832\nQ24,0\nA10,10,0,1,1,1,N,\"Hi \\\"x\\\"\"\nA10,30,1,2,2,2,R,\"R\"\n"
				+ "X5,5,2,105,55\nLO0,100,800,3\nB10,40,0,E30,2,4,50,B,\"789123456789\"\nP1\n",
				new String(BtSupport.read(ss), StandardCharsets.ISO_8859_1));
	}

	/** The reply to each label is read before the next one goes out, and errors come before onFinished. */
	@Test
	public void rw420ReportsThePrinterErrorOfEachLabel() throws Exception {
		Application app = BtSupport.enable();
		ShadowBluetoothSocket ss = setDefault(app, "AA:BB:CC:00:02:02");
		AfvRw420BtPrinter p = new AfvRw420BtPrinter(app);
		p.setBluetoothByteRate(0);
		p.newLabel(new AfvStdEplBtPrinter.ContinuousMediaPrintMode(0))
				.asciiText(10, 10, StdEplLabel.Rotation.R0, AfvRw420BtPrinter.Rw420Font.F12X20, 1, 1, "A");
		p.newLabel(new AfvStdEplBtPrinter.ContinuousMediaPrintMode(0))
				.asciiReverseText(10, 10, StdEplLabel.Rotation.R0, AfvRw420BtPrinter.Rw420Font.F14X24, 1, 1, "B");
		// Both bytes are queued before printing, so reading the first label's reply finds them at
		// once.
		ss.getInputStreamFeeder().write(new byte[] { 0x15, 7 }); // NAK, paper or ribbon empty
		BtSupport.Events ev = new BtSupport.Events();
		p.setPrinterListener(ev);
		String first = "! U1 setvar \"device.languages\" \"epl\"\n\nUS1\nN\nq832\nQ0,0\nA7,10,0,3,1,1,N,\"A\"\nP1\n";
		// the second label's ACK arrives only once the first label's reply was read
		Thread ack = new Thread(() -> {
			try {
				while (ss.getOutputStreamSink().available() < first.length()) Thread.sleep(10);
				Thread.sleep(200);
				ss.getInputStreamFeeder().write(6);
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		ack.start();
		p.print("etq");
		assertEquals("[start etq, error etq 7 Paper or Ribbon Empty., finish etq]", ev.await());
		// Only the first label carries the setvar line; the second starts at US1 and ends with P2.
		assertEquals(first + "\nUS1\nN\nq832\nQ0,0\nA8,10,0,4,1,1,R,\"B\"\nP2\n",
				new String(BtSupport.read(ss), StandardCharsets.ISO_8859_1));
	}
}

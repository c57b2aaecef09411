package aca.libs.bt.print;

import static org.junit.Assert.assertEquals;

import aca.libs.bt.BtSupport;
import aca.libs.bt.print.oki.AfvOkiML1120BtPrinter;
import aca.libs.bt.print.oki.AfvStdOkiBtPrintersPreferences;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BtOkiTest {

	@Test
	public void textWithMarginsAndJustificationThenAFailedSocketIsReplaced() throws Exception {
		Application app = BtSupport.enable();
		AfvBtPrinterPreference pref = new AfvBtPrinterPreference("ML1120", "AA:BB:CC:00:03:01", true);
		AfvStdOkiBtPrintersPreferences.add(app, pref);
		AfvStdOkiBtPrintersPreferences.setDefaultPrinter(app, pref);
		ShadowBluetoothSocket ss = BtSupport.newSocket(pref.addr);

		AfvOkiML1120BtPrinter p = new AfvOkiML1120BtPrinter(app);
		p.setBluetoothByteRate(0);
		BtSupport.Events ev = new BtSupport.Events();
		p.setPrinterListener(ev);
		p.setLeftMargin(5);
		p.setLeftRight(2, 70);
		p.setCenterJustification();
		p.addLine("Pedido nº 1");
		p.setFullJustification();
		p.addText("XYZ");
		p.print("nota");
		assertEquals("[start nota, finish nota]", ev.await());
		assertEquals("\u001b@\u001bI\u0005\u001bX\u0002F\u001ba\u0001Pedido nº 1\r\n\u001ba\u0003XYZ\r\n",
				new String(BtSupport.read(ss), StandardCharsets.ISO_8859_1));

		// the printer went away: the job fails and the next one opens a new connection
		ss.getOutputStreamSink().close();
		p.addText("A");
		p.print("nota2");
		assertEquals("[start nota2, error nota2 -2 Pipe closed, finish nota2]", ev.await());
		ShadowBluetoothSocket ss2 = BtSupport.newSocket(pref.addr);
		p.addText("B");
		p.print("nota3");
		assertEquals("[start nota3, finish nota3]", ev.await());
		assertEquals("\u001b@B\r\n", new String(BtSupport.read(ss2), StandardCharsets.ISO_8859_1));
	}
}

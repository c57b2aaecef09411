package aca.libs.bt.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import aca.libs.Sys;
import aca.libs.SysDb;
import aca.libs.bt.AfvBtPrinterMgr;
import aca.libs.bt.BtSupport;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BtProfilePrinterTest {

	@Test
	public void selectedProfilePrinterGetsTheTextInLinesOfItsColumns() throws Exception {
		Application app = BtSupport.enable();
		Sys.setMainContext(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // SysDb() in the test's storage
		SysDb db = new SysDb();
		db.addPerfilEpsonLX300("Escritório", "LX-300", "AA:BB:CC:00:04:01", true, true);
		Thread.sleep(5); // a profile's code is the time in ms it was added
		String cmp10 = db.addPerfilCMP10BT("Balcão", "CMP-10", "AA:BB:CC:00:04:02", true, true);
		db.setCodigoPerfilImpressao(cmp10);
		db.closeDatabaseEngine();
		assertEquals("AA:BB:CC:00:04:02", AfvBtPrinterMgr.getPrinterMacAddress());

		ShadowBluetoothSocket ss = BtSupport.newSocket("AA:BB:CC:00:04:02");
		AfvCMP10BtPrinter p = new AfvCMP10BtPrinter();
		p.addLine("Pedido 12");
		p.addText("0123456789012345678901234567890123456789");
		long t0 = android.os.SystemClock.uptimeMillis();
		p.print();
		long ms = android.os.SystemClock.uptimeMillis() - t0;
		assertEquals("\u001b@\u0007\u001b!\u0000Pedido 12\r\n01234567890123456789012345678901\r\n23456789\r\n\n\u0007",
				new String(BtSupport.read(ss), StandardCharsets.ISO_8859_1));
		// 600 ms for each of the 3 printed lines
		assertEquals(true, ms >= 3 * 600);
	}

	@Test
	public void withoutAddressOrBluetoothPrintFailsWithAnIOException() throws Exception {
		Sys.setMainContext(BtSupport.enable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AfvStarDP8340BtPrinter p = new AfvStarDP8340BtPrinter();
		p.addLine("x");
		try {
			p.print(); // no profile: no address
			fail();
		} catch (IOException e) {
			assertEquals("Endereço de impressora inválido: \"\"", e.getMessage());
		}
		SysDb db = new SysDb();
		db.addPerfilStartDP8340("Depósito", "DP8340", "AA:BB:CC:00:04:03", false, false);
		db.closeDatabaseEngine();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		try {
			p.print();
			fail();
		} catch (IOException e) {
			// no adapter: no socket
		} finally {
			ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		}
	}
}

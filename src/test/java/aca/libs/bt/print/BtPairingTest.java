/*
 * Walks the pairing and maintenance dialogs of an ESC/POS printer under Robolectric and checks the
 * stored preferences after each step. Dialogs are shown through the main looper, so the helpers
 * idle it before reading the latest dialog and after each click. Discovery is driven by sending
 * the adapter and device broadcasts by hand. The secure test connection runs on a worker thread,
 * which the test polls until the pairing listener fires.
 */
package aca.libs.bt.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aca.libs.bt.BtSupport;
import aca.libs.bt.print.escpos.AfvMtpIIBtPrinter;
import aca.libs.bt.print.escpos.AfvStdEscPosBtPrintersPreferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BtPairingTest {

	private static final String MAC = "AA:BB:CC:00:05:01";

	/**
	 * Runs the tasks queued on the main looper so posted dialogs and clicks take effect.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static AlertDialog latest() { idle(); return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

	private static void click(int button) { latest().getButton(button).performClick(); idle(); }

	/**
	 * Joins message and title, so one contains check covers either.
	 */
	private static String text(AlertDialog dlg) { return String.valueOf(shadowOf(dlg).getMessage()) + "|" + shadowOf(dlg).getTitle(); }

	/**
	 * Describes each stored printer as name, address, safe flag and a default marker, in the order
	 * getAllPreferences returns them.
	 */
	private static List<String> stored(Application app) {
		List<String> l = new ArrayList<>();
		for (AfvBtPrinterPreference p : AfvStdEscPosBtPrintersPreferences.getAllPreferences(app))
			l.add(p.name + " " + p.addr + " safe=" + p.safeConn + (AfvStdEscPosBtPrintersPreferences.isDefaultPrinter(app, p) ? " default" : ""));
		return l;
	}

	@Test
	public void pairFromShowPrintersThenChooseDefaultAndRemove() throws Exception {
		Application app = BtSupport.enable();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		shadowOf(dev).setName("MPT-II");
		final List<String> events = new ArrayList<>();
		AfvMtpIIBtPrinter printer = new AfvMtpIIBtPrinter(act);
		printer.setPairingProcessListener(new AfvPrintersMaintenance.PairingProcessListener() {
			public void onCompleted() { events.add("completed"); }
			public void onCanceled() { events.add("canceled"); }
		});

		printer.showPrinters();
		assertTrue(text(latest()).contains("Deseja parear uma impressora agora?"));
		click(DialogInterface.BUTTON_POSITIVE); // Sim: the search starts
		// The broadcasts for start, one found device and finish are sent by hand; the device list
		// dialog appears after the finish.
		act.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		act.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
		act.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		AlertDialog list = latest();
		assertTrue(text(list).contains("Dispositívos Visíveis"));
		// Each row shows the device name and its address on two lines.
		assertEquals("MPT-II\n" + MAC, list.getListView().getAdapter().getItem(0));
		click(DialogInterface.BUTTON_POSITIVE); // Ok: the PIN question
		assertTrue(text(latest()).contains("Parear usando código de autenticação (PIN)?"));
		click(DialogInterface.BUTTON_POSITIVE); // Sim: secure test connection on a worker thread
		// Waits up to 200 rounds of 20 ms, about 4 s, idling the looper each time so the worker's
		// result can reach onCompleted.
		for (int i = 0; i < 200 && events.isEmpty(); i++) { Thread.sleep(20); idle(); }
		assertEquals("[completed]", events.toString());
		// Answering yes to the PIN question stores safe=true, and the first stored printer becomes
		// the default.
		assertEquals("[MPT-II " + MAC + " safe=true default]", stored(app).toString());

		// a second printer leaves the default alone; Ok on its row makes it the default
		AfvStdEscPosBtPrintersPreferences.add(app, new AfvBtPrinterPreference("APOS", "AA:BB:CC:00:05:02", false));
		assertEquals("[APOS AA:BB:CC:00:05:02 safe=false, MPT-II " + MAC + " safe=true default]", stored(app).toString());
		printer.showPrinters();
		list = latest();
		assertEquals("Impressoras pareadas", shadowOf(list).getTitle());
		// clickOnItem(0) selects APOS, the first row, and Ok makes that selection the default.
		shadowOf(list).clickOnItem(0);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[APOS AA:BB:CC:00:05:02 safe=false default, MPT-II " + MAC + " safe=true]", stored(app).toString());

		// Manutenção: set MPT-II as default, then remove APOS
		printer.showPrinters();
		shadowOf(latest()).clickOnItem(1);
		// The negative button on a selected row opens the maintenance options.
		click(DialogInterface.BUTTON_NEGATIVE);
		ListView options = latest().getListView();
		shadowOf(options).performItemClick(0); // Definir como Padrão
		idle();
		assertEquals("[APOS AA:BB:CC:00:05:02 safe=false, MPT-II " + MAC + " safe=true default]", stored(app).toString());
		shadowOf(latest()).clickOnItem(0);
		click(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(latest().getListView()).performItemClick(1); // Remover
		assertTrue(text(latest()).contains("Tem certeza que deseja remover a impressora?"));
		// Counted before removing, so the next check can see the printer's own preference file
		// deleted.
		int files = new File(app.getDataDir(), "shared_prefs").list().length;
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[MPT-II " + MAC + " safe=true default]", stored(app).toString());
		assertEquals(files - 1, new File(app.getDataDir(), "shared_prefs").list().length); // its file is deleted
		printer.cleanup();
	}
}

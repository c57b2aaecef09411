package aca.libs.bt;

import static org.robolectric.Shadows.shadowOf;

import aca.libs.bt.print.AfvBtPrinter;
import aca.libs.bt.print.AfvPrinterDiscoverer;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Shared by the Bt tests: Bluetooth on, a fresh SPP socket per printer, the bytes it received. */
public class BtSupport {

	public static Application enable() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return app;
	}

	/**
	 * The shadow hands one static socket to every device: drop it so the next one is new, and give
	 * it the device the spool compares with the job's address.
	 */
	public static ShadowBluetoothSocket newSocket(String mac) throws Exception {
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		BluetoothSocket s = dev.createRfcommSocketToServiceRecord(AfvPrinterDiscoverer.SerialPortUuid);
		ReflectionHelpers.setField(s, "mDevice", dev);
		return Shadow.extract(s);
	}

	public static byte[] read(ShadowBluetoothSocket ss) throws Exception {
		InputStream in = ss.getOutputStreamSink();
		byte[] b = new byte[in.available()];
		in.read(b);
		return b;
	}

	/** Records the listener's events in order; await() waits for onFinished. */
	public static class Events implements AfvBtPrinter.PrinterListener {
		public final List<String> list = new ArrayList<>();
		private volatile CountDownLatch done = new CountDownLatch(1);

		public synchronized void onStarted(String job) { list.add("start " + job); }
		public synchronized void onFinished(String job) { list.add("finish " + job); done.countDown(); }
		public synchronized void onError(String job, int code, String text) { list.add("error " + job + " " + code + " " + text); }

		public String await() throws Exception {
			if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("no onFinished: " + list);
			synchronized (this) {
				String s = list.toString();
				list.clear();
				done = new CountDownLatch(1);
				return s;
			}
		}
	}
}

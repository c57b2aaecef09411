/*
 * Collects print bytes and hands them to a task built by the subclass, which a single static spool
 * thread runs over a Bluetooth serial socket. addByte and addBytes append to data. print looks up
 * the default printer preference, queues a task from createTask and clears data. The spool keeps
 * one socket open across tasks for the same address, retries connecting, and closes the socket on
 * error or after three idle minutes.
 */
package aca.libs.bt.print;

import aca.libs.bt.AfvBluetoothMgr;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AfvBtPrinter {

	public static interface PrinterListener {
		void onStarted(String address);
		void onFinished(String address);
		void onError(String address, int statusCode, String extra);
	}
	
	protected PrinterListener listener;
	private AfvPrintersMaintenance printerMaintenance;
	protected Context context; 
	
	/** Taxa de bytes enviados pelo Bluetooth. */
	protected int rate;

	/** Dados para impressão. */
	protected List<PrintData> data;

	public AfvBtPrinter(Context context) {
		this.context = context;
		data = new ArrayList<PrintData>();
		printerMaintenance = null;
		// 1048576 bytes (1 MB) by default. It is stored for subclasses and the getter and is not
		// read by the spool code here.
		rate = 1048576;
		checkPrinterResponse = true;
	}


	/**
	 * Passed to createTask on every print call; stays true unless setCheckPrinterResponse changes
	 * it.
	 */
	private boolean checkPrinterResponse;

	public final synchronized void showPrinters() {
		getPrinterMaintenance().show();
	}
	
	public final void setPairingProcessListener(AfvPrintersMaintenance.PairingProcessListener listener) {
		getPrinterMaintenance().setPairingProcessListener(listener);
	}
	
	public final void cleanup() {
		try { getPrinterMaintenance().cleanup(); } catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * An empty address means there is no default printer, the same test print uses. The preference
	 * and its addr are used without null checks.
	 */
	public final boolean isHasDefaultPrinter() {
		AfvBtPrinterPreference pref = printerPreferenceMgr().getDefaultPreference(context);
		return (pref.addr.length() > 0);
	}
	
	public final boolean isBtEnabled() {
		return (AfvBluetoothMgr.isEnabled());
	}
	
	public void setBluetoothByteRate(int rate) {
		this.rate = rate;
	}
	
	public int getBluetoothByteRate() {
		return (rate);
	}
	
	public void addByte(final byte b) {
		data.add(new PrintData() {
			private final byte _b = b;
			public byte[] getBytes() { return (new byte[] { _b }); }
		});
	}
	
	public void addBytes(final byte[] b) {
		data.add(new PrintData() {
			// The copy is taken when the bytes are added, so later changes to the caller's array
			// don't alter queued data; getBytes returns that same copy each time.
			private final byte[] _b = Arrays.copyOf(b, b.length);
			public byte[] getBytes() { return (_b); }
		});
	}

	public void setCheckPrinterResponse(boolean check) {
		this.checkPrinterResponse = check;
	}
	/**
	 * Retorna o tamanho em bytes que a impressora aceita como linha.
	 */
	public abstract int getPrintWidth();
	
	/**
	 * Returns false and keeps data when no default printer is set. Otherwise data is cleared right
	 * after createTask returns while printing happens later on the spool thread, so the task must
	 * take its bytes from data before then.
	 */
	public synchronized boolean print(String name) {
		AfvBtPrinterPreference pref = printerPreferenceMgr().getDefaultPreference(context);
		if (pref.addr.length() > 0) {
			addPrintTask(createTask(name, pref, checkPrinterResponse));
			data.clear();
			return (true);
		} else return (false);
	}

	public void setPrinterListener(PrinterListener listener) {
		this.listener = listener;
	}
	
	public void clearData() {
		this.data.clear();
	}
	
	protected abstract AfvBtPrinterPrefMgr printerPreferenceMgr();
	protected abstract PrintTaskListener createTask(String info, AfvBtPrinterPreference pref, boolean checkPrinterResponse);
	
	protected static interface PrintTaskListener {
		boolean isSafeConn();
		String getPrinterAddr();
		long onPrinting(OutputStream os, InputStream is) throws Exception;
		void onError(Exception e);
		void onFinished();
	}
	
	protected static interface PrintData {
		byte[] getBytes();
	}
	
	/**
	 * Shared by all printer instances and created on the first addPrintTask, so print tasks run
	 * one at a time, in queue order, on one thread.
	 */
	private static Handler hSpool = null;
	/**
	 * Enfileira uma tarefa de impressão. O socket atual é reaproveitado quando o endereço da
	 * impressora da tarefa é o mesmo.
	 * 
	 * @param t Tarefa de impressão.
	 */
	protected static void addPrintTask(PrintTaskListener t) {
		if (hSpool == null) {
			HandlerThread ht = new HandlerThread("Thread_BtPrinterSpool");
			ht.start();
			hSpool = new Handler(ht.getLooper()) {
				
				private PrintTaskListener pt = null;
				private BluetoothSocket bts = null;
				
				public void handleMessage(android.os.Message msg) {
					// Message 0 runs a task and message 1 closes the idle socket. Removing pending
					// closes first stops a socket kept for reuse from being closed under the new
					// task.
					if (msg.what == 0) {
						removeMessages(1); // 1 = Close socket! 
						try {
							
							pt = (PrintTaskListener) msg.obj;
							boolean performConn = true;
							IOException lastEx = null;
							
							try {
								// The open socket is reused only when it targets the same address.
								// Otherwise the old socket is closed and a new one is created with
								// the task's safe-connection flag.
								if (bts == null || !bts.getRemoteDevice().getAddress().equals(pt.getPrinterAddr())) {
									try { if (bts != null) bts.close(); } catch (Exception e) { e.printStackTrace(); }
									bts = AfvBluetoothMgr.createSocket(pt.getPrinterAddr(), AfvPrinterDiscoverer.SerialPortUuid, pt.isSafeConn());
								} else performConn = false;
								// Up to five connect attempts, with a 3 s sleep after each failure
								// including the last, after which the fifth exception is rethrown.
								// An unreachable printer therefore costs about 15 s.
								for (int i = 0; performConn; i++) {
									try {
										bts.connect();
										break;
									} catch (IOException e) {
										e.printStackTrace();
										lastEx = e;
										// Aguarda antes de tentar conectar novamente (até 5 tentativas).
										SystemClock.sleep(3000);
										if (i == (5 - 1)) throw (lastEx);
									}
								}
								// The value returned by onPrinting is not used.
								pt.onPrinting(bts.getOutputStream(), bts.getInputStream());
							} catch (Exception e) {
								// A failure while connecting or printing goes to onError, then the
								// socket is closed and set to null so the next task reconnects.
								try { pt.onError(e); } catch (Exception e1) { e1.printStackTrace(); }
								try { bts.close(); } catch (Exception e1) { e1.printStackTrace(); } finally { bts = null; }
							} finally {
								// The close is scheduled 3 minutes ahead only when a socket
								// survived, and onFinished runs after every task whether it
								// succeeded or failed.
								if (bts != null)
									sendMessageDelayed(obtainMessage(1), 1000 * 60 * 3); // Close the socket after 3 minutes idle.
								try { pt.onFinished(); } catch (Exception e) { e.printStackTrace(); }
							}
							
						} catch (Exception e) { e.printStackTrace(); }
					} else if (msg.what == 1) {
						try {
							if (bts != null) {
								bts.close();
								bts = null;
							}
						} catch (Exception e) { e.printStackTrace(); }
					}
					super.handleMessage(msg);
				}
			};
		}
		// Queues the task as message 0 on the handler created above.
		hSpool.sendMessage(hSpool.obtainMessage(0, t));
	}
	
	/**
	 * Created lazily, at most once per instance, from the subclass's preference manager.
	 */
	private AfvPrintersMaintenance getPrinterMaintenance() {
		if (printerMaintenance == null) printerMaintenance = new AfvPrintersMaintenance(context, printerPreferenceMgr());
		return (printerMaintenance);
	}
	
}

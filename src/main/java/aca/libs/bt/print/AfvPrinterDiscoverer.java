/*
 * Lets the user pick a Bluetooth device through AfvDeviceDiscoverer and tests it by opening an
 * RFCOMM socket to the serial port service, secure or insecure as the selection says. On success
 * the listener's onPrinterConnected is called, and the test socket is closed right after. On any
 * exception a yes/no dialog appears: yes retries the same device in the same mode, and no reports
 * a cancel. A progress dialog covers each attempt, and it and the retry dialog each run on their
 * own HandlerThread.
 */
package aca.libs.bt.print;

import aca.libs.AfvAlertDialogBuilder;
import aca.libs.bt.AfvBluetoothMgr;
import aca.libs.bt.AfvDeviceDiscoverer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.UUID;

public class AfvPrinterDiscoverer
{
	/**
	 * Standard Serial Port Profile UUID, used for both secure and insecure sockets.
	 */
	public static final UUID SerialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	
	AfvDeviceDiscoverer 	_dd;	
	OnPrinterConnectionListener _printerConnectionListener;
	
	private Dialog  _dlgProgress;
	private Handler _hDlgProgress;
	
	// padrão para buscar uma impressora bluetooth disponivel.
	public AfvPrinterDiscoverer(final AfvBluetoothMgr btMgr) 
	{		
		_dd = new AfvDeviceDiscoverer(btMgr);		
		_dd.setDeviceSelectedListener( new AfvDeviceDiscoverer.OnDeviceSelectedListener() {
			
			// Last device seen by this listener; a retry hands it back to the discoverer.
			BluetoothDevice _lastDev = null;
			
			// A Handler created without a Looper binds to the thread building this listener, so
			// the cancel callback runs there and not on the retry dialog's thread.
			Handler _hCancelEvent = new Handler() {
				public void handleMessage(android.os.Message msg) {
					onSelectionCanceled();
					super.handleMessage(msg);
				}
			}; 
			
			@Override
			public void onDeviceSelected(BluetoothDevice device, boolean secure) {
				showProgressDialog();			
				_lastDev = device;
				BluetoothSocket btConn = null;
				try {
					if( secure )
					{
						btConn = device.createRfcommSocketToServiceRecord( SerialPortUuid );
					}
					else
					{
						btConn = device.createInsecureRfcommSocketToServiceRecord( SerialPortUuid );
					}										
					// connect() blocks until the link is made or fails, while the progress dialog
					// is shown from its own thread.
					btConn.connect();
					
					// The listener runs while the socket is still open but receives only the
					// device; an exception it throws also leads to the retry dialog.
					if(_printerConnectionListener != null)
						_printerConnectionListener.onPrinterConnected(device, secure);

				} catch (IOException e) {
					e.printStackTrace();
					tryAgain(secure);
				}
				catch( Exception e)
				{
					e.printStackTrace();
					tryAgain(secure);
				}finally {
					// Runs after success and failure alike: the socket is closed and the progress
					// dialog hidden, which on failure repeats tryAgain's hide request.
					try {
						if( btConn != null )
							btConn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					hideProgressDialog();
				}
			}

			@Override
			public void onDeviceConnected(BluetoothDevice device)
			{				
				_lastDev = device;
			}

			@Override
			public void onDeviceDisconnect(BluetoothDevice device) {
			}

			@Override
			public void onSelectionCanceled() {
				if(_printerConnectionListener != null)
					_printerConnectionListener.onProcessCanceled();
			}
			
			private void tryAgain( final boolean auth)
			{
				hideProgressDialog();				
				// The retry dialog is built and shown on a fresh HandlerThread's looper, and that
				// thread quits when the dialog is dismissed.
				final HandlerThread ht = new HandlerThread("Thread_TryAgain");
				ht.start();
				Handler h = new Handler( ht.getLooper() )
				{
					// Keeps the secure flag of the failed attempt, so a retry uses the same socket
					// type.
					volatile boolean _bAuth =auth;
					public void handleMessage(android.os.Message msg) {
						DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Yes hands the last device and mode back to the discoverer's
								// onDeviceSelected; any other button posts to _hCancelEvent.
								if( which == DialogInterface.BUTTON_POSITIVE )
									_dd.onDeviceSelected(_lastDev, _bAuth);
								else
									_hCancelEvent.sendEmptyMessage(0);
							}	
						};						
						
						Dialog dlg = new AfvAlertDialogBuilder( _dd.getMgr().getContext() )
						.setMessage("Ocorreu um erro durante o processo.\nTentar novamente?")
						.setPositiveButton("Sim", onClick)
						.setNegativeButton("N\u00e3o", onClick)
						.create();	
						
						dlg.show();
						dlg.setOnDismissListener( new DialogInterface.OnDismissListener() {							
							@Override
							public void onDismiss(DialogInterface dialog) {
								ht.quit();
							}
						});
						super.handleMessage(msg);
					};
				};
				h.sendEmptyMessage(0);	
			}
		} );
	}
	
	public boolean startDiscovery()
	{
		return _dd.startDiscovery();
	}
	
	public void setDeviceConnectionListener( OnPrinterConnectionListener listener)
	{
		_printerConnectionListener = listener;
	}
	
	final void showProgressDialog() {
		// A new dialog thread and handler are made only when no dialog is known; message 0 shows
		// the dialog, 1 dismisses it, and any other value quits the thread.
		if ( _dlgProgress == null ) 
		{
			final HandlerThread ht = new HandlerThread("Thread_ProgressDialog", android.os.Process.THREAD_PRIORITY_BACKGROUND);  // to hold the dialog
			ht.start();
			_hDlgProgress = new Handler( ht.getLooper() ) 
			{
				private HandlerThread _ht = ht; 
				public void handleMessage(android.os.Message msg) 
				{
					if(msg.what == 0)
					{
						_dlgProgress = ProgressDialog.show(_dd.getMgr().getContext(), "Conectando", "Aguarde...", true, false);
						_dlgProgress.setOnDismissListener( new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// ele fica em memoria disparando o kill para aguardar a finalizacao
								_hDlgProgress.sendEmptyMessageDelayed(2, 10000);
								_dlgProgress = null;
								_hDlgProgress = null;
								
							}
						});
					}	
					else if(msg.what == 1)
					{
						if( _dlgProgress != null )
							_dlgProgress.dismiss();								
					}
					else
					{
						_ht.quit();
					}
					super.handleMessage(msg);
				}
			};
			
			_hDlgProgress.sendEmptyMessage(0);
		}
	}
	
	final void hideProgressDialog() 
	{
		// Does nothing when no dialog thread exists; otherwise the dismissal happens on that
		// thread.
		if( _hDlgProgress != null )
			_hDlgProgress.sendEmptyMessage(1);
	}
	
	public interface OnPrinterConnectionListener 
	{
		void onPrinterConnected( BluetoothDevice dev, boolean secure );
		void onProcessCanceled();		
	}
}

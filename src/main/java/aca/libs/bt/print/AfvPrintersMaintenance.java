/*
 * Runs printer maintenance: it shows the saved-printer list, opens an options dialog for a chosen
 * printer, and starts discovery when the user asks to add one. The listeners built in createEvents
 * connect these pieces, and most changes end by rebuilding the list so it reloads the saved
 * preferences. Discovery results are posted as Msgs ordinals to a Handler, which notifies the
 * PairingProcessListener and reopens the list. cleanup releases the Bluetooth manager, and
 * finalize calls it as well.
 */
package aca.libs.bt.print;

import aca.libs.bt.AfvBluetoothMgr;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class AfvPrintersMaintenance {

	private Context _context;
	private AfvPrintersList _printersList;
	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread that built this
	 * object, so messages are handled there.
	 */
	private Handler _hMessages;
	private PairingProcessListener _pairingListener;
	private AfvPrinterDiscoverer _printerDiscoverer;
	private AfvPrinterDiscoverer.OnPrinterConnectionListener _printerConnectionListener;
	private AfvPrintersList.PrintersListListener _printersListListener;
	private AfvPrinterOptions _printerOptions;
	private AfvPrinterOptions.PrinterOptionsListener _printerOptionsListener;
	private AfvBtPrinterPrefMgr _preferencesMgr;
	private AfvBluetoothMgr _btMgr;
	
	
	public AfvPrintersMaintenance( Context context, AfvBtPrinterPrefMgr preferencesMgr ) {
		// createEvents must run first, because the options dialog and the discoverer below receive
		// _printerOptionsListener and _printerConnectionListener, which would otherwise still be
		// null.
		createEvents();
		_pairingListener = null;
		_context = context;
		_preferencesMgr = preferencesMgr;
		_printerOptions = new AfvPrinterOptions(context,_printerOptionsListener);
		_btMgr = new AfvBluetoothMgr( _context );
		_printerDiscoverer = new AfvPrinterDiscoverer(_btMgr);
		_printerDiscoverer.setDeviceConnectionListener(_printerConnectionListener);
	}

	public void show() {
		showPrintersList();
	}
	
	public void setPairingProcessListener( PairingProcessListener listener ) {
		_pairingListener = listener;
	}
	
	public void cleanup() {
		try {
			if (_btMgr != null) {
				// The manager is nulled after release, so later calls, including the one from
				// finalize, do nothing.
				_btMgr.cleanup();
				_btMgr = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			cleanup();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.finalize();
	}
	
	private void createEvents() {
		_hMessages = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.what holds a Msgs ordinal; the handler field is private and every send in
				// this class uses ordinal(), so the index stays in range.
				Msgs msgType = Msgs.values()[msg.what];
				
				switch( msgType ) {
				case ShowPrinters:
					showPrintersList();
					break;
					
				case PairingComplete:
					if( _pairingListener != null ) {
						_pairingListener.onCompleted();
					}
					break;
					
				case PairingCancel:
					if( _pairingListener != null ) {
						_pairingListener.onCanceled();
					}
					showPrintersList();
					break;
				}
				
				super.handleMessage(msg);
			}
		};
		

		_printersListListener = new AfvPrintersList.PrintersListListener() {
			public void onOk() {
				;
			}

			public void onMaintenance( AfvBtPrinterPreference selectedPref ) {
				_printerOptions.setPreference(selectedPref);
				_printerOptions.show();
			}

			public void onCancel() {
				if( _pairingListener != null ) {
					_pairingListener.onCanceled();
				}
			}

			public void onAdd() {
				// Discovery starts only when the local adapter is enabled; otherwise a toast is
				// shown and nothing else happens.
				if( assertBluetoothDevice() ) {			
					_printerDiscoverer.startDiscovery();
				}
			}
		};

		
		_printerOptionsListener = new AfvPrinterOptions.PrinterOptionsListener() {
			public void onSetAsDefault( AfvBtPrinterPreference pref ) {
				// Set as the default printer
				_preferencesMgr.setDefaultPrinter(_context,pref);
			}
			
			public void onRemovePrinter( AfvBtPrinterPreference pref ) {
				// Remove from preferences
				_preferencesMgr.remove(_context,pref);
			}
			
			public void onDismiss() {
				// Set-as-default and remove only change the stored preferences; reopening here
				// builds a new AfvPrintersList, which reloads them.
				showPrintersList();
			}
			
			public void onCancel() {
				;
			}
		};

		
		_printerConnectionListener = new AfvPrinterDiscoverer.OnPrinterConnectionListener() {

			public void onProcessCanceled() {
				_hMessages.sendEmptyMessage(Msgs.PairingCancel.ordinal());
			}
			
			public void onPrinterConnected(BluetoothDevice dev, boolean safeConn) {
				// Add to preferences
				_preferencesMgr.add(_context,new AfvBtPrinterPreference(dev.getName(),
						dev.getAddress(),safeConn));
				_hMessages.sendEmptyMessage(Msgs.PairingComplete.ordinal());
				_hMessages.sendEmptyMessage(Msgs.ShowPrinters.ordinal());
			}
		};
	}

	private void showPrintersList() {
		if( assertBluetoothDevice() ) {
			// A new list is built on every call because AfvPrintersList reads the preferences only
			// in its constructor.
			_printersList = 
				new AfvPrintersList(_context, _preferencesMgr, _printersListListener);	
			_printersList.show();
		}
	}

	/**
	 * Shows a message when the local Bluetooth adapter is disabled.
	 * @return true if Bluetooth is enabled
	 */
	private boolean assertBluetoothDevice() {
		if( ! AfvBluetoothMgr.isEnabled() ) {
			Toast.makeText(_context, "O disposit\u00edvo Bluetooth local deve ser habilitado.", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	private enum Msgs {
		ShowPrinters,
		PairingComplete,
		PairingCancel,
	}
	
	
	public interface PairingProcessListener {
		public abstract void onCompleted();
		public abstract void onCanceled();
	}

}

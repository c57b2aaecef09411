/*
 * Drives Bluetooth device selection on top of an AfvBluetoothMgr. startDiscovery either shows the
 * devices the manager already sees or starts a scan, and the manager's local state notifications
 * open and close a progress dialog around that scan. Dismissing that dialog builds a sorted
 * single-choice list of devices. Confirming a device opens a yes/no dialog about PIN pairing, and
 * the answer goes to the OnDeviceSelectedListener on a new thread. Remote state notifications are
 * forwarded as connected or disconnected events, and every callback checks the listener field for
 * null first.
 */
package aca.libs.bt;

import aca.libs.AfvAlertDialogBuilder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class AfvDeviceDiscoverer {

	/**
	 * onDeviceSelected and onDeviceConnected arrive on worker threads started here,
	 * onSelectionCanceled comes from dialog cancel handlers, and onDeviceDisconnect comes directly
	 * from the manager's remote-state callback.
	 */
	public static interface OnDeviceSelectedListener {
		/**
		 * Parâmetros:
		 * <ol>
		 * <li>Dispositivo Bluetooth selecionado</li>
		 * <li>Parear usando código de autenticação (PIN)</li>
		 * </ol>
		 * Este método <u>não</u> é chamado na thread de interface.
		 */
		void onDeviceSelected(BluetoothDevice dev, boolean bSafeConn);
		void onDeviceDisconnect(BluetoothDevice dev);
		void onDeviceConnected(BluetoothDevice dev);
		void onSelectionCanceled();
	}
	/**
	 * May be null; each use checks it first, so events are silently dropped until a listener is
	 * set.
	 */
	private OnDeviceSelectedListener _deviceSelectedListener;

	private AfvBluetoothMgr _btMgr;
	/**
	 * Built once and reused for every scan. Because it is not cancelable, it closes only when a
	 * local state notification other than code 16 arrives.
	 */
	private ProgressDialog _progressDlg;

	/**
	 * Define o listener&nbsp;da&nbsp;lista&nbsp;de dispositivos encontrados para uso.
	 * 
	 * @param deviceSelectedListener
	 *            Listener para receber a lista de dispositivos encontrados e o usuário selecionar um
	 *            deles para uso.
	 */
	public void setDeviceSelectedListener(OnDeviceSelectedListener deviceSelectedListener) {
		_deviceSelectedListener = deviceSelectedListener;
	}

	/**
	 * Instancia este controlador para um determinado gerenciador Bluetooth.
	 * 
	 * @param btMgr
	 *            Gerenciador Bluetooth, cujo contexto é usado para exibição de diálogos pelo controlador.
	 */
	public AfvDeviceDiscoverer(AfvBluetoothMgr btMgr) {
		_btMgr = btMgr;
		// The listener fields passed here are already set, because Java runs field initializers
		// before the constructor body even though they are declared later in the class.
		_btMgr.setOnLocalBtDevStateChangedListener(_devStateChangedListener);
		_btMgr.setOnRemoteBtDevStateChangedListener(_remoteDevStateChangedListener);
		_progressDlg = new ProgressDialog(_btMgr.getContext());
		_progressDlg.setTitle("Aguarde...");
		_progressDlg.setMessage("Procurando dispositívos Bluetooth...");
		_progressDlg.setCancelable(false);
		_progressDlg.setIndeterminate(true);
		_progressDlg.setOnDismissListener(_progressDialogSearchFinished);
	}

	/**
	 * Inicia uma operação&nbsp;de&nbsp;procura&nbsp;por&nbsp;dispositivos&nbsp;Bluetooth&nbsp;visíveis
	 * no momento.
	 * 
	 * @return TRUE for sucesso na atividade e FALSE se o dispositivo não este disponível ou a conexão
	 *         não possa ser efetuada.
	 */
	public boolean startDiscovery() {
		// If visible devices are already known, the list is shown at once by calling the dismiss
		// handler directly (its dialog argument is unused) and true is returned without scanning;
		// the list's "Pesquisar" button can still start a new scan.
		if (_btMgr.getVisibleDevices().size() > 0) {
			_progressDialogSearchFinished.onDismiss(null);
			return (true);
		} else return (_btMgr.startDiscovery());
	}

	public AfvBluetoothMgr getMgr() {
		return (_btMgr);
	}

	/**
	 * Delivers the event on a new named thread; the listener field is read when that thread runs,
	 * not when it is started.
	 */
	public void onDeviceConnected(BluetoothDevice dev) {
		// t is assigned inside the expression so that the thread name can include its own hash
		// code.
		Thread t; (t = new Thread() {
			private BluetoothDevice _dev;
			{ _dev = dev; }

			public void run() {
				if (_deviceSelectedListener != null) _deviceSelectedListener.onDeviceConnected(_dev);
			};

		}).setName("Thread_DeviceConnected@" + t.hashCode());
		t.start();
	}

	/**
	 * Same pattern as onDeviceConnected; bAuth carries the user's answer to the PIN question.
	 */
	public void onDeviceSelected(BluetoothDevice dev, boolean bAuth) {
		Thread t; (t = new Thread() {
			private BluetoothDevice _dev;
			private volatile boolean _bAuth;
			{ _dev = dev; _bAuth = bAuth; }

			public void run() {
				if (_deviceSelectedListener != null)
					_deviceSelectedListener.onDeviceSelected(_dev, _bAuth);
			};

		}).setName("Thread_DeviceSelected@" + t.hashCode());
		t.start();
	}

	private AfvBluetoothMgr.OnLocalBtDevStateChangedListener _devStateChangedListener = new AfvBluetoothMgr.OnLocalBtDevStateChangedListener() {
		@Override
		public void onLocalBtDevStateChanged(int notificationCode) {
			// Code 16 shows the progress dialog. Every other code stops discovery and dismisses
			// the dialog; dismissing a showing dialog runs _progressDialogSearchFinished.
			if (notificationCode == 16) _progressDlg.show(); else {
				_btMgr.cancelDiscovery();
				_progressDlg.dismiss();
			}
		}
	};

	private AfvBluetoothMgr.OnRemoteBtDevStateChangedListener _remoteDevStateChangedListener = new AfvBluetoothMgr.OnRemoteBtDevStateChangedListener() {
		@Override
		public void onRemoteBtDevStateChanged(BluetoothDevice dev, int notificationCode) {
			// Code 26 goes through onDeviceConnected and so reaches the listener on a new thread.
			// Code 31 calls onDeviceDisconnect directly on the callback's thread, and other codes
			// are ignored.
			if (notificationCode == 26) {
				onDeviceConnected(dev);
			} else if (notificationCode == 31) {
				if (_deviceSelectedListener != null) _deviceSelectedListener.onDeviceDisconnect(dev);
			}
		}
	};

	/**
	 * Runs when the progress dialog is dismissed, and is also called with null from startDiscovery
	 * and from the PIN dialog's cancel handler. It rereads the manager's visible devices each
	 * time.
	 */
	private DialogInterface.OnDismissListener _progressDialogSearchFinished = new DialogInterface.OnDismissListener() {
		public void onDismiss(android.content.DialogInterface dialog) {

			final ArrayList<BluetoothDevice> arrDev = _btMgr.getVisibleDevices();
			if (arrDev.size() > 0) {

				// One-element array so the click listener can change the index. It starts at 0,
				// matching the initially checked item, so pressing Ok without a tap picks the
				// first label in sorted order.
				final int[] iDeviceSel = new int[] { 0 };
				String[] strSels = new String[arrDev.size()];
				// Each label is the name, a newline and the address, or just the address when the
				// name is null.
				for (int i = 0; i < arrDev.size(); i++) strSels[i] = arrDev.get(i).getName() != null ? arrDev.get(i).getName() + '\n' + arrDev.get(i).getAddress() : arrDev.get(i).getAddress();
				// Rótulos na ordem de arrDev, para localizar o dispositivo após a ordenação
				final String[] strDevs = strSels.clone();
				// Sorts in place, case-insensitively, so "beta" comes before "Gamma"; strDevs was
				// copied beforehand and keeps arrDev's order.
				Arrays.sort(strSels, new Comparator<String>() {
					public int compare(String lhs, String rhs) {
						return (lhs.compareToIgnoreCase(rhs));
					}
				});

				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Neutral restarts discovery and list taps only record their index. Ok
						// maps the sorted label back through strDevs: with arrDev labels ["Zeta",
						// "alpha"], sorted item 0 is "alpha", found at index 1, so arrDev.get(1)
						// is chosen. With repeated labels, indexOf returns the first match.
						if (which == DialogInterface.BUTTON_NEUTRAL)
							_btMgr.startDiscovery(); // Execute search
						else if (which == DialogInterface.BUTTON_POSITIVE)
							showSafeConnmChoiceDialog(arrDev.get(Arrays.asList(strDevs).indexOf(strSels[iDeviceSel[0]]))); // Executa a seleção do dispositivo
						else iDeviceSel[0] = which;
					}
				};

				AlertDialog.Builder dlg = new AfvAlertDialogBuilder(_btMgr.getContext());
				dlg.setTitle("Dispositívos Visíveis.\nToque em \"Pesquisar\" para encontrar mais dispositívos Bluetooth.");
				dlg.setSingleChoiceItems(strSels, iDeviceSel[0], onClick);
				dlg.setPositiveButton("Ok", onClick);
				dlg.setNeutralButton("Pesquisar", onClick);
				// Cancelling the list reports onSelectionCanceled; no device is passed on.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (_deviceSelectedListener != null) _deviceSelectedListener.onSelectionCanceled();
					}
				});
				dlg.show();

			} else {

				// With no visible devices only this toast appears, and the listener gets neither a
				// selection nor a cancel event.
				Toast.makeText(_btMgr.getContext(), "Nenhum dispositívo foi encontrado.", Toast.LENGTH_LONG).show();

			}

		}
	};

	/**
	 * Asks whether to pair using a PIN. Every button other than negative ("Não") sends true to
	 * onDeviceSelected; "Não" sends false.
	 */
	private void showSafeConnmChoiceDialog(final BluetoothDevice dev) {

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			private volatile BluetoothDevice _dev;
			{ _dev = dev; }

			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_NEGATIVE)
					onDeviceSelected(_dev, false);
				else onDeviceSelected(_dev, true);
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				_progressDialogSearchFinished.onDismiss(null);
			}
		};

		AlertDialog.Builder dlg = new AfvAlertDialogBuilder(_btMgr.getContext());
		dlg.setMessage("Parear usando código de autenticação (PIN)?");
		dlg.setPositiveButton("Sim", onClick);
		dlg.setNegativeButton("Não", onClick);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (_deviceSelectedListener != null) _deviceSelectedListener.onSelectionCanceled();
			}
		});
		// Cancelling this dialog reopens the device list by calling the dismiss handler with null.
		dlg.setOnCancelListener(onCancel);
		dlg.show();

	}
}

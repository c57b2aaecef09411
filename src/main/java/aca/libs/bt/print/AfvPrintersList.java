/*
 * Shows the saved Bluetooth printers in a single-choice dialog and passes the user's button choice
 * to a PrintersListListener. The constructor loads all preferences and, when any exist, builds the
 * dialog with the saved default printer preselected, or makes the first printer the default.
 * show() opens that dialog; with no saved printers it asks a yes/no question instead, and the
 * answer becomes onAdd or onCancel. Clicking a row only moves the selection. Ok stores the
 * selection as the default, and Maintenance passes the selected preference on.
 */
package aca.libs.bt.print;

import aca.libs.AfvAlertDialogBuilder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;

class AfvPrintersList implements DialogInterface.OnClickListener {
	
	private final Context _context;
	private AlertDialog _alertDialog;
	private final PrintersListListener _listener;
	/**
	 * Index into _preferences of the selected row; -1 means nothing is selected.
	 */
	private int _printerSel;
	private String[] _printersDescriptions;
	private ArrayList<AfvBtPrinterPreference> _preferences;
	private AfvBtPrinterPrefMgr _preferencesMgr;

	
	protected AfvPrintersList(Context context, AfvBtPrinterPrefMgr preferencesMgr, PrintersListListener listener ) {
		_context = context;
		_alertDialog = null;
		_listener = listener;
		_printerSel = -1;
		_printersDescriptions = null;
		_preferencesMgr = preferencesMgr;
		// With an empty list configure() is skipped and _alertDialog stays null; show() checks the
		// same size and never touches the dialog in that case.
		_preferences = preferencesMgr.getAllPreferences(context);
		if( _preferences.size() > 0 ) {
			configure();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		boolean dismiss = true;
		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE: // Ok
			if ( _printerSel != -1 ) _preferencesMgr.setDefaultPrinter(_context, _preferences.get(_printerSel));
			_listener.onOk();
			break;
		case DialogInterface.BUTTON_NEUTRAL: // Add
			_listener.onAdd();
			break;
		case DialogInterface.BUTTON_NEGATIVE: { // Maintenance
			// Maintenance needs a selected printer; without one a toast is shown and the explicit
			// dismiss is skipped.
			if ( _printerSel != -1 ) {
				_listener.onMaintenance( _preferences.get( _printerSel ) );
			} else {
				Toast
					.makeText(_context, "Selecione um disposit\u00edvo para continuar.",
			                 Toast.LENGTH_SHORT).show();
				dismiss = false;
			}
		}
			break;
		default:
			dismiss = false;
			// Selecting a row only records the index and keeps the dialog open; Ok makes it the
			// default printer.
			_printerSel = which;
			break;
		}
		
		if( dismiss ) { _alertDialog.dismiss(); }
	}
	
	public void show() {
		// Note: Quando nenhuma impressora está associada, mostra uma pergunta para
		// o usuário parear uma impressora agora ou não.
		if( _preferences.size() > 0 ) {
			_alertDialog.show();
		} else {
			showNoPrintersQuestion();
		}
	}
	
	private void configure() {
		_printersDescriptions = new String[ _preferences.size() ];

		for( int i=0; i < _printersDescriptions.length; i++ ) {
			AfvBtPrinterPreference pref = _preferences.get(i);
			// Each row shows the name and address on two lines; if several preferences report as
			// default, the last one found sets the selection.
			_printersDescriptions[i] = String.format("%s\n%s", pref.name, pref.addr);
			
			if( _preferencesMgr.isDefaultPrinter( _context, pref ) ) {
				_printerSel = i;
			}
		}
		
		// If there are entries but none is marked default, index 0 is both saved as default and
		// preselected, so Ok has a printer to store.
		if( _printerSel == -1 && _preferences.size() > 0 ) {
			// if not set, the first entry as default
			_preferencesMgr.setDefaultPrinter(_context, _preferences.get(0));
			_printerSel = 0;
		}
		
		// Every button and row routes to this object's onClick, which tells them apart by the
		// which value.
		_alertDialog = new AfvAlertDialogBuilder(_context)
			.setTitle(( _printersDescriptions.length > 1 ? "Impressoras pareadas" : "Impressora pareada" ))
			.setSingleChoiceItems(_printersDescriptions, _printerSel, this)
			.setPositiveButton("Ok", this)
			.setNeutralButton("Adicionar", this)
			.setNegativeButton("Manutenção", this)
			.create();
	}
	
	
	private void showNoPrintersQuestion() {
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if( which == DialogInterface.BUTTON_POSITIVE ) {
					_listener.onAdd();
				} else {
					_listener.onCancel();
				}					
			}
		};
		
		AlertDialog dlg = new AfvAlertDialogBuilder(_context)
			.setTitle("Sem impressoras pareadas")
			.setMessage("Deseja parear uma impressora agora?")
			.setPositiveButton("Sim", onClick)
			.setNegativeButton("Não", onClick)
			.create();
		
		dlg.show();
	}
	

	public interface PrintersListListener {
		public abstract void onOk();
		
		public abstract void onAdd();

		public abstract void onMaintenance( AfvBtPrinterPreference selectedPref );

		public abstract void onCancel();
	}
}

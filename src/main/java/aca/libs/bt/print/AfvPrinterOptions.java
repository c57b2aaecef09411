/*
 * Shows a two-item maintenance menu for one saved printer and reports the choice through
 * PrinterOptionsListener. "Set as default" calls onSetAsDefault at once and closes the menu.
 * "Remove" first asks for confirmation, and only a yes calls onRemovePrinter and closes the menu.
 * The callbacks receive whatever setPreference last stored, which is null until it is called.
 */
package aca.libs.bt.print;

import aca.libs.AfvAlertDialogBuilder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.AdapterView;

class AfvPrinterOptions implements DialogInterface.OnClickListener
{
	public interface PrinterOptionsListener{
		void onSetAsDefault(AfvBtPrinterPreference pref);
		void onRemovePrinter(AfvBtPrinterPreference pref);
		void onCancel();
		void onDismiss();
	};
	
	private final AlertDialog _alertDialog;
	private final Context _context;
	private final PrinterOptionsListener _listener;
	private AfvBtPrinterPreference _preference;
	
	public AfvPrinterOptions(Context context, PrinterOptionsListener listener)
	{
		_context = context;
		_listener = listener;
		_preference = null;
		// The cursor adapter needs the "_id" column; "lb" gives the shown text, and row order
		// matches the positions 0 and 1 handled in onClick.
		MatrixCursor cr = new MatrixCursor( new String[] { "_id", "lb" } );
		cr.addRow( new String[] { "0", "Definir como Padr\u00e3o" } );
		cr.addRow( new String[] { "1", "Remover" } );
		_alertDialog = new AfvAlertDialogBuilder(_context)
		.setTitle("Manuten\u00e7\u00e3o")		
		.setCursor(cr, this, "lb")
		.create();
		
		// onDismiss fires after every close, including the dismiss calls in onClick; a cancel by
		// back key or outside touch fires onCancel and then also dismisses.
		_alertDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				_listener.onDismiss();			
			}
		} );
		
		_alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				_listener.onCancel();
			}
		});
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// which is the tapped row position; values other than 0 and 1 do nothing.
		switch( which )
		{
		case 0: // define como padrao
			_listener.onSetAsDefault(_preference);
			_alertDialog.dismiss();
			break;
		case 1: // remover a impressora
			showPrinterRemovalConfirmation();
			break;
		}		
	}
	
	public void setPreference( AfvBtPrinterPreference preference )
	{
		_preference = preference;
	}
	
	public void show() 
	{
		_alertDialog.show();
		// The list view exists only after show(), so the item listener is attached here and passes
		// the tapped position to onClick.
		_alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onClick(_alertDialog, position);
			} });
	}
	
	private void showPrinterRemovalConfirmation()
	{
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any button but yes just closes the confirmation and leaves the menu open.
				if( which == DialogInterface.BUTTON_POSITIVE )
				{
					_listener.onRemovePrinter(_preference);
					_alertDialog.dismiss();
				}
			}	
		};
		
		AlertDialog dlg = new AfvAlertDialogBuilder( _context )
		.setMessage("Tem certeza que deseja remover a impressora?")
		.setPositiveButton("Sim", onClick)
		.setNegativeButton("N\u00e3o", onClick)
		.create();
		
		dlg.show();
	}
}

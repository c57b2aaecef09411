package aca.libs.ui;

import android.content.Context;
import android.content.DialogInterface;

public class AfvImportMgr {

    /**
     * Only one import dialog exists at a time. It is cleared on dismiss so the next import creates
     * a fresh one.
     */
    private static AfvImportDlg _importDlg = null;

    public static void importText(Context context, AfvImportDlg.AfvImportDlgListener listener) {
        if (_importDlg == null) {
            _importDlg = new AfvImportDlg(context);
        }

        _importDlg.importText(listener);

        // Define um listener para limpar a variável estática importDlg
        _importDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                _importDlg = null;
            }
        });
    }

    public static AfvImportDlgCommInterface getImportDialogInterface() {
        if (_importDlg != null) {
            // Caso já tenha sido criado o dialog de importação, pegar a interface e retornar.
            return _importDlg.getCommInterface();
        }else{
            // Without an active import dialog, progress goes to the ImportDlg2 instance.
            return ImportDlg2.getInstance();
        }
    }

}

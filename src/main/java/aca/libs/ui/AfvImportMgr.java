package aca.libs.ui;

import android.content.Context;

public class AfvImportMgr {

    /**
     * Only one import dialog exists at a time. It is cleared when its import finishes, shown or
     * not, so the next import creates a fresh one.
     */
    private static AfvImportDlg _importDlg = null;

    public static void importText(Context context, final AfvImportDlg.AfvImportDlgListener listener) {
        if (_importDlg == null) {
            _importDlg = new AfvImportDlg(context);
        }

        // Limpa a variável estática importDlg ao fim da importação (o dismiss de um dialog nunca exibido não chama o listener).
        _importDlg.importText(new AfvImportDlg.AfvImportDlgListener() {
            @Override
            public void onFinished(int filesProcessed) {
                _importDlg = null;
                listener.onFinished(filesProcessed);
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

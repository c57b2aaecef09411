/*
 * Shows a non-cancelable horizontal progress bar for a text import run on an ImportTextThread,
 * which reports back through this dialog's callbacks. importText starts the thread, and onStart
 * resets the counters and shows the dialog. onProgress and CommInterface.setProgress move the bar,
 * and onFinish dismisses the dialog before calling the caller's listener. Each file gets an equal
 * slice of the 0 to 100 bar, and database progress fills that slice.
 */
package aca.libs.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.WindowManager;

public class AfvImportDlg extends ProgressDialog implements ImportTextThread.ImportTextThreadListener {

    private static final int MAX = 100;
    private static final float DB_MAX = 10f;

    private float _maxProgress;
    private float _fileProgress;
    private float _maxDbProgress;
    private float _dbProgress;
    private int _filesProcessed;

    private CommInterface _commInterface;

    private AfvImportDlgListener _listener;

    public interface AfvImportDlgListener {
        void onFinished(int filesProcessed);
    }

    public AfvImportDlg(Context context) {
        super(context);

        config();

    }

    public void importText( AfvImportDlgListener listener) {
        _listener = listener;
        ImportTextThread t = new ImportTextThread(this);
        // As tabelas são as que o aplicativo registrou em ImportDlg2.setDbs.
        t.setDbs(ImportDlg2.getInstance().getDbs());
        t.start();
    }

    @Override
    public void show() {
        // The dialog appears only through onStart, after the counters are reset.
        throw new RuntimeException("Utilize o importText().");
    }

    @Override
    public void onStart( int fileCount) {
        resetVars();
        _filesProcessed = fileCount;
        // With 4 files this is 40, so each file spans DB_MAX units, a quarter of the bar.
        _maxProgress = (float) fileCount * DB_MAX;

        // Para não desligar a tela do celular
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.show();
    }

    @Override
    public void onStatusChanged(String status) {
        setMessage(status);
    }

    @Override
    public void onProgress(int progress) {
        _fileProgress = progress;

        // Divides by the file count, or by 1 when it is zero; with 4 files, progress 1 gives 1/4 *
        // 100 = 25.
        setProgress((int) ((_fileProgress / ((_maxProgress / DB_MAX == 0) ? 1 : _maxProgress / DB_MAX)) * ((float) MAX)));
    }

    @Override
    public void onFinish() {
        setProgress(MAX);
        dismiss();

        // Espera até todas as mensagens serem processadas.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                _listener.onFinished(_filesProcessed);
                return false;
            }
        });
    }

    public CommInterface getCommInterface(){
        if( _commInterface == null ){
            _commInterface = new CommInterface();
        }

        return _commInterface;
    }

    /**
     * Atualiza o progresso da etapa de banco de dados na barra do dialog.
     */
    public class CommInterface implements AfvImportDlgCommInterface {

        @Override
        public void setMaxProgress(int maxProgress){
            _maxDbProgress = maxProgress;

            // A new maximum restarts the database fraction at zero.
            _dbProgress = 0;
        }

        @Override
        public void setProgress(int progress){
            _dbProgress = progress;
            // Calcula o percentual de 10 da barra atual
            float currProgress = ((_fileProgress + (_dbProgress / ((_maxDbProgress == 0) ? 1 : _maxDbProgress)))
                    * DB_MAX) / ((_maxProgress == 0) ? 1 : _maxProgress);

            // Acrescenta o percentual
            AfvImportDlg.this.setProgress((int) (currProgress * (float) MAX));
        }
    }

    private void config() {

        setTitle("Importação de arquivos.");
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setMax(MAX);
        setProgress(0);

        resetVars();
        // getCommInterface creates a new instance on its next call.
        _commInterface = null;
    }

    private void resetVars(){
        _maxProgress = 0;
        _fileProgress = 0;
        _maxDbProgress = 0;
        _dbProgress = 0;
        _filesProcessed = 0;
    }
}

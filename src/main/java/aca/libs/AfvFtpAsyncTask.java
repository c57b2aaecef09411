/*
 * Runs a batch of FTP transfers on a background thread. doInBackground opens one AfvFtp
 * connection, changes to each file's remote directory, and downloads or uploads the file,
 * recording names and error texts in an AfvFileResult. Progress is published as (total, done)
 * pairs and shown in a notification when the config enables it. updateFlag hands the transferred
 * file lists to the AfvFtpListener periodically during the loop and again in onPostExecute. Local
 * download paths come from prefix-to-directory pairs given to addPrefixDirectory, so these should
 * be added before execute, because the map is read on the worker thread.
 */
package aca.libs;

import aca.libs.listeners.AfvNotificationListener;
import aca.libs.notification.AfvNotificationFactory;
import aca.libs.stringutils.StringUtils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AfvFtpAsyncTask extends AsyncTask<AfvFtpAsyncTask.AfvFile, Integer, AfvFtpAsyncTask.AfvFileResult> {
    private final AfvNotificationListener mNotification;
    private final AfvFtpConfig mConfig;
    private final AfvFtpListener mListener;
    private final HashMap<String, String> mPrefixDirectory;
    /**
     * All updates use this one id, so each call replaces the same notification.
     */
    private final int NOTIFICATION_ID = 1;

    public AfvFtpAsyncTask(Context context, AfvFtpConfig config, AfvFtpListener listener) {
        // All three arguments are required; a null in any of them throws IllegalArgumentException.
        if (context != null && config != null && listener != null) {
            mConfig = config;
            mListener = listener;
            mPrefixDirectory = new HashMap<>();
            mNotification = AfvNotificationFactory.create(context);
        } else
            throw new IllegalArgumentException();
    }

    /**
     * Adding the same prefix again replaces its directory.
     */
    public void addPrefixDirectory(String prefix, String directory) {
        mPrefixDirectory.put(prefix, directory);
    }

    @Override
    protected void onPreExecute() {
        showMessage("Sincronização", "Iniciando...");
        invalidateIcon(android.R.drawable.stat_sys_download);
        super.onPreExecute();
    }

    @Override
    protected AfvFileResult doInBackground(AfvFile... files) {
        AfvFileResult result = new AfvFileResult();
        // When the input is empty or the task is already cancelled, an empty result is returned
        // without connecting.
        if (files == null || files.length <= 0 || isCancelled()) {
            return result;
        }

        // Reports 0 of N before connecting, so the notification shows the total immediately.
        publishProgress(files.length, 0);

        try {
            AfvFtp ftp = new AfvFtp();
            ftp.connect(mConfig.getHost(), mConfig.getPort(), mConfig.getUser(), mConfig.getPassword(), mConfig.isPassiveMode());
            int size = files.length;
            int progress = 0;
            // The UI is updated about 100 times at most. For example, 250 files give freq 2, so
            // every second file triggers an update, while 100 or fewer files update on every file.
            int freq = files.length > 100 ? (files.length / 100) : 1;

            for (AfvFile file : files) {
                try {
                    if (isCancelled()) {
                        break;
                    }

                    // continue still runs the finally block, so skipped entries count toward
                    // progress.
                    if (file == null || StringUtils.isBlank(file.getRemotePath()) || StringUtils.isBlank(file.getName())) {
                        continue;
                    }

                    ftp.changeDir(file.getRemotePath());

                    if (file.isDownload()) {
                        ftp.getFile(file.getName(), getLocalFile(file.getName()));
                        // Names are stored quoted, as 'name'. addFileDownload ignores duplicates,
                        // so a file listed twice is reported once.
                        result.addFileDownload(String.format("'%s'", file.getName()));

                    } else {
                        // For an upload, getName holds the local path, and the remote name is its
                        // last component in the current remote directory. For example,
                        // "/sdcard/x/a.txt" is uploaded as "a.txt".
                        String localFile = file.getName();
                        ftp.setFile(localFile, new File(localFile).getName());
                        result.addFileUpload(String.format("'%s'", file.getName()));
                    }
                } catch (AfvFtp.AfvFtpChangeDirException e) {
                    Sys.addLog(e);
                    result.addError("Problema ao acessar o diretório");
                } catch (AfvFtp.AfvFtpGetFileException e) {
                    Sys.addLog(e);
                    result.addError("Problema no recebimento de alguns arquivos");
                    result.addFileError(new AfvFileError(file.getName(), e.getMessage()));
                } catch (AfvFtp.AfvFtpPutFileException e) {
                    Sys.addLog(e);
                    result.addError("Problema no envio de alguns arquivos");
                    result.addFileError(new AfvFileError(file.getName(), e.getMessage()));
                } finally {
                    progress++;
                    if (progress%freq == 0) {
                        // The listener receives the partial lists before the progress update, and
                        // it may clear the download list at this point.
                        updateFlag(result);
                        publishProgress(size, progress);
                    }
                }
            }

            // Also reached after a cancellation break; it is skipped only when an exception
            // escapes the loop.
            ftp.disconnect();

        } catch (AfvFtp.AfvFtpConnectException e) {
            Sys.addLog(e);
            result.addError("Problema ao conectar no servidor");
        } catch (AfvFtp.AfvDisconnectException e) {
            Sys.addLog(e);
            result.addError("Problema ao desconectar");
        } catch (Exception e) {
            Sys.addLog(e);
            result.addError("Problema de conexão");
        } finally {
            // This always runs last and ends with a (0, 0) pair, which onProgressUpdate shows as
            // an empty text.
            publishProgress(0,0);
        }

        return result;
    }


    /**
     * Matches each prefix anywhere in the name, not only at its start. HashMap iteration order is
     * unspecified, so when several prefixes match, which directory wins is not fixed. For example,
     * with "PED" mapped to "/data/ped", "XPED01.txt" resolves to "/data/ped/XPED01.txt", and a
     * name with no match goes to the default directory.
     */
    private String getLocalFile(String fileName) {
        // o primeiro prefixo contido no nome define o diretorio local
        String localDir = mConfig.getDefaultDirectory();
        for (String key : mPrefixDirectory.keySet()) {
            if (fileName.indexOf(key) != -1) {
                localDir = mPrefixDirectory.get(key);
                break;
            }
        }
        return localDir + File.separator + fileName;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mConfig.isNotification() && values != null && values.length == 2) {
            int size = values[0];
            int progress = values[1];
            mNotification.setContentTitle("Sincronizando...");
            // The percentage uses integer division, so 3 of 8 files shows 37%. The size > 0 check
            // avoids dividing by zero on the final (0, 0) update.
            mNotification.setContentText((size > 0) ? String.format("Processo em andamento... %d%% - Total de Arquivos: %d", (progress*100/size), size) : "");
            mNotification.setProgress(size, progress, false);
            mNotification.notify(NOTIFICATION_ID);
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(AfvFileResult result) {
        // A final flush hands the listener any files recorded since the last periodic update.
        updateFlag(result);
        invalidateIcon(android.R.drawable.stat_sys_download_done);
        String msg = getErrorMessage(result.getErros());
        showMessage("Finalizado", StringUtils.isNotBlank(msg) ? msg : "Finalizado com sucesso");
        onFinish(result);
        super.onPostExecute(result);
    }

    private void onFinish(AfvFileResult result) {
        // Success requires that the task was not cancelled and that no error message was recorded.
        // Per-file errors are passed separately.
        mListener.onFinish(!isCancelled() && result.getErros().isEmpty(), getErrorMessage(result.getErros()), result.getFilesError());
    }

    /**
     * Uploads are never cleared, so each call passes the listener the cumulative upload list
     * again. Downloads are cleared only when onFilesReceived returns true; otherwise they are
     * offered again on the next call.
     */
    private void updateFlag(AfvFileResult result) {
        if (result == null) {
            return;
        }

        if (result.getFilesUpload().size() > 0) {
            mListener.onFilesSend(result.getFilesUpload());
        }

        if (result.getFilesDownload().size() > 0) {
            if (mListener.onFilesReceived(result.getFilesDownload())) {
                result.clearFiles();
            }
        }
    }

    /**
     * Every message ends with "\n", including the last: [a, b] becomes "a\nb\n".
     */
    private String getErrorMessage(ArrayList<String> erros) {
        if (erros != null && !erros.isEmpty()) {
            String msg = "";
            for (String e : erros) {
                msg += e + "\n";
            }
            return msg;
        }
        return "";
    }

    /**
     * No updateFlag call here, so files recorded since the last periodic update are not passed to
     * onFilesSend or onFilesReceived. onFinish reports failure because isCancelled is true.
     */
    @Override
    protected void onCancelled(AfvFileResult result) {
        showMessage("Finalizado", "Processo cancelado");
        onFinish(result);
        super.onCancelled(result);
    }

    /**
     * Both this and showMessage do nothing when notifications are disabled in the config.
     */
    private void invalidateIcon(int id) {
        if (!mConfig.isNotification()) {
            return;
        }
        mNotification.setSmallIcon(id);
    }

    private void showMessage(String title, String msg) {
        if (!mConfig.isNotification()) {
            return;
        }
        mNotification.setContentTitle(title);
        mNotification.setContentText(msg);
        mNotification.notify(NOTIFICATION_ID);
    }

    /**
     * The name is the remote file name for a download and the local path for an upload; the remote
     * path is the directory entered before the transfer.
     */
    public static class AfvFile implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String mName;
        private final String mRemotePath;
        private final boolean mDownload;

        public AfvFile(String name, String remotePath, boolean download) {
            mName = name;
            mRemotePath = remotePath;
            mDownload = download;
        }

        public String getName() {
            return mName;
        }

        public String getRemotePath() {
            return mRemotePath;
        }

        public boolean isDownload() {
            return mDownload;
        }
    }

    public class AfvFileError implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String mFile;
        private final String mError;

        public AfvFileError(String file, String error) {
            mFile = file;
            mError = error;
        }

        public String getFile() {
            return mFile;
        }

        public String getError() {
            return mError;
        }
    }

    public class AfvFileResult implements Serializable {
        private static final long serialVersionUID = 1L;
        private final ArrayList<String> mErrors;
        private final ArrayList<String> mFilesDownload;
        private final ArrayList<String> mFilesUpload;
        private final ArrayList<AfvFileError> mFilesError;
        /**
         * mReceived becomes true on the first recorded download and is not reset by clearFiles.
         */
        private boolean mReceived = false;

        public AfvFileResult() {
            mErrors = new ArrayList<>();
            mFilesDownload = new ArrayList<>();
            mFilesUpload = new ArrayList<>();
            mFilesError = new ArrayList<>();
        }

        public void addError(String error) {
            if (StringUtils.isBlank(error) || mErrors.contains(error)) {
                return;
            }
            mErrors.add(error);
        }

        public void addFileDownload(String file) {
            if (StringUtils.isBlank(file) || mFilesDownload.contains(file)) {
                return;
            }
            mReceived = true;
            mFilesDownload.add(file);
        }

        public void addFileUpload(String file) {
            if (StringUtils.isBlank(file) || mFilesUpload.contains(file)) {
                return;
            }
            mFilesUpload.add(file);
        }

        public void addFileError(AfvFileError file) {
            if (file == null) {
                return;
            }
            mFilesError.add(file);
        }

        public ArrayList<String> getErros() {
            return mErrors;
        }

        public ArrayList<String> getFilesDownload() {
            return mFilesDownload;
        }

        public ArrayList<String> getFilesUpload() {
            return mFilesUpload;
        }

        public ArrayList<AfvFileError> getFilesError() { return mFilesError; }

        /**
         * Clears only the download list; uploads, errors and mReceived are kept.
         */
        public void clearFiles() {
            mFilesDownload.clear();
        }

        public boolean isReceived() {
            return mReceived;
        }
    }

    /**
     * Joins the non-blank error texts with "\n" between them and no trailing separator. Null
     * returns "". For example, errors "x", "" and "y" give "x\ny".
     */
    public static String toErrorOnlyMessage(ArrayList<AfvFileError> erros) {
        if (erros == null) {
            return "";
        }

        String messageError = "";

        for(AfvFileError afvFileError : erros) {
            if(StringUtils.isBlank(afvFileError.getError())) {
                continue;
            }

            messageError += (StringUtils.isNotBlank(messageError) ? "\n" : "") + afvFileError.getError();
        }
        return messageError;
    }
}

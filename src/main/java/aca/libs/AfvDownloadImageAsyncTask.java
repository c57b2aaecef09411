/*
 * Downloads a batch of files from an FTP server on a background thread and reports progress
 * through one status notification. doInBackground connects using the config, fetches each name
 * into a local directory chosen by prefix, and records successes, failures and error texts in a
 * result object. Downloaded names are handed to the listener in batches through updateFlag, which
 * clears them once accepted. onPostExecute does a last batch, posts a summary and calls the
 * listener's onFinish; cancellation stops the loop between files and ends in onCancelled instead.
 */
package aca.libs;

import aca.libs.listeners.AfvDownloadImageListener;
import aca.libs.listeners.AfvNotificationListener;
import aca.libs.notification.AfvNotificationFactory;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AfvDownloadImageAsyncTask extends AsyncTask<String, Integer, AfvDownloadImageAsyncTask.AfvDownloadImageResult> {

    /**
     * A single id, so every notify call replaces the same notification instead of adding new ones.
     */
    private final int NOTIFICATION_ID = 1;
    private final AfvDownloadImageConfig config;
    private final AfvDownloadImageListener listener;
    /**
     * Maps a substring of a remote file name to the local directory that receives it; getLocalFile
     * reads it on the worker thread during the download.
     */
    private final HashMap<String, String> prefixDirectory;
    private final AfvNotificationListener notification;

    public AfvDownloadImageAsyncTask(Context context, AfvDownloadImageConfig config, AfvDownloadImageListener listener) {
        this.config = config;
        this.listener = listener;
        prefixDirectory = new HashMap<>();
        notification = AfvNotificationFactory.create(context);
    }

    public void addPrefixDirectory(final String prefix, String rootDirectory) {
        prefixDirectory.put(prefix, rootDirectory);
    }

    @Override
    protected void onPreExecute() {
        showMessage("Download imagens", "Iniciando...");
        invalidateIcon(android.R.drawable.stat_sys_download);
        super.onPreExecute();
    }

    @Override
    protected AfvDownloadImageResult doInBackground(String... files) {

        AfvDownloadImageResult result = new AfvDownloadImageResult();

        // Nothing is attempted, and an empty result is returned, when there is no config, no file
        // names, or the task is already cancelled.
        if (config != null && files != null && files.length > 0 && !isCancelled()) {

            // First update (total, 0) shows an empty progress bar before connecting.
            publishProgress(files.length, 0);

            try {
                final AfvFtp ftp = new AfvFtp();
                // If connect or changeDir throws, control jumps to the matching catch and no file
                // is fetched; the error text recorded depends on which step failed.
                ftp.connect(config.getHost(), config.getPort(), config.getUser(), config.getPassword(), config.isPassiveMode());
                ftp.changeDir(config.getPath());

                int counter = 0;
                // Limits progress updates to about 100 per run: 250 files give an interval of 2,
                // so updates come after files 2, 4, 6 and so on, while 100 files or fewer update
                // after every file.
                final int updateInterval = files.length > 100 ? (files.length / 100) : 1;
                for (final String fileName : files) {
                    try {
                        // Cancellation is checked before each file; on cancel the loop ends and
                        // disconnect below still runs.
                        if (isCancelled()) {
                            break;
                        }

                        if (fileName != null && fileName.length() > 0) {
                            ftp.getFile(fileName, getLocalFile(fileName));
                            // Names are stored wrapped in single quotes, e.g. img1.jpg is recorded
                            // as 'img1.jpg'.
                            result.addFileDownload(String.format("'%s'", fileName));
                        }

                    } catch (AfvFtp.AfvFtpGetFileException e) {
                        Sys.addLog(e);
                        // addError drops duplicates, so many failed files add this message once,
                        // while each failure still gets its own entry in filesNotReceived.
                        result.addError("Problema no recebimento de alguns arquivos");
                        result.addFileNotReceived(new AfvDownloadImageError(fileName, e.getMessage()));
                    } finally {
                        // Counted in finally so failed files advance the progress too.
                        counter++;
                        if ((counter % updateInterval) == 0) {
                            // Here updateFlag runs on the worker thread, so
                            // listener.onFilesReceived is called off the main thread during the
                            // loop.
                            updateFlag(result);
                            publishProgress(files.length, counter);
                        }
                    }
                }
                ftp.disconnect();
            } catch (AfvFtp.AfvFtpConnectException e) {
                Sys.addLog(e);
                result.addError("Problema ao conectar no servidor");
            } catch (AfvFtp.AfvFtpChangeDirException e) {
                Sys.addLog(e);
                result.addError("Problema ao acessar o diretório");
            } catch (AfvFtp.AfvDisconnectException e) {
                Sys.addLog(e);
                result.addError("Problema ao desconectar");
            } catch (Exception e) {
                Sys.addLog(e);
                result.addError("Problema de conexão");
            } finally {
                // A total of 0 clears the progress text whatever the outcome.
                publishProgress(0, 0);
            }
        }

        return result;
    }

    /**
     * Uses the directory of the first registered prefix found anywhere in the name (indexOf, not
     * just the start), else the config default. With "PROD" mapped to /data/prod, PROD_12.jpg
     * becomes /data/prod/PROD_12.jpg. HashMap order is unspecified, so when several prefixes
     * match, which one wins is not fixed.
     */
    private String getLocalFile(String file) {

        String directory = config.getDefaultDirectory();

        for (final String prefix : prefixDirectory.keySet()) {
            if (file.indexOf(prefix) != -1) {
                directory = prefixDirectory.get(prefix);
                break;
            }
        }

        return directory + File.separator + file;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {

        // Values are (total, done), and the percent uses integer division: 50 of 250 gives 20%.
        if (values != null && values.length == 2) {
            final int total = values[0];
            final int progress = values[1];
            notification.setContentTitle("Download imagens");
            notification.setContentText(total > 0 ? String.format("Processo em andamento... %d%% - Total de Imagens: %d", (progress * 100 / total), total) : "");
            notification.setProgress(total, progress, false);
            notification.notify(NOTIFICATION_ID);
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(AfvDownloadImageResult result) {

        // Last hand-off of names downloaded since the previous periodic update, this time on the
        // main thread.
        updateFlag(result);

        invalidateIcon(android.R.drawable.stat_sys_download_done);
        showMessage("Finalizado", getMessageFinish(result.getErros()));
        onFinish(result);
        super.onPostExecute(result);
    }

    /**
     * Tells the listener whether the task was cancelled and whether any error text was recorded,
     * and passes the failed files, or an empty list when result is null.
     */
    private void onFinish(AfvDownloadImageResult result) {
        if (listener != null)
            listener.onFinish(isCancelled(), result != null && !result.getErros().isEmpty(),
                    result != null ? result.getFilesNotReceived() : new ArrayList<AfvDownloadImageError>());
    }

    /**
     * Returns whether the result held downloaded names. They are cleared only when there is no
     * listener or its onFilesReceived returns true; otherwise they stay and are offered again at
     * the next call.
     */
    private boolean updateFlag(AfvDownloadImageResult result) {

        final boolean sucess = (result != null && result.getFilesDownload() != null && result.getFilesDownload().size() > 0);

        if (sucess) {
            if (listener == null || listener.onFilesReceived(result.getFilesDownload())) {
                result.clearFiles();
            }
        }

        return sucess;
    }


    /**
     * Puts each error on its own line, or returns a success text when there are none.
     */
    private String getMessageFinish(ArrayList<String> errors) {
        String message = "";

        if (errors != null && !errors.isEmpty()) {
            for (final String error : errors) {
                message += error + "\n";
            }
        } else {
            message = "Finalizado com sucesso";
        }

        return message;
    }

    /**
     * Unlike onPostExecute, this skips updateFlag, so names downloaded since the last periodic
     * update are not offered to onFilesReceived.
     */
    @Override
    protected void onCancelled(AfvDownloadImageResult result) {
        showMessage("Finalizado", "Processo cancelado");
        onFinish(result);
        super.onCancelled(result);
    }

    private void invalidateIcon(int icon) {
        notification.setSmallIcon(icon);
    }

    private void showMessage(String title, String text) {
        notification.setContentTitle(title);
        notification.setContentText(text);
        notification.notify(NOTIFICATION_ID);
    }

    /**
     * Collects the outcome; received turns true on the first added file and stays true after
     * clearFiles empties the list.
     */
    public class AfvDownloadImageResult implements Serializable {

        private static final long serialVersionUID = 1L;
        private final ArrayList<String> errors;
        private final ArrayList<String> filesDownload;
        private final ArrayList<AfvDownloadImageError> filesNotReceived;
        private boolean received;

        public AfvDownloadImageResult() {
            errors = new ArrayList<>();
            filesDownload = new ArrayList<>();
            filesNotReceived = new ArrayList<>();
            received = false;
        }

        public void addError(String error) {
            if (error != null && error.length() > 0 && !errors.contains(error))
                errors.add(error);
        }

        public void addFileDownload(String file) {
            if (filesDownload != null && file != null && file.length() > 0 && !filesDownload.contains(file)) {
                received = true;
                filesDownload.add(file);
            }
        }

        public void addFileNotReceived(AfvDownloadImageError file) {
            if (filesNotReceived != null && file != null)
                filesNotReceived.add(file);
        }

        public ArrayList<String> getErros() {
            return errors;
        }

        public ArrayList<String> getFilesDownload() {
            return filesDownload;
        }

        public ArrayList<AfvDownloadImageError> getFilesNotReceived() {
            return filesNotReceived;
        }

        public void clearFiles() {
            filesDownload.clear();
        }

        public boolean isReceived() {
            return received;
        }
    }

    /**
     * Pairs a remote file name with the message of the exception that stopped its download.
     */
    public class AfvDownloadImageError implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String file;
        private final String error;

        public AfvDownloadImageError(String file, String error) {
            this.file = file;
            this.error = error;
        }

        public String getFile() {
            return file;
        }

        public String getError() {
            return error;
        }
    }
}

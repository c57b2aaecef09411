/*
 * Static, process-wide startup, update and logging hub for an Android app, with all state held in
 * static fields that every method shares. StartUp records the main context, creates three data
 * folders under the app's private data directory and starts the database engine. StartUp2 runs
 * StartUp, then creates a Backup folder on the SD path, moves files from the SD folder into the
 * data folder, unzips archives there, and sorts any APK files into versioned backup folders,
 * launching an installer for each. StartUp must succeed before anything that reads the context or
 * directories is called. Logging writes to logcat, an optional toast and an appended log.log file
 * stamped with device and version details.
 */
package aca.libs;

import aca.libs.listeners.AfvVersionListener;
import aca.libs.listeners.AfvWaitCursorListener;
import aca.libs.stringutils.StringUtils;
import aca.libs.ui.AfvActivity;
import aca.libs.ui.WaitCursor2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Sys {
    private static final String LOG_TAG = "SYS";
    /**
     * Set by StartUp or setMainContext; most methods dereference it without a null check, so they
     * assume startup has run.
     */
    private static Context _ctxMainContext = null;
    /**
     * Full paths, built as the app data directory plus the relative names passed to StartUp; they
     * stay empty until StartUp succeeds.
     */
    public static String _strDIR_DADOS = "", _strDIR_ENVIA = "", _strDIR_GERENCIAL = "", _strDIR_SISTEMA = "";
    /**
     * The backup path stays empty until StartUp2 runs, and EnumAPKs paths then resolve to
     * "/Versao/..." at the filesystem root.
     */
    private static String _strDB_NAME = "", _strDIR_SD = "", _strDIR_BACKUP = "", _strAPK_NAME = "";
    /**
     * 0 means not started, 1 means StartUp finished and 2 means StartUp2 finished. StartUp returns
     * early on any nonzero value.
     */
    private static int _iStarted = 0;
    /**
     * A toast is shown only when this flag and the per-call showToast argument are both true.
     */
    private static boolean _bEnableToastOnError = false;
    /**
     * Reopened on each addLog write and by cleanLog, so it only holds the most recently opened
     * stream.
     */
    private static FileOutputStream _boutLog = null;
    /**
     * Cached lazily by getDeviceInfomation and getVersionInformation, and also filled eagerly by
     * StartUp2.
     */
    private static AfvDeviceInformation.DeviceInformationModel _equipInfomation = null;
    private static AfvVersionInformation.VersionInformationModel _versInformation = null;

    /**
     * Repeated calls return true at once without touching any state. Toasts are muted for the
     * whole call, and the previous setting is restored on every return path.
     */
    public static boolean StartUp(
            Context ctx,
            String dirDados,
            String dirEnvia,
            String dirGerencial,
            String dbName
    ) {
        boolean bAnt = _bEnableToastOnError;

        _bEnableToastOnError = false;

        if (_iStarted != 0) {
            _bEnableToastOnError = bAnt;
            return true;
        }

        _ctxMainContext = ctx;
        aca.libs.ui.WaitCursor2.startup(ctx);
        // The relative names are concatenated without a separator, so "/dados" gives
        // "<dataDir>/dados" while "dados" would be glued onto the last folder name.
        _strDIR_SISTEMA = _ctxMainContext.getApplicationContext().getApplicationInfo().dataDir;
        dirDados = _strDIR_SISTEMA + dirDados;
        dirEnvia = _strDIR_SISTEMA + dirEnvia;
        dirGerencial = _strDIR_SISTEMA + dirGerencial;

        File dir = new File(dirDados);
        // mkdirs returns false for a folder that already exists, so isDirectory accepts an
        // existing folder as success.
        boolean bCreateDirDados = dir.mkdirs() || dir.isDirectory();

        dir = new File(dirEnvia);
        boolean bCreateDirEnvia = dir.mkdirs() || dir.isDirectory();

        dir = new File(dirGerencial);
        boolean bCreateDirGerencial = dir.mkdirs() || dir.isDirectory();
        // On failure no path field is set and _iStarted stays 0, so a later call retries from the
        // start.
        if (!(bCreateDirDados && bCreateDirEnvia && bCreateDirGerencial)) {
            _bEnableToastOnError = bAnt;
            return false;
        }

        _strDIR_DADOS = dirDados;
        _strDIR_ENVIA = dirEnvia;
        _strDIR_GERENCIAL = dirGerencial;
        _strDB_NAME = dbName;
        _strDIR_SISTEMA = _ctxMainContext.getApplicationContext().getApplicationInfo().dataDir;

        try {
            // If the engine throws, _iStarted returns to 0 and the failure goes to the log with
            // toasts still muted.
            initDataBaseEngine(_ctxMainContext, dbName);
            _iStarted = 1;
        } catch (Exception ex) {
            addLog(ex);
            _bEnableToastOnError = bAnt;
            _iStarted = 0;
            return false;
        }
        _bEnableToastOnError = bAnt;
        return true;
    }

    /**
     * Restarts the engine only when the path Dta reports differs from the requested name; a
     * matching name leaves it running.
     */
    private static void initDataBaseEngine(Context context, String dataBaseName) {
        if (!StringUtils.equals(Dta.getPathOfDataBase(), dataBaseName)) {
            Dta.restartDatabaseEngine(context, dataBaseName);
        }
    }

    /**
     * Also gates the explicit-flag addLog overloads, because they check this flag as well.
     */
    public static void enableToastOnError(boolean enable) {
        _bEnableToastOnError = enable;
    }

    /**
     * Throws when StartUp fails. Returns false when APK files were found (the activity is
     * finished) and true otherwise.
     */
    public static boolean StartUp2(
            Context ctx,
            String dirDados,
            String dirEnvia,
            String dirGerencial,
            String dbName,
            String apkName,
            String sdSisDirName,
            String fileProviderAuthority
    ) throws Exception {
        return internalStartUp(ctx, dirDados, dirEnvia, dirGerencial, dbName,
                apkName, sdSisDirName, fileProviderAuthority);
    }

    /**
     * Returns the absolute path of "<dirSDCard>/Backup", or "" if the folder cannot be created or
     * an exception is logged.
     */
    private static String createDirBackup(String dirSDCard) {
        try {
            File dir = new File(dirSDCard + "/Backup/");
            if (dir.mkdirs() || dir.isDirectory())
                return dir.getAbsolutePath();

            return "";
        } catch (Exception e) {
            Sys.addLog(e);
        }

        return "";
    }

    private static boolean internalStartUp(
            Context ctx,
            String dirDados,
            String dirEnvia,
            String dirGerencial,
            String dbName,
            String apkName,
            String sdSisDirName,
            String fileProviderAuthority
    ) throws Exception {

        // Chamando sem apkName
        if (!StartUp(ctx, dirDados, dirEnvia, dirGerencial, dbName)) {
            throw new Exception("Erro fatal ao iniciar o sistema.");
        }

        _strDIR_SD = sdSisDirName;
        _strAPK_NAME = apkName;
        // Must be set before the APK scan, because EnumAPKs.getPath reads _strDIR_BACKUP on each
        // call.
        _strDIR_BACKUP = createDirBackup(_strDIR_SD);
        _equipInfomation = AfvDeviceInformation.createModel(_ctxMainContext);
        _versInformation = AfvVersionInformation.createModel(_ctxMainContext);

        // Files are moved first, so ZIP files brought over from the SD folder are unzipped by the
        // next step.
        moverArquivosDirSDParaDirDados();
        descomprimirArquivosZIP();

        // Procurar por um novo APK na pasta do sistema.
        ArrayList<String> pathsAPK = getNovoApkPastaInterna();
        // Null means no APK was found or an error was logged. A non-null list can still be empty,
        // for example when every move failed, and that case still finishes the activity and
        // returns false.
        if (pathsAPK != null) {
            // Atualizar sistema e finalizar a atual activity.
            for (String pathAPK : pathsAPK) {
                atualizarSistema(pathAPK, fileProviderAuthority);
            }

            // Only an Activity can be finished, so a plain Context skips this step.
            if (_ctxMainContext instanceof Activity || _ctxMainContext instanceof AfvActivity)
                ((Activity) _ctxMainContext).finish();

            _iStarted = 2;
            return false;
        } else {
            _iStarted = 2;
            return true;
        }
    }

    /**
     * Lists data-folder files that fit the APK name pattern. A file whose name equals _strAPK_NAME
     * (ignoring case) goes to NOVA, after any earlier copy there is moved to ANTIGA. All other
     * matches go to TERCEIROS under their own names. Returns the destination paths.
     */
    public static ArrayList<String> getNovoApkPastaInterna() {
        try {
            File[] filesAPK = FileSystem.listFiles(_strDIR_DADOS, ".*\\.ap.*k");
            if (filesAPK == null || filesAPK.length <= 0) {
                return null;
            }

            // All three version folders are created before any move so every destination directory
            // exists.
            for (EnumAPKs diretorios : EnumAPKs.values()) {
                FileSystem.createDirRecursivety(diretorios.getPath());
            }

            ArrayList<String> pathsAPK = new ArrayList<>();

            for (File file : filesAPK) {
                if (file != null && !StringUtils.isEmpty(file.getName())) {
                    // _strAPK_NAME is empty until StartUp2 sets it, so before that every APK is
                    // treated as third-party.
                    if (file.getName().equalsIgnoreCase(_strAPK_NAME)) {
                        if (Util.fileExists(EnumAPKs.NOVA.getPath() + _strAPK_NAME)) {
                            FileSystem.moveFile(EnumAPKs.NOVA.getPath() + _strAPK_NAME, EnumAPKs.ANTIGA.getPath() + _strAPK_NAME);
                        }

                        addNewPathAPK(pathsAPK, file.getAbsolutePath(), EnumAPKs.NOVA.getPath() + _strAPK_NAME);
                    } else {
                        addNewPathAPK(pathsAPK, file.getAbsolutePath(), EnumAPKs.TERCEIROS.getPath() + file.getName());
                    }
                }
            }
            return pathsAPK;
        } catch (Exception e) {
            addLog(e);
            return null;
        }
    }

    /**
     * The three destination subfolders of the backup folder, for the current APK, the previous one
     * and other APKs.
     */
    public enum EnumAPKs {
        NOVA("/Versao/Nova/"),
        ANTIGA("/Versao/Antiga/"),
        TERCEIROS("/Versao/Terceiros/");

        private final String path;

        EnumAPKs(String path) {
            this.path = path;
        }

        // A pasta de backup é lida a cada uso: o StartUp2 pode defini-la depois da primeira chamada.
        public String getPath() {
            return _strDIR_BACKUP + path;
        }
    }

    /**
     * A path is added only when the move succeeds. The file is then made readable by everyone but
     * writable only by its owner, so an installer reading it through a file URI can open it.
     */
    private static void addNewPathAPK(ArrayList<String> pathsAPK, String src, String dest) {
        if (!StringUtils.isEmpty(src) && !StringUtils.isEmpty(dest)) {
            if (FileSystem.moveFile(src, dest)) {
                try {
                    pathsAPK.add(dest);
                    File apkFile = new File(dest);
                    apkFile.setReadable(true, false);
                    apkFile.setWritable(true, true);
                } catch (SecurityException e) {
                    addLog(e);
                }
            }
        }
    }

    /**
     * Unzips every archive in the data folder. The wait cursor spans onStart to onComplete, and
     * errors are only logged.
     */
    private static void descomprimirArquivosZIP() {
        Util.descompactarArquivosZipDoDiretorio(_strDIR_DADOS, new AfvWaitCursorListener() {
            @Override
            public void onStart(String message) {
                aca.libs.ui.WaitCursor2.begin(message);
            }

            @Override
            public void onComplete() {
                aca.libs.ui.WaitCursor2.end(true);
            }

            @Override
            public void onError(Throwable e) {
                Sys.addLog(e);
            }
        });
    }

    /**
     * Moves every file from the SD folder into the data folder, with the same wait-cursor and
     * logging behaviour as the unzip step.
     */
    private static void moverArquivosDirSDParaDirDados() {
        Util.moverTodosArquivosDirOrigemParaDirDestino(_strDIR_SD, _strDIR_DADOS, new AfvWaitCursorListener() {
            @Override
            public void onStart(String message) {
                aca.libs.ui.WaitCursor2.begin(message);
            }

            @Override
            public void onComplete() {
                aca.libs.ui.WaitCursor2.end(true);
            }

            @Override
            public void onError(Throwable e) {
                Sys.addLog(e);
            }
        });
    }

    /**
     * Metodo responsavel por executar a atividade de atualizar o sistema.
     *
     * @param fileName                Nome do arquivo apk.
     * @param fileProviderAuthority   Nome da autoridade do File Provider do Android.
     * @return Retorna um valor booleano indicando o sucesso caso true ou falso caso contrario.
     */
    public static boolean atualizarSistema(String fileName, String fileProviderAuthority) {
        // Returns false without logging when the main context is not an Activity or the file name
        // is blank.
        if (_ctxMainContext != null && _ctxMainContext instanceof Activity && !StringUtils.isBlank(fileName)) {
            final Activity activity = (Activity) _ctxMainContext;
            final Intent intent = new Intent(Intent.ACTION_VIEW);

            // On API 24 and later a content URI from FileProvider is used, which needs a provider
            // declared with this authority covering the file's folder. Otherwise a plain file URI
            // is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && StringUtils.isNotBlank(fileProviderAuthority)) {
                Uri contentUri = FileProvider.getUriForFile(
                        activity,
                        fileProviderAuthority,
                        new File(fileName)
                );

                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants the receiving installer read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The request code is the intent's hash code, so each launch has its own code.
            activity.startActivityForResult(intent, intent.hashCode());
            return true;
        }
        return false;
    }

    /**
     * Does nothing when apkName is empty or the listener is null. Otherwise it reports either that
     * no file exists in NOVA or that one exists, with its version name, which can be null.
     */
    public static void ultimaVersaoRecebida(String apkName, AfvVersionListener listener) {
        if (!StringUtils.isEmpty(apkName) && listener != null) {
            String apkPath = EnumAPKs.NOVA.getPath() + apkName;
            if (!Util.fileExists(apkPath)) {
                listener.onWithoutVersion();
                return;
            }

            listener.onLastVersion(getAPKVersionName(apkPath), apkPath);
        }
    }

    public static String getAPKVersionName(String apkPath) {
        // getPackageArchiveInfo returns null for a file it cannot parse as a package, and this
        // method then returns null.
        PackageInfo apkInfo = Sys.getMainContext().getApplicationContext().getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return apkInfo == null ? null : apkInfo.versionName;
    }

    public static String getDbName() {
        return _strDB_NAME;
    }

    public static String getDiretorioSD() {
        return _strDIR_SD;
    }

    /**
     * The three single-argument overloads pass the current global toast flag as showToast.
     */
    public static synchronized void addLog(Throwable tw) {
        addLog(tw, _bEnableToastOnError);
    }

    public static synchronized void addLog(Exception e) {
        addLog(e, _bEnableToastOnError);
    }

    public static synchronized void addLog(String msg) {
        addLog(msg, _bEnableToastOnError);
    }

    /**
     * Renders the stack trace into a string; a null throwable is ignored. If closing the writer
     * throws, that message is logged first and the trace text (possibly empty) is still logged.
     */
    public static synchronized void addLog(Throwable e, boolean showToast) {
        if (e == null) {
            return;
        }
        StringWriter sw = null;
        PrintWriter pw = null;
        String strErro = "";
        try {
            sw = new StringWriter();
            if (sw != null) {
                pw = new PrintWriter(sw);
                if (pw != null) {
                    e.printStackTrace(pw);
                    pw.flush();
                    pw.close();
                }
                strErro = sw.toString();
                sw.flush();
                sw.close();
            }
        } catch (IOException ex) {
            addLog(ex.getMessage(), showToast);
        }

        addLog(strErro, showToast);
    }

    /**
     * Every message reaches logcat, and a null message becomes "". All failures, including ones
     * from flush or close in the finally block, are caught and sent to logcat, so this method
     * never throws to its caller.
     */
    public static synchronized void addLog(String msgErro, boolean showToast) {
        try {
            String msg = (msgErro == null) ? "" : msgErro;

            Log.e(LOG_TAG, msg);

            if (_bEnableToastOnError && showToast) {
                Toast.makeText(getMainContext(), msg, Toast.LENGTH_LONG).show();
            }

            try {
                // Opened in append mode, so each entry adds to log.log, and the file is created
                // again if clearLog deleted it.
                _boutLog = new FileOutputStream(_ctxMainContext.getApplicationContext().getApplicationInfo().dataDir + "/log.log", true);

                if (_boutLog != null) {
                    Date dtDate = Calendar.getInstance().getTime();
                    SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String strDate = sdfFormat.format(dtDate);

                    // Each entry is a timestamp header, the device block from getStringEquipInfo,
                    // the message and a blank line.
                    String strHeader = "####### " + strDate + " ############################\n";

                    _boutLog.write(strHeader.getBytes());
                    _boutLog.write(getStringEquipInfo().getBytes());
                    _boutLog.write(msg.getBytes());
                    _boutLog.write("\r\n\r\n".getBytes());
                }
            } catch (RuntimeException ex) {
                Log.e(LOG_TAG, (ex.getMessage() != null ? ex.getMessage() : "desconhecido(0)!!!"));
            } catch (Exception ex) {
                Log.e(LOG_TAG, (ex.getMessage() != null ? ex.getMessage() : "desconhecido(1)!!!"));
            } finally {
                if (_boutLog != null) {
                    _boutLog.flush();
                    _boutLog.close();
                }
            }
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, (ex.getMessage() != null ? ex.getMessage() : "desconhecido(2)!!!"));
        } catch (Exception ex) {
            Log.e(LOG_TAG, (ex.getMessage() != null ? ex.getMessage() : "desconhecido(3)!!!"));
        }
    }

    /**
     * Returns false when no log file exists; otherwise it returns the result of the copy.
     */
    public static synchronized boolean copyLog(String to) {
        String strLogFile = _ctxMainContext.getApplicationContext().getApplicationInfo().dataDir + "/log.log";

        if (Util.fileExists(strLogFile)) {
            return FileSystem.copyFile(strLogFile, to);
        }

        return false;
    }

    public static synchronized boolean cleanLog() {
        try {
            // Opening without append truncates log.log to zero bytes. The stream stays in _boutLog
            // until the next addLog replaces it.
            _boutLog = new FileOutputStream(_ctxMainContext.getApplicationContext().getApplicationInfo().dataDir + "/log.log");
            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Erro ao recriar o arquivo de Log.\n" + ex.getMessage());
            return false;
        }
    }

    /**
     * Deletes the file; the next addLog creates it again.
     */
    public static synchronized boolean clearLog() {
        return FileSystem.deleteFile(_ctxMainContext.getApplicationContext().getApplicationInfo().dataDir + "/log.log");
    }

    public static synchronized Context getMainContext() {
        return _ctxMainContext;
    }

    public static synchronized void setMainContext(Context ctx) {
        _ctxMainContext = ctx;
    }

    public static synchronized int getColor(int resId) {
        return _ctxMainContext.getApplicationContext().getResources().getColor(resId);
    }

    public static synchronized Drawable getDrawable(int resId) {
        return _ctxMainContext.getApplicationContext().getResources().getDrawable(resId);
    }

    /**
     * Unlike the other resource helpers, this one resolves through the main context itself, not
     * the application context.
     */
    public static String getString(int resId) {
        return Sys.getMainContext().getString(resId);
    }

    public static String getResourceName(int resId) {
        return _ctxMainContext.getApplicationContext().getResources().getResourceName(resId);
    }

    public static String getResourceEntryName(int resId) {
        return _ctxMainContext.getApplicationContext().getResources().getResourceEntryName(resId);
    }

    /**
     * Labels are padded with dots to 19 characters, so "Modelo" (6 characters) gets 13 dots before
     * ": ". The block ends with a blank line.
     */
    private static String getStringEquipInfo() {
        final AfvDeviceInformation.DeviceInformationModel equipInfomation = getDeviceInfomation();
        final AfvVersionInformation.VersionInformationModel versionInformation = getVersionInformation();

        final StringBuilder sb = new StringBuilder();

        sb.append(StringUtils.rightPad("Vers\u00e3o AFV", 19, '.')).append(": ").append(versionInformation.numVersaoApp).append(" - ").append(Util.dateToStr(versionInformation.dataVersaoApp, "dd/MM/yyyy")).append("\n");
        sb.append(StringUtils.rightPad("Equipamento", 19, '.')).append(": ").append(equipInfomation.nomeDispositivo).append("\n");
        sb.append(StringUtils.rightPad("Modelo", 19, '.')).append(": ").append(equipInfomation.modeloDispositivo).append("\n");
        sb.append(StringUtils.rightPad("Vers\u00e3o Android", 19, '.')).append(": ").append(equipInfomation.versaoSODispositivo).append("\n");
        sb.append(StringUtils.rightPad("Espa\u00e7o Livre", 19, '.')).append(": ").append(equipInfomation.quantidadeMemoriaInternaDisponivel).append("\n\n");

        return sb.toString();
    }

    /**
     * Created on first use when StartUp2 has not filled it, using whatever main context is set.
     */
    private static AfvDeviceInformation.DeviceInformationModel getDeviceInfomation() {
        if (_equipInfomation == null) {
            _equipInfomation = AfvDeviceInformation.createModel(getMainContext());
        }
        return _equipInfomation;
    }

    private static AfvVersionInformation.VersionInformationModel getVersionInformation() {
        if (_versInformation == null) {
            _versInformation = AfvVersionInformation.createModel(getMainContext());
        }
        return _versInformation;
    }
}

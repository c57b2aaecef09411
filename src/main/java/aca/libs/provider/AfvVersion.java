/*
 * Asks the provider for the latest app version assigned to this user and, when it differs from the
 * running version, copies that APK into Sys._strDIR_DADOS and returns a screen route for the UI.
 * Only receivedPending does work: sendPending and updateStatusProvider are empty, and
 * updateStatusPending returns false.
 */
package aca.libs.provider;

import aca.libs.FileSystem;
import aca.libs.Sys;
import aca.libs.listeners.AfvRepositoryListener;
import aca.libs.stringutils.StringUtils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

class AfvVersion implements AfvRepositoryListener {
    private final String ROUTE = "route";
    private final String MAJOR = "major";
    private final String MINOR = "minor";
    private final String PATCH = "patch";
    private final String FILE_PATH = "filePath";

    private final ContentResolver mContentResolver;
    private final AfvProviderParam mParam;

    AfvVersion(ContentResolver contentResolver, AfvProviderParam iAppProviderParam) {
        this.mContentResolver = contentResolver;
        this.mParam = iAppProviderParam;
    }

    @Override
    public void sendPending() {
        // The version is a monologue!
    }

    @Override
    public String receivedPending() {
        // Only the first row of the result is read.
        Cursor cursor = this.mContentResolver.query(this.getLastVersionOfUser(), null, null, null, null);
        String routeResult = "";

        if (cursor != null) {
            if (cursor.moveToFirst())
                try {
                    int major = cursor.getInt(cursor.getColumnIndex(this.MAJOR));
                    int minor = cursor.getInt(cursor.getColumnIndex(this.MINOR));
                    int patch = cursor.getInt(cursor.getColumnIndex(this.PATCH));
                    // Major 2, minor 5 and patch 0 give 2.5.0, compared as an exact string with
                    // the running version, so any difference, even an older version, starts the
                    // copy.
                    String version = String.format(Locale.getDefault(), "%d.%d.%d", major, minor, patch);

                    if (!StringUtils.equals(this.mParam.getAppVersion(), version)) {
                        // What is the route screen?
                        String route = "Sync";

                        if (cursor.getColumnIndex(this.ROUTE) != -1) {
                            // Get the value from the Provider.
                            route = cursor.getString(cursor.getColumnIndex(this.ROUTE));
                        }

                        // Obtém o APK da nova versão!
                        String strAPKOrigem = cursor.getString(cursor.getColumnIndex(this.FILE_PATH));
                        // The APK keeps the parameter's name at the destination, not the source
                        // file's name.
                        String appFileName = this.mParam.getApkName();

                        File fAPKOrigem = new File(strAPKOrigem);
                        File fAPKDestino = new File(Sys._strDIR_DADOS + File.separator + appFileName);

                        // The old APK is removed first; a failure throws and is logged, and the
                        // empty route is returned.
                        if (!this.deleteFileIfExists(fAPKDestino))
                            throw new Exception("Erro ao excluir o APK Já Existente da pasta destino!");

                        if (!this.copyFileToDestiny(fAPKOrigem, fAPKDestino))
                            throw new Exception("Erro ao copiar o APK Recebido para a pasta destino!");

                        // To refresh UI data.
                        routeResult = (StringUtils.isNotBlank(route)) ? route : routeResult;
                    }
                } catch (Exception e) {
                    Sys.addLog(e);
                }

            cursor.close();
        }

        return routeResult;
    }

    /**
     * Returns true when the path is absent, is not a regular file, or was deleted; a directory at
     * that path therefore counts as success and is left in place.
     */
    private boolean deleteFileIfExists(File iFile) {
        return (!iFile.exists() || !iFile.isFile() || iFile.delete());
    }

    /**
     * Returns false without copying when the source is missing or is not a regular file.
     */
    private boolean copyFileToDestiny(File iFileFrom, File iFileTo) {
        return (iFileFrom.exists() && iFileFrom.isFile() && FileSystem.copyFile(iFileFrom, iFileTo));
    }

    @Override
    public boolean updateStatusPending() {
        return false; // The version is a monologue!
    }

    @Override
    public void updateStatusProvider() {
        // The version is a monologue!
    }

    private Uri getLastVersionOfUser() {
        // Alias and username are placed into the query string just as given.
        return Uri.parse(String.format("content://br.com.acaciaconsultoria.app.android.provider/LastVersionOfUser?alias=%s&username=%s", this.mParam.getAlias(), this.mParam.getUsername()));
    }
}

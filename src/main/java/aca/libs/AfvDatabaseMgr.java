/*
 * Wraps one Android SQLite database file given by path. The constructor creates the parent
 * directory, records whether the file was missing or could not be opened read-only, and then opens
 * it writable through an SQLiteOpenHelper, falling back to a direct open. Every query, transaction
 * and write method first calls isDBConnected, which reopens the last path when the handle is null
 * or closed. On each writable open, an optional parameters listener switches integrity checking,
 * automatic indexing and ANALYZE on or off. An optional backup listener causes a zipped copy of
 * the file to be made on a background thread, and the corruption handler deletes a corrupt file
 * and restores it from that zip.
 */
package aca.libs;

import aca.libs.stringutils.StringUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * One instance holds at most one open handle at a time; the methods marked synchronized lock on
 * the instance, while the others take no lock.
 */
public class AfvDatabaseMgr {

    /**
     * Chooses which typed getter sqlGetObject uses to read column 0 of the first row.
     */
    private enum enTypes {
        SQL_INTEGER,
        SQL_DOUBLE,
        SQL_STRING
    }

    private final Context _applicationContext;
    /**
     * Null after close(); replaced by openDataBase on each open or reconnect.
     */
    private SQLiteDatabase _sqlLiteDataBase;

    /**
     * Holds the path reported by the handle that was last opened, which createConn() and the lazy
     * reconnect in isDBConnected reopen.
     */
    private String _lastDataBasePath;
    /**
     * True when, just before the last open, the name was empty, the file was missing or was not a
     * regular file, or the read-only probe did not give an open handle.
     */
    private boolean _isNewDataBase;

    /**
     * Null below Honeycomb or when the handler cannot be built; isNewDB and openDB then retry
     * through overloads without a handler if the call fails with NoSuchMethodError.
     */
    private final AfvDefaultDatabaseErrorHandler _dataBaseErrorHandler;
    private final AfvDatabaseParametersListener _paramsDataBaseListener;
    private final AfvDatabaseBackupRestoreListener _backupRestoreListener;

    /**
     * Takes its context from Sys.getMainContext() instead of from the caller.
     */
    @Deprecated
    public AfvDatabaseMgr(String dataBasePath) throws RuntimeException {
        this(Sys.getMainContext(), dataBasePath, null, null);
    }

    public AfvDatabaseMgr(final Context contexto, String dataBasePath)
            throws RuntimeException {
        this(contexto, dataBasePath, null, null);
    }

    public AfvDatabaseMgr(final Context contexto, String dataBasePath, AfvDatabaseParametersListener paramsDataBaseListener)
            throws RuntimeException {
        this(contexto, dataBasePath, paramsDataBaseListener, null);
    }

    public AfvDatabaseMgr(final Context contexto, String dataBasePath, AfvDatabaseParametersListener paramsDataBaseListener, AfvDatabaseBackupRestoreListener backupRestoreListener)
            throws RuntimeException {
        // Keeping the application context avoids holding a shorter-lived component such as an
        // activity; a null context is kept as null and makes openDB throw.
        _applicationContext = (contexto != null && contexto.getApplicationContext() != null)
                ? contexto.getApplicationContext()
                : contexto;

        _isNewDataBase = false;
        _paramsDataBaseListener = paramsDataBaseListener;
        _backupRestoreListener = backupRestoreListener;

        // Built before openDataBase because both the read-only probe and the helper pass it to
        // SQLite.
        _dataBaseErrorHandler = getDataBaseErrorHandler();

        // The directory must exist first so that SQLite can create the file there on a first run.
        createDiretoryOfDataBase(dataBasePath);
        openDataBase(dataBasePath);
    }

    /**
     * Turns "//" and a backslash into the platform separator, e.g. "data//db\app.db" becomes
     * "data/db/app.db"; only directory creation uses this, and the database is opened with the
     * path as given.
     */
    private String getFormatPathOfDataBase(String dataBasePath) {
        return dataBasePath
                .replace("//", File.separator)
                .replace("\\", File.separator);
    }

    private void createDiretoryOfDataBase(String dataBasePath) {
        File fileOfDataBase = new File(getFormatPathOfDataBase(dataBasePath));

        if (fileOfDataBase != null) {
            File diretoryOfDataBase = new File(fileOfDataBase.getParent());
            // mkdirs also returns false when the directory already exists, so the error is logged
            // only when there is still no directory afterwards.
            if (!diretoryOfDataBase.mkdirs()) {
                if (!diretoryOfDataBase.isDirectory()) {
                    Sys.addLog("Erro ao criar diretorio");
                }
            }
        }
    }

    public boolean isNewDb() {
        return _isNewDataBase;
    }

    public boolean isConnected() {
        return isConnected(_sqlLiteDataBase);
    }

    /**
     * Closes any current handle before reopening. If nothing can be opened, openDB throws a
     * RuntimeException rather than this method returning false.
     */
    public boolean createConn(String dataBasePath) {
        close();
        openDataBase(dataBasePath);

        return isConnected();
    }

    public boolean createConn() {
        // Reopens the path of the last successful open, which close() leaves in place.
        return createConn(_lastDataBasePath);
    }

    public AfvCursor sqlExec(String SQL) {
        return sqlExecRawQuery(SQL, null);
    }

    /**
     * The caller owns the returned cursor and must close it; strParameters bind in order to the
     * "?" placeholders in the SQL.
     */
    public AfvCursor sqlExecRawQuery(String SQL, String[] strParameters) throws RuntimeException {
        return isDBConnected() ? new AfvCursor(_sqlLiteDataBase.rawQuery(SQL, strParameters)) : null;
    }

    public int sqlGetInt(String SQL) {
        return sqlGetInt(SQL, 0);
    }

    public double sqlGetDouble(String SQL) {
        return sqlGetDouble(SQL, 0.0d);
    }

    public String sqlGet(String SQL) {
        return sqlGet(SQL, "");
    }

    /**
     * Returns an open cursor positioned on the first row only when the query yields at least one
     * row with exactly one column; otherwise it closes the cursor and returns null so that callers
     * use their default. Extra rows are ignored.
     */
    private AfvCursor sqlGetCursor(String SQL) throws RuntimeException {
        AfvCursor cursorValues = sqlExec(SQL);

        try {
            if (cursorValues == null)
                return null;
            if (!cursorValues.moveToFirst() || cursorValues.getColumnCount() != 1) {
                cursorValues.close();
                return null;
            }

            return cursorValues;
        } catch (Exception ex) {
            if (cursorValues != null) cursorValues.close();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns defaultValue when no single-column row comes back, and also when the value is SQL
     * NULL. Example: "SELECT MAX(id) FROM t" on an empty table yields one NULL row, so
     * sqlGetInt(sql, 7) returns 7. Any exception from the query or the read is rethrown wrapped in
     * a RuntimeException.
     */
    private Object sqlGetObject(String SQL, Object defaultValue, enTypes etipos) throws RuntimeException {
        Object returnValue = defaultValue;

        try {
            AfvCursor cursorValues = sqlGetCursor(SQL);

            if (cursorValues != null) {
                switch (etipos) {
                    case SQL_INTEGER:
                        returnValue = (!cursorValues.isNull(0)) ?
                                cursorValues.getInt(0) :
                                ((defaultValue == null) ? 0 : defaultValue);
                        break;

                    case SQL_DOUBLE:
                        returnValue = (!cursorValues.isNull(0)) ?
                                cursorValues.getDouble(0) :
                                ((defaultValue == null) ? 0.0 : defaultValue);
                        break;

                    default:
                        // When cursorValues.isFloat(0) reports true, the value is read as a double
                        // and formatted with Double.toString, so a stored 3 reads as "3.0".
                        if (cursorValues.isFloat(0)) {
                            returnValue = Double.toString((!cursorValues.isNull(0)) ?
                                    cursorValues.getDouble(0) :
                                    ((defaultValue == null) ? 0.0 : (double) defaultValue));
                        } else
                            returnValue = (!cursorValues.isNull(0)) ?
                                    cursorValues.getString(0) :
                                    ((defaultValue == null) ? "" : defaultValue);
                        break;
                }

                cursorValues.close();
            }
            return returnValue;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int sqlGetInt(String SQL, int defaultValue) {
        // The default is boxed as an Integer and the getInt branch also boxes an Integer, so this
        // unboxing cast matches the stored type.
        return (int) sqlGetObject(SQL, defaultValue, enTypes.SQL_INTEGER);
    }

    public double sqlGetDouble(String SQL, double defaultValue) {
        return (double) sqlGetObject(SQL, defaultValue, enTypes.SQL_DOUBLE);
    }

    public String sqlGet(String SQL, String defaultValue) {
        return (String) sqlGetObject(SQL, defaultValue, enTypes.SQL_STRING);
    }

    /**
     * Runs one statement that returns no rows; SQL errors propagate from execSQL as SQLException.
     */
    public boolean sqlRun(String SQL) throws RuntimeException {
        if (!isDBConnected())
            return false;

        _sqlLiteDataBase.execSQL(SQL);
        return true;
    }

    /**
     * The usual sequence is beginTransact, the work, setTransactSucess, and then endTransact in a
     * finally block; ending without marking success rolls the work back.
     */
    public boolean beginTransact() throws RuntimeException {
        if (!isDBConnected())
            return false;

        _sqlLiteDataBase.beginTransaction();
        return true;
    }

    /**
     * Starts the transaction in IMMEDIATE mode instead of EXCLUSIVE.
     */
    public boolean beginTransactionNonExclusive() {
        if (!isDBConnected())
            return false;

        _sqlLiteDataBase.beginTransactionNonExclusive();
        return true;
    }

    public boolean endTransact() throws RuntimeException {
        if (!isDBConnected())
            return false;

        _sqlLiteDataBase.endTransaction();
        return true;
    }

    public boolean inTransact() throws RuntimeException {
        if (!isDBConnected())
            return false;

        return _sqlLiteDataBase.inTransaction();
    }

    public boolean setTransactSucess() throws RuntimeException {
        if (!isDBConnected())
            return false;

        _sqlLiteDataBase.setTransactionSuccessful();
        return true;
    }

    public String getPathOfDataBase() {
        return (_sqlLiteDataBase != null) ? _sqlLiteDataBase.getPath() : "";
    }

    /**
     * Returns -1 when there is no connection, otherwise the number of rows deleted; a null
     * whereClause deletes every row.
     */
    public int delete(String table, String whereClause, String[] whereArgs) throws RuntimeException {
        if (!isDBConnected())
            return -1;

        return _sqlLiteDataBase.delete(table, whereClause, whereArgs);
    }

    /**
     * When isCheckDBConnected is false, the check and the reconnect are skipped, so the caller
     * must already know that the handle is open.
     */
    public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs, boolean isCheckDBConnected) throws RuntimeException {
        if (isCheckDBConnected)
            if (!isDBConnected())
                return -1;

        return _sqlLiteDataBase.update(tableName, values, whereClause, whereArgs);
    }

    /**
     * Same connection rule as update; otherwise returns the id of the new row.
     */
    public long insert(String tableName, String nullColumnHack, ContentValues values, boolean isCheckDBConnected) throws RuntimeException {
        if (isCheckDBConnected)
            if (!isDBConnected())
                return -1;

        return _sqlLiteDataBase.insert(tableName, nullColumnHack, values);
    }

    /**
     * The helper is tied to the handle that is current at the time of the call and cannot be used
     * after that handle is closed or replaced.
     */
    public DatabaseUtils.InsertHelper newInsertHelper(String tableName) throws RuntimeException {
        return (!isDBConnected()) ? null : new DatabaseUtils.InsertHelper(_sqlLiteDataBase, tableName);
    }

    /**
     * The compiled statement belongs to the current handle; the caller binds the "?" values,
     * executes the statement and closes it.
     */
    public SQLiteStatement newSqlStatement(String sqlWithParameters) throws RuntimeException {
        return (!isDBConnected()) ? null : _sqlLiteDataBase.compileStatement(sqlWithParameters);
    }

    /**
     * Order matters: isNewDB must probe the file before openDB creates it, otherwise every open
     * would find an existing file.
     */
    private void openDataBase(String nameDataBase) {
        _isNewDataBase = isNewDB(nameDataBase);
        _sqlLiteDataBase = openDB(nameDataBase);
        _lastDataBasePath = getPathOfDataBase();
    }

    /**
     * A null or empty name gives null, which makes isNewDB report a new database and makes openDB
     * throw.
     */
    private File getAbsolutPathOfDataBase(String nameDataBase) {
        if (nameDataBase == null || nameDataBase.length() <= 0)
            return null;

        return new File(nameDataBase);
    }

    public synchronized SQLiteDatabase getDb() throws RuntimeException {
        return (!isDBConnected()) ? null : _sqlLiteDataBase;
    }

    public synchronized boolean isConnected(SQLiteDatabase sqliteDataBase) throws RuntimeException {
        return (sqliteDataBase != null && sqliteDataBase.isOpen());
    }

    /**
     * Nulling the field makes isConnected false, so the next data call silently reopens
     * _lastDataBasePath through isDBConnected.
     */
    public synchronized void close() throws RuntimeException {
        if (_sqlLiteDataBase != null) {
            _sqlLiteDataBase.close();
            _sqlLiteDataBase = null;
        }
    }

    /**
     * Short-circuit evaluation means a reconnect is attempted only when the current handle is null
     * or closed.
     */
    private boolean isDBConnected() {
        return isConnected() || createConn();
    }

    /**
     * An exception during the read-only open is swallowed, which leaves the file counted as
     * existing; the probe handle is closed in the finally block on every path.
     */
    private synchronized boolean isNewDB(String nameDataBase) throws RuntimeException {
        boolean isNewDataBase = true;

        File file = getAbsolutPathOfDataBase(nameDataBase);
        if (file != null) {
            isNewDataBase = (!file.exists() || !file.isFile());

            if (!isNewDataBase) {
                SQLiteDatabase sqliteDataBase = null;

                try {
                    try {
                        sqliteDataBase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY, _dataBaseErrorHandler);
                    } catch (NoSuchMethodError ex) {
                        sqliteDataBase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    }

                    isNewDataBase = (sqliteDataBase == null || !sqliteDataBase.isOpen());
                } catch (Exception e) {
                } finally {
                    if (sqliteDataBase != null)
                        sqliteDataBase.close();
                }
            }
        }

        return isNewDataBase;
    }

    /**
     * Tries, in order, the helper with the error handler, the helper without it, and finally a
     * direct open with CREATE_IF_NECESSARY. It returns an open handle or throws; it never returns
     * null.
     */
    @SuppressLint("NewApi")
    private synchronized SQLiteDatabase openDB(String nameDataBase) throws RuntimeException {
        SQLiteDatabase sqliteDataBase = null;

        File file = getAbsolutPathOfDataBase(nameDataBase);
        if (file != null) {
            // Without a context no SQLiteOpenHelper can be built, so the open is aborted here.
            if (_applicationContext == null)
                throw new RuntimeException("Erro FALTAL não temos Contexto para criar Banco de Dados!!! ");

            try {
                try {

                    // Version 1 with empty onCreate and onUpgrade means the helper only opens or
                    // creates the file; the schema is left entirely to callers.
                    sqliteDataBase = new SQLiteOpenHelper(_applicationContext, file.getAbsolutePath(), null, 1, _dataBaseErrorHandler) {
                        @Override
                        public void onCreate(SQLiteDatabase db) {

                        }

                        @Override
                        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        }

                        @Override
                        public void onOpen(SQLiteDatabase db) {
                            try {
                                // Read-only opens and the absence of a listener skip all tuning.
                                if (db == null || db.isReadOnly() || _paramsDataBaseListener == null) return;

                                AfvDatabaseParametersListener.Status verifyIntegrityCheck = _paramsDataBaseListener.onVerifyIntegrityCheck();
                                if (verifyIntegrityCheck == AfvDatabaseParametersListener.Status.ENABLED)
                                    verifyDatabaseIntegrity(db);

                                AfvDatabaseParametersListener.Status autoIndexMode = _paramsDataBaseListener.onAutoIndexMode();
                                if (autoIndexMode == AfvDatabaseParametersListener.Status.ENABLED || autoIndexMode == AfvDatabaseParametersListener.Status.DISABLE)
                                    db.execSQL("PRAGMA automatic_index = " + ((autoIndexMode == AfvDatabaseParametersListener.Status.DISABLE) ? "off;" : "on;"));

                                AfvDatabaseParametersListener.Status analyzeAllIndex = _paramsDataBaseListener.onAnalyzeAllIndex();
                                if (analyzeAllIndex == AfvDatabaseParametersListener.Status.ENABLED)
                                    db.execSQL("ANALYZE");

                            } catch (Exception e) {
                                Sys.addLog(e);
                            }
                            super.onOpen(db);
                        }

                    }.getWritableDatabase();

                    // A backup is made only when a backup listener was given and no restore has
                    // happened; this keeps the zip that was just restored from.
                    if (_backupRestoreListener != null && sqliteDataBase != null && !_dataBaseErrorHandler.isRestored()) {
                        final SQLiteDatabase db = sqliteDataBase;
                        // Copying and zipping run on a separate minimum-priority thread so the
                        // constructor does not wait; the copy reads the file while this handle
                        // stays open.
                        Thread t = new Thread() {
                            public void run() {
                                setName("Backup_banco_de_dados");

                                BackupDatabaseFiles backupDBFiles = newInstanceBackupDatabase(db);
                                if (!backupDBFiles.createBackupDatabase())
                                    Sys.addLog("Erro ao criar Backup do Banco de dados! ");
                            }
                        };
                        t.setPriority(Thread.MIN_PRIORITY);
                        t.start();
                    }
                } catch (NoSuchMethodError ex) {
                    // Helper without an error handler, used when the handler overload is missing;
                    // this path does no tuning in onOpen and makes no backup.
                    sqliteDataBase = new SQLiteOpenHelper(_applicationContext, file.getAbsolutePath(), null, 1) {
                        @Override
                        public void onCreate(SQLiteDatabase db) {

                        }

                        @Override
                        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        }
                    }.getWritableDatabase();
                }
            } catch (Exception e) {
                Sys.addLog(e);
                Sys.addLog("Erro executando o (new SQLiteOpenHelper) em: openDataBase!!! ");
            } finally {
                // Last resort after any failure: opens the file directly, without the onOpen
                // tuning or a backup.
                if (sqliteDataBase == null) {
                    try {
                        sqliteDataBase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
                    } catch (Exception e2) {
                        Sys.addLog(e2);
                        Sys.addLog("Erro executando o (SQLiteDatabase.openDatabase) em: openDataBase!!! ");
                    }
                }
            }
        }

        if (sqliteDataBase == null || !sqliteDataBase.isOpen())
            throw new RuntimeException("Erro FALTAL ao Abrir ou Criar o Banco de Dados!!! ");

        return sqliteDataBase;
    }

    private void verifyDatabaseIntegrity(SQLiteDatabase db) {
        if (db == null || db.isReadOnly())
            return;

        StringBuilder errorMessage = new StringBuilder("VerifyDatabaseIntegrity");

        boolean databaseOk = true;
        Cursor cursor = db.rawQuery("PRAGMA integrity_check", null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String integrityCheck = cursor.getString(0);
                    // Once this is false it stays false, so every later row is appended to the
                    // message as well.
                    databaseOk = databaseOk && StringUtils.equalsIgnoreCase(integrityCheck, "ok");

                    if (!databaseOk)
                        errorMessage.append("\n").append(integrityCheck);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (!databaseOk) {
            // REINDEX rebuilds the indexes; problems in the table data itself are only logged.
            db.execSQL("REINDEX");
            Sys.addLog(errorMessage.toString());
        }
    }

    /**
     * Each call recomputes the backup paths and creates the bkp directory.
     */
    private BackupDatabaseFiles newInstanceBackupDatabase(SQLiteDatabase dbObj) {
        return new BackupDatabaseFiles(dbObj);
    }

    /**
     * Checks only whether the zip is present, not whether it is readable.
     */
    private boolean isBackupDataBaseExists(SQLiteDatabase dbObj) {
        return newInstanceBackupDatabase(dbObj).databaseBkpZipFile.isFile();
    }

    /**
     * DatabaseErrorHandler exists only from Honeycomb on; the catches cover runtimes where the
     * class or its methods cannot be loaded.
     */
    private AfvDefaultDatabaseErrorHandler getDataBaseErrorHandler() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                return null;

            return new AfvDefaultDatabaseErrorHandler();
        } catch (NoSuchMethodError ex1) {
            return null;
        } catch (NoClassDefFoundError ex2) {
            return null;
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Passed to both the helper and the read-only probe; SQLite calls onCorruption when it finds
     * the file corrupt.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final class AfvDefaultDatabaseErrorHandler implements DatabaseErrorHandler {

        /**
         * Set to true when a restore succeeds, and read by openDB to skip the backup. Nothing
         * resets it, so backups stay off for the rest of this manager's life.
         */
        private boolean _restored = false;

        public void onCorruption(SQLiteDatabase dbObj) {
            Sys.addLog("Corruption reported by sqlite on database: " + dbObj.getPath());

            // With the handle already closed, the corrupt file is deleted and, if a listener and a
            // zip exist, restored. onDatabaseRestoreFinished is called in every case: with the
            // backup's modification time, with time 0 after onDatabaseRestoreError, or with the
            // current time if an exception occurs.
            if (!dbObj.isOpen()) {
                deleteDatabaseFile(dbObj.getPath());

                if (_backupRestoreListener != null) {
                    Calendar calendar = Calendar.getInstance(Locale.getDefault());

                    if (isBackupDataBaseExists(dbObj)) {
                        try {
                            _backupRestoreListener.onDatabaseRestoreStarted();

                            BackupDatabaseFiles backupDBFiles = newInstanceBackupDatabase(dbObj);
                            long fileTimeInMilisseconds = backupDBFiles.restoreDatabase();
                            // The assignment inside the condition sets _restored: a nonzero
                            // modification time means the restore copied a file back.
                            if (_restored = fileTimeInMilisseconds != 0) {
                                calendar.setTimeInMillis(fileTimeInMilisseconds);
                            } else {
                                String backupDBZipFilePath = backupDBFiles.databaseBkpZipFile.getAbsolutePath();
                                _backupRestoreListener.onDatabaseRestoreError(backupDBZipFilePath);
                                calendar.setTimeInMillis(0);
                            }
                        } catch (Exception ex) {
                            Sys.addLog(ex);
                        } finally {
                            _backupRestoreListener.onDatabaseRestoreFinished(calendar);
                        }
                    }
                }
                return;
            }

            // With the handle open, this collects the attached databases (the list includes
            // "main"), closes the handle, and then deletes each listed file. If the list cannot be
            // read, only the main path is deleted.
            List<Pair<String, String>> attachedDbs = null;
            try {
                try {
                    attachedDbs = dbObj.getAttachedDbs();
                } catch (SQLiteException e) {
                }

                try {
                    dbObj.close();
                } catch (SQLiteException e) {
                }
            } finally {
                if (attachedDbs != null) {
                    for (Pair<String, String> p : attachedDbs) {
                        deleteDatabaseFile(p.second);
                    }
                } else {
                    deleteDatabaseFile(dbObj.getPath());
                }
            }
        }

        public boolean isRestored() {
            return _restored;
        }

        /**
         * Skips ":memory:" and blank names, which have no file; a failed delete is logged and not
         * rethrown.
         */
        private void deleteDatabaseFile(String fileName) {
            if (fileName.equalsIgnoreCase(":memory:") || fileName.trim().length() == 0) {
                return;
            }
            Sys.addLog("deleting the database file: " + fileName);
            try {
                new File(fileName).delete();
            } catch (Exception e) {
                Sys.addLog("delete failed: " + e.getMessage());
            }
        }
    }


    /**
     * Lays out the backup files and runs the copy, zip, unzip and restore steps, each of which
     * clears its destination first and reports failure as false or 0.
     */
    private class BackupDatabaseFiles {
        /**
         * Log Tag
         **/
        private final String TAG = BackupDatabaseFiles.class.getSimpleName();

        /**
         * Arquivo Original do Banco de Dados
         **/
        public final File databaseFile;

        /**
         * Diretorio Interno Original do Banco de Dados
         **/
        public final File internalDatabaseDir;

        /**
         * Diretorio do Backup do Banco de Dados
         **/
        public final File internalDatabaseBkpDir;

        /**
         * Nome do Backup do Banco de Dados
         **/
        public final File databaseBkpFile;

        /**
         * Nome do Backup compactado do Banco de Dados
         **/
        public final File databaseBkpZipFile;

        public BackupDatabaseFiles(SQLiteDatabase dbObj) {
            databaseFile = new File(dbObj.getPath());

            // Uses the app's internal database directory for this file name, not the directory of
            // databaseFile, so backups of a database kept elsewhere still go to internal storage.
            internalDatabaseDir = _applicationContext.getDatabasePath(databaseFile.getName()).getParentFile();

            internalDatabaseBkpDir = new File(internalDatabaseDir, "bkp");
            internalDatabaseBkpDir.mkdirs(); // Deve ser feito sempre

            databaseBkpFile = new File(internalDatabaseBkpDir, databaseFile.getName());
            // Example: a database named app.db is copied to bkp/app.db and zipped as
            // bkp/app_bkp.zip; the bkp/app.db copy is deleted after each run.
            databaseBkpZipFile = new File(FilenameUtils.removeExtension(databaseBkpFile.getPath()) + "_bkp.zip");
        }

        /**
         * Cria um Backup do Banco de dados...
         *
         * @return booleano informando se o backup foi gerado ou nao...
         */
        private boolean createBackupDatabase() {
            try {
                Log.i(TAG, "Iniciado backup do banco de dados...");

                synchronized (this) {
                    if (!copyFileSafely(databaseFile, databaseBkpFile)) return false;
                }

                // The temporary copy is zipped, and the finally block deletes it whether zipping
                // succeeds or not.
                return zipFile(databaseBkpFile, databaseBkpZipFile);
            } finally {
                excludeIfFileExists(databaseBkpFile); // Apaga a copia do DB usada para o backup.
                Log.i(TAG, "Finalizado backup do banco de dados.");
            }
        }

        /**
         * Restaura o banco de dados... retorna o valor da data gerada.
         *
         * @return long informando a data de modificacao do arquivo copiado de backup.
         */
        private long restoreDatabase() {
            try {
                Log.i(TAG, "Iniciado restore do banco de dados...");

                // Extracts into the bkp directory; the restore then depends on the archive
                // yielding databaseBkpFile there, which copyFileSafely checks before copying.
                if (!unzipFile(databaseBkpZipFile, databaseBkpFile)) return 0;

                synchronized (this) {
                    if (!copyFileSafely(databaseBkpFile, databaseFile)) return 0;
                }

                // FileUtils.copyFile with date preservation gives the restored file the extracted
                // copy's modification time, and that time is returned; 0 means failure.
                return lastModifiedSafely(databaseFile);
            } finally {
                excludeIfFileExists(databaseBkpFile); // Apaga a copia descompactada do backup.
                Log.i(TAG, "Finalizado restore do banco de dados.");
            }
        }

        /**
         * Descompacta o arquivo de backup no diretorio do proprio arquivo de backup.
         *
         * @param sourceFile
         * Nome do file fonte
         *
         * @param destinationFile
         * Arquivo descompactado esperado
         *
         * @return booleano informando se foi descompactado ou nao
         */
        private boolean unzipFile(File sourceFile, File destinationFile) {
            if (!isFileExists(sourceFile)) return false;
            // The destination is deleted first so that an old extracted copy cannot be mistaken
            // for the new one.
            if (!excludeIfFileExists(destinationFile)) return false;

            try {
                String outPutDir = sourceFile.getParent();

                return FileSystem.unzipFiles(sourceFile.getAbsolutePath(), outPutDir);
            } catch (Exception ex) {
                Sys.addLog(ex);
                return false;
            }
        }

        /**
         * Compacta o arquivo fonte no arquivo destino.
         *
         * @param sourceFile
         * Nome do file fonte
         *
         * @param destinationFile
         * Nome do file destino
         *
         * @return booleano informando se foi compactado ou nao
         */
        private boolean zipFile(File sourceFile, File destinationFile) {
            if (!isFileExists(sourceFile)) return false;
            if (!excludeIfFileExists(destinationFile)) return false;

            return FileSystem.zipFile(sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath());
        }

        /**
         * Copia o arquivo de forma segura...
         *
         * @param sourceFile
         * Nome do file fonte
         *
         * @param destinationFile
         * Nome do file destino
         *
         * @return booleano informando se foi copiado ou nao
         */
        private boolean copyFileSafely(File sourceFile, File destinationFile) {
            if (!isFileExists(sourceFile)) return false;
            // On a restore this deletes the existing database file before the backup is copied
            // over it.
            if (!excludeIfFileExists(destinationFile)) return false;

            try {
                // The third argument true preserves the source file's modification date on the
                // copy.
                FileUtils.copyFile(sourceFile, destinationFile, true);
                return true;
            } catch (Exception ex) {
                Sys.addLog(ex);
                return false;
            }
        }

        /**
         * Retorna a data da ultima modificacao do objeto File.
         *
         * @param file
         * Objeto File passado por parâmetro
         *
         * @return um valor long que representa o tempo do arquivo ou 0 se
         * o arquivo nao existir.
         */
        private long lastModifiedSafely(File file) {
            if (!isFileExists(file))
                return 0;

            // A missing file gives 0 above, the same value that restoreDatabase uses to report
            // failure.
            return file.lastModified();
        }

        /**
         * Verifica se o arquivo existe...
         *
         * @param file
         * Nome do file
         *
         * @return Booleano informando se o arquivo existe ou nào...
         */
        private boolean isFileExists(File file) {
            if (file == null)
                return false;

            return file.exists();
        }

        /**
         * Exclui o arquivo do diretorio do aplicativo.
         *
         * @param file
         * Nome do file
         *
         * @return Booleano informando se o arquivo foi excluido...
         */
        private boolean excludeIfFileExists(File file) {
            // A file that does not exist counts as removed; when delete() fails, removal is
            // deferred to JVM exit and the method still returns true.
            if (!isFileExists(file))
                return true;

            try {
                if (!file.delete())
                    file.deleteOnExit();

                return true;
            } catch (Exception ex) {
                Sys.addLog(ex);
                return false;
            }
        }
    }
}

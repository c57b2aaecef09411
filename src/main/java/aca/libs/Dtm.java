/*
 * Keeps an SQLite table's schema in step with a CREATE script and loads that table from
 * pipe-delimited data files. Subclasses fill the CREATE and delete scripts, the field list, the
 * file mask and the table name. CreateTable compares the stored CREATE statement with the new one
 * and adds, drops or retypes columns by copying rows into a rebuilt table, then runs the extra
 * index and column scripts. Import lists the matching files in the data directory and runs the
 * delete script before each full-load file. It maps the j-th pipe-separated value to the j-th
 * field, decodes tagged Base64 or gzip values, writes the rows, commits at a fixed row interval
 * and then deletes the file. A single shared object reads the table and field names whose values
 * must arrive Base64-tagged, and a shared in-memory database turns new scripts into column lists.
 */
package aca.libs;

import aca.libs.stringutils.StringUtils;
import aca.libs.ui.AfvImportDlgCommInterface;
import aca.libs.ui.AfvImportMgr;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The static members hold the shared temporary database, the charset decoders and the import
 * switches; the instance members describe one table, and subclasses set them before calling
 * CreateTable or Import.
 */
public class Dtm {

    /**
     * Size in bytes of each block the fast import reads from the mapped file (16 KiB); every block
     * except the last is cut back to its last line feed.
     */
    private static final int SIZE_TO_BYTE_ARRAY = 16 * 1024;

    /**
     * Row-count interval at which the imports commit the current transaction and open a new one,
     * e.g. after the 15000th and 30000th counted rows of a file.
     */
    private static final int LIMIT_MAX_REGISTROS = 15000;

    /**
     * Prefix marking a column value whose remainder is Base64 of UTF-8 text; the prefix is
     * stripped before decoding.
     */
    private static final String BASE64_TAG = "864:";

    /**
     * Prefix marking a column value whose remainder is Base64 of gzip data, which is unzipped
     * through GzipUtil on API level 19 and above.
     */
    private static final String GZIP_TAG = "6519:";

    /**
     * Matches a whole signed integer such as '-42' or '+7'; the fast import binds such numbers as
     * long and all other numbers as double.
     */
    private static final Pattern PATTERN_INTEGER = Pattern.compile("^[-+]?\\d+$");

    /**
     * Matches a whole signed decimal with an optional exponent, such as '3', '3.', '.5' or
     * '-1.5e3', but not '1,5'; it decides whether a numeric key value goes unquoted into an update
     * condition.
     */
    private static final Pattern PATTERN_NUMBER = Pattern.compile("^[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?$");

    /**
     * Splits a line into columns; Pattern.split drops trailing empty strings, so '1|abc||' gives
     * two items and the missing columns are then read as empty.
     */
    private static final Pattern PATTERN_PIPE = Pattern.compile("\\|");

    /**
     * Splits a decoded block into lines; a carriage return before the line feed stays on the line
     * and is removed by the trim applied to each line.
     */
    private static final Pattern PATTERN_NEW_LINE = Pattern.compile("\n");

    /**
     * Matches runs of two or more whitespace characters, which become one space when scripts are
     * normalized; a single tab is left as it is.
     */
    private static final Pattern PATTERN_WHITESPACE = Pattern.compile("\\s{2,}");

    /**
     * Orders schema fields by 'name-typeName', so one array can be sorted and another searched
     * with the same rule; two fields match only when both name and type name are equal.
     */
    private static final Comparator<AcaFieldEx> _acaFieldsComparator = new Comparator<AcaFieldEx>() {
        @Override
        public int compare(AcaFieldEx lhs, AcaFieldEx rhs) {
            String csLhs = lhs.getName() + "-" + lhs.getType().getName();
            String csRhs = rhs.getName() + "-" + rhs.getType().getName();
            return csLhs.compareTo(csRhs);
        }
    };

    /**
     * In-memory database opened lazily by prepareDataBaseStatement and shared by all instances;
     * CreateTableNew runs new CREATE scripts here only to read their column list.
     */
    private static SQLiteDatabase _sqliteTempDatabase = null;

    /**
     * These decoders report malformed input, so decoding a sample that is not valid in the charset
     * throws CharacterCodingException and detection moves on to the next candidate.
     */
    private static CharsetDecoder _charset_UTF8 = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT);

    private static CharsetDecoder _charset_ISO8859_1 = Charset.forName("ISO-8859-1").newDecoder().onMalformedInput(CodingErrorAction.REPORT);

    private static CharsetDecoder _charset_Windows1252 = Charset.forName("windows-1252").newDecoder().onMalformedInput(CodingErrorAction.REPORT);

    /**
     * Opens the shared temporary database on the first call and reuses it later; it returns false,
     * after logging, only when opening fails, and CreateTable then falls back to the
     * script-comparison path.
     */
    public static boolean prepareDataBaseStatement() {
        try {
            if (_sqliteTempDatabase == null) {
                _sqliteTempDatabase = Dtm.createTemporaryDatabase();
            }
            return true;
        } catch (Exception ex) {
            Sys.addLog(ex);
        }
        return false;
    }

    /**
     * Releases and closes the shared temporary database and clears the field, so a later
     * prepareDataBaseStatement opens a new one; with nothing open it just returns true.
     */
    public static boolean finalizeDataBaseStatement() {
        try {
            if (_sqliteTempDatabase != null) {
                _sqliteTempDatabase.releaseReference();
                _sqliteTempDatabase.close();
                _sqliteTempDatabase = null;
            }
            return true;
        } catch (Exception ex) {
            Sys.addLog(ex);
        }
        return false;
    }

    /**
     * Static switch read by the normal import to decide whether rejected lines are copied to the
     * error file; every Dtm constructor sets it back to true.
     */
    private static boolean _isGenerateLogFileOnImport = true;

    /**
     * Because the constructor resets the flag, a false value set here lasts only until the next
     * Dtm is constructed.
     */
    public static void setGenerateLogFileOnImport(boolean isGenerateLogOnImportError) {
        _isGenerateLogFileOnImport = isGenerateLogOnImportError;
    }

    /**
     * Instance accessor for the static switch, checked after each failed row in normalImport.
     */
    private boolean isGenerateLogFileOnImport() {
        return _isGenerateLogFileOnImport;
    }

    /**
     * Points the shared object at the given data directory, moves a newly delivered list file into
     * the app data directory and reloads the required-Base64 field map when that file's
     * modification time changed. Run it before importing so isFieldRequiredInBase64 has data;
     * errors are logged, not thrown.
     */
    public static void startProcessBase64EncodeFile(String internalDiretoryOfFiles) {
        try {
            AfvB64Files fileNewB64ToInternalDirectory = AfvB64Files.getInstance(internalDiretoryOfFiles);
            fileNewB64ToInternalDirectory.checkWithExitsNewB64FileToProcess();
        } catch (Exception ex) {
            Sys.addLog(ex);
        }
    }

    /**
     * Passing a null name to SQLiteOpenHelper gives a database held only in memory; onCreate and
     * onUpgrade are empty because tables are created per call and dropped again by CreateTableNew.
     */
    private static SQLiteDatabase createTemporaryDatabase() {
        // Nome nulo: banco em memória, usado apenas para ler o esquema dos scripts.
        final String strNameDataBaseTemp = null;
        final SQLiteDatabase.CursorFactory cursorFactory = null;
        final int iVersion = 1;
        SQLiteOpenHelper openHelper = new SQLiteOpenHelper(Sys.getMainContext(), strNameDataBaseTemp, cursorFactory, iVersion) {

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

        };
        return openHelper.getWritableDatabase();
    }

    /**
     * Runs one statement and reports whether it executed. When the caller already has a
     * transaction open, the statement joins it and the commit is left to the caller; otherwise a
     * transaction is opened, marked successful and ended here.
     */
    private boolean executeSqlInDataBaseTemporary(SQLiteDatabase sqliteTempDatabase, String scriptCreateTable) {
        boolean isSucess = false;
        boolean isTransactionOpen = false;
        try {
            if (sqliteTempDatabase != null && sqliteTempDatabase.isOpen()) {
                // Recording whether a transaction was already open decides who ends it, so an
                // outer transaction is never closed from inside this method.
                isTransactionOpen = sqliteTempDatabase.inTransaction();
                if (!isTransactionOpen) {
                    sqliteTempDatabase.beginTransaction();
                }
                sqliteTempDatabase.execSQL(scriptCreateTable);
                if (!isTransactionOpen) {
                    sqliteTempDatabase.setTransactionSuccessful();
                }
                isSucess = true;
            }
        } catch (Exception ex) {
            Sys.addLog(ex);
        } finally {
            // Ends only a transaction this method began; if an exception skipped
            // setTransactionSuccessful, ending it rolls the statement back.
            if (sqliteTempDatabase != null && !isTransactionOpen && sqliteTempDatabase.inTransaction()) {
                sqliteTempDatabase.endTransaction();
            }
        }
        return isSucess;
    }

    /**
     * Reusable statement that returns the stored CREATE sql for a table name; each instance owns
     * one and releases it in finalize.
     */
    private SQLiteStatement _sqliteStatementMasterTable;

    /**
     * Setting the static log flag here affects all instances, and the statement is compiled
     * against the database Dta provides at construction time.
     */
    public Dtm() {
        _isGenerateLogFileOnImport = true;
        _sqliteStatementMasterTable = Dta.newSqlStatement("SELECT SQL FROM SQLITE_MASTER WHERE TYPE LIKE 'TABLE' AND TBL_NAME = ? ");
    }

    /**
     * Releases the compiled sqlite_master statement when the instance is collected, logs any error
     * and then calls the superclass.
     */
    @SuppressWarnings("all")
    protected void finalize() throws Throwable {
        try {
            if (_sqliteStatementMasterTable != null) {
                _sqliteStatementMasterTable.releaseReference();
                _sqliteStatementMasterTable.close();
            }
        } catch (Exception e) {
            Sys.addLog(e);
        }
        super.finalize();
    }

    private Cursor extractFieldsScheme(SQLiteDatabase sqliteDatabase, String tableName) {
        if (sqliteDatabase.isOpen()) {
            return sqliteDatabase.rawQuery(String.format("pragma table_info(%s)", tableName), null);
        }
        return null;
    }

    /**
     * Creates the table from the script in the given temporary database and then reads its column
     * list, so SQLite itself parses the schema; a failing script gives null, and
     * parseTableFieldExs turns that into an empty array.
     */
    private Cursor extractFieldsSchemeFromCreateTable(SQLiteDatabase sqliteDatabase, String scriptCreateTable, String tableName) {
        if (executeSqlInDataBaseTemporary(sqliteDatabase, scriptCreateTable)) {
            return sqliteDatabase.rawQuery(String.format("pragma table_info(%s)", tableName), null);
        }
        return null;
    }



    /**
     * Compares two field lists position by position on type, name, primary-key flag and import
     * flag; not-null and default values are not compared, and the same fields in another order
     * count as different. The same array or two nulls compare equal, a single null does not.
     */
    private static boolean arrayCompareAcaFields(AcaFieldEx[] aAcaField1, AcaFieldEx[] aAcaField2) {
        if(aAcaField1 == aAcaField2) {
            return true;
        }
        if(aAcaField1 == null || aAcaField2 == null) {
            return false;
        }
        int length = aAcaField1.length;
        if (aAcaField2.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if(aAcaField1[i].getType() != aAcaField2[i].getType()) {
                return false;
            }
            if (!StringUtils.equals(aAcaField1[i].getName(), aAcaField2[i].getName())) {
                return false;
            }
            if(aAcaField1[i].isPk() != aAcaField2[i].isPk()) {
                return false;
            }
            if(aAcaField1[i].isImport() != aAcaField2[i].isImport()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create ou altera tabela conforme o script e as novas configurações passado na classe responsável pela importação, tabela, etc..
     *
     * @throws Exception
     */
    private void CreateTableNew() throws Exception {
        try {

            // Normalizes the script and stores it back. A missing table is built from the columns
            // SQLite parsed in the temporary database; an existing one is rebuilt through
            // alterTable only when both the normalized scripts and the parsed column lists differ.
            // Failures are logged and rethrown wrapped, and in finally the extra scripts still run
            // and the temporary table is dropped.
            String strNewScript = fixScript(_strSCRIPT_DB_CREATE);

            _strSCRIPT_DB_CREATE = strNewScript;
            SQLiteDatabase SQLite = Dta.getDb();
            // Existence is checked on the live database; the table is created from the parsed
            // columns rather than the raw script, so its stored SQL takes the form createTable
            // writes.
            if (!Dta.UTIL.isTableExists(_strTableName)) {
                Cursor cursorFiledsExs = extractFieldsSchemeFromCreateTable(_sqliteTempDatabase, strNewScript, _strTableName);
                AcaFieldEx[] acaFieldNewExs = parseTableFieldExs(cursorFiledsExs);
                createTable(SQLite, _strTableName, acaFieldNewExs);
            } else {
                String strOldScript = getCreateScriptOld(_strTableName);
                // Space runs are collapsed on both sides so differences in layout alone do not
                // start a schema comparison.
                strNewScript = StringUtils.normalizeSpace(strNewScript);
                strOldScript = StringUtils.normalizeSpace(strOldScript);
                if (!StringUtils.equals(strNewScript, strOldScript)) {
                    Cursor cursorFieldsExs = extractFieldsScheme(SQLite, _strTableName);
                    AcaFieldEx[] acaFieldTableOld = parseTableFieldExs(cursorFieldsExs);
                    cursorFieldsExs = extractFieldsSchemeFromCreateTable(_sqliteTempDatabase, _strSCRIPT_DB_CREATE, _strTableName);
                    AcaFieldEx[] acaFieldTableNew = parseTableFieldExs(cursorFieldsExs);
                    boolean isEquals = arrayCompareAcaFields(acaFieldTableOld, acaFieldTableNew);
                    if(!isEquals) alterTable(SQLite, _strTableName, acaFieldTableNew);
                }
            }
        } catch (Exception ex) {
            Sys.addLog(ex);
            throw new Exception(ex);
        } finally {
            execScripts();
            // Removes the table from the shared temporary database so the next CreateTableNew with
            // the same name starts from an empty schema.
            executeSqlInDataBaseTemporary(_sqliteTempDatabase, String.format("drop table if exists %s", _strTableName));
        }
    }

    /**
     * Writes 'create table if not exists' with one 'name type [not null] [default x]' entry per
     * field in array order, followed by a composite primary key(...) clause that lists the pk
     * fields in order. Example: ID marked pk and not null and QTD with default 0 give 'ID <type>
     * not null, QTD <type> default 0, primary key(ID)'. A not-null field whose default is the word
     * null throws RuntimeException before any SQL runs.
     */
    private static void createTable(SQLiteDatabase db, String tableName, AcaFieldEx[] fieldExs) {

        StringBuilder createTable = new StringBuilder("create table if not exists \n");
        List<String> columnsPrimaryKeys = new ArrayList<String>();
        boolean andPrimaryKey = false;

        createTable.append(tableName);
        createTable.append(" \n(\n");

        if (fieldExs != null) {
            boolean addComma = false;
            for (AcaFieldEx fieldEx : fieldExs) {
                if (addComma) {
                    createTable.append(", \n");
                } else {
                    addComma = true;
                }
                createTable.append(fieldEx.getName());
                createTable.append(" ");
                createTable.append(fieldEx.getType());
                if (fieldEx.isNotNull()) {
                    createTable.append(" not null");
                }
                String defaultValue = fieldEx.getDefaultValue();
                // An empty default, which parseTableFieldExs uses for a missing dflt_value, adds
                // no default clause.
                if (defaultValue != null && defaultValue.length() > 0) {
                    if (defaultValue.trim().equalsIgnoreCase("null") && fieldEx.isNotNull()) {
                        throw new RuntimeException("Como um campo não nulo tem valor padrão nulo? Isso não existe!!!");
                    }
                    createTable.append(" default ");
                    createTable.append(defaultValue);
                }
                if (fieldEx.isPk()) {
                    columnsPrimaryKeys.add(fieldEx.getName());
                }
            }
            // The flag is true once the column list is written and turns false when the first key
            // column opens 'primary key('; the closing parenthesis is added only when it is false,
            // so fields without a pk get no clause.
            andPrimaryKey = true;
        }
        for (String pkName : columnsPrimaryKeys) {
            if (andPrimaryKey) {
                createTable.append(", primary key(");
                andPrimaryKey = false;
            } else {
                createTable.append(", ");
            }
            createTable.append(pkName);
        }
        if (!andPrimaryKey) {
            createTable.append(")");
        }
        createTable.append("\n);\n");

        db.execSQL(createTable.toString());
    }


    /**
     * Moves a live table to a new column list. Columns present in both schemas with the same name
     * and type are copied into tableName_2, which is built from the new schema; the old table is
     * then dropped and the copy renamed, in one transaction unless the caller already has one
     * open. The old table's indexes are recreated afterwards on the copied columns only.
     */
    private static void alterTable(SQLiteDatabase db, String tableName, AcaFieldEx[] newFieldExsScheme ) {

        StringBuilder insertSelect;

        Cursor cursorCurrentFieldExsScheme = db.rawQuery(String.format("pragma table_info(%s)", tableName), null);
        if (cursorCurrentFieldExsScheme != null) {
            if (cursorCurrentFieldExsScheme.moveToFirst()) {

                AcaFieldEx[] currentFieldExsScheme = parseTableFieldExs(cursorCurrentFieldExsScheme);
                String insertSelectFieldExs = createSelectInsertFieldExs(currentFieldExsScheme, newFieldExsScheme);
                // The same column list is used on both sides, so 'insert into T_2 (ID, NOME)
                // select ID, NOME from T' copies only the shared columns, and new columns take
                // their defaults.
                insertSelect = new StringBuilder().append("insert into ").append(tableName).append("_2 (").append(insertSelectFieldExs).append(") select ").append(insertSelectFieldExs).append(" from ").append(tableName).append("");
                StringBuilder createIndex = new StringBuilder();

                Cursor indexList = db.rawQuery(String.format("pragma index_list(%s)", tableName), null);
                if (indexList != null) {
                    if (indexList.moveToFirst()) {
                        do {
                            String indexName = indexList.getString(1);
                            boolean unique = (indexList.getInt(2) == 1);
                            String[] indexFieldExNames = parseIndexFieldExs(db.rawQuery(String.format("pragma index_info(%s)", indexName), null));
                            StringBuilder indexFieldExs = new StringBuilder();
                            if (indexFieldExNames != null) {
                                for (String FieldEx : indexFieldExNames) {
                                    // Membership is a substring test on the comma-separated copy
                                    // list. Example: an index on (A, B) where only A was copied is
                                    // recreated on (A), and an index with no copied column is left
                                    // out.
                                    if (insertSelectFieldExs.indexOf(FieldEx) != -1) {
                                        if (indexFieldExs.length() > 0) {
                                            indexFieldExs.append(", ");
                                        }
                                        indexFieldExs.append(FieldEx);
                                    }
                                }
                            }
                            if (indexFieldExs.length() > 0) {
                                if (createIndex.length() > 0) {
                                    createIndex.append(";");
                                }
                                // Scripts are joined with ';' and split again later; 'if not
                                // exists' keeps a recreated index from failing when one with that
                                // name is already there.
                                createIndex.append(String.format("create %s index if not exists %s on %s (%s)", unique ? "unique" : "", indexName, tableName, indexFieldExs));
                            }
                        } while (indexList.moveToNext());
                    }
                    indexList.close();
                }

                boolean isSuccess = false;
                boolean isTransactionOpened = false;
                try {
                    isTransactionOpened = db.inTransaction();
                    if (!isTransactionOpened) {
                        db.beginTransaction();
                    }
                    // Order matters: the copy must exist before the insert-select, and the old
                    // table must be dropped before the rename can take its name.
                    createTable(db, tableName + "_2", newFieldExsScheme);
                    db.execSQL(insertSelect.toString());
                    db.execSQL(String.format("drop table if exists %s", tableName));
                    db.execSQL(String.format("alter table %1$s_2 rename to %1$s", tableName));
                    if (!isTransactionOpened) {
                        db.setTransactionSuccessful();
                    }
                    isSuccess = true;
                } catch (Exception ex) {
                    Sys.addLog(ex);
                } finally {
                    if (!isTransactionOpened && db.inTransaction()) {
                        db.endTransaction();
                    }
                }

                // Indexes are created only after a successful rebuild, outside the transaction,
                // each in its own try, so one failing index does not stop the rest.
                if (isSuccess && (createIndex.length() > 0)) {
                    String[] scripts = createIndex.toString().split(";", -1);
                    if (scripts != null) {
                        // executa o script para cada obj
                        for (String script : scripts) {
                            try {
                                if (StringUtils.isNotEmpty(script)) {
                                    db.execSQL(script);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // The schema cursor is closed here whether or not it had rows.
            cursorCurrentFieldExsScheme.close();
        }
    }

    /**
     * Non-unique form of the createIndex overload below.
     */
    private static void createIndex(SQLiteDatabase db, String name, String tableName, AcaFieldEx... fieldExs) {
        createIndex(db, false, name, tableName, fieldExs);
    }

    private static void createUniqueIndex(SQLiteDatabase db, String name, String tableName, AcaFieldEx... fieldExs) {
        createIndex(db, true, name, tableName, fieldExs);
    }

    /**
     * Builds 'create [unique] index NAME on TABLE (A, B);' from the field names in the given order
     * and runs it; a null or empty field list throws RuntimeException first. There is no 'if not
     * exists', so an existing index name makes execSQL throw.
     */
    private static void createIndex(SQLiteDatabase db, boolean unique, String name, String tableName, AcaFieldEx... fieldExs) {
        StringBuilder createIndexScript = new StringBuilder(unique ? "create unique index " : "create index ").append(name).append(" on ").append(tableName).append(" (");
        if (fieldExs == null || fieldExs.length == 0) {
            throw new RuntimeException("Ao menos um campo deve ser especificado.");
        }
        StringBuilder scriptFieldExs = null;
        for (AcaFieldEx fieldEx : fieldExs) {
            if (scriptFieldExs == null) {
                scriptFieldExs = new StringBuilder(fieldEx.getName());
            } else {
                scriptFieldExs.append(", ").append(fieldEx.getName());
            }
        }
        createIndexScript.append(scriptFieldExs).append(");");

        db.execSQL(createIndexScript.toString());
    }

    private static AcaFieldEx[] parseTableFieldExs(Cursor cursorFieldExs) {
        AcaFieldEx[] acaFieldExs = new AcaFieldEx[0];
        if (cursorFieldExs != null) {
            if (cursorFieldExs.moveToFirst()) {
                acaFieldExs = new AcaFieldEx[cursorFieldExs.getCount()];
                if (acaFieldExs != null) {
                    int iName = cursorFieldExs.getColumnIndex("name");
                    int iType = cursorFieldExs.getColumnIndex("type");
                    int iNotNull = cursorFieldExs.getColumnIndex("notnull");
                    int iDefaultValue = cursorFieldExs.getColumnIndex("dflt_value");
                    int iPk = cursorFieldExs.getColumnIndex("pk");
                    do {
                        String name = cursorFieldExs.getString(iName);
                        AcaFieldEx.Type type = AcaFieldEx.Type.parse(cursorFieldExs.getString(iType));
                        String defaultValue = cursorFieldExs.isNull(iDefaultValue) ? "" : cursorFieldExs.getString(iDefaultValue);
                        boolean notNull = cursorFieldExs.getInt(iNotNull) == 1;
                        boolean pk = cursorFieldExs.getInt(iPk) > 0;
                        acaFieldExs[cursorFieldExs.getPosition()] = new FieldEx(name, type, defaultValue, notNull, pk);
                    } while (cursorFieldExs.moveToNext());
                }
            }
            cursorFieldExs.close();
        }
        return acaFieldExs;
    }

    private static String[] parseIndexFieldExs(Cursor indexFieldExs) {
        String[] fieldExs = new String[0];
        if (indexFieldExs != null) {
            if (indexFieldExs.moveToFirst()) {
                fieldExs = new String[indexFieldExs.getCount()];
                if (fieldExs != null) {
                    do {
                        fieldExs[indexFieldExs.getPosition()] = indexFieldExs.getString(2);
                    } while (indexFieldExs.moveToNext());
                }
            }
            indexFieldExs.close();
        }
        return fieldExs;
    }

    /**
     * Lista, separados por vírgula, os campos do novo esquema que já existem no esquema atual (mesmo nome e tipo).
     */
    @SuppressLint("NewApi")
    private static String createSelectInsertFieldExs(AcaFieldEx[] currentFieldExsScheme, AcaFieldEx[] newFieldExsScheme) {
        // Sorts a copy of the current schema so the caller's array keeps its column order, then
        // binary-searches each new field with the same comparator; the result follows the new
        // schema's order. Example: current {ID, NOME}, new {ID, NOME with another type name, OBS}
        // gives 'ID'. With no shared fields the result is an empty string.
        StringBuilder sbFields = new StringBuilder();
        if (currentFieldExsScheme != null) {
            currentFieldExsScheme = Arrays.copyOf(currentFieldExsScheme, currentFieldExsScheme.length);
            Arrays.sort(currentFieldExsScheme, _acaFieldsComparator);
            if (newFieldExsScheme != null) {
                for (AcaFieldEx element : newFieldExsScheme) {
                    int index = Arrays.binarySearch(currentFieldExsScheme, element, _acaFieldsComparator);
                    if (index >= 0) {
                        if (sbFields.length() > 0) {
                            sbFields.append(", ");
                        }
                        sbFields.append(element.getName());
                    }
                }
            }
        }
        return sbFields.toString();
    }

    /**
     * Fetches the stored CREATE sql through the reusable statement and normalizes it with
     * fixScript so it compares against the normalized new script. It returns an empty string for a
     * blank name, a missing statement, a table with no row (SQLiteDoneException) or any other
     * error.
     */
    private String getCreateScriptOld(String tableName) {
        try {
            if (tableName == null || tableName.length() <= 0 || _sqliteStatementMasterTable == null) {
                return "";
            }
            // Bindings are cleared first because the statement is reused across calls on this
            // instance.
            _sqliteStatementMasterTable.clearBindings();
            _sqliteStatementMasterTable.bindString(1, tableName);
            return fixScript(_sqliteStatementMasterTable.simpleQueryForString());
        } catch (SQLiteDoneException e) {
            return "";
        } catch (Exception e) {
            return "";
        }
    }



    /**
     * One data-file column and the table column it fills: a name, a type word ('String', 'Date'
     * and 'Number' are recognized by the imports), a key flag given as the string '1', a date
     * format for Util.strToSQLiteDateFormat, a default used when the value is empty, and whether
     * values must arrive Base64-tagged.
     */
    protected class FIELD {

        protected final String _strField;
        protected final String _strType;
        protected final String _strPk;
        protected final String _strFormat;
        protected final String _strDefValue;

        protected final boolean _isBase64;

        /**
         * Placeholder named '--' with no type and pk '0'; its position still takes one data
         * column.
         */
        public FIELD() {
            this("--", "", "0");
        }

        public FIELD(String field, String type, String pk) {
            this(field, type, pk, null, null, false);
        }

        public FIELD(String field, String type, String pk, String format) {
            this(field, type, pk, format, null, false);
        }

        public FIELD(String field, String type, String pk, String format, String defValue) {
            this(field, type, pk, format, defValue, false);
        }

        public FIELD(String field, String type, String pk, String format, String defValue, boolean base64) {
            _strField = field;
            _strType = type;
            _strPk = pk;
            _strFormat = format;
            _strDefValue = defValue;
            _isBase64 = base64;
        }

        /**
         * Only the exact string '1' marks a key; '0', null or 'true' do not.
         */
        public boolean isPK() {
            return StringUtils.equals(_strPk, "1");
        }
    }

    /**
     * Extra SCRIPT items run after table creation or migration, each an index or an added column.
     */
    protected final ArrayList<SCRIPT> _arrScripts = new ArrayList<SCRIPT>();
    /**
     * Field order defines the column mapping: the j-th pipe-separated value of a line goes to the
     * j-th FIELD. With an empty list Import returns at once.
     */
    protected final ArrayList<FIELD> _arrFields = new ArrayList<FIELD>();

    /**
     * CREATE statement for the table; CreateTable replaces it with its fixScript-normalized form.
     */
    protected String _strSCRIPT_DB_CREATE = "";
    /**
     * Statement run before each file whose name ends in TXT, because such a file is loaded as a
     * full replacement.
     */
    protected String _strSCRIPT_DB_DELETE = "";

    protected String _strFields = "";
    /**
     * Mask passed to Util.FileFilter to pick this table's files from the data directory; a null
     * mask means nothing is imported.
     */
    protected String _strFileMask = "";
    /**
     * Table name used in the generated SQL, where it is concatenated into the text rather than
     * bound.
     */
    protected String _strTableName = "";

    protected boolean _bImport = false;

    protected boolean _isNewCreateDataBase;

    /**
     * Subclasses return true to use the temporary-database schema comparison; the default keeps
     * the script-tokenizing path.
     */
    protected boolean isNewMethodVerifyTableFields() {
        return false;
    }

    /**
     * Takes the CreateTableNew path only when the subclass opts in and the shared temporary
     * database opens; otherwise CreateTableOld runs. Both paths log failures and rethrow them as
     * Exception.
     */
    public void CreateTable() throws Exception {
        if (isNewMethodVerifyTableFields() && prepareDataBaseStatement()) {
            CreateTableNew();
        } else {
            CreateTableOld();
        }
    }

    public boolean isToImport() {
        return _bImport;
    }

    /**
     * Pairs the stored and the new definition of a column whose type or constraints changed; the
     * table rebuild reads both.
     */
    private static class ToChangeNameField {

        private final SQLiteScriptTokenize.CreateTableTokenize.Field _old;
        private final SQLiteScriptTokenize.CreateTableTokenize.Field _new;

        public ToChangeNameField(SQLiteScriptTokenize.CreateTableTokenize.Field oldField, SQLiteScriptTokenize.CreateTableTokenize.Field newField) {
            _old = oldField;
            _new = newField;
        }

        public SQLiteScriptTokenize.CreateTableTokenize.Field getOld() {
            return _old;
        }

        public SQLiteScriptTokenize.CreateTableTokenize.Field getNew() {
            return _new;
        }
    }

    /**
     * Compares types ignoring case and also treats some spellings as equal: TEXT with VARCHAR, a
     * type containing NUM with NUMERIC or DATETIME, and a type containing INT with INTEGER.
     * Example: 'varchar(20)' and 'TEXT' match, 'INT' and 'INTEGER' match, 'INT' and 'REAL' do not.
     * A null argument throws NullPointerException, so the caller skips null types first.
     */
    private boolean isSameType(String type1, String type2) {

        type1 = type1.toUpperCase(Locale.getDefault());
        type2 = type2.toUpperCase(Locale.getDefault());

        if (type1.equals(type2)) {
            return true;
        }

        if (type1.indexOf("TEXT") != -1 && type2.indexOf("VARCHAR") != -1) {
            return true;
        }

        if (type2.indexOf("TEXT") != -1 && type1.indexOf("VARCHAR") != -1) {
            return true;
        }

        if (type1.indexOf("NUM") != -1 && (type2.indexOf("NUMERIC") != -1 || type2.indexOf("DATETIME") != -1)) {
            return true;
        }

        if (type2.indexOf("NUM") != -1 && (type1.indexOf("NUMERIC") != -1 || type1.indexOf("DATETIME") != -1)) {
            return true;
        }

        if (type1.indexOf("INT") != -1 && type2.indexOf("INTEGER") != -1) {
            return true;
        }

        if (type2.indexOf("INT") != -1 && type1.indexOf("INTEGER") != -1) {
            return true;
        }

        return false;
    }

    /**
     * Decides whether a column's constraints changed in a way a rebuild may apply. Both blank
     * means no change, and a blank new value against a non-blank old one is a change. Otherwise
     * the new text must consist only of recognized items (COLLATE NOCASE/RTRIM/BINARY, DEFAULT
     * value, PRIMARY KEY, UNIQUE, NOT NULL, NULL) separated by single spaces; anything else is
     * logged and reported as no change.
     */
    private boolean isChangeConstraint(String oldConstraint, String newConstraint) {
        if (StringUtils.isBlank(oldConstraint) && StringUtils.isBlank(newConstraint)) {
            return false;
        }

        if (StringUtils.isBlank(newConstraint)) {
            return true;
        }

        if (StringUtils.equalsIgnoreCase(oldConstraint, newConstraint)) {
            return false;
        }

        // The pattern is case-sensitive, so only upper-case constraints are recognized. Example:
        // 'NOT NULL DEFAULT 0' rebuilds to the same text and counts as changed against 'NOT NULL',
        // while 'CHECK (X > 0)' rebuilds to an empty string and is refused.
        Pattern pattern = Pattern.compile("((COLLATE) (NOCASE|RTRIM|BINARY)|(DEFAULT) (\\w+|\\( ?\\w+ ?\\))|(PRIMARY KEY|UNIQUE|NOT NULL|NULL))");
        Matcher matcher = pattern.matcher(newConstraint);
        if (matcher.groupCount() == 0) {
            return false;
        }
        StringBuilder newConstraintValid = new StringBuilder();
        while (matcher.find()) {
            if (newConstraintValid.length() > 0) {
                newConstraintValid.append(" ");
            }
            newConstraintValid.append(matcher.group());
        }
        // Comparing the rebuilt text with the original, ignoring case, shows whether every part of
        // the constraint was recognized.
        boolean isValidNewConstraint = StringUtils.equalsIgnoreCase(newConstraint, newConstraintValid.toString());
        if (!isValidNewConstraint) {
            Sys.addLog(String.format(Locale.getDefault(), "Tabela com configuração não permitida ( %s )", newConstraint));
            return false;
        }
        return !StringUtils.equalsIgnoreCase(oldConstraint, newConstraint);
    }

    /**
     * Normalizes CREATE text so two scripts can be compared. A space is added after each comma,
     * whitespace runs become one space, spaces before commas and inside parentheses are removed,
     * and double quotes, brackets and semicolons are dropped before trimming. Example: 'CREATE
     * TABLE [T] ( A INT,B TEXT );' becomes 'CREATE TABLE T (A INT, B TEXT)'. If a step throws,
     * Util.trimScript and plain replacements are applied to the original text instead.
     */
    private String fixScript(String script) {
        String strRet = replaceAllTabSpaces(StringUtils.replace(script, ",", ", "));
        try {
            strRet = StringUtils.replaceEach(strRet, new String[]{" , ", " ,"}, new String[]{", ", ", "});
            strRet = StringUtils.replaceEach(strRet, new String[]{"( ", " )"}, new String[]{"(", ")"});
            strRet = StringUtils.remove(strRet, "\"");
            strRet = StringUtils.remove(strRet, "[");
            strRet = StringUtils.remove(strRet, "]");
            strRet = StringUtils.remove(strRet, ";");
            strRet = StringUtils.trim(strRet);
        } catch (Exception e) {
            strRet = script;
            strRet = Util.trimScript(strRet);
            strRet = strRet.replace(" , ", ", ");
            strRet = strRet.replace(" ,", ", ");
            strRet = strRet.replace("\"", "");
            strRet = strRet.replace("[", "");
            strRet = strRet.replace("]", "");
            strRet = strRet.replace(";", "");
        }
        return strRet;
    }

    private String replaceAllTabSpaces(String string) {
        return PATTERN_WHITESPACE.matcher(string).replaceAll(" ");
    }

    /**
     * Runs the index and field scripts without creating the table.
     */
    private boolean execScripts() {
        return execScripts(false);
    }

    /**
     * Runs in one Dta transaction: the CREATE script through Dta.UTIL when asked, then each SCRIPT
     * in list order. Type 'INDEX' goes to CreateIndex with its id and SQL, type 'FIELD' goes to
     * CreateField on this table, and other types are skipped. An exception ends the loop and is
     * logged, and the callback still returns true.
     */
    private boolean execScripts(final boolean bExecCreateTableScript) {
        return Dta.sqlRunAllWithTransact(new Dta.AfvTransaction() {
            @Override
            public boolean onTransaction() {
                try {
                    if (bExecCreateTableScript)
                        Dta.UTIL.CreateTable(_strTableName, _strSCRIPT_DB_CREATE);

                    if (_arrScripts != null) {
                        for (SCRIPT script : _arrScripts) {
                            if (script._strType.equals("INDEX"))
                                Dta.UTIL.CreateIndex(script._strId, script._strSql);
                            else if (script._strType.equals("FIELD"))
                                Dta.UTIL.CreateField(_strTableName, script._strId, script._strSql);
                        }
                    }
                } catch (Exception e) {
                    Sys.addLog(e);
                }
                return true;
            }
        });
    }

    /**
     * Migrates by comparing script text. If either script is blank, the table and extra scripts go
     * through execScripts(true); if both have the same length and the same upper-cased characters
     * once sorted, the table counts as unchanged and nothing runs. Otherwise both scripts are
     * tokenized and the differences drive three steps: drop removed columns, rebuild changed ones
     * and add new ones. The extra scripts run after that.
     */
    private void CreateTableOld() throws Exception {
        try {
            _strSCRIPT_DB_CREATE = fixScript(_strSCRIPT_DB_CREATE);
            String strOldScript = getCreateScriptOld(_strTableName);

            if (StringUtils.isAnyBlank(_strSCRIPT_DB_CREATE, strOldScript)) {
                execScripts(true);
                return;
            }

            // Armazenar cada caractere em um array pra ordenar.
            if (StringUtils.length(_strSCRIPT_DB_CREATE) == StringUtils.length(strOldScript)) {
                // Example: 'CREATE TABLE T (A INT, B TEXT)' and 'CREATE TABLE T (B TEXT, A INT)'
                // hold the same characters, so reordering columns alone never starts a migration.
                char[] newChars = _strSCRIPT_DB_CREATE.toUpperCase().toCharArray();
                Arrays.sort(newChars);

                char[] oldChars = strOldScript.toUpperCase().toCharArray();
                Arrays.sort(oldChars);

                if (Arrays.equals(newChars, oldChars)) {
                    return;
                }
            }

            // Tokenizing both scripts gives name-keyed maps for membership tests and ordered lists
            // for writing columns in declaration order.
            SQLiteScriptTokenize.CreateTableTokenize oldScript = new SQLiteScriptTokenize.CreateTableTokenize(strOldScript, _strTableName);
            SQLiteScriptTokenize.CreateTableTokenize newScript = new SQLiteScriptTokenize.CreateTableTokenize(_strSCRIPT_DB_CREATE, _strTableName);

            HashMap<String, SQLiteScriptTokenize.CreateTableTokenize.Field> mapOldFields = oldScript.getMappedFields();
            HashMap<String, SQLiteScriptTokenize.CreateTableTokenize.Field> mapNewFields = newScript.getMappedFields();

            ArrayList<SQLiteScriptTokenize.CreateTableTokenize.Field> arrOldFields = oldScript.getFields();
            ArrayList<SQLiteScriptTokenize.CreateTableTokenize.Field> arrNewFields = newScript.getFields();

            // When either script yields no fields nothing more runs, not even the extra scripts.
            if (arrOldFields != null && arrNewFields != null && arrOldFields.size() > 0 && arrNewFields.size() > 0) {
                // Campos Novos
                final ArrayList<SQLiteScriptTokenize.CreateTableTokenize.Field> arrToCreate = new ArrayList<SQLiteScriptTokenize.CreateTableTokenize.Field>();

                // Campos a Excluir
                final ArrayList<SQLiteScriptTokenize.CreateTableTokenize.Field> arrToExclude = new ArrayList<SQLiteScriptTokenize.CreateTableTokenize.Field>();

                // Campos a Alterar
                final ArrayList<ToChangeNameField> arrToChange = new ArrayList<ToChangeNameField>();

                // Verifica Campos a Excluir
                for (SQLiteScriptTokenize.CreateTableTokenize.Field oldField : arrOldFields) {
                    // A stored column missing from the new script is queued for removal.
                    if (mapNewFields.containsKey(oldField.getName()))
                        continue;
                    arrToExclude.add(oldField);
                }

                // Verifica Campos a Criar ou Alterar
                for (SQLiteScriptTokenize.CreateTableTokenize.Field newField : arrNewFields) {
                    // A field missing from the stored script is queued for creation; an existing
                    // one is queued for change when its type fails isSameType or its constraints
                    // pass isChangeConstraint. Columns with a null type on either side are left as
                    // they are.
                    if (!mapOldFields.containsKey(newField.getName())) {
                        arrToCreate.add(newField);
                    } else {
                        SQLiteScriptTokenize.CreateTableTokenize.Field oldField = mapOldFields.get(newField.getName());

                        if (oldField == null)
                            continue;

                        String strOldType = oldField.getType();
                        String strNewType = newField.getType();

                        if (strOldType == null || strNewType == null) {
                            continue;
                        }

                        if (!isSameType(strOldType, strNewType) || isChangeConstraint(oldField.getConstraints(), newField.getConstraints())) {
                            arrToChange.add(new ToChangeNameField(oldField, newField));
                            continue;
                        }
                    }
                }

                // The temporary name appends this instance's hashCode to the table name; both
                // rebuild steps use it, since each step renames the temporary table to the real
                // name.
                String strTmpTbl = _strTableName + "_TMP" + hashCode();

                // Recria a tabela apenas com os campos antigos que não serão excluídos
                if (arrToExclude != null && arrToExclude.size() > 0) {
                    // ##FIELDS## is later replaced by the parenthesized column list. Example:
                    // removing B from (A, B, C) gives 'INSERT INTO T_TMPn (A, C) SELECT A, C FROM
                    // T', and the CREATE keeps each remaining column's stored type and
                    // constraints.
                    StringBuffer strScriptInsert = new StringBuffer("INSERT INTO " + strTmpTbl + " ##FIELDS## SELECT ");
                    StringBuffer strScriptCreate = new StringBuffer("CREATE TABLE IF NOT EXISTS " + strTmpTbl + " (");
                    StringBuffer strFields = new StringBuffer("(");
                    int iNroItens = 0;

                    for (int i = 0; i < arrOldFields.size(); i++) {
                        SQLiteScriptTokenize.CreateTableTokenize.Field oldField = arrOldFields.get(i);
                        boolean bAdd = true;

                        // Names are compared ignoring case here, while the lists were built with
                        // exact map lookups.
                        for (SQLiteScriptTokenize.CreateTableTokenize.Field excludeField : arrToExclude) {
                            if (StringUtils.equalsIgnoreCase(excludeField.getName(), oldField.getName())) {
                                bAdd = false;
                            }
                        }
                        if (bAdd) {
                            strScriptInsert.append(iNroItens == 0 ? "" : ", ").append(oldField.getName());
                            strScriptCreate.append(iNroItens == 0 ? "" : ", ").append(oldField.getName()).append(" ").append(oldField.getType()).append(" ").append(oldField.getConstraints());
                            strFields.append(iNroItens == 0 ? "" : ", ").append(oldField.getName());
                            iNroItens++;
                        }
                    }

                    strFields.append(") ");
                    strScriptInsert.append(" FROM ").append(_strTableName);
                    strScriptCreate.append(")");

                    // Create, copy, drop and rename run as one transaction, and this step finishes
                    // before the change step reads the table again.
                    execAllScripts(strScriptCreate.toString(), strScriptInsert.toString().replace("##FIELDS##", strFields), strTmpTbl, _strTableName);
                }

                // Recria a tabela com os campos alterados (exceto os campos novos)
                if (arrToChange != null && arrToChange.size() > 0) {

                    // The second rebuild follows the new field order and skips the fields still to
                    // be added, so the table it reads must already hold every other new column.
                    StringBuffer strScriptInsert = new StringBuffer("INSERT INTO " + strTmpTbl + " ##FIELDS## SELECT ");
                    StringBuffer strScriptCreate = new StringBuffer("CREATE TABLE IF NOT EXISTS " + strTmpTbl + " (");
                    StringBuffer strFields = new StringBuffer("(");
                    int iNroItens = 0;

                    for (int i = 0; i < arrNewFields.size(); i++) {

                        SQLiteScriptTokenize.CreateTableTokenize.Field newField = arrNewFields.get(i);

                        // arrToCreate holds the same objects taken from arrNewFields, so this
                        // check finds them.
                        if (!arrToCreate.contains(newField)) {

                            String strAs = null;
                            String strType = null;
                            String strConst = null;

                            // For a changed column the new definition's type and constraints go
                            // into the CREATE, and the select aliases the column to its new name,
                            // e.g. 'QTD AS QTD'.
                            for (ToChangeNameField changeNameField : arrToChange) {
                                if (StringUtils.equalsIgnoreCase(changeNameField.getOld().getName(), newField.getName())) {
                                    strAs = changeNameField.getNew().getName();
                                    strType = changeNameField.getNew().getType();
                                    strConst = changeNameField.getNew().getConstraints();
                                }
                            }

                            strScriptInsert.append(iNroItens == 0 ? "" : ", ").append(newField.getName()).append(strAs != null ? " AS " + strAs : "");
                            strScriptCreate.append(iNroItens == 0 ? "" : ", ").append(strAs == null ? newField.getName() : strAs).append(" ").append(strType == null ? newField.getType() : strType).append(" ").append(strConst == null ? newField.getConstraints() : strConst);
                            strFields.append(iNroItens == 0 ? "" : ", ").append(strAs != null ? strAs : newField.getName());
                            iNroItens++;
                        }
                    }

                    strFields.append(") ");
                    strScriptInsert.append(" FROM ").append(_strTableName);
                    strScriptCreate.append(")");

                    execAllScripts(strScriptCreate.toString(), strScriptInsert.toString().replace("##FIELDS##", strFields), strTmpTbl, _strTableName);
                }

                // Cria campos novos
                if (arrToCreate != null && arrToCreate.size() > 0) {
                    // Adds each new column with ALTER TABLE ... ADD COLUMN using the tokenized
                    // field's script, inside one transaction; an exception stops the remaining
                    // columns, is logged, and the callback still reports success.
                    Dta.sqlRunAllWithTransact(new Dta.AfvTransaction() {
                        @Override
                        public boolean onTransaction() {
                            try {
                                if (arrToCreate != null) {
                                    for (SQLiteScriptTokenize.CreateTableTokenize.Field filed : arrToCreate) {
                                        Dta.sqlRun(new StringBuffer().append("ALTER TABLE ").append(_strTableName).append(" ADD COLUMN ").append(filed.getScript()).toString());
                                    }
                                }
                            } catch (Exception e) {
                                Sys.addLog(e);
                            }
                            return true;
                        }
                    });
                }

                // Executa os scripts de índices e campos.
                execScripts();

            } // if
        } catch (Exception ex) {
            Sys.addLog(ex);
            throw new Exception(ex);
        }
    }

    /**
     * Rebuilds a table through a temporary one in a single transaction: create, copy, drop the
     * original, rename. The && chain stops at the first statement Dta.sqlRun reports as failed;
     * the temporary table is then dropped in a separate transaction and the result of that drop is
     * returned. The last parameter hides the instance field with the same name.
     */
    private boolean execAllScripts(final String strScriptCreate, final String strScriptInsert, final String strTmpTbl, final String _strTableName) {
        boolean result = Dta.sqlRunAllWithTransact(new Dta.AfvTransaction() {
            @Override
            public boolean onTransaction() {
                boolean isSucess = true;
                isSucess = isSucess && Dta.sqlRun(strScriptCreate);
                isSucess = isSucess && Dta.sqlRun(strScriptInsert);
                isSucess = isSucess && Dta.sqlRun("DROP TABLE IF EXISTS " + _strTableName);
                isSucess = isSucess && Dta.sqlRun("ALTER TABLE " + strTmpTbl + " RENAME TO " + _strTableName);

                return isSucess;
            }
        });

        if (!result) {
            result = Dta.sqlRunWithTransact("DROP TABLE IF EXISTS " + strTmpTbl);
        }

        return result;
    }

    /**
     * Builds 'SELECT fields FROM table condition' and runs it through Dta.sqlExec, so condition
     * must carry its own WHERE or ORDER BY keyword. Example: select("A, B", "WHERE X = 1", "T")
     * runs 'SELECT A, B FROM T WHERE X = 1'.
     */
    public static Cursor select(String fields, String condition, String tableName) {
        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("SELECT ");
        sbQuery.append(fields);
        sbQuery.append(" FROM ");
        sbQuery.append(tableName);
        sbQuery.append(" ");
        sbQuery.append(condition);

        return Dta.sqlExec(sbQuery.toString());
    }

    /**
     * Extra statement run by execScripts: a type of 'INDEX' or 'FIELD', an id passed on as the
     * index or column name, and its SQL.
     */
    public static class SCRIPT {

        String _strType;
        String _strId;
        String _strSql;

        public SCRIPT(String type, String id, String sql) {
            _strType = type;
            _strId = id;
            _strSql = sql;
        }
    }

    /**
     * Counts lines by skipping every character and reading the count of line terminators, plus one
     * for the last line. Example: 'a\nb\n' has two terminators and gives 3, while an empty or
     * unreadable file gives 0. The count only sizes the progress bar.
     */
    private int getTotalLinhasNoArquivo(File file) {
        LineNumberReader lnr = null;
        int iTotal = 0;

        try {
            lnr = new LineNumberReader(new FileReader(file));
            if ((lnr != null) && (lnr.skip(Long.MAX_VALUE) > 0)) {
                iTotal = lnr.getLineNumber() + 1;
            }

        } catch (Exception ex) {
            Sys.addLog(ex);
        } finally {
            if (lnr != null) {
                try {
                    lnr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return iTotal;
    }

    /**
     * Lists the files matching the mask and sorts them so names ending in TXT come first, each
     * group ordered by upper-cased name. Example: B.TXT, A.UPD and A.TXT come out as A.TXT, B.TXT,
     * A.UPD, so full loads run before updates. A null mask, an unreadable directory or an error
     * gives null.
     */
    private File[] getArrayFilesToImport(String dirToImport, final String strFileMask) {

        if (strFileMask == null) {
            return null;
        }
        try {
            File[] fFiles = new File(dirToImport).listFiles(new Util.FileFilter(strFileMask));
            if (fFiles != null) {
                Arrays.sort(fFiles, new Comparator<File>() {

                    @Override
                    public int compare(File lhs, File rhs) {
                        String strN1 = lhs.getName().toUpperCase(Locale.getDefault());
                        String strN2 = rhs.getName().toUpperCase(Locale.getDefault());

                        return (strN1.endsWith("TXT") ? (strN2.endsWith("TXT") ? strN1.compareTo(strN2) : -1) : (strN2.endsWith("TXT") ? 1 : strN1.compareTo(strN2)));
                    }
                });
            }
            return fFiles;

        } catch (Exception ex) {
            Sys.addLog(ex);
            return null;
        }
    }

    /**
     * Imports with the line-by-line reader.
     */
    public void Import() {
        Import(false);
    }

    /**
     * Entry point of the import. It stops when there are no fields or no matching files, sets
     * progress to zero, commits any open transaction and starts a new one, then loads the files in
     * sorted order. A TXT file is a full load, so the delete script runs first; other files update
     * existing rows. Errors are logged, and the last transaction is committed in finally even
     * after a failure.
     */
    public void Import(boolean isUsingFastImport) {

        if (_arrFields == null || (_arrFields != null && _arrFields.size() <= 0)) {
            return;
        }

        AfvImportDlgCommInterface importDialogUI = AfvImportMgr.getImportDialogInterface();

        File[] fFiles = getArrayFilesToImport(Sys._strDIR_DADOS, _strFileMask);
        if ((fFiles == null) || (fFiles != null && fFiles.length <= 0)) {
            return;
        }

        /** atribuir o progresso inicial como zero **/
        if (importDialogUI != null) {
            importDialogUI.setProgress(0);
        }

        try {
            // The row counter starts at 1 and is passed by value, so each file counts its rows
            // from 1 again and commits at its own 15000th row.
            int iAtualizadas = 1;

            // A failed commit or begin stops the import before any file is read.
            if (!closeTransactCommitAndReopen()) {
                return;
            }

            String currentFileName;
            long totalLinhas;
            boolean isUpdateFile;
            // These builders are reused across files, and the fast import clears them before use.
            StringBuilder sbReadBlock = new StringBuilder();
            StringBuilder sbInsertSql = new StringBuilder();
            StringBuilder sbInsertAux = new StringBuilder();

            // An exception that escapes one file's import ends this loop, so the remaining files
            // are not read in this run.
            for (File f : fFiles) {

                currentFileName = (f != null && f.getName() != null ? f.getName() : "");
                totalLinhas = getTotalLinhasNoArquivo(f);
                // Any name not ending in TXT is treated as an update file.
                isUpdateFile = !currentFileName.toUpperCase(Locale.getDefault()).endsWith("TXT");

                if (!isUpdateFile) {
                    // A failed delete is only logged, and the file is still loaded on top of the
                    // existing rows.
                    if (!Dta.sqlRunWithTransact(_strSCRIPT_DB_DELETE)) {
                        Sys.addLog(new Exception("Erro ao executar a script: " + _strSCRIPT_DB_DELETE));
                    }
                }

                if (importDialogUI != null) {
                    // The line count, cast to int, becomes the progress maximum.
                    importDialogUI.setMaxProgress((int) totalLinhas);
                }

                if (!isUsingFastImport) {
                    normalImport(f, isUpdateFile, iAtualizadas, importDialogUI);
                } else {
                    fasterImport(f, isUpdateFile, iAtualizadas, sbInsertSql, sbInsertAux, sbReadBlock, importDialogUI, totalLinhas);
                }
            }
        } catch (RuntimeException ex) {
            Sys.addLog(ex);
        } catch (Exception ex) {
            Sys.addLog(ex);
        } finally {
            closeTransactCommit();
        }
    }

    /**
     * Fast path. It maps the file read-only, decodes blocks of up to 16 KiB cut at the last line
     * feed, and writes each non-blank line with one prepared INSERT OR REPLACE whose placeholders
     * follow _arrFields. A row that conflicts with an existing key replaces that row whatever the
     * file type. A failed line or block is logged and the loop moves on; the file is deleted at
     * the end.
     */
    private void fasterImport(File currentFile, boolean isUpdateFile, int qtdeLinhasAtualizadas, StringBuilder sbInsertSql, StringBuilder sbInsertAux, StringBuilder sbReadBlock, AfvImportDlgCommInterface importDialogUI, long totalLinhas) throws IOException {
        SQLiteStatement sqliteStatment;
        boolean isExisteCamposDeImportacao = (_arrFields != null && _arrFields.size() > 0);
        if (isExisteCamposDeImportacao) {
            if (sbInsertSql.length() > 0) {
                sbInsertSql.delete(0, sbInsertSql.length());
            }
            if (sbInsertAux.length() > 0) {
                sbInsertAux.delete(0, sbInsertAux.length());
            }
            for (FIELD field_i : _arrFields) {
                if (sbInsertSql.length() > 0) {
                    sbInsertSql.append(",");
                }

                if (sbInsertAux.length() > 0) {
                    sbInsertAux.append(",");
                }
                sbInsertSql.append(field_i._strField);
                sbInsertAux.append("?");
            }
            // Example: fields ID and NOME on table T give 'INSERT OR REPLACE INTO T(ID,NOME)
            // VALUES (?,?)'.
            sbInsertSql.insert(0, "INSERT OR REPLACE INTO " + _strTableName + "(");
            sbInsertSql.append(") VALUES (");
            sbInsertSql.append(sbInsertAux);
            sbInsertSql.append(")");

            int progressLines = 1;

            FileChannel fileChannel = null;
            RandomAccessFile fileInputStream = null;
            sqliteStatment = null;

            MappedByteBuffer mappedByteBuffer = null;
            try {
                sqliteStatment = Dta.newSqlStatement(sbInsertSql.toString());
                fileInputStream = new RandomAccessFile(currentFile, "rw");
                fileChannel = fileInputStream.getChannel();
                mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());

                Charset charSetDef = null;

                int bytesParaLer = 0;
                byte[] barray = new byte[SIZE_TO_BYTE_ARRAY];
                boolean isLeuTodoArquivo = false;
                while (mappedByteBuffer != null && mappedByteBuffer.hasRemaining()) {
                    try {
                        // The last block is taken whole; every earlier block is trimmed so that no
                        // line is split between two reads.
                        isLeuTodoArquivo = (mappedByteBuffer.remaining() <= SIZE_TO_BYTE_ARRAY);
                        bytesParaLer = Math.min(mappedByteBuffer.remaining(), SIZE_TO_BYTE_ARRAY);
                        mappedByteBuffer.get(barray, 0, bytesParaLer);

                        sbReadBlock.delete(0, sbReadBlock.length());
                        if (!isLeuTodoArquivo) {
                            // recua até a última quebra de linha para não cortar uma linha ao meio
                            int posicaoJaLida = 0;
                            // Scans back for the last line feed; posicaoJaLida counts the bytes
                            // after it, and the buffer moves back by that many so they are read
                            // again. Example: 16384 bytes with the last line feed at index 16000
                            // give bytes 0 to 15999 as text and a rewind of 383, so the next read
                            // starts at byte 16001 of this block.
                            for (int i = bytesParaLer - 1; i > -1; --i) {
                                if (barray[i] == (byte) 0x0A) {
                                    mappedByteBuffer.position(mappedByteBuffer.position() - posicaoJaLida);
                                    byte[] copyOf = Arrays.copyOf(barray, i);

                                    // Charset detection looks only at this block's bytes.
                                    if (charSetDef == null) {
                                        charSetDef = discoverCharSetFromBytes(copyOf);
                                    }

                                    String str = new String(copyOf, charSetDef);
                                    sbReadBlock.append(str);
                                    break;
                                }
                                ++posicaoJaLida;
                            }
                        } else {
                            if (charSetDef == null) {
                                charSetDef = discoverCharSetFromBytes(Arrays.copyOf(barray, bytesParaLer));
                            }
                            sbReadBlock.append(new String(Arrays.copyOf(barray, bytesParaLer), charSetDef));
                        }

                        if (sbReadBlock.length() > 0) {
                            // Resetting the charset makes the next block detect its own encoding.
                            charSetDef = null;

                            // The block ends at a line boundary, so splitting on line feeds gives
                            // whole lines; the line feed at the cut is not part of the text.
                            String[] linhas = PATTERN_NEW_LINE.split(sbReadBlock);
                            sbReadBlock.delete(0, sbReadBlock.length());

                            for (int iPosLinha = 0; iPosLinha < linhas.length; ++iPosLinha) {
                                try {
                                    String linhaPosicionada = StringUtils.trim(linhas[iPosLinha]);
                                    String[] strVetValues = PATTERN_PIPE.split(linhaPosicionada);
                                    // A line that is blank or holds only separators splits into
                                    // nothing usable and is skipped without counting.
                                    if (strVetValues != null && (strVetValues.length > 1 || (strVetValues.length == 1 && strVetValues[0].trim().length() > 0))) {

                                        /* começa a montagem e sql especialista */
                                        int j = 0;
                                        // j walks the fields and the values together; a missing
                                        // value, such as the third column of '1|abc', reads as an
                                        // empty string.
                                        for (FIELD field : _arrFields) {
                                            String strValue = ((j < strVetValues.length && strVetValues[j] != null) ? (strVetValues[j]).trim() : "");

                                            boolean isBase64 = strValue.startsWith(BASE64_TAG);
                                            try {
                                                // A tag with nothing after it stays as literal text;
                                                // a decode error is logged and the tagged text is
                                                // kept as the value.
                                                if (isBase64 && strValue.length() > BASE64_TAG.length()) {
                                                    strValue = new String(Base64.decode(strValue.substring(BASE64_TAG.length()), Base64.DEFAULT), "utf-8");
                                                }
                                            } catch (Exception ex) {
                                                Sys.addLog(ex);
                                            }

                                            try {
                                                boolean isGzip = strValue.startsWith(GZIP_TAG);
                                                // Runs after the Base64 step, so the gzip tag is
                                                // checked on the raw value or on decoded text; below
                                                // API 19 the tagged text is kept.
                                                if (isGzip && strValue.length() > GZIP_TAG.length() && Build.VERSION.SDK_INT >= 19) {
                                                    strValue = GzipUtil.unzip(Base64.decode(strValue.substring(GZIP_TAG.length()).getBytes(), Base64.DEFAULT));
                                                }
                                            } catch (Exception ex) {
                                                Sys.addLog(ex);
                                            }

                                            boolean isNumberField = field._strType.equalsIgnoreCase("Number");
                                            boolean isDateField = field._strType.equalsIgnoreCase("Date");
                                            boolean isTextField = (field._strType.equalsIgnoreCase("String"));

                                            if (isNumberField) {
                                                // Decimal commas become points, e.g. '12,50' turns
                                                // into '12.50' before matching and parsing.
                                                strValue = strValue.replace(',', '.');
                                            }

                                            /**
                                             * <p>
                                             * valida se existe valor da nos campos importados ou default.
                                             */
                                            boolean isValidValue = !(strValue.length() <= 0);
                                            // A null default means the field has no default, which
                                            // is not the same as an empty-string default.
                                            boolean isNullDefaultValue = (field._strDefValue == null);

                                            /**
                                             * se for um campo requerido em B64 e o valor não for B64 setar valor null protegendo o campo de ser alterado manualmente.
                                             */
                                            boolean isFieldRequiredInvalid = (!isBase64 && (field._isBase64 || AfvB64Files.getInstance(Sys._strDIR_DADOS).isFieldRequiredInBase64(_strTableName, field._strField)));
                                            // Value choice: an empty value with a default takes
                                            // the default, e.g. a blank QTD with default '0' gives
                                            // '0'. A present value is used as it is, with dates
                                            // converted by Util.strToSQLiteDateFormat using the
                                            // field's format; an empty value with no default gives
                                            // null.
                                            String stringValue = (!isNullDefaultValue && !isValidValue) ? field._strDefValue : (isValidValue ? (isDateField ? Util.strToSQLiteDateFormat(field._strFormat, strValue) : strValue) : null);

                                            // A value that should have arrived Base64-tagged but
                                            // did not, because the field is flagged or listed in
                                            // the Base64 file for this table, is dropped and
                                            // logged, and the column is bound as if empty.
                                            if (stringValue != null && !isFieldRequiredInvalid) {
                                                if (isTextField || isDateField) {
                                                    sqliteStatment.bindString(j + 1, stringValue);
                                                } else if (isNumberField) {
                                                    // Whole integers bind as long and other values as
                                                    // double, e.g. '42' gives 42L and '12.50' gives 12.5
                                                    // through Util.parseDouble.
                                                    Matcher matcher = PATTERN_INTEGER.matcher(stringValue);
                                                    if (matcher != null && matcher.find()) {
                                                        sqliteStatment.bindLong(j + 1, Util.parseLong(stringValue));
                                                    } else {
                                                        sqliteStatment.bindDouble(j + 1, Util.parseDouble(stringValue));
                                                    }
                                                }
                                            } else {
                                                if (stringValue != null && isFieldRequiredInvalid) {
                                                    Sys.addLog("Alteração manual de valor detectada.\n" +
                                                            "Campo com Codificação: " + field._strField + "\n" +
                                                            "Valor presente na Carga de Dados: " + strValue + "" +
                                                            "Alterado Para ==> NULO !");
                                                }

                                                // Key columns get an empty string instead of null so
                                                // the row still has a key value; other columns bind
                                                // null.
                                                if (field.isPK()) {
                                                    sqliteStatment.bindString(j + 1, "");
                                                } else {
                                                    sqliteStatment.bindNull(j + 1);
                                                }
                                            }
                                            ++j;
                                        }
                                        // Bindings are cleared after each row, so a column this
                                        // line does not bind cannot keep the previous line's
                                        // value.
                                        sqliteStatment.execute();
                                        sqliteStatment.clearBindings();

                                        // The check runs before the increment, and with the
                                        // counter starting at 1 the first commit follows the
                                        // 15000th row of the file.
                                        if ((qtdeLinhasAtualizadas % LIMIT_MAX_REGISTROS) == 0) {
                                            closeTransactCommitAndReopen();
                                        }

                                        /** soma mais um registo atualizado. */
                                        ++qtdeLinhasAtualizadas;

                                        /** verifica o progresso da importação do arquivo. **/
                                        long divisor = totalLinhas / 5L;
                                        if (importDialogUI != null) {
                                            if (((progressLines % (divisor == 0 ? 1L : divisor)) == 0) || progressLines == totalLinhas) {
                                                importDialogUI.setProgress(progressLines);
                                            }
                                        }
                                        ++progressLines;
                                    }
                                } catch (Exception es) {
                                    Sys.addLog(es);
                                }
                            }
                        }
                    } catch (Exception es) {
                        Sys.addLog(es);
                    }
                }
            } catch (Exception ex) {
                Sys.addLog(ex);
            } finally {
                // The statement, mapping, channel and file are released before the file is
                // deleted.
                if (sqliteStatment != null) {
                    sqliteStatment.close();
                }
                if (mappedByteBuffer != null) {
                    mappedByteBuffer.clear();
                }
                if (fileChannel != null) {
                    fileChannel.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
            // If deletion fails, the file is marked for deletion at VM exit instead.
            if (currentFile.exists()) {
                if (!currentFile.delete()) {
                    currentFile.deleteOnExit();
                }
            }
        }
    }

    /**
     * Line-by-line path. It reads the file with the detected charset, builds ContentValues for
     * each non-blank line and, for update files, a WHERE condition from the key fields. Update
     * rows try Dta.update first and insert when no row changed; full-load rows are inserted
     * directly. A failed row goes to the error file when logging is on, and the file is deleted at
     * the end.
     */
    private void normalImport(File currentFile, boolean isUpdateFile, int qtdeLinhasAtualizadas, AfvImportDlgCommInterface importDialogUI) throws IOException {
        final boolean isExisteCamposDeImportacao = (_arrFields != null && _arrFields.size() > 0);
        if (isExisteCamposDeImportacao) {
            String linhaPosicionada = "";

            FileWriter fileImportError = null;
            BufferedReader fDataFile = null;

            try {
                // The charset comes from a sample at the start of the file and is then used to
                // decode the whole file.
                Charset charset = discoverCharSetFromFile(currentFile);
                fDataFile = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile), charset));

                String[] strVetValues;
                int progressLines = 1;
                boolean bIsUpdateAux, isBase64, isGzip;
                boolean isNumberField, isDateField, isNullDefaultValue, isValidValue, isFieldRequiredInvalid;
                String strValue, valorDefault, stringValue;

                ContentValues contentValues = new ContentValues();
                StringBuffer sbUpdateCondition = new StringBuffer();
                while ((linhaPosicionada = fDataFile.readLine()) != null) {
                    try {
                        strVetValues = PATTERN_PIPE.split(StringUtils.trim(linhaPosicionada));

                        if (strVetValues == null || (strVetValues != null && !(strVetValues.length > 1 || (strVetValues.length == 1 && strVetValues[0].trim().length() > 0)))) {
                            continue;
                        }

                        contentValues.clear();
                        sbUpdateCondition.delete(0, sbUpdateCondition.length());

                        int j = 0;
                        // Each line starts as an update when the file is an update file, and falls
                        // back to a plain insert when a key value comes out empty.
                        bIsUpdateAux = isUpdateFile;
                        for (FIELD field : _arrFields) {

                            strValue = ((j < strVetValues.length && strVetValues[j] != null) ? strVetValues[j].trim() : "");
                            isBase64 = strValue.startsWith(BASE64_TAG);
                            try {
                                if (isBase64) {
                                    if (strValue.length() > BASE64_TAG.length()) {
                                        strValue = new String(Base64.decode(strValue.substring(BASE64_TAG.length()), Base64.DEFAULT), "utf-8");
                                    }
                                }
                            } catch (Exception ex) {
                                Sys.addLog(ex);
                            }

                            try {
                                isGzip = strValue.startsWith(GZIP_TAG);
                                if (isGzip && strValue.length() > GZIP_TAG.length() && Build.VERSION.SDK_INT >= 19) {
                                    strValue = GzipUtil.unzip(Base64.decode(strValue.substring(GZIP_TAG.length()).getBytes(), Base64.DEFAULT));
                                }
                            } catch (Exception ex) {
                                Sys.addLog(ex);
                            }

                            if (field._strType.equalsIgnoreCase("Number")) {
                                strValue = strValue.replace(',', '.');
                            }

                            /* Verifica se houve a carga de valor para o campo */
                            isValidValue = !(strValue.length() <= 0);
                            isNumberField = field._strType.equalsIgnoreCase("Number");
                            isDateField = field._strType.equalsIgnoreCase("Date");
                            isNullDefaultValue = (field._strDefValue == null);

                            /**
                             * se for um campo requerido em B64 e o valor não for B64 setar valor null protegendo o campo de ser alterado manualmente.
                             */
                            isFieldRequiredInvalid = (!isBase64 && (field._isBase64 || AfvB64Files.getInstance(Sys._strDIR_DADOS).isFieldRequiredInBase64(_strTableName, field._strField)));
                            stringValue = (!isNullDefaultValue && !isValidValue) ? field._strDefValue : (isValidValue ? (isDateField ? Util.strToSQLiteDateFormat(field._strFormat, strValue) : strValue) : null);

                            if (stringValue != null && !isFieldRequiredInvalid) {
                                // ContentValues receives the text form, so numbers and dates are
                                // stored as strings and the column's affinity in SQLite decides
                                // the stored type.
                                contentValues.put(field._strField, stringValue);
                            } else {
                                if (stringValue != null && isFieldRequiredInvalid) {
                                    Sys.addLog("Alteração manual de valor detectada.\n" +
                                            "Campo com Codificação: " + field._strField + "\n" +
                                            "Valor presente na Carga de Dados: " + strValue + "" +
                                            "Alterado Para ==> NULO !");
                                }
                                contentValues.putNull(field._strField);
                            }

                            // Key fields build the update condition. Example: a numeric key COD
                            // with '12' gives 'COD = 12', a text key gives the value quoted by
                            // Util.aspas, and a date key gives 'DATETIME(DT) = DATETIME(value)';
                            // several keys are joined with AND.
                            if (bIsUpdateAux && field.isPK()) {
                                if (isValidValue && stringValue != null) {
                                    if (stringValue.length() > 0) {
                                        if (!isNumberField || !PATTERN_NUMBER.matcher(stringValue).matches()) {
                                            stringValue = Util.aspas(stringValue);
                                        }
                                        sbUpdateCondition.append((sbUpdateCondition.length() == 0 ? "" : " AND ") + formatIfDateField(isDateField, field._strField) + " = " + formatIfDateField(isDateField, stringValue));
                                    } else {
                                        bIsUpdateAux = false;
                                    }
                                } else {
                                    // A key with no usable value matches IFNULL(col, '') against
                                    // its default, quoted unless the field is numeric, or against
                                    // a quoted empty string when there is no default.
                                    valorDefault = (isNullDefaultValue ? Util.aspas("") : (isNumberField ? field._strDefValue : Util.aspas(field._strDefValue)));
                                    sbUpdateCondition.append((sbUpdateCondition.length() == 0 ? "" : " AND ") + " IFNULL(" + formatIfDateField(isDateField, field._strField) + ", '')  = " + formatIfDateField(isDateField, valorDefault));
                                }
                            }
                            ++j;
                        }

                        boolean isSucess = true;
                        if (bIsUpdateAux && sbUpdateCondition.length() != 0) {
                            // Update first; when no row is touched the same values are inserted,
                            // so an update file can also add rows.
                            isSucess = (Dta.update(_strTableName, contentValues, sbUpdateCondition.toString(), false) > 0 || Dta.insert(_strTableName, contentValues, false)) && isSucess;
                        } else {
                            isSucess = Dta.insert(_strTableName, contentValues, false) && isSucess;
                        }

                        // The counter grows only for successful rows or when error logging is off,
                        // so failed rows do not move the next commit closer.
                        if ((qtdeLinhasAtualizadas % LIMIT_MAX_REGISTROS == 0)) {
                            closeTransactCommitAndReopen();
                        }

                        if (!isSucess && isGenerateLogFileOnImport()) {
                            // The error writer is created at the first failure, reused for the
                            // rest of the file and closed in finally.
                            fileImportError = writeErrorLineInFile(fileImportError, _strTableName, linhaPosicionada);
                        } else {
                            /** soma mais um registo atualizado. */
                            ++qtdeLinhasAtualizadas;
                        }

                        if (importDialogUI != null) {
                            importDialogUI.setProgress(progressLines);
                        }
                        ++progressLines;

                    } catch (Exception es) {
                        Sys.addLog(es);
                    }
                }

            } catch (Exception ex) {
                Sys.addLog(ex);
            } finally {
                try {
                    if (fileImportError != null) {
                        fileImportError.flush();
                        fileImportError.close();
                    }
                } catch (Exception ex) {
                    Sys.addLog(ex);
                } finally {
                    // The data file is closed and then deleted even when reading stopped part way.
                    if (fDataFile != null) {
                        fDataFile.close();
                    }
                    if (currentFile.exists()) {
                        if (!currentFile.delete()) {
                            currentFile.deleteOnExit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Null input falls back to the platform default charset.
     */
    private Charset discoverCharSetFromBytes(byte[] bytes) {
        if (bytes == null) {
            return Charset.defaultCharset();
        }
        return discoverCharSetFromByteBuffer(ByteBuffer.wrap(bytes));
    }

    /**
     * Tries UTF-8, then ISO-8859-1, then windows-1252, and returns the first whose decoder accepts
     * the bytes; if all fail or another error occurs, the platform default is returned. The
     * decoders are static and reused on every call.
     */
    private Charset discoverCharSetFromByteBuffer(ByteBuffer byteBuffer) {
        if (byteBuffer == null) {
            return Charset.defaultCharset();
        }
        try {
            try {
                _charset_UTF8.decode(byteBuffer);
                return _charset_UTF8.charset();
            } catch (CharacterCodingException e) {
                try {
                    _charset_ISO8859_1.decode(byteBuffer);
                    return _charset_ISO8859_1.charset();
                } catch (CharacterCodingException e1) {
                    _charset_Windows1252.decode(byteBuffer);
                    return _charset_Windows1252.charset();
                }
            }
        } catch (Exception ex) {
            Sys.addLog(ex);
        }
        return Charset.defaultCharset();
    }

    /**
     * Samples at most the first 65535 bytes through a read-only mapping and detects the charset
     * from them; an empty or missing file, or any error, gives the platform default.
     */
    private Charset discoverCharSetFromFile(File currentFile) {
        long sizeOfFile = currentFile.exists() ? currentFile.length() : 0;
        if (sizeOfFile == 0) {
            return Charset.defaultCharset();
        }

        RandomAccessFile randomAccessFile = null;
        FileChannel fileChannel = null;
        ByteBuffer byteBuffer = null;
        try {
            long maxBytesToRead = Math.min(sizeOfFile, 65535);
            randomAccessFile = new RandomAccessFile(currentFile, "r");
            fileChannel = randomAccessFile.getChannel();
            byteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, maxBytesToRead);
            // Amostra cortada no meio do arquivo: recua ao início do último caractere UTF-8, para não partí-lo ao meio.
            int fim = (int) maxBytesToRead;
            while (sizeOfFile > maxBytesToRead && fim > maxBytesToRead - 3 && (byteBuffer.get(fim - 1) & 0xC0) == 0x80) --fim;
            // Example: a sample cut inside a three-byte character ending in 0xE2 0x82 backs over
            // 0x82, a continuation byte, then drops 0xE2, a lead byte, so the sample ends before
            // that character. A file that fits in the sample is not trimmed.
            if (sizeOfFile > maxBytesToRead && (byteBuffer.get(fim - 1) & 0xC0) == 0xC0) --fim;
            byteBuffer.limit(fim);
            return discoverCharSetFromByteBuffer(byteBuffer);
        } catch (Exception ex) {
            Sys.addLog(ex);
        } finally {
            try {
                if (byteBuffer != null) {
                    byteBuffer.clear();
                }
                if (fileChannel != null) {
                    fileChannel.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (Exception e) {
                Sys.addLog(e);
            }
        }
        return Charset.defaultCharset();
    }

    /**
     * Wraps a column name or value in SQLite's DATETIME(), e.g. 'DATETIME(DT)', so both sides of a
     * date key are normalized by DATETIME before comparison; non-date input is returned as it is.
     */
    private String formatIfDateField(boolean isDateField, String field) {
        return String.format("%s%s%s", isDateField ? "DATETIME(" : "", field, isDateField ? ")" : "");
    }

    /**
     * Commits and then opens a new transaction; it returns false when the commit or the begin
     * fails, and a failed commit skips the begin.
     */
    private boolean closeTransactCommitAndReopen() {
        return closeTransactCommit() && Dta.beginTransact();
    }

    /**
     * Marks an open transaction successful and ends it, returning the result of Dta.endTransact;
     * with no transaction open it does nothing and returns true.
     */
    private boolean closeTransactCommit() {
        boolean inTransact = Dta.inTransact();
        if (inTransact) {
            Dta.setTransactSucess();
        }
        return (inTransact && Dta.endTransact()) || (!inTransact);
    }

    /**
     * Creates the error file on the first call: it makes the directory, opens <dir>/<name>.TXT for
     * overwriting and writes a header with the current date and time as dd/MM/yyyy HH:mm:ss. Each
     * call then writes the line followed by CRLF, skipping empty lines. The writer is returned so
     * the next call can reuse it, and it stays null if creation failed.
     */
    private FileWriter writeErrorLineInFile(FileWriter fDataError, String nomeArquivo, String linhaArquivo) {
        try {
            if ((fDataError == null) && FileSystem.createDirRecursivety(getDiretorioNaoImportados())) {
                File file = new File(getDiretorioNaoImportados().concat(File.separator), nomeArquivo.concat(".TXT"));
                Calendar gc = Calendar.getInstance();

                if ((file.exists() && file.isFile()) || file.createNewFile()) {
                    fDataError = new FileWriter(file, false);
                    fDataError.write(String.format("# Erro na Importação ocorrido em %02d/%02d/%d as %02d:%02d:%02d", gc.get(Calendar.DAY_OF_MONTH), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.YEAR), gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND)) + " #\r\n\r\n");
                }
            }
            if ((fDataError != null) && linhaArquivo != null) {
                if (linhaArquivo.length() > 0) {
                    fDataError.write(linhaArquivo);
                    fDataError.write("\r\n");
                }
            }
        } catch (Exception ex) {
            Sys.addLog(ex);
        }
        return fDataError;
    }

    /**
     * The 'nao_importados' directory under Sys.getDiretorioSD(); doubled slashes and backslashes
     * become the platform separator, e.g. '/sd//nao_importados/' becomes '/sd/nao_importados/'.
     */
    private String getDiretorioNaoImportados() {
        return (Sys.getDiretorioSD() + File.separator + "nao_importados" + File.separator).replace("//", File.separator).replace("\\", File.separator);
    }

    public String getTableName() {
        return _strTableName;
    }

    private static class FieldEx implements AcaFieldEx {

        private final String _name;
        private final Type _type;
        private final boolean _pk;
        private final boolean _notNull;
        private final String _defaultValue;

        public FieldEx(String name, Type type, String defaultValue, boolean notNull, boolean pk) {
            _name = name;
            _type = type;
            _defaultValue = defaultValue;
            _notNull = notNull;
            _pk = pk;
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public Type getType() {
            return _type;
        }

        @Override
        public boolean isPk() {
            return _pk;
        }

        @Override
        public boolean isNotNull() {
            return _notNull;
        }

        @Override
        public String getDefaultValue() {
            return _defaultValue;
        }

        @Override
        public boolean isImport() {
            return false;
        }
    }

    /**
     * Maps each upper-cased table name to the upper-cased field names whose values must arrive
     * Base64-tagged, read from files named AFVB64.ACA. The nested loader class creates the single
     * instance on first use, and getInstance points it at the caller's data directory each time.
     * The map is reloaded only when a file's modification time differs from the recorded one.
     */
    private final static class AfvB64Files {

        private static final String BASE64_FILENAME = "AFVB64.ACA";

        /**
         * App data directory (PackageInfo dataDir) where the list file is kept after being moved
         * out of the data directory; null when the lookup failed.
         */
        private File _defaultApplicationDiretory;

        private String _internalDiretoryOfFiles;

        /**
         * Example: the line 'PEDIDO|OBS|NOTA' maps PEDIDO to {OBS, NOTA}.
         */
        private HashMap<String, Set<String>> _mapTableAndFieldsFullRequired;

        /**
         * Modification time recorded at the last load; 0 means nothing has been loaded yet.
         */
        private long _lastModificationDateInMilliseconds;

        private void init() {
            _internalDiretoryOfFiles = "";
            _defaultApplicationDiretory = getApplicationFileDiretory();
            _mapTableAndFieldsFullRequired = new HashMap<String, Set<String>>();
            _lastModificationDateInMilliseconds = 0;
        }

        private File[] getNewFilesEncodeB64(String diretorioDeDados, String nomeArquivoB64) {
            return new File(diretorioDeDados).listFiles(new Util.FileFilter(nomeArquivoB64.toUpperCase()));
        }

        private File[] getExistsFileEncodeB64(String fileNameB64) {
            return getDefaultApplicationDiretory().listFiles(new Util.FileFilter(fileNameB64.toUpperCase()));
        }

        private void setLastDateModificationTime(long lastModified) {
            _lastModificationDateInMilliseconds = lastModified;
        }

        private long getLastModifiedDate() {
            return _lastModificationDateInMilliseconds;
        }

        private File getDefaultApplicationDiretory() {
            return _defaultApplicationDiretory;
        }

        private void setInternalDirOfFiles(String internalDiretoryOfFiles) {
            _internalDiretoryOfFiles = internalDiretoryOfFiles;
        }

        private String getInternalDiretoryOfFiles() {
            return _internalDiretoryOfFiles;
        }

        /**
         * Upper-cases both names before the lookup, so the match ignores case; an unknown table,
         * an unlisted field or an error gives false. Example: with PEDIDO mapped to {OBS},
         * ('pedido', 'obs') gives true.
         */
        public boolean isFieldRequiredInBase64(String tableName, String fieldName) {
            try {
                if (!_mapTableAndFieldsFullRequired.containsKey(tableName.toUpperCase())) {
                    return false;
                }
                Set<String> listOfFields = _mapTableAndFieldsFullRequired.get(tableName.toUpperCase());
                return (listOfFields != null && listOfFields.contains(fieldName.toUpperCase()));
            } catch (Exception ex) {
                Sys.addLog(ex);
            }
            return false;
        }

        /**
         * Moves a newly delivered list file from the data directory into the app directory,
         * replacing the older copy, then reloads the map when the stored file is new or changed
         * and records its modification time. Errors are logged.
         */
        public void checkWithExitsNewB64FileToProcess() {
            try {
                File[] fNewFilesB64 = getNewFilesEncodeB64(getInternalDiretoryOfFiles(), BASE64_FILENAME);
                if (fNewFilesB64 != null && fNewFilesB64.length > 0) {
                    moveFileToInternalMemory(fNewFilesB64, BASE64_FILENAME);
                }
                File[] fFilesB64 = getExistsFileEncodeB64(BASE64_FILENAME);
                if (isCheckLastDateModificationTime(fFilesB64)) {
                    loadArrayOfTablesAndFields(fFilesB64);
                    setLastDateModificationTime(fFilesB64);
                }
            } catch (Exception ex) {
                Sys.addLog(ex);
            }
        }

        /**
         * Records the largest modification time among the files whose time differs from the
         * recorded one.
         */
        private void setLastDateModificationTime(File[] fFilesB64) {
            if (fFilesB64 != null && fFilesB64.length > 0) {
                long lastModif = -1;
                long lastModifTemp;
                for (File file : fFilesB64) {
                    lastModifTemp = file.lastModified();
                    if (lastModifTemp != getLastModifiedDate()) {
                        lastModif = lastModifTemp > lastModif ? lastModifTemp : lastModif;
                    }
                }
                setLastDateModificationTime(lastModif);
            }
        }

        /**
         * True when nothing has been loaded yet or any file's modification time differs from the
         * recorded one; with no files it is false.
         */
        private boolean isCheckLastDateModificationTime(File[] fFilesB64) {
            boolean isNewFile = false;
            if (fFilesB64 != null && fFilesB64.length > 0) {
                for (File file : fFilesB64) {
                    if ((getLastModifiedDate() == 0 || (file != null && file.lastModified() != getLastModifiedDate()))) {
                        isNewFile = true;
                        break;
                    }
                }
            }
            return isNewFile;
        }

        /**
         * Clears the map and rebuilds it from the files. On each line the first item names the
         * table and the rest are field names, all trimmed and upper-cased. A table repeated on
         * later lines adds to its set, and a line with an empty first item adds nothing.
         * RandomAccessFile.readLine turns each byte into one char, so multi-byte UTF-8 names are
         * not decoded.
         */
        private void loadArrayOfTablesAndFields(File[] fFiles) {
            try {
                _mapTableAndFieldsFullRequired.clear();
                Set<String> listFields;
                String valores;
                String keyField;
                if ((fFiles != null && fFiles.length > 0)) {
                    for (File file : fFiles) {
                        String linhaPosicionada = "";
                        RandomAccessFile fDataFile = null;

                        try {
                            fDataFile = new RandomAccessFile(file, "r");
                            String[] strVetValues;
                            while ((linhaPosicionada = fDataFile.readLine()) != null) {
                                try {
                                    strVetValues = PATTERN_PIPE.split(StringUtils.trim(StringUtils.normalizeSpace(linhaPosicionada)));
                                    if (strVetValues != null && strVetValues.length > 0) {
                                        keyField = StringUtils.upperCase(StringUtils.trim(strVetValues[0]));
                                        if (!StringUtils.isEmpty(keyField)) {
                                            if (!_mapTableAndFieldsFullRequired.containsKey(keyField)) {
                                                _mapTableAndFieldsFullRequired.put(keyField, new HashSet<String>());
                                            }
                                        }
                                        if (strVetValues.length > 1) {
                                            for (int i = 1; i < strVetValues.length; i++) {
                                                valores = StringUtils.upperCase(StringUtils.trim(strVetValues[i]));
                                                if (!StringUtils.isEmpty(valores)) {
                                                    // Fields are added under the table named on the same
                                                    // line, and duplicates collapse in the set.
                                                    listFields = _mapTableAndFieldsFullRequired.get(keyField);
                                                    if (listFields != null) {
                                                        listFields.add(valores);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    Sys.addLog(ex);
                                }
                            }
                        } catch (Exception ex) {
                            Sys.addLog(ex);
                        } finally {
                            if (fDataFile != null) {
                                fDataFile.close();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Sys.addLog(ex);
            }
        }

        /**
         * Moves only files whose name equals the list file name ignoring case, under the
         * upper-cased name; an existing copy is deleted first because FileUtils.moveFile refuses
         * an existing destination.
         */
        private void moveFileToInternalMemory(File[] arrayNewFilesB64, String nomeArquivoB64) {
            try {
                if (arrayNewFilesB64 != null) {
                    String sArqOrigem;
                    File fileOrigem, arquivoDestino;
                    for (int i = 0; i < arrayNewFilesB64.length; i++) {
                        fileOrigem = arrayNewFilesB64[i];
                        sArqOrigem = StringUtils.upperCase(fileOrigem.getName());

                        if (sArqOrigem.equalsIgnoreCase(nomeArquivoB64)) {
                            arquivoDestino = new File(getDefaultApplicationDiretory(), sArqOrigem);
                            if (arquivoDestino.exists() && !arquivoDestino.delete()) {
                                arquivoDestino.deleteOnExit();
                            }
                            FileUtils.moveFile(fileOrigem, arquivoDestino);
                        }
                    }
                }
            } catch (Exception ex) {
                Sys.addLog(ex);
            }
        }

        /**
         * Reads the app's private data directory from the package info of the main context.
         */
        private File getApplicationFileDiretory() {
            File pathOfInternalDirFile = null;
            try {
                PackageManager packageManager = Sys.getMainContext().getPackageManager();
                String packageName = Sys.getMainContext().getPackageName();
                PackageInfo packageInformation = packageManager.getPackageInfo(packageName, 0);
                pathOfInternalDirFile = new File(packageInformation.applicationInfo.dataDir);
            } catch (Exception ex) {
                Sys.addLog(ex);
            }
            return pathOfInternalDirFile;
        }

        /**
         * Holder class: the JVM creates INSTANCE once, when the loader is first used, so the lazy
         * creation needs no locking.
         */
        private static class AfvB64FilesLoader {
            private static final AfvB64Files INSTANCE = new AfvB64Files();
        }

        /**
         * While the holder is still initializing, INSTANCE is null and the first construction
         * passes; any later construction throws IllegalStateException.
         */
        private AfvB64Files() {
            if (AfvB64FilesLoader.INSTANCE != null) {
                throw new IllegalStateException("Already instantiated");
            }
            init();
        }

        /**
         * Each call overwrites the directory used to look for new list files, so on the shared
         * instance the last caller's directory applies.
         */
        public static AfvB64Files getInstance(String internalDiretoryOfFiles) {
            AfvB64Files.AfvB64FilesLoader.INSTANCE.setInternalDirOfFiles(internalDiretoryOfFiles);
            return AfvB64Files.AfvB64FilesLoader.INSTANCE;
        }
    }
}

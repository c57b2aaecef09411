/*
 * A static facade that forwards every call to one AfvDatabaseMgr held in a static field.
 * restartDatabaseEngine must run before any call can reach the database; until then each wrapper
 * answers its failure value without throwing. The transaction helpers build on inTransact,
 * beginTransact, setTransactSucess and endTransact so that a unit of work either joins an open
 * transaction or owns one it begins. DtaUtil answers its schema questions through count(), which
 * reads SQLite's catalog with bound arguments.
 */
package aca.libs;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Static front over the application's one global database (SysDb is its instance twin). SQL
 * errors are logged with Sys.addLog and answered with false, -1 or null.
 */
public class Dta {

  /**
   * The unit of work run by sqlRunAllWithTransact; answering true lets an owned transaction
   * commit.
   */
  public interface AfvTransaction {
    boolean onTransaction();
  }

  /**
   * Null until restartDatabaseEngine; every wrapper tests it first.
   */
  private static AfvDatabaseMgr _dbMgr = null;

  public static final DtaUtil UTIL = new DtaUtil();

  /** Lets the manager's RuntimeException through: Sys.StartUp catches it and reports false. */
  public static void restartDatabaseEngine(Context context, String nameAndPathOfDataBase)
  {
    // The old manager is closed before it is replaced, so its connection is not left open.
    closeDatabaseEngine();
    // Cleared first, so if the constructor throws, the field holds null rather than the closed
    // manager.
    _dbMgr = null;
    _dbMgr = new AfvDatabaseMgr(context, nameAndPathOfDataBase);
  }

  public static void closeDatabaseEngine()
  {
    try
    {
      // The isConnected check skips a manager that is already closed or was never connected.
      if (_dbMgr != null && _dbMgr.isConnected())
        _dbMgr.close();
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }
  }

  public static String getPathOfDataBase()
  {
    return (_dbMgr != null) ? _dbMgr.getPathOfDataBase() : "";
  }

  public static SQLiteDatabase getDb()
  {
    try
    {
      return (_dbMgr != null) ? _dbMgr.getDb() : null;
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return null;
    }
  }

  public static boolean sqlRun(String script)
  {
    try
    {
      return (_dbMgr != null) && _dbMgr.sqlRun(script);
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return false;
    }
  }

  public static AfvCursor sqlExec(String script)
  {
    try
    {
      return (_dbMgr != null) ? _dbMgr.sqlExec(script) : null;
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return null;
    }
  }

  public static String sqlGet(String script)
  {
    try
    {
      // Both a missing engine and an error give "", so callers cannot tell either from an empty
      // result.
      return (_dbMgr != null) ? _dbMgr.sqlGet(script) : "";
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return "";
    }
  }

  public static int sqlGetInt(String script)
  {
    try
    {
      // -1 covers both a missing engine and an error.
      return (_dbMgr != null) ? _dbMgr.sqlGetInt(script) : -1;
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return -1;
    }
  }

  public static boolean inTransact()
  {
    try
    {
      return (_dbMgr != null) && _dbMgr.inTransact();
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return false;
    }
  }

  public static boolean beginTransact()
  {
    try
    {
      return (_dbMgr != null) && _dbMgr.beginTransact();
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return false;
    }
  }

  public static boolean setTransactSucess()
  {
    try
    {
      return (_dbMgr != null) && _dbMgr.setTransactSucess();
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return false;
    }
  }

  public static boolean endTransact()
  {
    try
    {
      return (_dbMgr != null) && _dbMgr.endTransact();
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return false;
    }
  }

  public static int delete(String table, String where)
  {
    try
    {
      // The where clause gets no bound arguments, so any values in it must already be quoted, for
      // instance with Util.aspas.
      return (_dbMgr != null) ? _dbMgr.delete(table, where, null) : -1;
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return -1;
    }
  }

  public static int update(String table, ContentValues values, String where)
  {
    return update(table, values, where, true);
  }

  public static int update(String table, ContentValues values, String where, boolean isCheckDBConnected)
  {
    try
    {
      return (_dbMgr != null) ? _dbMgr.update(table, values, where, null, isCheckDBConnected) : -1;
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return -1;
    }
  }

  public static boolean insert(String table, ContentValues values)
  {
    return insert(table, values, true);
  }

  public static boolean insert(String table, ContentValues values, boolean isCheckDBConnected)
  {
    try
    {
      // The manager's insert returns a row id, where -1 means failure; that is turned into false.
      return (_dbMgr != null) && _dbMgr.insert(table, null, values, isCheckDBConnected) != -1;
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return false;
    }
  }

  public static SQLiteStatement newSqlStatement(String sqlWithParameters)
  {
    try
    {
      return (_dbMgr != null) ? _dbMgr.newSqlStatement(sqlWithParameters) : null;
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return null;
    }
  }

  public static boolean sqlRunWithTransact(final String script)
  {
    return sqlRunAllWithTransact(new AfvTransaction() {
      @Override
      public boolean onTransaction() {
        return sqlRun(script);
      }
    });
  }

  /** Joins an open transaction; one begun here is rolled back when onTransaction answers false. */
  public static boolean sqlRunAllWithTransact(AfvTransaction transact)
  {
    boolean sucess = false;
    boolean intrans = false;

    try
    {
      // When a transaction is already open, intrans is true and nothing new is begun; otherwise
      // this call begins and owns one.
      sucess = (intrans = inTransact()) || beginTransact();

      if (sucess)
      {
        // A null unit of work counts as failure.
        sucess = (transact != null) && transact.onTransaction();
        // Only the owner marks the transaction successful; a joined call leaves committing to
        // whoever began it.
        sucess = sucess && (intrans || setTransactSucess());
      }
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }
    finally
    {
      // The finally block ends only a transaction begun here; ending one not marked successful
      // rolls it back. For example, with no open transaction and onTransaction answering false,
      // the call begins, skips setTransactSucess, ends (rolling back) and returns false. A joined
      // call ends nothing and returns the unit's own result.
      sucess = (intrans || (inTransact() && endTransact())) && sucess;
    }

    return sucess;
  }

  private static int count(String sql, String... args)
  {
    try
    {
      // The names travel as bound arguments of a raw query, so they need no quoting.
      AfvCursor cursor = (_dbMgr != null) ? _dbMgr.sqlExecRawQuery(sql, args) : null;
      if (cursor == null)
        return -1;
      try
      {
        // No row gives 0; a missing engine or an error gives -1, so each "> 0" test below treats
        // failure as "not there".
        return cursor.moveToFirst() ? cursor.getInt(0) : 0;
      }
      finally
      {
        cursor.close();
      }
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
      return -1;
    }
  }

  /** Schema helpers; each does nothing when the table, index or column already exists. */
  public static class DtaUtil {

    public boolean isTableExists(String table)
    {
      // Temporary tables count too, and the name match ignores case.
      return count("SELECT COUNT(*) FROM (SELECT NAME FROM SQLITE_MASTER WHERE TYPE = 'table' UNION ALL SELECT NAME FROM SQLITE_TEMP_MASTER WHERE TYPE = 'table') WHERE UPPER(NAME) = UPPER(?)", table) > 0;
    }

    public boolean CreateTable(String table, String createScript)
    {
      // The create script runs only when the table is not found; a failed check (-1) also leads to
      // the create attempt.
      return isTableExists(table) || sqlRun(createScript);
    }

    public boolean CreateIndex(String indexName, String createIndexScript)
    {
      // Only indexes in the main schema are looked up.
      return count("SELECT COUNT(*) FROM SQLITE_MASTER WHERE TYPE = 'index' AND UPPER(NAME) = UPPER(?)", indexName) > 0
          || sqlRun(createIndexScript);
    }

    public boolean CreateField(String table, String fieldName, String script)
    {
      if (count("SELECT COUNT(*) FROM PRAGMA_TABLE_INFO(?) WHERE UPPER(NAME) = UPPER(?)", table, fieldName) > 0)
        return true;

      String sql = script.trim();
      // The script may be a full ALTER statement or just a column definition; for example, table
      // ITEM with "PRECO REAL" becomes "ALTER TABLE ITEM ADD COLUMN PRECO REAL".
      return sqlRun(sql.toUpperCase().startsWith("ALTER ") ? sql : "ALTER TABLE " + table + " ADD COLUMN " + sql);
    }
  }
}

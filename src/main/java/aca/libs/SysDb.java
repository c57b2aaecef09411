/*
 * Keeps app settings in a SQLite database reached through an AfvDatabaseMgr: a parameter row per
 * identifier, a seller table and printer profiles. Building an instance first makes a sys
 * directory under the app's data dir for a binary control file. It then opens the database at a
 * path set for internal or external storage. Last, it runs each schema version from the one in the
 * control file up to _iVersao. Parameter getters and setters read or upsert the T$_SYSPARAMS row
 * whose ID is the current identifier. The public setters write through sqlRunWithTransact, which
 * joins a transaction that is already open.
 */
package aca.libs;

import aca.libs.stringutils.StringUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class SysDb
{
  /**
   * ID of the T$_SYSPARAMS row that the parameter getters and setters use. initDatabaseEngine
   * resets it to 0, so a caller that needs another row must set it after construction or restart.
   */
  private int _iIdentificador = 0;

  /**
   * Directory that holds the control file. It stays empty if the sys directory could not be
   * created, and then getArquivoControleSysDb yields the separator followed by the file name.
   */
  private String _strDirControleSysDb = "";

  /**
   * Database calls below go through this manager. When it is null, the wrappers return false, an
   * empty string or null instead of failing.
   */
  private AfvDatabaseMgr _dbMgr;

  /**
   * Target schema version. processarAlteracoesSysDb has a case for each version from 0 up to this
   * value, and the control file stores the last version written after a successful step.
   */
  private static int _iVersao = 4;

  /**
   * Control file of four bytes holding the applied schema version as one big-endian int, written
   * by RandomAccessFile.writeInt.
   */
  private static final String _strArquivoControleSysDb = "controle_sysdb.bin";

  /**
   * The leading and trailing spaces let SQL be built as "INSERT INTO" + name + "SELECT".
   * isTableExists trims them before matching names in the schema tables.
   */
  private static final String _strSysParamsTableName = " T$_SYSPARAMS ";

  private static final String _strVendedorTableName = " T$_VENDEDOR ";

  private static final String _strImpressoraTableName = " T$_IMPRESSORA ";


  /**
   * Uses the main context from Sys and the /sdcard default path. The database lands on external
   * storage when it is mounted.
   */
  public SysDb()
  {
    this(Sys.getMainContext(), "/sdcard/AFVAcacia/sys/sysdb");
  }


  public SysDb(Context contexto, String diretorioSysDB)
  {
    this(contexto, diretorioSysDB, Boolean.FALSE);
  }

  /**
   * The control directory must be set before initDatabaseEngine, because the migration step opens
   * the control file through that directory. RuntimeExceptions from control-file I/O leave this
   * constructor.
   */
  public SysDb(Context contexto, String diretorioSysDB, boolean isCreateSysDbInInInternalMemory) throws RuntimeException
  {
    criarDiretorioSysDbMemoriaInterna(contexto);

    initDatabaseEngine(contexto,
                       (SysDb.formatDiretorioSysDB(contexto, diretorioSysDB, isCreateSysDbInInInternalMemory)));
  }

  /**
   * Creates <dataDir>/sys whatever storage the database uses, and keeps it as the control file
   * directory. mkdirs returns false when the directory already exists, so isDirectory is checked
   * before an error is logged.
   */
  private void criarDiretorioSysDbMemoriaInterna(Context context)
  {
    File fileSysDirectory;
    String packageApplicationDiretory;

    fileSysDirectory = new File(((packageApplicationDiretory = getPackageApplicationDiretory(context)).concat(File.separator)).concat("sys"));
    if (!(fileSysDirectory.mkdirs()) && !(fileSysDirectory.isDirectory()))
    {
      Sys.addLog("Erro ao criar diretorio: ".concat(fileSysDirectory.getAbsolutePath()));
    }
    else
    {
      setDiretorioControleSysDb(fileSysDirectory.getAbsolutePath());
    }

  }

  /**
   * Opening the manager, resetting the identifier and running migrations happen together. Each new
   * or restarted engine therefore has its schema brought up to date before any getter runs.
   */
  private void initDatabaseEngine(Context contexto, String nameAndPathOfDataBase)
  {

    _dbMgr = new AfvDatabaseMgr(contexto, nameAndPathOfDataBase);

    setIdentificador(0);

    executarScriptsArquivoControleSysDb();

  }

  private void setDiretorioControleSysDb(String diretorio)
  {
    _strDirControleSysDb = diretorio;
  }

  /**
   * With directory D, returns D/controle_sysdb.bin.
   */
  private String getArquivoControleSysDb()
  {
    return _strDirControleSysDb.concat(File.separator).concat(_strArquivoControleSysDb);
  }


  // Applies each pending schema version in its own transaction and records the last applied one in the control file
  private void executarScriptsArquivoControleSysDb()
  {

    RandomAccessFile raf = null;

    try
    {
      // Mode "rw" creates the file when it is missing, so a first run sees a length of 0.
      raf = new RandomAccessFile(getArquivoControleSysDb(), "rw");

      int iVersao = _iVersao;

      // A new database, or a control file that is not exactly one int long, restarts from version
      // 1; otherwise the stored version is read. Example: a 3-byte file gives version 1, and since
      // 1 differs from the target, every version runs again.
      if (isNewDb() || (raf.length() != 4))
      {
        iVersao = 1;
      }
      else
      {
        iVersao = raf.readInt();
      }

      // Versions are replayed only when the file was empty, the stored version differs from the
      // target, or the database is new. A stored value equal to the target skips all work, and one
      // above it makes the loop run zero times.
      if ((raf.length() == 0) ||
          (iVersao != _iVersao) ||
          isNewDb())
      {
        // The loop starts at the stored version itself, so that version runs again. Its scripts
        // only act when columns are still missing.
        for (;iVersao <= _iVersao; iVersao++)
        {
          // Rewinding before each write keeps the file at four bytes and overwrites the previous
          // value instead of appending. Example: stored 2, target 4 runs versions 2, 3 and 4, and
          // the file ends up holding 4.
          raf.seek(0);
          final int versao = iVersao;
          // Each version gets its own transaction. If one fails, the method returns and the file
          // keeps the value it held before this step, so the next construction starts again from
          // there.
          if (!sqlRunAllWithTransact(new Dta.AfvTransaction()
          {
            public boolean onTransaction()
            {
              return (processarAlteracoesSysDb(versao) && true);
            }
          }))
            return;

          raf.writeInt(iVersao);
        }
      }

    }
    catch (FileNotFoundException e)
    {
      // Only the message is kept when wrapping, so the original stack trace is not carried into
      // the RuntimeException.
      throw new RuntimeException(e.getMessage());
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.getMessage());
    }
    finally
    {
      // Close errors are ignored so they cannot replace the result or an exception already thrown.
      if(raf != null)
      {
        try
        {
          raf.close();
        }
        catch(IOException ioe) {}
      }
    }
  }



  /**
   * Builds the full column list expected in T$_SYSPARAMS at this version, removes the columns the
   * table already has, and runs the version's script only if something is missing. It returns true
   * when nothing was needed. A version with no case returns false, which stops the migration loop.
   */
  private boolean processarAlteracoesSysDb(int iVersao)
  {
    boolean bGravaVersao;
    List<String> arrayNewFields;
    boolean isExecutaScriptSysParams;

    bGravaVersao = false;

    arrayNewFields = new ArrayList<String>();

    if(iVersao >= 1)
    {
      arrayNewFields.add("ID");
      arrayNewFields.add("CODIGO_ULTIMO_VENDEDOR");
    }
    if (iVersao >= 2)
    {
      arrayNewFields.add("ULTIMA_LIMPEZA_LOG");
      arrayNewFields.add("LIMPAR_LOG");
    }
    if (iVersao >= 3)
    {
      arrayNewFields.add("PERFIL_IMPRESSAO");
    }
    if (iVersao >= 4)
    {
      arrayNewFields.add("ULTIMA_LIMPEZA_BANCODADOS");
    }
    // Example at version 3, on a table with ID, CODIGO_ULTIMO_VENDEDOR, ULTIMA_LIMPEZA_LOG and
    // LIMPAR_LOG: the list shrinks to PERFIL_IMPRESSAO, so the rebuild runs. A missing table gives
    // an empty column list, so every expected field counts as new.
    arrayNewFields.removeAll(getFieldsOfTable(_strSysParamsTableName));


    isExecutaScriptSysParams = (arrayNewFields.size() > 0);

    switch (iVersao)
    {
      // Version 0 has no script and is reported as applied.
      case 0:
        bGravaVersao = true;
        break;

      // Creates the parameter and seller tables. IF NOT EXISTS lets this be replayed without
      // changing existing tables.
      case 1:
        if (isExecutaScriptSysParams)
        {
          bGravaVersao =
            sqlRun("CREATE TABLE IF NOT EXISTS"+_strSysParamsTableName+"(ID INTEGER PRIMARY KEY, CODIGO_ULTIMO_VENDEDOR VARCHAR(20));");

          if (bGravaVersao)
          {
            bGravaVersao =
              sqlRun("CREATE TABLE IF NOT EXISTS"+_strVendedorTableName+"(CODIGO PRIMARY KEY, NOME VARCHAR(127));");
          }

        }
        else
        {
          bGravaVersao = true;
        }
        break;
      // Columns are added by a rebuild: copy the rows into a temp table with the new layout, drop
      // the original, then rename the temp table to it. Each step runs only if the one before
      // returned true. A false result leaves the caller's transaction ended without being marked
      // successful.
      case 2:
        if (isExecutaScriptSysParams)
        {
          bGravaVersao =
            sqlRun("CREATE TABLE IF NOT EXISTS" + getTempTableName(iVersao) + "(ID INTEGER PRIMARY KEY, CODIGO_ULTIMO_VENDEDOR VARCHAR(20), ULTIMA_LIMPEZA_LOG DATE, LIMPAR_LOG INTEGER);");

          if (bGravaVersao)
          {
            // Existing rows get null for the last log clean-up date and 15 for LIMPAR_LOG.
            bGravaVersao =
              sqlRun("INSERT INTO" + getTempTableName(iVersao) + "SELECT ID, CODIGO_ULTIMO_VENDEDOR, null, 15 FROM" + _strSysParamsTableName);
            if (bGravaVersao)
            {
              bGravaVersao = sqlRun("DROP TABLE IF EXISTS" + _strSysParamsTableName);
              if (bGravaVersao)
              {
                bGravaVersao = sqlRun("ALTER TABLE" + getTempTableName(iVersao) + "RENAME TO" + _strSysParamsTableName);
                if (bGravaVersao)
                {
                  // After a successful rename the temp name is gone, so this DROP IF EXISTS finds
                  // nothing to drop.
                  bGravaVersao = sqlRun("DROP TABLE IF EXISTS" + getTempTableName(iVersao));
                }
              }
            }
          }
        }
        else
        {
          bGravaVersao = true;
        }
        break;
      // Same rebuild, adding PERFIL_IMPRESSAO as null on existing rows.
      case 3:
        if (isExecutaScriptSysParams)
        {
          bGravaVersao =
            sqlRun("CREATE TABLE IF NOT EXISTS" + getTempTableName(iVersao) + "(ID INTEGER PRIMARY KEY, CODIGO_ULTIMO_VENDEDOR VARCHAR(20), ULTIMA_LIMPEZA_LOG DATE, LIMPAR_LOG INTEGER, PERFIL_IMPRESSAO VARCHAR(15));");

          if (bGravaVersao)
          {
            bGravaVersao =
              sqlRun("INSERT INTO" + getTempTableName(iVersao) + "SELECT ID, CODIGO_ULTIMO_VENDEDOR, ULTIMA_LIMPEZA_LOG, LIMPAR_LOG, null FROM" + _strSysParamsTableName);
            if (bGravaVersao)
            {
              bGravaVersao = sqlRun("DROP TABLE IF EXISTS" + _strSysParamsTableName);
              if (bGravaVersao)
              {
                bGravaVersao = sqlRun("ALTER TABLE" + getTempTableName(iVersao) + "RENAME TO" + _strSysParamsTableName);
                if (bGravaVersao)
                {
                  bGravaVersao = sqlRun("DROP TABLE IF EXISTS" + getTempTableName(iVersao));
                }
              }
            }
          }
        }
        else
        {
          bGravaVersao = true;
        }

        // The printer table is created whenever the parameter step succeeded or was not needed. It
        // therefore appears even when T$_SYSPARAMS already had all version 3 columns.
        if(bGravaVersao)
        {
          bGravaVersao =
            sqlRun("CREATE TABLE IF NOT EXISTS"+
                   _strImpressoraTableName+
                   "(CODIGO VARCHAR(15), DESCRICAO VARCHAR(127), NOME_IMPRESSORA VARCHAR(127), ENDERECO_IMPRESSORA VATCHAR(20), TIPO_PERFIL INTEGER DEFAULT 2, BEEP_DE_INICIO INTEGER, BEEP_DE_FIM INTEGER);");
        }
        break;

      // Same rebuild for ULTIMA_LIMPEZA_BANCODADOS. The printer table statement is repeated, and
      // IF NOT EXISTS makes it a no-op when version 3 already created the table.
      case 4:
        if (isExecutaScriptSysParams)
        {
          bGravaVersao =
            sqlRun(
              "CREATE TABLE IF NOT EXISTS" + getTempTableName(iVersao) + "(ID INTEGER PRIMARY KEY, CODIGO_ULTIMO_VENDEDOR VARCHAR(20), ULTIMA_LIMPEZA_LOG DATE, LIMPAR_LOG INTEGER, PERFIL_IMPRESSAO VARCHAR(15), ULTIMA_LIMPEZA_BANCODADOS DATE ); ");

          if (bGravaVersao)
          {
            bGravaVersao =
              sqlRun("INSERT INTO" + getTempTableName(iVersao) + "SELECT ID, CODIGO_ULTIMO_VENDEDOR, ULTIMA_LIMPEZA_LOG, LIMPAR_LOG, PERFIL_IMPRESSAO, null "+
                     "FROM" + _strSysParamsTableName);
            if (bGravaVersao)
            {
              bGravaVersao = sqlRun("DROP TABLE IF EXISTS" + _strSysParamsTableName);
              if (bGravaVersao)
              {
                bGravaVersao = sqlRun("ALTER TABLE" + getTempTableName(iVersao) + "RENAME TO" + _strSysParamsTableName);
                if (bGravaVersao)
                {
                  bGravaVersao = sqlRun("DROP TABLE IF EXISTS" + getTempTableName(iVersao));
                }
              }
            }
          }
        }
        else
        {
          bGravaVersao = true;
        }

        if(bGravaVersao)
        {
          bGravaVersao =
            sqlRun("CREATE TABLE IF NOT EXISTS"+
                   _strImpressoraTableName+
                   "(CODIGO VARCHAR(15), DESCRICAO VARCHAR(127), NOME_IMPRESSORA VARCHAR(127), ENDERECO_IMPRESSORA VATCHAR(20), TIPO_PERFIL INTEGER DEFAULT 2, BEEP_DE_INICIO INTEGER, BEEP_DE_FIM INTEGER);");
        }
        break;
    }

    // True means the version may be written to the control file.
    return bGravaVersao;
  }

  /**
   * Internal storage keeps only the last path segment and puts it under <dataDir>/databases, so
   * "/sdcard/AFVAcacia/sys/sysdb" becomes <dataDir>/databases/sysdb. For external storage that is
   * mounted, "/sdcard/" is stripped and the rest goes under the external storage root. Otherwise
   * the root is "/" and the path is kept whole.
   */
  private static String formatDiretorioSysDB(Context contexto, String diretorioSysDB, boolean isCriarSysDbNaMemoriaInterna)
  {
    int indiceBarra;
    String diretorioRaiz;
    String diretorioComplementar;

    diretorioRaiz = "";
    diretorioComplementar = "";

    if(isCriarSysDbNaMemoriaInterna)
    {
      // A path with no slash is used unchanged as the file name.
      if ((indiceBarra = diretorioSysDB.lastIndexOf("/")) != -1)
      {
        diretorioSysDB = diretorioSysDB.substring(indiceBarra + 1, diretorioSysDB.length());
      }
      diretorioRaiz = SysDb.getPackageApplicationDiretory(contexto);
      diretorioComplementar = "databases/".concat(diretorioSysDB);
    }
    else
    {
      final String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state))
      {
        diretorioRaiz = "/";
      }
      else
      {
        diretorioRaiz =  Environment.getExternalStorageDirectory().getAbsolutePath();
      }
      // With the "/" fallback the path is kept as given, so it still starts with /sdcard/.
      if(!diretorioRaiz.equals("/"))
      {
        diretorioComplementar = diretorioSysDB.replace("/sdcard/", "");
      }
      else
        diretorioComplementar = diretorioSysDB;
    }

    return (diretorioRaiz + File.separator + StringUtils.appendIfMissingIgnoreCase(diretorioComplementar,".db"));

  }

  public void setIdentificador(int id)
  {
    _iIdentificador = id;
  }

  public int getIdentificador()
  {
    return _iIdentificador;
  }

  /**
   * These wrappers turn each database call into a no-op that returns false, "" or null when no
   * manager exists.
   */
  private boolean endTransact()
  {
    return (_dbMgr != null) ? _dbMgr.endTransact() : false;
  }

  private boolean inTransact()
  {
    return (_dbMgr != null) ? _dbMgr.inTransact() : false;
  }

  private boolean setTransactSucess()
  {
    return (_dbMgr != null) ? _dbMgr.setTransactSucess() : false;
  }

  public boolean sqlRun(String script)
  {
    return (_dbMgr != null) ? _dbMgr.sqlRun(script) : false;
  }

  private boolean beginTransact()
  {
    return (_dbMgr != null) ? _dbMgr.beginTransact() : false;
  }

  private boolean isNewDb()
  {
    return (_dbMgr != null) ? _dbMgr.isNewDb() : false;
  }

  public String sqlGet(String script)
  {
    return (_dbMgr != null) ? _dbMgr.sqlGet(script) : "";
  }

  public AfvCursor sqlExec(String script)
  {
    return (_dbMgr != null) ? _dbMgr.sqlExec(script) : null;
  }

  private String sqlGet(String script, String nullReplace)
  {
    return (_dbMgr != null) ? _dbMgr.sqlGet(script, nullReplace) : "";
  }

  private boolean isConnected()
  {
    return (_dbMgr != null) ? _dbMgr.isConnected() : false;
  }

  private void close()
  {
    if (_dbMgr != null)
    {
      _dbMgr.close();
    }
  }

  /**
   * Deleting the control file before reopening makes the new engine replay every schema version
   * from 1 against the database at the given path. The control directory found at construction is
   * reused.
   */
  public void restartDatabaseEngine(Context context, String nameAndPathOfDataBase)
  {
    this.closeDatabaseEngine();

    resetarControleSysDb();


    initDatabaseEngine(context, nameAndPathOfDataBase);
  }

  /**
   * If a transaction is already open, it joins it and neither marks success nor ends it, so the
   * result reflects only the script. Otherwise it begins a transaction, runs the script, marks
   * success and ends the transaction itself. Exceptions are logged and give false.
   */
  public boolean sqlRunWithTransact(String script)
  {
    boolean sucess = false;
    boolean intrans = false;

    try
    {
      sucess = (intrans = inTransact()) || beginTransact();

      if (sucess)
      {
        sucess = sqlRun(script);
        sucess = sucess && (intrans || setTransactSucess());
      }
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }
    finally
    {
      // Ending happens only for a transaction this call began. A failing endTransact turns the
      // result false even when the script succeeded.
      sucess = (intrans || (inTransact() && endTransact())) && sucess;
    }

    return sucess;
  }

  /**
   * Same transaction handling as sqlRunWithTransact, but the work is the callback. A null
   * callback, or one returning false, leaves the transaction unmarked and yields false. The
   * migration uses this so all scripts of one version share a single transaction.
   */
  public boolean sqlRunAllWithTransact(Dta.AfvTransaction transact)
  {
    boolean sucess = false;
    boolean intrans = false;

    try
    {
      sucess = (intrans = inTransact()) || beginTransact();

      if (sucess)
      {
        sucess = (transact != null) && transact.onTransaction();
        sucess = sucess && (intrans || setTransactSucess());
      }
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }
    finally
    {
      sucess = (intrans || (inTransact() && endTransact())) && sucess;
    }

    return sucess;
  }

  public void closeDatabaseEngine()
  {
    if (isConnected())
    {
      close();
    }
  }

  /**
   * Returns the app's private data directory, or null, after logging, when the package lookup
   * fails.
   */
  private static String getPackageApplicationDiretory(Context context)
  {
    String s = context.getPackageName();
    PackageInfo packageInf = null;

    try
    {
      return (packageInf = context.getPackageManager().getPackageInfo(s, 0)).applicationInfo.dataDir;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Sys.addLog("Error Package name not found ");
      return null;
    }
  }

  /**
   * Deleting the control file makes the next initDatabaseEngine replay every version. When
   * immediate deletion fails, the file is only scheduled for removal at exit, and until then a
   * restart still reads it.
   */
  public void resetarControleSysDb()
  {
    File f;
    try
    {
      if((f = new File(getArquivoControleSysDb())).exists())
      {
        if (!f.delete())
        {
          f.deleteOnExit();
        }
      }
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }
  }

  /**
   * Counts the parameter rows for the current identifier.
   */
  public int getTotalRegistros()
  {
    return getTotalRegistros("*", _strSysParamsTableName, Integer.toString(getIdentificador()));
  }

  public int getTotalRegistros(String campo)
  {
    return getTotalRegistros(campo, _strSysParamsTableName, Integer.toString(getIdentificador()));
  }

  public int getTotalRegistros(String campo, String tabela, String id)
  {
    return getTotalRegistros(campo, tabela, id, "ID");
  }

  /**
   * COUNT(campo) skips nulls, so counting a column returns 0 when the row exists but the column is
   * null; the getters rely on this for their "not set" value. A missing table or an empty answer
   * also gives 0, while a query error becomes a RuntimeException carrying the SQL. id is inserted
   * as written, so text keys must arrive already quoted, as in getNomeVendedor.
   */
  public int getTotalRegistros(String campo, String tabela, String id, String campoWhere)
  {
    String sql, cont;

    cont = "";
    sql = "SELECT COUNT(" + campo + ") FROM " + tabela + " WHERE " + campoWhere + " = " + id;

    try
    {
      if(isTableExists(tabela))
      {
        cont = sqlGet(sql);
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException("Erro tentando executar '" + sql + "'.");
    }

    return (cont != null && cont.length() > 0) ? Util.parseInt(cont) : 0;
  }


  public boolean setUltimaDataLimpezaLog(Calendar cal)
  {
    String sql, strData;

    try
    {
      // Calendar months start at 0, hence the +1. MONTH 2 and day 5 with year Y give 'Y-03-05', a
      // quoted ISO date that strftime can read back.
      strData = String.format(Locale.getDefault(), "'%d-%02d-%02d'", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));

      // Upsert: the first write for an identifier inserts the row with only this column set, and
      // later writes update it.
      if(getTotalRegistros() == 0)
      {
        return sqlRunWithTransact("INSERT INTO" + _strSysParamsTableName + "(ID, ULTIMA_LIMPEZA_LOG) VALUES(" + getIdentificador() + ", " + strData + ")");
      }
      else
      {
        sql = "UPDATE" + _strSysParamsTableName + "SET ULTIMA_LIMPEZA_LOG = " + strData + " WHERE " + "ID = " + getIdentificador();
        return sqlRunWithTransact(sql);
      }
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return false;
  }

  /**
   * Returns null when no row exists, when the date column is null, or when parsing fails.
   */
  public Calendar getUltimaDataLimpezaLog()
  {
    Calendar cal;
    String sql, strDia, strMes, strAno;

    try
    {
      if(getTotalRegistros("ULTIMA_LIMPEZA_LOG") == 0)
        return null;

      cal = null;

      // Day, month and year come from three separate queries. The month is reduced by one to
      // return to Calendar's 0-based months.
      sql = "SELECT strftime('%d', ULTIMA_LIMPEZA_LOG) FROM " + _strSysParamsTableName + " WHERE ID = " + getIdentificador();
      strDia = sqlGet(sql);

      sql = "SELECT strftime('%m', ULTIMA_LIMPEZA_LOG) FROM " + _strSysParamsTableName + " WHERE ID = " + getIdentificador();
      strMes = sqlGet(sql);

      sql = "SELECT strftime('%Y', ULTIMA_LIMPEZA_LOG) FROM " + _strSysParamsTableName + " WHERE ID = " + getIdentificador();
      strAno = sqlGet(sql);


      cal = new GregorianCalendar(Util.parseInt(strAno), Util.parseInt(strMes) - 1, Util.parseInt(strDia));
    }
    catch (Exception e)
    {
      cal = null;
      Sys.addLog(e);
    }

    return cal;
  }

  /**
   * A null calendar stores SQL null, after which the getter again reports no date.
   */
  public boolean setUltimaDataLimpezaBancoDeDados(Calendar calendar)
  {
    String     sql;
    String     strData;

    try
    {

      strData = (calendar != null) ? Util.aspas(Util.dateToStr(calendar.getTime())) : "null";
      if (getTotalRegistros() == 0)
      {
        sql =
          "INSERT INTO"+_strSysParamsTableName+"(ID, ULTIMA_LIMPEZA_BANCODADOS) VALUES(" + getIdentificador() + ", " + strData + ")";
      }
      else
      {
        sql =
          "UPDATE"+_strSysParamsTableName+"SET ULTIMA_LIMPEZA_BANCODADOS = " + strData + " WHERE " +
          "ID = " + getIdentificador();
      }

      return sqlRunWithTransact(sql);

    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return false;

  }

  /**
   * The count runs outside the try, so a RuntimeException from getTotalRegistros reaches the
   * caller instead of yielding null.
   */
  public Date getUltimaDataLimpezaBancoDeDados()
  {
    String sql;
    String stringDataHora;

    if(getTotalRegistros("ULTIMA_LIMPEZA_BANCODADOS") == 0)
    {
      return null;
    }

    try
    {
      // SQLite DATETIME normalises the stored value to 'YYYY-MM-DD HH:MM:SS' before Util.strToDate
      // parses it.
      sql =
        "SELECT "+
        "DATETIME(ULTIMA_LIMPEZA_BANCODADOS) FROM "+
        _strSysParamsTableName+
        " WHERE ID = "+ getIdentificador();
      stringDataHora = sqlGet(sql);
      return Util.strToDate(stringDataHora);

    }
    catch (Exception e)
    {
      Sys.addLog(e);
    }

    return null;

  }



  /**
   * Same upsert pattern as the dates. Rows migrated by version 2 start with 15 here.
   */
  public boolean setIntervaloDiasParaLimparLog(int dias)
  {
    String sql;

    try
    {
      if(getTotalRegistros() == 0)
      {
        return sqlRunWithTransact("INSERT INTO" + _strSysParamsTableName + "(ID, LIMPAR_LOG) VALUES(" + getIdentificador() + ", " + dias + ")");
      }
      else
      {
        sql = "UPDATE" + _strSysParamsTableName + "SET LIMPAR_LOG = " + dias + " WHERE " + "ID = " + getIdentificador();
        return sqlRunWithTransact(sql);
      }
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return false;
  }

  /**
   * -1 means not set: no row, a null column, or an empty query result.
   */
  public int getIntervaloDiasParaLimparLog()
  {
    String sql, strDias;

    try
    {
      if(getTotalRegistros("LIMPAR_LOG") == 0)
        return -1;

      sql = "SELECT LIMPAR_LOG FROM " + _strSysParamsTableName + " WHERE ID = " + getIdentificador();
      strDias = sqlGet(sql);

      return (strDias != null && strDias.length() > 0) ? Util.parseInt(strDias) : -1;
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return -1;
  }


  /**
   * Same upsert, storing the code of the chosen printer profile.
   */
  public boolean setCodigoPerfilImpressao(String codigoPerfil)
  {
    String sql;

    try
    {
      if(getTotalRegistros() == 0)
      {
        return sqlRunWithTransact("INSERT INTO" + _strSysParamsTableName + "(ID, PERFIL_IMPRESSAO) VALUES (" + getIdentificador() + ", " + Util.aspas(codigoPerfil) + ")");
      }
      else
      {
        sql = "UPDATE" + _strSysParamsTableName + "SET PERFIL_IMPRESSAO = " + Util.aspas(codigoPerfil) + " WHERE ID=" + getIdentificador();
        return sqlRunWithTransact(sql);
      }

    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return false;
  }

  /**
   * Returns "" when there is no row or no code stored.
   */
  public String getCodigoPerfilImpressao()
  {
    String strCodigoPerfil;

    try
    {
      if(getTotalRegistros("PERFIL_IMPRESSAO") == 0)
        return "";

      strCodigoPerfil = sqlGet("SELECT PERFIL_IMPRESSAO FROM " + _strSysParamsTableName + " WHERE ID = " + getIdentificador());
      return strCodigoPerfil;
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return "";
  }


  /**
   * Falls back to a profile with empty strings, type -1 and no beeps. With no code stored, the
   * empty code makes getPerfisImpressao list every profile, so the first in CODIGO order is
   * returned.
   */
  public PerfilImpressao getPerfilImpressao()
  {
    PerfilImpressao perfil;

    perfil = new PerfilImpressao("", "", "", "", -1, false, false);
    try
    {
      PerfilImpressao perfis[] = getPerfisImpressao(getCodigoPerfilImpressao());
      if (perfis.length > 0)
      {
        perfil = perfis[0];
      }
    }
    catch (Exception e)
    {
      Sys.addLog(e);
    }


    return perfil;
  }


  public PerfilImpressao[] getPerfisImpressao()
  {
    return getPerfisImpressao("");
  }

  /**
   * An empty code lists every profile; any other code selects only that profile. Nulls are
   * replaced in SQL, so a null type reads as 0 and null beeps read as off.
   */
  public PerfilImpressao[] getPerfisImpressao(String codigoPerfil)
  {
    AfvCursor cr;
    PerfilImpressao perfis[], perfil;
    String strCodigoPerfil, strDescricaoPerfil;
    String strNomeImpressora, strEnderecoImpressora;
    int iTipoPerfil;
    boolean bBeepInicio, bBeepFim;

    perfis = new PerfilImpressao[0];

    try
    {
      cr =
      sqlExec(
      "SELECT "+
      "CODIGO, IFNULL(DESCRICAO, '') AS DESCRICAO, "+
      "IFNULL(NOME_IMPRESSORA, '') AS NOME_IMPRESSORA, "+
      "IFNULL(ENDERECO_IMPRESSORA, '') AS ENDERECO_IMPRESSORA, "+
      "IFNULL(TIPO_PERFIL, 0) AS TIPO_PERFIL, "+
      "IFNULL(BEEP_DE_INICIO, 0) AS BEEP_DE_INICIO, "+
      " IFNULL(BEEP_DE_FIM, 0) AS BEEP_DE_FIM FROM"+_strImpressoraTableName+
      (codigoPerfil.length() > 0 ? " WHERE CODIGO = "+Util.aspas(codigoPerfil):"")+" ORDER BY CODIGO");

      if(cr != null)
      {
        if(cr.moveToFirst())
        {
          do
          {
            strCodigoPerfil = cr.getString("CODIGO");
            strDescricaoPerfil = cr.getString("DESCRICAO");
            strNomeImpressora = cr.getString("NOME_IMPRESSORA");
            strEnderecoImpressora = cr.getString("ENDERECO_IMPRESSORA");
            iTipoPerfil = cr.getInt("TIPO_PERFIL");
            bBeepInicio = cr.getInt("BEEP_DE_INICIO") != 0;
            bBeepFim = cr.getInt("BEEP_DE_FIM") != 0;
            perfil =
            new PerfilImpressao(strCodigoPerfil, strDescricaoPerfil, strNomeImpressora, strEnderecoImpressora, iTipoPerfil,
                                bBeepInicio, bBeepFim);


            // The array is sized from the cursor count at the first row, and each profile goes to
            // its cursor position. With no rows or an error, the empty array is returned, never
            // null.
            if (perfis.length == 0)
            {
              perfis = new PerfilImpressao[cr.getCount()];
            }

            perfis[cr.getPosition()] = perfil;

          }while(cr.moveToNext());
        }

        cr.close();
      }

    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return perfis;
  }

  /**
   * The new code is the current time in milliseconds as decimal text. It is returned on success,
   * and "" when the insert fails or throws. Beeps are stored as 1 or 0.
   */
  public String addPerfilImpressao(String descricao, String nomeImpressora, String endEnderecoImpressora, int tipoPerfil, boolean beepInicio,
                                   boolean beepFim)
  {
    Calendar cal;
    String   strCodigo;

    try
    {
      cal = new GregorianCalendar();
      strCodigo = String.format(Locale.getDefault(), "%d", cal.getTimeInMillis());

      if (!sqlRunWithTransact(
        "INSERT INTO"+_strImpressoraTableName+"(CODIGO, DESCRICAO, NOME_IMPRESSORA, ENDERECO_IMPRESSORA, TIPO_PERFIL, BEEP_DE_INICIO, BEEP_DE_FIM) VALUES ("+
        Util.aspas(strCodigo)+", "+
        Util.aspas(descricao)+", "+
        Util.aspas(nomeImpressora)+", "+
        Util.aspas(endEnderecoImpressora)+", "+
        tipoPerfil+", "+
        (beepInicio ? "1" : "0")+", "+
        (beepFim ? "1" : "0")+")"))
      {
        strCodigo = "";
      }

    }
    catch(Exception ex)
    {
      strCodigo = "";
      Sys.addLog(ex);
    }


    return strCodigo;
  }

  /**
   * Rewrites every column except the code for the profile whose CODIGO matches.
   */
  public boolean atualizaPerfilImpressao(String codigoPerfil,
                                         String descricao,
                                         String nomeImpressora,
                                         String enderecoImpressora,
                                         int tipoPerfil,
                                         boolean beepInicio,
                                         boolean beepFim)
  {

    String strCodigo;
    String strDescricao;
    String strNomeImpressora;
    String strEnderecoImpressora;
    int iTipoPerfil;
    int iBeepInicio;
    int iBeepFim;

    try
    {
      strCodigo = Util.aspas(codigoPerfil);
      strDescricao = Util.aspas(descricao);
      strNomeImpressora = Util.aspas(nomeImpressora);
      strEnderecoImpressora = Util.aspas(enderecoImpressora);
      iTipoPerfil = tipoPerfil;
      iBeepInicio = (beepInicio?1:0);
      iBeepFim = (beepFim?1:0);

      return sqlRunWithTransact("UPDATE"+_strImpressoraTableName+
                                " SET DESCRICAO="+strDescricao+
                                ", NOME_IMPRESSORA="+strNomeImpressora+
                                ", ENDERECO_IMPRESSORA="+strEnderecoImpressora+
                                ", TIPO_PERFIL="+iTipoPerfil+
                                ", BEEP_DE_INICIO="+iBeepInicio+
                                ", BEEP_DE_FIM="+iBeepFim+
                                " WHERE CODIGO="+strCodigo);
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return false;
  }


  /**
   * These helpers only fix the type constant passed to addPerfilImpressao or
   * atualizaPerfilImpressao.
   */
  public String addPerfilCMP10BT(String descricao, String nomeImpressora, String endEnderecoImpressora, boolean beepInicio,
                                   boolean beepFim)
  {
    return addPerfilImpressao(descricao, nomeImpressora, endEnderecoImpressora, PerfilImpressao.TIPO_PERFIL_CMP10BT, beepInicio, beepFim);
  }

  public boolean atualizaPerfilCMP10BT(String codigoPerfil,
                                      String descricao,
                                      String nomeImpressora,
                                      String enderecoImpressora,
                                      boolean beepInicio,
                                      boolean beepFim)
  {
    return atualizaPerfilImpressao(codigoPerfil, descricao, nomeImpressora, enderecoImpressora, PerfilImpressao.TIPO_PERFIL_CMP10BT, beepInicio, beepFim);
  }


  public String addPerfilDPP250(String descricao, String nomeImpressora, String endEnderecoImpressora, boolean beepInicio,
                                   boolean beepFim)
  {
    return addPerfilImpressao(descricao, nomeImpressora, endEnderecoImpressora, PerfilImpressao.TIPO_PERFIL_DPP250, beepInicio, beepFim);
  }

  public boolean atualizaPerfilDPP250(String codigoPerfil,
                                      String descricao,
                                      String nomeImpressora,
                                      String enderecoImpressora,
                                      boolean beepInicio,
                                      boolean beepFim)
  {
    return atualizaPerfilImpressao(codigoPerfil, descricao, nomeImpressora, enderecoImpressora, PerfilImpressao.TIPO_PERFIL_DPP250, beepInicio, beepFim);
  }


  public String addPerfilEpsonLX300(String descricao, String nomeImpressora, String endEnderecoImpressora, boolean beepInicio,
                                   boolean beepFim)
  {
    return addPerfilImpressao(descricao, nomeImpressora, endEnderecoImpressora, PerfilImpressao.TIPO_PERFIL_EPSONLX300, beepInicio, beepFim);
  }

  public boolean atualizaEpsonLX300(String codigoPerfil,
                                      String descricao,
                                      String nomeImpressora,
                                      String enderecoImpressora,
                                      boolean beepInicio,
                                      boolean beepFim)
  {
    return atualizaPerfilImpressao(codigoPerfil, descricao, nomeImpressora, enderecoImpressora, PerfilImpressao.TIPO_PERFIL_EPSONLX300, beepInicio, beepFim);
  }


  public String addPerfilStartDP8340(String descricao, String nomeImpressora, String endEnderecoImpressora, boolean beepInicio,
                                   boolean beepFim)
  {
    return addPerfilImpressao(descricao, nomeImpressora, endEnderecoImpressora, PerfilImpressao.TIPO_PERFIL_STARTDB8340, beepInicio, beepFim);
  }

  /**
   * This overload takes the profile code first and updates that profile through
   * atualizaPerfilImpressao, while the other overload inserts a new one.
   */
  public boolean addPerfilStartDP8340(String codigoPerfil,
                                      String descricao,
                                      String nomeImpressora,
                                      String enderecoImpressora,
                                      boolean beepInicio,
                                      boolean beepFim)
  {
    return atualizaPerfilImpressao(codigoPerfil, descricao, nomeImpressora, enderecoImpressora, PerfilImpressao.TIPO_PERFIL_STARTDB8340, beepInicio, beepFim);
  }


  public boolean addVendedor(String codigo)
  {
    return addVendedor(codigo, null);
  }

  /**
   * Deletes any seller with the same code before inserting. If the delete fails, for example
   * because the table is missing, nothing is inserted. Delete and insert are separate transactions
   * unless the caller already opened one. A null code reaches remVendedor as null, which removes
   * every seller first.
   */
  public boolean addVendedor(String codigo, String nome)
  {
    try
    {
      if(remVendedor(codigo))
      {
        return sqlRunWithTransact("INSERT INTO" + _strVendedorTableName + "VALUES (" + Util.aspas(codigo) + ", " + ((nome != null) ? Util.aspas(nome) : "null") + ")");
      }
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return false;
  }

  /**
   * A null code drops the WHERE clause and deletes every row. Returns false when the table does
   * not exist. The table name's trailing space keeps it apart from WHERE.
   */
  public boolean remVendedor(String codigo)
  {
    try
    {
      return (isTableExists(_strVendedorTableName) &&
              sqlRunWithTransact("DELETE FROM" + _strVendedorTableName +
                                 ((codigo != null)? ("WHERE CODIGO = " + Util.aspas(codigo)) : "")));
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return false;
  }

  public boolean remVendedores()
  {
    try
    {
      return remVendedor(null);
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }
    return false;
  }


  /**
   * Counting NOME makes this return "" both for an unknown code and for a seller with no name.
   */
  public String getNomeVendedor(String codigo)
  {
    try
    {
      if(getTotalRegistros("NOME", _strVendedorTableName, Util.aspas(codigo), "CODIGO") == 0)
        return "";

      return sqlGet("SELECT NOME FROM" + _strVendedorTableName + "WHERE CODIGO=" + Util.aspas(codigo));

    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return "";
  }

  /**
   * Returns null, not an empty array, when the query gives no cursor or there are no sellers. Rows
   * are ordered by name.
   */
  public Vendedor[] getVendedores()
  {
    AfvCursor cr;
    Vendedor vendedores[];

    try
    {
      if((cr = sqlExec("SELECT CODIGO, NOME FROM"+_strVendedorTableName+"ORDER BY 2")) == null)
        return null;

      vendedores = null;
      if(cr.moveToFirst())
      {
        vendedores = new Vendedor[cr.getCount()];
        do
        {
          vendedores[cr.getPosition()] = new Vendedor(cr.getString(0), cr.getString(1));
        }while(cr.moveToNext());
      }

      cr.close();

      return vendedores;

    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return null;
  }


  /**
   * Same upsert pattern, for the code of the last seller.
   */
  public boolean setUltimoVendedor(String codigo)
  {
    String sql;

    try
    {
      if(getTotalRegistros() == 0)
      {
        return sqlRunWithTransact("INSERT INTO" + _strSysParamsTableName + "(ID, CODIGO_ULTIMO_VENDEDOR) VALUES (" + getIdentificador() + ", " + Util.aspas(codigo) + ")");
      }
      else
      {
        sql = "UPDATE" + _strSysParamsTableName + "SET CODIGO_ULTIMO_VENDEDOR = " + Util.aspas(codigo) + " WHERE ID=" + getIdentificador();
        return sqlRunWithTransact(sql);
      }
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return false;
  }

  /**
   * Returns null when there is no row or no code. sqlGet is called with null as its null
   * replacement.
   */
  public String getUltimoVendedor()
  {
    String strResult;

    try
    {
      if(getTotalRegistros("CODIGO_ULTIMO_VENDEDOR") == 0)
        return null;

      strResult = sqlGet("SELECT CODIGO_ULTIMO_VENDEDOR FROM" + _strSysParamsTableName + "WHERE ID = " + getIdentificador(), null);

      return strResult;
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return null;
  }

  /**
   * Sets the code to null instead of deleting the row. Returns false when no row exists for the
   * identifier.
   */
  public boolean remUltimoVendedor()
  {
    String sql;

    try
    {
      if(getTotalRegistros() == 0)
      {
        return false;
      }
      else
      {
        sql = "UPDATE " + _strSysParamsTableName + " SET CODIGO_ULTIMO_VENDEDOR = null WHERE ID = " + getIdentificador();
        return sqlRunWithTransact(sql);
      }
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return false;
  }

  public List<String> getFieldsOfTable(String tableName)
  {
    List<String> arrayFieldsOfTable;
    AfvCursor cursor;

    arrayFieldsOfTable = new ArrayList<String>();
    try
    {
      if(isTableExists(tableName))
      {
        cursor = sqlExec("PRAGMA TABLE_INFO (" + tableName + ") ");
        if(cursor != null)
        {
          if(cursor.moveToFirst())
          {
            do
            {
              arrayFieldsOfTable.add(cursor.getString("name"));
            }while(cursor.moveToNext());
          }
          cursor.close();
        }
      }
    }
    catch (Exception ex)
    {
      Sys.addLog(ex);
    }

    return arrayFieldsOfTable;
  }

  /**
   * Looks in both the main and the temporary schema tables. The name is trimmed because the
   * table-name constants carry spaces.
   */
  private boolean isTableExists(String tableName)
  {
    String strCont;

    try
    {
      strCont = sqlGet(" SELECT count(IFNULL(s.name,0)) FROM (SELECT type, name FROM SQLITE_MASTER UNION ALL SELECT type, name FROM SQLITE_TEMP_MASTER) s WHERE s.type = 'table' AND s.name = '"+tableName.trim()+"' ");

      return (strCont != null && strCont.length() > 0)? (Util.parseInt(strCont) > 0) : false;

    }
    catch (Exception e)
    {
      Sys.addLog(e);
    }


    return false;
  }

  /**
   * Version 3 gives " TBL_TMP3 ", padded like the other table names.
   */
  private String getTempTableName(int iIndiceTableName)
  {
    return String.format(Locale.getDefault(), " %s%d ", "TBL_TMP",iIndiceTableName);
  }

  /**
   * Immutable seller code and name, as read by getVendedores.
   */
  public static class Vendedor
  {
    private final String _strCodigo;
    private final String _strNome;

    public Vendedor(String codigo, String nome)
    {
      _strCodigo = codigo;
      _strNome = nome;
    }

    public String getCodigo()
    {
      return _strCodigo;
    }

    public String getNome()
    {
      return _strNome;
    }

  }

  /**
   * Immutable row of the printer profile table. The beep flags come from columns holding 0 or 1.
   */
  public static class PerfilImpressao
  {
    /**
     * Values stored in TIPO_PERFIL. The table's column default of 2 equals TIPO_PERFIL_CMP10BT.
     * Reads map null to 0 and the fallback profile uses -1, and neither is one of these constants.
     */
    public static final int TIPO_PERFIL_DESCONHECIDO = 1;
    public static final int TIPO_PERFIL_CMP10BT      = 2;
    public static final int TIPO_PERFIL_EPSONLX300   = 3;
    public static final int TIPO_PERFIL_DPP250       = 4;
    public static final int TIPO_PERFIL_STARTDB8340  = 5;

    private final String _strCodigo;
    private final String _strDescricao;
    private final String _strNomeImpressora;
    private final String _strEndereco;

    private final int _iTipoPerfil;

    private final boolean _bBeepDeInicio;
    private final boolean _bBeepDeFim;

    public PerfilImpressao( String codigo, String descricao, String nomeImpressora, String endereco, int tipoPerfil,
                            boolean beepInicio, boolean beepFim)
    {
      _strCodigo = codigo;
      _strDescricao = descricao;
      _strNomeImpressora = nomeImpressora;
      _strEndereco = endereco;
      _iTipoPerfil = tipoPerfil;
      _bBeepDeInicio = beepInicio;
      _bBeepDeFim = beepFim;
    }

    public String getCodigo()
    {
      return _strCodigo;
    }

    public String getDescricao()
    {
      return _strDescricao;
    }

    public String getNomeImpressora()
    {
      return _strNomeImpressora;
    }

    public String getEnderecoImpressora()
    {
      return _strEndereco;
    }

    public int getTipoPerfil()
    {
      return _iTipoPerfil;
    }

    public boolean isBeepInicio()
    {
      return _bBeepDeInicio;
    }

    public boolean isBeepFim()
    {
      return _bBeepDeFim;
    }
  }


}

/*
 * Edits the rows of one table, with the option of staging the changes in a draft copy of that
 * table first. Subclasses supply the key checks, the where clauses and the ContentValues to write.
 * useDraftTable(true) copies the matching original rows into the draft once and switches
 * getTableName to the draft name. After that, save() writes into the draft, commit() replaces the
 * original rows from the draft inside a transaction and clears the draft, and rollBack() just
 * empties the draft. The flags _bUseDraft and _bDataAreadyLoaded carry this state between calls.
 */
package aca.libs;

import android.content.ContentValues;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
	Classe base para manipulação de uma tabela, com suporte a tabela rascunho.
	As classes que herdam de AfvBaseHelper definem as chaves, as cláusulas "where"
	e os dados a serem gravados.
*/
public abstract class AfvBaseHelper
{
	private AfvDraftTablesMaintenance _draftTbl;
	private final AfvDraftTablesMaintenance _draftTblCpy;
	private boolean _bUseDraft;
	/**
	 * Set once loadSourceData has copied the original rows into the draft, so later switches into
	 * draft mode do not copy them again.
	 */
	private boolean _bDataAreadyLoaded;
	private boolean _bEnableLoadSourceData;
	private String _strPkName;
	/**
	 * Stays -1 until a draft save either inserts a row or updates one whose values carry the
	 * primary key.
	 */
	private long _lLastInsertRowId;

	public interface CopyListener
	{
		public ContentValues onKeyValueChanging(AfvBaseHelper data, String keyName);
	}

	public AfvBaseHelper(String tableName)
	{
		this(tableName, false);
	}

	public AfvBaseHelper(String tableName, boolean readOnly)
	{
		this(tableName, readOnly, true);
	}

	/**
	 * The draft's existence is checked before createDraftTable runs, so _bUseDraft starts true
	 * only when a draft was already there, which resumes earlier staged edits. In read-only mode
	 * no draft table is created. updateKeys runs from this constructor, before any subclass field
	 * initializers.
	 */
	public AfvBaseHelper(String tableName, boolean readOnly, boolean useDraftIfExists)
	{
		_draftTblCpy = null;
		_draftTbl = null;
		_bUseDraft = false;
		_bDataAreadyLoaded = false;
		_bEnableLoadSourceData = true;
		_strPkName = "";
		_lLastInsertRowId = -1;

		_draftTbl = new AfvDraftTablesMaintenance(tableName);

		if (!readOnly)
		{
			boolean bDraftExists = _draftTbl.isDrafTableExists();

			_draftTbl.createDraftTable();
			_bUseDraft = useDraftIfExists && bDraftExists;

			if (bDraftExists)
			{
				updateKeys();
			}
		}
	}

	public boolean isDraftTableExists()
	{
		return _draftTbl.isDrafTableExists();
	}

	public void createDraftTable()
	{
		_draftTbl.createDraftTable();
	}

	public void setEnableLoadSourceData(boolean enable)
	{
		_bEnableLoadSourceData = enable;
	}

	/**
	 Retorna o nome da tabela, porém se estiver em modo rascunho, retorna o nome
	 dela no modo rascunho.
	 Para forca o retorno do nome da tabela em rascunho, use "getTableName(true)".
	 */
	public String getTableName()
	{
		return getTableName(false);
	}

	/**
	 Retorna o nome da tabela, porém se estiver em modo rascunho, retorna o nome
	 dela no modo rascunho.
	 Independente se esta trabalhando no modo rascunho ou não, para retorna o nome da tabela
	 em rascunho defina "forceDraftName==true"
	 */
	public String getTableName(boolean forceDraftName)
	{
		// The draft name is returned when draft mode is on or forceDraftName is true. Only when
		// both are false is the original name returned.
		return ((_bUseDraft == false) && (!forceDraftName)) ? _draftTbl.getTableName() : _draftTbl.getDraftTableName();
	}

	public void destroyDraftTable()
	{

		_draftTbl.destroyDraftTable();
		if (_draftTblCpy != null)
		{
			_draftTblCpy.destroyDraftTable();
		}
		useDraftTable(false);
	}

	public boolean useDraftTable()
	{
		return useDraftTable(true);
	}

	public void delete()
	{
		//caso não possa excluir o registro
		if (!assertKey() || ((useDraftTable(true)) && (Dta.delete(getTableName(), whereDeleteClause()) == -1)))
		{
			return;
		}
	}

	public void deleteDraftTable()
	{
		if (!assertDeleteDraftTableKey() || ((useDraftTable(true)) && (Dta.delete(getTableName(), whereDeleteTableClause()) == -1)))
		{
			return;
		}
	}

	/**
	 * The original table is left untouched. Only the staged rows are discarded.
	 */
	public void rollBack()
	{
		useDraftTable(false);
		_draftTbl.clearDraftTable();
	}

	public boolean commit()
	{
		try
		{
			save(true);

			//caso nao lance excessao, finaliza com sucesso.
			return true;
		}
		catch (Exception ex)
		{
			Sys.addLog(ex);
		}

		return false;
	}

	public void save()
	{
		try
		{
			save(false);
		}
		catch (Exception ex)
		{
			Sys.addLog(ex);
		}
	}

	public boolean isWhereKeyEqual(AfvBaseHelper h)
	{
		// This compares the generated SQL text, so clauses that differ only in spacing, such as
		// "id=1" and "id = 1", count as different.
		return whereKeyClause().equals(h.whereKeyClause());
	}


	public long getLastInsertRowId()
	{
		return _lLastInsertRowId;
	}

	public boolean isExistis()
	{
		// This queries getTableName(), so in draft mode it checks the draft rows, not the original
		// ones.
		return Dta.sqlGetInt("SELECT 1 FROM " + getTableName() + " WHERE " + whereKeyClause() + " LIMIT 1") > 0;
	}

	public boolean copy(CopyListener cl)
	{
		// Refused in draft mode, so every table name used below is the original one.
		if (_bUseDraft)
		{
			return false;
		}

		boolean bRet = false;
		AfvMirrorTable mtCpy = new AfvMirrorTable(getTableName());
		if (mtCpy.createMirror())
		{
			// Every source row is saved in the mirror. The rows matched by
			// whereDraftTableCloneClause are then rewritten in place with the listener's values,
			// and finally the saved mirror rows are inserted back into the table.
			if (Dta.sqlRun("INSERT INTO " + mtCpy.getMirrorName() + " SELECT * FROM " + mtCpy.getSourceName()))
			{

				ContentValues ctv = new ContentValues();
				AfvCursor cr = Dta.sqlExec("pragma table_info(" + mtCpy.getSourceName() + ") ");

				if (cr.moveToFirst())

				{
					do
					{
						// Called once per column of the source table. A null return adds nothing
						// for that column, and a returned object is emptied after its values are
						// merged.
						ContentValues ctv2 = cl.onKeyValueChanging(this, cr.getString("name"));
						if (ctv2 != null)
						{
							ctv.putAll(ctv2);
							ctv2.clear();
						}
					} while (cr.moveToNext());
				}
				cr.close();

				if ((Dta.update(mtCpy.getSourceName(), ctv, whereDraftTableCloneClause()) != -1) && (Dta.sqlRun("INSERT INTO " + getTableName() + " SELECT * FROM " + mtCpy.getMirrorName())))
				{
					bRet = true;
				}
			}
			// Reached whenever createMirror succeeded, whether or not the copy steps worked.
			mtCpy.destroyMirror();
		}
		return bRet;
	}

	protected void addValue(ContentValues ctv, String fieldName, Date value)
	{
		// With no null value given, the epoch (time 0) serves as the value to be stored as NULL.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(0);
		addValue(ctv, fieldName, value, cal.getTime());
	}

	protected void addValue(ContentValues ctv, String fieldName, Date value, Date nullValue)
	{
		if (isValidValueAndFieldName(fieldName, value) && (value.compareTo(nullValue) != 0))
		{
			ctv.put(fieldName, Util.dateToStr(value));
		}
		else
		{
			ctv.putNull(fieldName);
		}
	}

	protected void addValue(ContentValues ctv, String fieldName, Calendar value)
	{
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(0);
		addValue(ctv, fieldName, value, cal);
	}

	protected void addValue(ContentValues ctv, String fieldName, Calendar value, Calendar nullValue)
	{
		if (isValidValueAndFieldName(fieldName, value) && (value.compareTo(nullValue) != 0))
		{
			ctv.put(fieldName, Util.dateToStr(value.getTime()));
		}
		else
		{
			ctv.putNull(fieldName);
		}
	}

	protected void addValue(ContentValues ctv, String fieldName, long value)
	{
		// For each overload without an explicit null value, -1 is the default for long and int,
		// NaN for float and double, and "" for String. For example, addValue(ctv, "qty", -1)
		// stores NULL, while 5 stores 5.
		addValue(ctv, fieldName, value, -1);
	}

	protected void addValue(ContentValues ctv, String fieldName, long value, long nullValue)
	{
		if (isValidValueAndFieldName(fieldName, value) && (value != nullValue))
		{
			ctv.put(fieldName, Long.valueOf(value));
		}
		else
		{
			ctv.putNull(fieldName);
		}
	}

	protected void addValue(ContentValues ctv, String fieldName, int value)
	{
		addValue(ctv, fieldName, value, -1);
	}

	protected void addValue(ContentValues ctv, String fieldName, int value, int nullValue)
	{
		if (isValidValueAndFieldName(fieldName, value) && (value != nullValue))
		{
			ctv.put(fieldName, Integer.valueOf(value));
		}
		else
		{
			ctv.putNull(fieldName);
		}
	}

	protected void addValue(ContentValues ctv, String fieldName, float value)
	{
		addValue(ctv, fieldName, value, Float.NaN);
	}

	protected void addValue(ContentValues ctv, String fieldName, float value, float nullValue)
	{
		// Float.compare is used because NaN never equals NaN under ==, while Float.compare(NaN,
		// NaN) is 0. That is what lets the NaN default map to NULL.
		if (isValidValueAndFieldName(fieldName, value) && (Float.compare(value, nullValue) != 0))
		{
			ctv.put(fieldName, Float.valueOf(value));
		}
		else
		{
			ctv.putNull(fieldName);
		}

	}

	protected void addValue(ContentValues ctv, String fieldName, double value)
	{
		addValue(ctv, fieldName, value, Double.NaN);
	}

	protected void addValue(ContentValues ctv, String fieldName, double value, double nullValue)
	{
		if (isValidValueAndFieldName(fieldName, value) && (Double.compare(value, nullValue) != 0))
		{
			ctv.put(fieldName, Double.valueOf(value));
		}
		else
		{
			ctv.putNull(fieldName);
		}
	}

	protected void addValue(ContentValues ctv, String fieldName, String value)
	{
		addValue(ctv, fieldName, value, "");
	}

	protected void addValue(ContentValues ctv, String fieldName, String value, String nullValue)
	{
		if (isValidValueAndFieldName(fieldName, value) && (!value.equals(nullValue)))
		{
			ctv.put(fieldName, value);
		}
		else
		{
			ctv.putNull(fieldName);
		}
	}

	protected <T> boolean isValidValueAndFieldName(String fieldName, T value)
	{
		// Boxed primitives are never null, so for numbers only the field name decides. An empty or
		// null name sends the value to the putNull branch.
		return (fieldName!=null && fieldName.length()>0 && value!=null);
	}

	protected void addValueNull(ContentValues ctv, String fieldName)
	{
		ctv.putNull(fieldName);
	}

	protected void setPkFieldName(String name)
	{
		_strPkName = name;
	}

	protected void save(boolean commit) throws Exception
	{
		//Dados gravados em rascunho?
		if (!commit && useDraftTable(true))
		{
			ContentValues ctv = draftData();
			int iRet = -1;

			// An update that matches no row falls back to an insert. The primary key is set to
			// NULL first, so the database can assign a value, and the id is then read with
			// last_insert_rowid().
			if ((iRet = Dta.update(getTableName(), ctv, whereUpdateClause())) == 0)
			{
				if (_strPkName.length() > 0)
				{
					ctv.remove(_strPkName);
					ctv.putNull(_strPkName);
				}

				if (assertKey() && execInsert())
				{
					if (!Dta.insert(getTableName(), ctv))
					{
						throw new Exception("Problemas ao tentar inserir dados no rascunho.");
					}
				}

				_lLastInsertRowId = Dta.sqlGetInt("SELECT last_insert_rowid()");
			}
			else if (iRet < 0)
			{
				throw new Exception("Problemas ao tentar atualizar rascunho.");
			}
			else
			{
				// On a successful update, the id comes from the primary key value the subclass
				// placed in draftData().
				if (ctv.containsKey(_strPkName))
				{
					_lLastInsertRowId = ctv.getAsLong(_strPkName);
				}
			}
		}

		// An already open transaction is joined, and in that case it is neither marked successful
		// nor ended here. Only a transaction begun by this call is finished by it.
		boolean bWasInTransact = Dta.inTransact();
		//Gravando na tabela original?
		if (commit && (bWasInTransact || Dta.beginTransact()))
		{
			if (_bUseDraft)
			{
				// Original rows matched by whereDeleteTableClause are deleted before the REPLACE,
				// so rows that were removed in the draft also disappear from the original.
				Dta.delete(_draftTbl.getTableName(), whereDeleteTableClause());
				StringBuilder sbMaintenance = null;
				//Sincronizando alterações feitas no rascunho com a tabela original.
				sbMaintenance = new StringBuilder("REPLACE ");

				sbMaintenance.append("INTO " + _draftTbl.getTableName() + " ");
				sbMaintenance.append("\t\tSELECT *");
				sbMaintenance.append("\t\tFROM " + _draftTbl.getDraftTableName());

				if (!Dta.sqlRun(sbMaintenance.toString()))
				{
					if (!bWasInTransact) Dta.endTransact();
					throw new Exception("Erro ao executar SCRIPT.");
				}

				if (!bWasInTransact && !Dta.setTransactSucess())
				{
					Dta.endTransact();
					throw new Exception("Impossível finalizar a transação.");
				}

				// The draft is cleared only after the transaction has been marked successful, so a
				// failed REPLACE keeps the staged rows.
				_draftTbl.clearDraftTable();
				useDraftTable(false);

				if (!bWasInTransact && !Dta.endTransact())
				{
					throw new Exception("Problemas ao tentar finalizar a transação.");
				}
			}
			else
			{
				// Without draft mode, commit writes nothing and only closes the transaction it
				// opened.
				if (!bWasInTransact && !Dta.endTransact())
				{
					throw new Exception("Problemas ao tentar finalizar a transação.");
				}
			}
		}
	}

	protected boolean useDraftTable(boolean use)
	{
		// Turning draft mode on needs a valid clone key and, unless loading is disabled, a
		// successful first load of the source rows. The only false result is a failed load.
		// Turning it off always succeeds.
		if ((!_bUseDraft) && use)
		{

			if (assertDraftTableClonetKey())
			{

				if (_bEnableLoadSourceData && !_bDataAreadyLoaded && !loadSourceData())
				{
					return false;
				}

				_bUseDraft = true;
				return true;
			}
		}

		else if (_bUseDraft && !use)
		{
			_bUseDraft = false;
			return true;
		}

		return true;
	}

	/**
	 Carrega em tabela rascunho o conteudo da tabela original.
	 */
	protected boolean loadSourceData()
	{
		return loadSourceData(false);
	}

	protected boolean loadSourceData(boolean force)
	{
		// force skips the enable and already-loaded checks but still requires the key. The
		// returned flag stays true after an earlier load, even when nothing is copied this time.
		if ((force || (_bEnableLoadSourceData && !_bDataAreadyLoaded)) && assertDraftTableClonetKey() && Dta.sqlRun("INSERT INTO " + _draftTbl.getDraftTableName() + " SELECT * FROM " + _draftTbl.getTableName() + " WHERE " + whereDraftTableCloneClause()))
		{
			_bDataAreadyLoaded = true;
		}

		return _bDataAreadyLoaded;
	}

	protected abstract boolean assertKey();

	/**
	 * By default, the clone and draft-delete key checks both fall back to assertKey.
	 */
	protected boolean assertDraftTableClonetKey()
	{
		return assertKey();
	}

	protected boolean assertDeleteDraftTableKey()
	{
		return assertDraftTableClonetKey();
	}

	protected abstract void updateData();

	protected void updateKeys()
	{}

	protected abstract ContentValues draftData();

	protected abstract String whereDraftTableCloneClause();

	protected abstract String whereKeyClause();

	/**
	 * By default, update and delete filter on the key clause, and deletes from the draft table use
	 * the clone clause.
	 */
	protected String whereUpdateClause()
	{
		return whereKeyClause();
	}

	protected String whereDeleteClause()
	{
		return whereKeyClause();
	}

	protected String whereDeleteTableClause()
	{
		return whereDraftTableCloneClause();
	}

	protected boolean execInsert()
	{
		return true;
	}
}

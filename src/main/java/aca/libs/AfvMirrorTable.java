/*
 * Creates, empties and drops a copy of a SQLite table, named by adding a prefix to the source
 * name, with the same column names, types, primary key and indexes. createMirror reads the column
 * list and indexes of the source from the SQLite catalog, turns them into CREATE TABLE and CREATE
 * INDEX scripts, and runs them in one transaction. Scripts that ran successfully are kept in a
 * static map shared by all instances and keyed by mirror name, so later calls for the same table
 * skip the catalog queries. Every statement goes through Dta and joins the caller's transaction
 * when one is open.
 */
package aca.libs;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

/** 
Classe responsavel por criar tabelas espelhos
*/

public class AfvMirrorTable
{
    private String _strSrc = "";
	private String _strMirror = "";
    /**
     * Static, so the cache lives as long as the process and is shared by all instances; entries
     * are added only after a successful create.
     */
    private static HashMap<String, String> _mapCacheScript = new HashMap<String, String>();

    public AfvMirrorTable(String sourceTableName)
    {
        this._strSrc = sourceTableName;
		// mirroPrefix is protected, so a subclass can change the prefix, and it is read here in
		// the constructor.
		this._strMirror = mirroPrefix() + sourceTableName;
    }

    public boolean createMirror()
    {
        boolean bRet = false;

        if( _mapCacheScript==null )
            return bRet;

        AfvCursor crIndices = null;
		String strCreateTableScript = "";
		String strCreateIndexScript = "";

		// Both cache keys are stored together after a success, so the first call builds both
		// scripts from the catalog and later calls take both from the map.
		if( !_mapCacheScript.containsKey(getTableCacheKeyName()) )
		{
			crIndices = Dta.sqlExec("SELECT name FROM SQLITE_MASTER WHERE type = 'index' AND tbl_name = '" + this._strSrc + "'");

			if( crIndices!=null )
			{
				if( crIndices.moveToFirst() )
				{
					boolean bUnico = false;
					do{
						String strNomeIndice = crIndices.getString(0);
						AfvCursor crInformacoes = null;

						// An index counts as unique when its stored CREATE text contains UNIQUE
						// anywhere, compared in upper case.
						bUnico = Dta.sqlGet("SELECT SQL FROM SQLITE_MASTER WHERE type = 'index' AND tbl_name = '" + this._strSrc + "' AND name = '" + strNomeIndice + "'").toUpperCase(Locale.getDefault()).indexOf("UNIQUE")!=-1;

						// Mirror indexes get the mirror's prefix so their names do not clash with the
						// source table's indexes.
						strCreateIndexScript += "CREATE " + (bUnico?"UNIQUE":"") + " INDEX IF NOT EXISTS " + mirroPrefix() + strNomeIndice + " ON " + this._strMirror + " (";
						crInformacoes = Dta.sqlExec("PRAGMA INDEX_INFO(" + strNomeIndice + ")");

						if( crInformacoes!=null )
						{
							StringBuffer strCampos = new StringBuffer();
							if( crInformacoes.moveToFirst() )
							{
								do{
									strCampos.append((strCampos.length()>0 ? ", ":"") + crInformacoes.getString("name"));
								}while( crInformacoes.moveToNext() );
							}
							// Each index statement ends in ";\n", the separator that
							// execMirrortMaintenance splits on.
							strCreateIndexScript += strCampos.toString() + ");\n";
							crInformacoes.close();

                        }
					}while( crIndices.moveToNext() );
				}
                crIndices.close();
            }
        }
        else
			strCreateTableScript = _mapCacheScript.get(getTableCacheKeyName());

		if( !_mapCacheScript.containsKey(getIndexCacheKeyName()) )
		{			
			AfvCursor crCamposCreateTable = Dta.sqlExec("PRAGMA TABLE_INFO(" + this._strSrc + ")");
			if( crCamposCreateTable!=null )
			{
				if( crCamposCreateTable.moveToFirst() )
				{
					strCreateTableScript = "CREATE TABLE IF NOT EXISTS " + this._strMirror + " (";
					String strCampos = "";
					// Keyed by pk position, so a composite key keeps the source order: pk 2 on
					// CODE and pk 1 on ID gives PRIMARY KEY(ID, CODE).
					TreeMap<Integer, String> mapChave = new TreeMap<Integer, String>();
					do{
						strCampos += (strCampos.length()>0?", ":"") + crCamposCreateTable.getString("name") +" "+crCamposCreateTable.getString("type");
						if( crCamposCreateTable.getInt("pk")!=0 )
							mapChave.put(crCamposCreateTable.getInt("pk"), crCamposCreateTable.getString("name"));
					}while( crCamposCreateTable.moveToNext() );
					// With no key column the clause is left out, giving for example CREATE TABLE
					// IF NOT EXISTS MIRROR_T (A INTEGER, B TEXT);.
					strCreateTableScript = strCreateTableScript + strCampos + (mapChave.isEmpty()?"":", PRIMARY KEY(" + TextUtils.join(", ", mapChave.values()) + ")") + ");";
                }
                crCamposCreateTable.close();
            }
		}
		else
			strCreateIndexScript = _mapCacheScript.get(getIndexCacheKeyName());
		
        // A transaction is opened here only when none is running; inside an outer one, commit and
        // end are left to the caller.
        boolean bBeginTransact = !Dta.inTransact();               
        if( !bBeginTransact || Dta.beginTransact() )
        {        
            if( execMirrortMaintenance(strCreateTableScript) )            
            {
                // Joined to an outer transaction, success is marked by the caller.
                if ( (strCreateIndexScript.length()==0 ||
					 execMirrortMaintenance(strCreateIndexScript)) )
                {                    				
					bRet = !bBeginTransact || Dta.setTransactSucess();
				}				
            }

            // The result of ending the transaction is combined with the earlier one, so a failure
            // while ending makes the whole call false even if the scripts ran.
            if( bBeginTransact )
                bRet = Dta.endTransact() && bRet;            

            // Only a successful run is cached, so after a failure the next call reads the catalog
            // again.
            if( bRet )
			{
				_mapCacheScript.put(getTableCacheKeyName(),strCreateTableScript);			
				_mapCacheScript.put(getIndexCacheKeyName(),strCreateIndexScript);			
			}
        }

        return bRet;
    }

    public boolean destroyMirror()
    {        
        return execMirrortMaintenance("DROP TABLE IF EXISTS " + this._strMirror);
    }

    public boolean hasMirrorData()
    {
        // The existence check comes first, so a missing mirror is never queried; only a returned
        // value above 0 counts as data.
        return isMirrorExists() && Dta.sqlGetInt("SELECT 1 FROM " + this._strMirror + " LIMIT 1") > 0;
    }

    public boolean clearMirror()
    {
        return isMirrorExists() && execMirrortMaintenance("DELETE FROM " + this._strMirror);
    }

    public String getMirrorName()
    {
        return this._strMirror;
    }

	public String getSourceName()
    {
        return this._strSrc;
    }

    public boolean isMirrorExists()
    {        
        StringBuilder Query = new StringBuilder();
        // Searches both the main and the temp catalogs, so a mirror created as a temporary table
        // is also found.
        Query.append(" SELECT count(IFNULL(s.name,0)) FROM ");
        Query.append("  (SELECT type, name FROM SQLITE_MASTER UNION ALL ");
        Query.append("   SELECT type, name FROM SQLITE_TEMP_MASTER) s  ");
        Query.append(" WHERE s.type = 'table'  ");
        Query.append(" AND s.name = '" + this._strMirror + "' ");

        return Dta.sqlGetInt(Query.toString()) > 0;
    }

	protected String mirroPrefix()
    {
		return "MIRROR_";
	}	
	
	private boolean execMirrortMaintenance(String SQL)
	{
		// Runs inside the caller's transaction when one is open, otherwise inside its own, which
		// is committed only if every statement succeeded.
		boolean bRet = false;

		boolean bInTransact = Dta.inTransact();
		if( bInTransact || Dta.beginTransact() )
		{
			// Starting at true lets the && chain below skip every statement after the first one
			// that fails.
			bRet= true;
			// One statement per run: the index script holds one CREATE INDEX per line.
			for( String strSql : SQL.split(";\n") )
				bRet = bRet && Dta.sqlRun(strSql);
			if( bRet )
			{
				bRet = bInTransact || Dta.setTransactSucess();
			}
			else
				bRet = false;

			// Its own transaction is always ended, and is committed only when setTransactSucess
			// was reached.
			bRet = (bInTransact || Dta.endTransact()) && bRet;
		}

		return bRet;
	}

	private String getTableCacheKeyName()
	{
		return "TABLE_SCRIPT_"+this._strMirror;
	}

	private String getIndexCacheKeyName()
	{
		return "INDEX_SCRIPT_"+this._strMirror;
	}
}

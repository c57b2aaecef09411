/*
 * Defines the Provider_Data table for Dtm: the table name, a unique index script on id, and a
 * CREATE TABLE statement whose page counters, status and timestamps are stored as INTEGER.
 */
package aca.libs.tables;

import aca.libs.Dtm;

public class AfvProviderDataTable extends Dtm {
    public static final String _TableName = "Provider_Data";

    public AfvProviderDataTable() {
        _strTableName = _TableName;

        //Scripts
        {              
            // The index is unique and id uses NOCASE collation, so two rows whose ids differ only
            // in letter case cannot both be inserted.
            this._arrScripts.add(new SCRIPT("INDEX", "Provider_Data_I_Provider_Data", "CREATE UNIQUE INDEX Provider_Data_I_Provider_Data ON " + 
            _TableName + " (id)"));
        }
        
        //Create
        _strSCRIPT_DB_CREATE = "CREATE TABLE " + _strTableName + " ( " +
                "id \t\t   TEXT COLLATE NOCASE, " +
                "metadataId    TEXT COLLATE NOCASE, " +
                "currentPage   INTEGER,\t\t\t\t" + 
                "totalPages    INTEGER,\t\t\t\t" +
                "status        INTEGER,\t\t\t\t" +
                "generatedAt   INTEGER,\t\t\t\t" + 
                "createdAt     INTEGER,\t\t\t\t" + 
                "updatedAt     INTEGER\t\t\t\t" + 
                ")";
     }
}

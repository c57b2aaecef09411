/*
 * Declares the Provider_Metadata table for Dtm by setting its name, adding a unique index script
 * on id and building its CREATE TABLE text, with transactionId, model and dataType as
 * case-insensitive text and forUpdate as an INTEGER.
 */
package aca.libs.tables;

import aca.libs.Dtm;

public class AfvProviderMetadataTable extends Dtm {
    public static final String _TableName = "Provider_Metadata";

    public AfvProviderMetadataTable() {
        _strTableName = _TableName;

        //Scripts
        {              
            // Unique on id, so inserting a second row with the same id, in any letter case, fails.
            this._arrScripts.add(new SCRIPT("INDEX", "Provider_Metadata_I_Provider_Metadata", "CREATE UNIQUE INDEX Provider_Metadata_I_Provider_Metadata ON " + 
            _TableName + " (id)"));
        }

        //Create
        _strSCRIPT_DB_CREATE = "CREATE TABLE " + _strTableName + " ( " + 
                "id \t\t   TEXT COLLATE NOCASE, " +
                "transactionId TEXT COLLATE NOCASE, " +
                "model         TEXT COLLATE NOCASE, " + 
                "dataType      TEXT COLLATE NOCASE, " +
                "forUpdate     INTEGER,\t\t\t\t" +
                "status        INTEGER,\t\t\t\t" +
                "generatedAt   INTEGER,\t\t\t\t" +
                "createdAt     INTEGER,\t\t\t\t" + 
                "updatedAt     INTEGER\t\t\t\t" +
                ")";
     }
}

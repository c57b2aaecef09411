/*
 * Defines the Provider_Properties table for Dtm, whose rows are identified by metadataId plus
 * sequence rather than by an id column; the constructor sets the name, adds the matching unique
 * index script and builds the CREATE TABLE text.
 */
package aca.libs.tables;

import aca.libs.Dtm;

public class AfvProviderPropertyTable extends Dtm {
    public static final String _TableName = "Provider_Properties";

    public AfvProviderPropertyTable() {
        _strTableName = _TableName;

        //Scripts
        {              
            // Composite unique index: each metadataId may hold a given sequence number only once,
            // e.g. (m1, 0) and (m1, 1) coexist but a later (M1, 0) fails, because metadataId
            // compares without case.
            this._arrScripts.add(new SCRIPT("INDEX", "Provider_Properties_I_Provider_Properties", "CREATE UNIQUE INDEX Provider_Properties_I_Provider_Properties ON " + 
            _TableName + " (metadataId, sequence)"));
        }

        //Create
        _strSCRIPT_DB_CREATE ="CREATE TABLE " + _strTableName + " ( " +
                "metadataId   TEXT COLLATE NOCASE, " +
                "sequence \t  INTEGER,\t\t\t   " +
                "primaryKey   INTEGER,\t\t\t   " +
                "name\t\t  TEXT COLLATE NOCASE, " +
                "type         TEXT COLLATE NOCASE, " +
                "defaultValue TEXT COLLATE NOCASE, " +
                "format \t  TEXT COLLATE NOCASE, " +
                "status       INTEGER,\t\t\t   " +
                "createdAt    INTEGER,\t\t\t   " + 
                "updatedAt    INTEGER\t\t\t   " + 
                ")"; 
     }
}

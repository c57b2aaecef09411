/*
 * Describes the Provider_Contents table for Dtm: the constructor sets the table name, queues a
 * unique index on id and stores the CREATE TABLE text, whose text columns compare without regard
 * to letter case.
 */
package aca.libs.tables;

import aca.libs.Dtm;

public class AfvProviderContentTable extends Dtm {
    public static final String _TableName = "Provider_Contents";

    public AfvProviderContentTable() {
        _strTableName = _TableName;

        //Scripts
        {              
            // This index text spells the table name literally, unlike the CREATE statement, so
            // renaming _TableName means editing this string too.
            this._arrScripts.add(new SCRIPT("INDEX", "Provider_Contents_I_Provider_Contents", "CREATE UNIQUE INDEX Provider_Contents_I_Provider_Contents ON Provider_Contents " +
                    "(id)"));
        }

        //Create
        _strSCRIPT_DB_CREATE = "CREATE TABLE " + _strTableName + " ( " +
                "id \t\tTEXT COLLATE NOCASE, " + 
                "dataId \tTEXT COLLATE NOCASE, " +
                "value   \tTEXT COLLATE NOCASE, " +
                "status     INTEGER,\t\t\t " +
                "createdAt  INTEGER,\t\t\t " +
                "updatedAt  INTEGER\t\t\t\t " +
                ")";
     }
}

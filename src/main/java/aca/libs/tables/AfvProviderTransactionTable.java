/*
 * Sets up the Provider_Transactions table for Dtm: its name, a unique index script on id, and a
 * CREATE TABLE statement with route, alias and receivedBy as text columns and status and
 * timestamps as INTEGER.
 */
package aca.libs.tables;

import aca.libs.Dtm;

public class AfvProviderTransactionTable extends Dtm {
    public static final String _TableName = "Provider_Transactions";
 

    public AfvProviderTransactionTable() {
        _strTableName = _TableName;

        //Scripts
        {              
            // The index is built on _TableName rather than a literal, so it follows any rename of
            // the constant.
            this._arrScripts.add(new SCRIPT("INDEX", "Provider_Transactions_I_Provider_Transactions", "CREATE UNIQUE INDEX Provider_Transactions_I_Provider_Transactions ON " + 
            _TableName + " (id)"));
        }


        //Create
        _strSCRIPT_DB_CREATE = "CREATE TABLE " + _strTableName + " ( " +
                "id \t\tTEXT COLLATE NOCASE, " +
                "route \t\tTEXT COLLATE NOCASE, " +
                "alias \t\tTEXT COLLATE NOCASE, " +
                "status \tINTEGER,\t\t\t " +
                "receivedBy TEXT COLLATE NOCASE, " +
                "createdAt  INTEGER,\t\t\t " +
                "updatedAt  INTEGER\t\t\t\t " +
                ")";
     }
}

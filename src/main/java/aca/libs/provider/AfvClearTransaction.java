/*
 * Purges old exported rows from the local Provider tables inside one transactional callback. run()
 * issues five DELETE statements. Each is scoped by a subquery that reaches ids through
 * Provider_Transactions rows with status 15 whose createdAt date is older than
 * QUANTIDADE_DIAS_REGISTROS days.
 */
package aca.libs.provider;

import aca.libs.Dta;

import java.util.Locale;

class AfvClearTransaction
{
	private static int QUANTIDADE_DIAS_REGISTROS = 30;

	public boolean run()
	{
		return Dta.sqlRunAllWithTransact(new Dta.AfvTransaction() {
			@Override
			public boolean onTransaction()
			{
				// Children are deleted before parents because every subquery joins back to
				// Provider_Transactions, and deleting transactions first would leave the child
				// subqueries matching nothing. The && chain stops at the first sqlRun that returns
				// false, and onTransaction then returns false.
				return Dta.sqlRun("DELETE FROM Provider_Contents WHERE dataId IN (".concat(getQueryDataId()).concat(")")) &&
						Dta.sqlRun("DELETE FROM Provider_Data WHERE metadataId IN (".concat(getQueryMetadataId()).concat(")")) &&
						Dta.sqlRun("DELETE FROM Provider_Properties WHERE metadataId IN (".concat(getQueryMetadataId()).concat(")")) &&
						Dta.sqlRun("DELETE FROM Provider_Metadata WHERE transactionId IN (".concat(getQueryTransactionId()).concat(")")) &&
						Dta.sqlRun("DELETE FROM Provider_Transactions WHERE id IN ( ".concat(getQueryTransactionId()).concat(")"));
			}
		});
	}

	private String getQueryTransactionId()
	{
		StringBuilder query = new StringBuilder();
		query.append(" SELECT t.id AS transactionId ");
		query.append("   FROM Provider_Transactions t ");
		query.append(getWhereClause());
		return query.toString();
	}

	private String getQueryMetadataId()
	{
		StringBuilder query = new StringBuilder();
		query.append(" SELECT m.id AS metadataId ");
		query.append("   FROM Provider_Metadata m ");
		query.append("        INNER JOIN Provider_Transactions t ON (t.id = m.transactionId) ");
		query.append(getWhereClause());
		return query.toString();
	}

	private String getQueryDataId()
	{
		StringBuilder query = new StringBuilder();
		query.append(" SELECT d.id AS dataId ");
		query.append("   FROM Provider_Data d ");
		query.append("        INNER JOIN Provider_Metadata m ON (d.metadataId = m.id) ");
		query.append("        INNER JOIN Provider_Transactions t ON (t.id = m.transactionId) ");
		query.append(getWhereClause());
		return query.toString();
	}

	private String getWhereClause()
	{
		StringBuilder query = new StringBuilder();
		query.append(" WHERE t.status = 15 AND ");
		// createdAt is in milliseconds, so it is divided by 1000 for 'unixepoch'. The doubled %%
		// comes out of String.format as a single % for STRFTIME, and %1$d takes the day count.
		// With 30, a transaction dated 31 days back is deleted, while one dated exactly 30 days
		// back is kept because the comparison is strict.
		query.append("       DATE(STRFTIME('%%Y-%%m-%%d', t.createdAt / 1000, 'unixepoch')) < DATE('now', 'localtime', '-%1$d days') ");
		return	String.format(Locale.getDefault(), query.toString(), QUANTIDADE_DIAS_REGISTROS);
	}
}

/*
 * Holds a transaction id, the date it was sent and whether sending succeeded. Its fields are final
 * and it has only a constructor and getters, so the values are fixed when the object is built.
 */
package aca.libs.provider;

import java.util.Date;

/**
 * Classe responsável por armazenar o resultado da exportação das transações
 */
public class AfvExportResult
{
	private final String transactionId;
	private final Date sendDate;
	private final boolean success;

	public AfvExportResult(String transactionId, Date sendDate, boolean success)
	{
		this.transactionId = transactionId;
		this.sendDate = sendDate;
		this.success = success;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	public Date getSendDate()
	{
		return sendDate;
	}

	public boolean isSuccess()
	{
		return success;
	}
}

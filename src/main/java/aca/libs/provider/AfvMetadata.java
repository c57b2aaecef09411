/*
 * Exports Provider_Metadata rows to the content provider and moves them through later status
 * steps. sendPending inserts metadata with status 10 or 12 whose Provider_Transactions parent has
 * status 11, then marks each row EXPORT_LOADING or EXPORT_ERROR. updateStatusPending promotes a
 * row to EXPORT_DONE once neither its Provider_Data nor its Provider_Properties children are below
 * that code. updateStatusProvider sees only rows already at EXPORT_DONE and reports each one to
 * the provider as EXPORT_FINISH, so it advances nothing until updateStatusPending has run.
 */
package aca.libs.provider;

import aca.libs.Dta;
import aca.libs.Sys;
import aca.libs.Util;
import aca.libs.listeners.AfvRepositoryListener;
import aca.libs.stringutils.StringUtils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Locale;

class AfvMetadata implements AfvRepositoryListener
{
	private final String ID = "id";
	private final String TRANSACTION_ID = "transactionId";
	private final String MODEL = "model";
	private final String DATA_TYPE = "dataType";
	private final String FOR_UPDATE = "forUpdate";
	private final String STATUS = "status";
	private final String GENERATED_AT = "generatedAt";
	private final String CREATED_AT = "createdAt";
	private final String UPDATED_AT = "updatedAt";

	private final ContentResolver mContentResolver;
	private final AfvProviderParam mParam;

	AfvMetadata(ContentResolver contentResolver, AfvProviderParam param)
	{
		mContentResolver = contentResolver;
		mParam = param;
	}

	@Override
	public void sendPending()
	{
		StringBuilder sbQuery = new StringBuilder("SELECT ");
		sbQuery.append("	 M.id AS id, ");
		sbQuery.append("	 M.transactionId AS transactionId, ");
		sbQuery.append("	 M.model AS model, ");
		sbQuery.append("	 M.dataType AS dataType, ");
		sbQuery.append("	 M.forUpdate AS forUpdate, ");
		sbQuery.append("	 M.status AS status, ");
		sbQuery.append("	 M.generatedAt AS generatedAt, ");
		sbQuery.append("	 M.createdAt AS createdAt, ");
		sbQuery.append("	 M.updatedAt AS updatedAt ");
		sbQuery.append("FROM Provider_Metadata M ");
		sbQuery.append("INNER JOIN Provider_Transactions T ");
		sbQuery.append("		ON (T.id = M.transactionId AND T.status = 11) ");
		sbQuery.append("WHERE M.status = 10 OR M.status = 12");

		Cursor cursor = Dta.sqlExec(sbQuery.toString());
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					ContentValues cv = new ContentValues();
					cv.put(TRANSACTION_ID, cursor.getString(cursor.getColumnIndex(TRANSACTION_ID)));
					cv.put(MODEL, cursor.getString(cursor.getColumnIndex(MODEL)));
					cv.put(DATA_TYPE, cursor.getString(cursor.getColumnIndex(DATA_TYPE)));
					// forUpdate is stored locally as an integer and sent as a boolean. Only 1 maps
					// to true; any other value, 0 included, maps to false.
					cv.put(FOR_UPDATE, (cursor.getInt(cursor.getColumnIndex(FOR_UPDATE)) == 1));
					cv.put(STATUS, cursor.getInt(cursor.getColumnIndex(STATUS)));
					cv.put(GENERATED_AT, cursor.getLong(cursor.getColumnIndex(GENERATED_AT)));
					cv.put(CREATED_AT, cursor.getLong(cursor.getColumnIndex(CREATED_AT)));
					cv.put(UPDATED_AT, cursor.getLong(cursor.getColumnIndex(UPDATED_AT)));

					String metadataId = cursor.getString(cursor.getColumnIndex(ID));
					Uri uri = getUriById(metadataId);
					int newStatus = 0;
					try
					{
						Uri uriInsert = mContentResolver.insert(uri, cv);
						// Success means the provider echoes metadataId as the last segment of the
						// returned URI. The row then waits in EXPORT_LOADING until its data and
						// properties are done.
						newStatus = StringUtils.equals(uriInsert.getLastPathSegment(), metadataId) ? AfvProviderStatus.EXPORT_LOADING.getCode() : AfvProviderStatus.EXPORT_ERROR.getCode();
					}
					catch (Exception e)
					{
						Sys.addLog(e);
						// A unique-constraint exception is treated like a successful insert and
						// also yields EXPORT_LOADING.
						newStatus = AfvProviderUtils.isUniqueConstraintException(e) ? AfvProviderStatus.EXPORT_LOADING.getCode() : AfvProviderStatus.EXPORT_ERROR.getCode();
					}
					finally
					{
						// Written in finally with a fresh updatedAt, so every selected row gets
						// its outcome recorded. If this update fails, the row keeps status 10 or
						// 12 and is sent again on the next call.
						if (!Dta.sqlRun(String.format(Locale.getDefault(), "UPDATE Provider_Metadata SET status = %d, updatedAt = %d WHERE id = %s", newStatus, Util.getTimeNow(), Util.aspas(metadataId))))
						{
							Sys.addLog(new Exception("Erro ao realizar o update na Provider_Metadata usando o id: " + StringUtils.defaultString(metadataId)) + " com o status: " + newStatus);
						}
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	@Override
	public boolean updateStatusPending()
	{
		StringBuilder sbQuery = new StringBuilder();
		// Both NOT EXISTS checks must hold: a metadata row below EXPORT_DONE is promoted only when
		// no data row and no property row for it is below that code. Example: with all properties
		// at EXPORT_DONE but one data row still below it, the metadata stays unchanged. A metadata
		// row with no children at all is promoted immediately.
		sbQuery.append("UPDATE Provider_Metadata SET status = %1$d, updatedAt = %2$d ");
		sbQuery.append("WHERE status < %1$d ");
		sbQuery.append("  AND NOT EXISTS (SELECT 1 ");
		sbQuery.append("                  FROM Provider_Data D ");
		sbQuery.append("                  WHERE D.metadataId = Provider_Metadata.id ");
		sbQuery.append("                    AND D.status < %1$d ");
		sbQuery.append("           		 )");
		sbQuery.append("  AND NOT EXISTS (SELECT 1 ");
		sbQuery.append("                  FROM Provider_Properties P ");
		sbQuery.append("                  WHERE P.metadataId = Provider_Metadata.id ");
		sbQuery.append("                    AND P.status < %1$d ");
		sbQuery.append("           		 )");
		return Dta.sqlRun(
				String.format(sbQuery.toString(),
										 AfvProviderStatus.EXPORT_DONE.getCode(), Util.getTimeNow()));
	}

	@Override
	public String receivedPending()
	{
		return "";
	}

	@Override
	public void updateStatusProvider()
	{
		// Selects only rows at EXPORT_DONE, the state that updateStatusPending sets.
		StringBuilder sbQuery = new StringBuilder("SELECT ");
		sbQuery.append("M.id AS id ");
		sbQuery.append("FROM Provider_Metadata M ");
		sbQuery.append("WHERE M.status = %d ");

		Cursor cursor = Dta.sqlExec(String.format(sbQuery.toString(), AfvProviderStatus.EXPORT_DONE.getCode()));
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					try
					{
						String metadataId = cursor.getString(cursor.getColumnIndex(ID));

						ContentValues cv = new ContentValues();
						cv.put(STATUS, AfvProviderStatus.EXPORT_FINISH.getCode());

						// The provider row is updated first, and the local row only after the
						// provider reports at least one affected row. A failed remote update
						// therefore leaves the local status at EXPORT_DONE, so the row is selected
						// again on the next call.
						if (mContentResolver.update(getUriById(metadataId), cv, null, null) <= 0)
						{
							Sys.addLog(new Exception("Erro ao realizar o update na Metadata usando o id: " + StringUtils.defaultString(metadataId)));
						}
						else if(!Dta.sqlRun(String.format(Locale.getDefault(), "UPDATE Provider_Metadata SET status = %d, updatedAt = %d WHERE id = %s", AfvProviderStatus.EXPORT_FINISH.getCode(), Util.getTimeNow(), Util.aspas(metadataId))))
						{
							Sys.addLog(new Exception("Erro ao realizar o update na Provider_Metadata usando o id: " + StringUtils.defaultString(metadataId)));
						}
					}
					catch (Exception e)
					{
						// Errors are caught per row, so one failing metadata id does not stop the
						// remaining rows from being processed.
						Sys.addLog(e);
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	private Uri getUriById(String id)
	{
		// Insert and update use the same URI shape: the metadata id in the path and the username
		// as a query parameter.
		return Uri.parse(String.format("content://br.com.acaciaconsultoria.app.android.provider/Metadata/%s?username=%s", id, mParam.getUsername()));
	}



}

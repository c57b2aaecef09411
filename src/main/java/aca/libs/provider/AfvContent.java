/*
 * Exports Provider_Contents rows to a content provider through ContentResolver.insert and writes
 * each outcome back to the local row's status. sendPending picks contents with status 10 or 12
 * whose Provider_Data parent has status 11, so a content is sent only after its parent data row
 * reaches that status. The other listener methods return fixed values or do nothing.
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

class AfvContent implements AfvRepositoryListener
{
	private final String ID = "id";
	private final String DATA_ID = "dataId";
	private final String VALUE = "value";
	private final String STATUS = "status";

	private final ContentResolver mContentResolver;
	private final AfvProviderParam mParam;

	AfvContent(ContentResolver contentResolver, AfvProviderParam param)
	{
		mContentResolver = contentResolver;
		mParam = param;
	}

	@Override
	public void sendPending()
	{
		StringBuilder sbQuery = new StringBuilder("SELECT ");
		sbQuery.append("	 C.id AS id, ");
		sbQuery.append("	 C.dataId AS dataId, ");
		sbQuery.append("	 C.value AS value, ");
		sbQuery.append("	 C.status AS status ");
		sbQuery.append("FROM Provider_Contents C ");
		sbQuery.append("INNER JOIN Provider_Data D ");
		sbQuery.append("		ON (D.id = C.dataId AND D.status = 11) ");
		sbQuery.append("WHERE C.status = 10 OR C.status = 12");

		Cursor cursor = Dta.sqlExec(sbQuery.toString());
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					ContentValues cv = new ContentValues();
					cv.put(DATA_ID, cursor.getString(cursor.getColumnIndex(DATA_ID)));
					cv.put(VALUE, cursor.getString(cursor.getColumnIndex(VALUE)));
					cv.put(STATUS, cursor.getInt(cursor.getColumnIndex(STATUS)));

					String id = cursor.getString(cursor.getColumnIndex(ID));
					Uri uri = getUriById(id);
					int newStatus = 0;
					try
					{
						Uri uriInsert = mContentResolver.insert(uri, cv);
						// Success requires the provider to echo the row id as the last path
						// segment of the returned URI. Any other URI marks the row EXPORT_ERROR.
						newStatus = StringUtils.equals(uriInsert.getLastPathSegment(), id) ? AfvProviderStatus.EXPORT_DONE.getCode() : AfvProviderStatus.EXPORT_ERROR.getCode();
					}
					catch (Exception e)
					{
						Sys.addLog(e);
						// An exception that AfvProviderUtils.isUniqueConstraintException
						// recognises counts as EXPORT_DONE, so a repeated send that hits the
						// constraint is not left in error. Any other exception gives EXPORT_ERROR.
						newStatus = AfvProviderUtils.isUniqueConstraintException(e) ? AfvProviderStatus.EXPORT_DONE.getCode() : AfvProviderStatus.EXPORT_ERROR.getCode();
					}
					finally
					{
						// Runs in finally so the outcome is written back for every selected row. A
						// failed write-back is only logged, and the row keeps status 10 or 12, so
						// it is picked again on the next call.
						if (!Dta.sqlRun(String.format(Locale.getDefault(), "UPDATE Provider_Contents SET status = %d WHERE id = %s", newStatus, Util.aspas(id))))
						{
							Sys.addLog(new Exception("Erro ao realizar o update na Provider_Contents usando o id: " + StringUtils.defaultString(id)) + " com o status: " + newStatus);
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
		return true;
	}

	@Override
	public void updateStatusProvider()
	{}

	@Override
	public String receivedPending()
	{
		return "";
	}

	private Uri getUriById(String id)
	{
		// The row id goes in the path and the username from AfvProviderParam goes in the query
		// string. sendPending compares that id with the last segment of the returned URI.
		return Uri.parse(String.format("content://br.com.acaciaconsultoria.app.android.provider/Content/%s?username=%s", id, mParam.getUsername()));
	}



}

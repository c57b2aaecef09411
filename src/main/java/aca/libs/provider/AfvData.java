/*
 * Exports Provider_Data rows to the content provider and later promotes them once their contents
 * are done. sendPending inserts each data row with status 10 or 12 whose Provider_Metadata parent
 * has status 11. It writes EXPORT_LOADING or EXPORT_ERROR back together with a fresh updatedAt.
 * updateStatusPending then moves rows to EXPORT_DONE when none of their Provider_Contents rows is
 * below that code.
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

class AfvData implements AfvRepositoryListener
{
	private final String ID = "id";
	private final String METADATA_ID = "metadataId";
	private final String CURRENT_PAGE = "currentPage";
	private final String TOTAL_PAGES = "totalPages";
	private final String STATUS = "status";
	private final String GENERATED_AT = "generatedAt";
	private final String CREATED_AT = "createdAt";
	private final String UPDATED_AT = "updatedAt";

	private final ContentResolver mContentResolver;
	private final AfvProviderParam mParam;

	AfvData(ContentResolver contentResolver, AfvProviderParam param)
	{
		mContentResolver = contentResolver;
		mParam = param;
	}

	@Override
	public void sendPending()
	{
		StringBuilder sbQuery = new StringBuilder("SELECT ");
		sbQuery.append("	 D.id AS id, ");
		sbQuery.append("	 D.metadataId AS metadataId, ");
		sbQuery.append("	 D.currentPage AS currentPage, ");
		sbQuery.append("	 D.totalPages AS totalPages, ");
		sbQuery.append("	 D.status AS status, ");
		sbQuery.append("	 D.generatedAt AS generatedAt, ");
		sbQuery.append("	 D.createdAt AS createdAt, ");
		sbQuery.append("	 D.updatedAt AS updatedAt ");
		sbQuery.append("FROM Provider_Data D ");
		sbQuery.append("INNER JOIN Provider_Metadata M ");
		sbQuery.append("		ON (M.id = D.metadataId AND M.status = 11) ");
		sbQuery.append("WHERE D.status = 10 OR D.status = 12");

		Cursor cursor = Dta.sqlExec(sbQuery.toString());
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					ContentValues cv = new ContentValues();
					cv.put(METADATA_ID, cursor.getString(cursor.getColumnIndex(METADATA_ID)));
					cv.put(CURRENT_PAGE, cursor.getInt(cursor.getColumnIndex(CURRENT_PAGE)));
					cv.put(TOTAL_PAGES, cursor.getInt(cursor.getColumnIndex(TOTAL_PAGES)));
					cv.put(STATUS, cursor.getInt(cursor.getColumnIndex(STATUS)));
					cv.put(GENERATED_AT, cursor.getLong(cursor.getColumnIndex(GENERATED_AT)));
					cv.put(CREATED_AT, cursor.getLong(cursor.getColumnIndex(CREATED_AT)));
					cv.put(UPDATED_AT, cursor.getLong(cursor.getColumnIndex(UPDATED_AT)));

					String id = cursor.getString(cursor.getColumnIndex(ID));
					Uri uri = getUriById(id);
					int newStatus = 0;
					try
					{
						Uri uriInsert = mContentResolver.insert(uri, cv);
						// A successful insert yields EXPORT_LOADING rather than EXPORT_DONE,
						// because the row still depends on its contents. updateStatusPending
						// decides when it becomes EXPORT_DONE.
						newStatus = StringUtils.equals(uriInsert.getLastPathSegment(), id) ? AfvProviderStatus.EXPORT_LOADING.getCode() : AfvProviderStatus.EXPORT_ERROR.getCode();
					}
					catch (Exception e)
					{
						Sys.addLog(e);
						// As in AfvContent, a unique-constraint exception counts as a successful
						// send.
						newStatus = AfvProviderUtils.isUniqueConstraintException(e) ? AfvProviderStatus.EXPORT_LOADING.getCode() : AfvProviderStatus.EXPORT_ERROR.getCode();
					}
					finally
					{
						// Also stamps updatedAt with Util.getTimeNow(). If this update fails, the
						// row keeps status 10 or 12 and is selected again on the next call.
						if (!Dta.sqlRun(String.format(Locale.getDefault(), "UPDATE Provider_Data SET status = %d, updatedAt = %d WHERE id = %s", newStatus, Util.getTimeNow(), Util.aspas(id))))
						{
							Sys.addLog(new Exception("Erro ao realizar o update na Provider_Data usando o id: " + StringUtils.defaultString(id)) + " com o status: " + newStatus);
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
		// Sets every row below the EXPORT_DONE code to that code once no child content is below
		// it. A data row with no contents qualifies at once, because NOT EXISTS is then true. %1$d
		// serves all three comparisons and %2$d stamps updatedAt. Example: a data row below
		// EXPORT_DONE with two contents, one at EXPORT_DONE and one below it, stays unchanged
		// until the second content reaches EXPORT_DONE.
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("UPDATE Provider_Data SET status = %1$d, updatedAt = %2$d ");
		sbQuery.append("WHERE status < %1$d ");
		sbQuery.append("  AND NOT EXISTS (SELECT 1 ");
		sbQuery.append("                  FROM Provider_Contents C ");
		sbQuery.append("                  WHERE C.dataId = Provider_Data.id ");
		sbQuery.append("                    AND C.status < %1$d ");
		sbQuery.append("           		 )");
		return Dta.sqlRun(
				String.format(sbQuery.toString(),
						AfvProviderStatus.EXPORT_DONE.getCode(), Util.getTimeNow()));
	}

	@Override
	public String receivedPending()
	{
		// Nothing is received for data rows, so callers get an empty string.
		return "";
	}

	@Override
	public void updateStatusProvider()
	{

	}

	private Uri getUriById(String id)
	{
		// Builds the Data URI from the row id and the username. sendPending compares the id with
		// the last segment of the URI that insert returns.
		return Uri.parse(String.format("content://br.com.acaciaconsultoria.app.android.provider/Data/%s?username=%s", id, mParam.getUsername()));
	}



}

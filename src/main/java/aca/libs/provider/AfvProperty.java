/*
 * Exports Provider_Properties rows to the content provider. sendPending picks properties with
 * status 10 or 12 whose Provider_Metadata parent has status 11 and writes EXPORT_DONE or
 * EXPORT_ERROR back. Unlike the other exporters it reads no row id. It identifies the local row by
 * metadataId plus sequence and makes a new random UUID for each insert URI. The other listener
 * methods return fixed values or do nothing.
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
import java.util.UUID;

class AfvProperty implements AfvRepositoryListener
{
	/**
	 * These names are both the column aliases in the select and the ContentValues keys, so
	 * renaming one changes the column that is read as well as the key that is sent.
	 */
	public static final String METADATA_ID = "metadataId";
	public static final String SEQUENCE = "sequence";
	public static final String PRIMARY_KEY = "primaryKey";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String DEFAULT_VALUE = "defaultValue";
	public static final String FORMAT = "format";

	private final ContentResolver mContentResolver;
	private final AfvProviderParam mParam;

	public AfvProperty(ContentResolver contentResolver, AfvProviderParam param)
	{
		mContentResolver = contentResolver;
		mParam = param;
	}

	@Override
	public void sendPending()
	{
		StringBuilder sbQuery = new StringBuilder("SELECT ");
		sbQuery.append("	 P.metadataId AS metadataId, ");
		sbQuery.append("	 P.sequence AS sequence, ");
		sbQuery.append("	 P.primaryKey AS primaryKey, ");
		sbQuery.append("	 P.name AS name, ");
		sbQuery.append("	 P.type AS type, ");
		sbQuery.append("	 P.defaultValue AS defaultValue, ");
		sbQuery.append("	 P.format AS format ");
		sbQuery.append("FROM Provider_Properties P ");
		sbQuery.append("INNER JOIN Provider_Metadata M ");
		sbQuery.append("		ON (M.id = P.metadataId AND M.status = 11) ");
		sbQuery.append("WHERE P.status = 10 OR P.status = 12");

		Cursor cursor = Dta.sqlExec(sbQuery.toString());
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					String metadataId = cursor.getString(cursor.getColumnIndex(METADATA_ID));
					int sequence = cursor.getInt(cursor.getColumnIndex(SEQUENCE));

					ContentValues cv = new ContentValues();
					cv.put(METADATA_ID, metadataId);
					cv.put(SEQUENCE, sequence);
					// primaryKey is read as an integer, and only 1 becomes true.
					cv.put(PRIMARY_KEY, (cursor.getInt(cursor.getColumnIndex(PRIMARY_KEY)) == 1));
					cv.put(NAME, cursor.getString(cursor.getColumnIndex(NAME)));
					cv.put(TYPE, cursor.getString(cursor.getColumnIndex(TYPE)));
					cv.put(DEFAULT_VALUE, cursor.getString(cursor.getColumnIndex(DEFAULT_VALUE)));
					cv.put(FORMAT, cursor.getString(cursor.getColumnIndex(FORMAT)));

					// No id is selected, so a fresh UUID names the provider row. A property that
					// is sent again gets a different UUID each time.
					String id = UUID.randomUUID().toString();
					Uri uri = getUriById(id);
					int newStatus = 0;
					try
					{
						Uri uriInsert = mContentResolver.insert(uri, cv);
						// Success requires the provider to return that same UUID as the last path
						// segment. The status then goes straight to EXPORT_DONE rather than to a
						// loading state.
						newStatus = StringUtils.equals(uriInsert.getLastPathSegment(), id) ? AfvProviderStatus.EXPORT_DONE.getCode() : AfvProviderStatus.EXPORT_ERROR.getCode();
					}
					catch (Exception e)
					{
						Sys.addLog(e);
						newStatus = AfvProviderUtils.isUniqueConstraintException(e) ? AfvProviderStatus.EXPORT_DONE.getCode() : AfvProviderStatus.EXPORT_ERROR.getCode();
					}
					finally
					{
						// The local row is matched by metadataId and sequence. This write-back
						// runs in finally, and a failure leaves status 10 or 12, so the property
						// is sent again on the next call.
						if (!Dta.sqlRun(String.format(Locale.getDefault(), "UPDATE Provider_Properties SET status = %d WHERE metadataId = %s AND sequence = %d", newStatus, Util.aspas(metadataId), sequence)))
						{
							Sys.addLog(new Exception("Erro ao realizar o update na Provider_Properties usando o id: " + StringUtils.defaultString(metadataId)) + " com o status: " + newStatus);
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
		// Returns true without touching any row.
		return true;
	}

	@Override
	public String receivedPending()
	{
		return "";
	}

	@Override
	public void updateStatusProvider()
	{}


	private Uri getUriById(String id)
	{
		return Uri.parse(String.format("content://br.com.acaciaconsultoria.app.android.provider/Property/%s?username=%s", id, mParam.getUsername()));
	}



}

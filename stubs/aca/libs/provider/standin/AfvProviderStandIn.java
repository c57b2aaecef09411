package aca.libs.provider.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the companion app's ContentProvider (a separate host program, not part of this
 * library), registered at the authority the library queries. It keeps what it is given in SQLite:
 * each insert at {Kind}/{id} stores a row of table {Kind} (columns made as values arrive), and the
 * queries the library makes read those rows. Tests seed the companion's own records the same way:
 * Credential (packageName, alias, username), User (alias, username, flagCredential,
 * lastTransaction, flagDownloading), Version (alias, username, major, minor, patch, filePath,
 * route) and Transaction rows with a directory or zipPath for the import.
 */
public class AfvProviderStandIn extends ContentProvider {
	public static final String AUTHORITY = "br.com.acaciaconsultoria.app.android.provider";
	private static final int STATUS_SENT = 15;

	private SQLiteDatabase _db;

	@Override
	public boolean onCreate() {
		_db = SQLiteDatabase.create(null);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String alias = uri.getQueryParameter("alias");
		String username = uri.getQueryParameter("username");
		try {
			switch (uri.getPathSegments().get(0)) {
				case "CredentialByPackageName":
					return _db.rawQuery("SELECT alias, username FROM Credential WHERE packageName = ?", new String[] { uri.getQueryParameter("packageName") });
				case "ValidateUserAccess":
					return _db.rawQuery("SELECT flagCredential, lastTransaction, flagDownloading FROM User WHERE alias = ? AND username = ?", new String[] { alias, username });
				case "LastVersionOfUser":
					return _db.rawQuery("SELECT * FROM Version WHERE alias = ? AND username = ? ORDER BY major DESC, minor DESC, patch DESC LIMIT 1", new String[] { alias, username });
				case "TransactionSend":
					return _db.rawQuery("SELECT * FROM \"Transaction\" WHERE alias = ? AND username = ? AND status = " + STATUS_SENT, new String[] { alias, username });
				case "TransactionWithFile":
					ensureColumns("Transaction", "directory", "zipPath");
					return _db.rawQuery("SELECT * FROM \"Transaction\" WHERE alias = ? AND username = ? AND (directory IS NOT NULL OR zipPath IS NOT NULL)", new String[] { alias, username });
				default:
					return null;
			}
		} catch (android.database.sqlite.SQLiteException e) {
			// Nothing of that kind was ever given.
			return null;
		}
	}

	/** Stores the row under the id of the path; a repeated id fails with SQLite's UNIQUE error. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String kind = uri.getPathSegments().get(0);
		String id = uri.getPathSegments().get(1);
		ContentValues row = new ContentValues(values);
		row.put("id", id);
		if (uri.getQueryParameter("username") != null && !row.containsKey("username"))
			row.put("username", uri.getQueryParameter("username"));
		ensureColumns(kind, row.keySet().toArray(new String[0]));
		_db.insertOrThrow("\"" + kind + "\"", null, row);
		return Uri.parse("content://" + AUTHORITY + "/" + kind + "/" + id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String kind = uri.getPathSegments().get(0);
		ensureColumns(kind, values.keySet().toArray(new String[0]));
		return _db.update("\"" + kind + "\"", values, "id = ?", new String[] { uri.getPathSegments().get(1) });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String kind = uri.getPathSegments().get(0);
		ensureColumns(kind);
		return _db.delete("\"" + kind + "\"", "id = ?", new String[] { uri.getPathSegments().get(1) });
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void ensureColumns(String kind, String... columns) {
		String table = "\"" + kind + "\"";
		_db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id TEXT PRIMARY KEY)");
		List<String> known = new ArrayList<>();
		Cursor cursor = _db.rawQuery("SELECT name FROM pragma_table_info(?)", new String[] { kind });
		while (cursor.moveToNext())
			known.add(cursor.getString(0));
		cursor.close();
		for (String column : columns)
			if (!known.contains(column))
				_db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\"");
	}
}

/*
 * Reads one user's access record from a content provider and turns it into an AfvProviderAccess.
 * getAccess builds a query URI from the parameter's alias and username, reads only the first row,
 * and maps the integer flags and the millisecond timestamp into the result. Any exception is
 * logged and the empty access is returned instead.
 */
package aca.libs.provider;

import aca.libs.Sys;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

class AfvProviderUser {
    private final String FLAG_CREDENTIAL = "flagCredential";
    private final String LAST_TRANSACTION = "lastTransaction";
    private final String FLAG_DOWNLOADING = "flagDownloading";

    private final ContentResolver mContentResolver;

    AfvProviderUser(ContentResolver contentResolver) {
        this.mContentResolver = contentResolver;
    }

    /**
     * Starts from AfvProviderAccess.empty() and replaces it only when the whole first row parses;
     * a null cursor, no rows or a read that throws all return the empty value.
     */
    AfvProviderAccess getAccess(AfvProviderParam iAppProviderParam) {
        AfvProviderAccess afvProviderAccess = AfvProviderAccess.empty();

        try {
            Cursor cursor = this.mContentResolver.query(getValidateUserAccessUriQuery(iAppProviderParam.getAlias(), iAppProviderParam.getUsername()), null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst())
                    try {
                        // A flag is true only for exactly 1, so 0 and 2 both give false.
                        boolean flagCredential = (cursor.getInt(cursor.getColumnIndex(this.FLAG_CREDENTIAL)) == 1);
                        Date lastTransaction = new Date(cursor.getLong(cursor.getColumnIndex(this.LAST_TRANSACTION)));
                        boolean flagDownloading = (cursor.getInt(cursor.getColumnIndex(this.FLAG_DOWNLOADING)) == 1);

                        afvProviderAccess = new AfvProviderAccess(flagCredential, lastTransaction, flagDownloading);
                    } catch (Exception e) {
                        Sys.addLog(e);
                    }

                // The inner catch swallows row errors, so the cursor is closed whether or not the
                // row parsed.
                cursor.close();
            }
        } catch (Exception e) {
            Sys.addLog(e);
        }

        return afvProviderAccess;
    }

    private Uri getValidateUserAccessUriQuery(String iAlias, String iUsername) {
        return Uri.parse(String.format("content://br.com.acaciaconsultoria.app.android.provider/ValidateUserAccess?alias=%s&username=%s", iAlias, iUsername));
    }
}

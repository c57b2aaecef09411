/*
 * Fills a missing alias and username by querying a content provider URI built from the package
 * name and username. Only the first row is read. If the cursor is null or empty, or any step
 * throws, the error is logged and the param is left unchanged.
 */
package aca.libs.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import static aca.libs.Sys.addLog;

class AfvProviderCredential {

    private final ContentResolver mContentResolver;
    private final AfvProviderParam mParam;

    AfvProviderCredential(ContentResolver contentResolver, AfvProviderParam param) {
        this.mContentResolver = contentResolver;
        this.mParam = param;
    }

    void setCrendentialByPackageName(AfvProviderParam param) {
        try {
            // The query is built from mParam while the results go into param;
            // AfvProviderCommunication passes the same object for both.
            Cursor cursor = mContentResolver.query(getCredentialByPackageNameUriQuery(), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        // A missing column or an unreadable value is logged here, and the cursor
                        // is still closed below.
                        param.setAlias(cursor.getString(cursor.getColumnIndex(ALIAS)));
                        param.setUsername(cursor.getString(cursor.getColumnIndex(USERNAME)));
                    } catch (Exception e) {
                        addLog(e);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            addLog(e);
        }
    }

    private Uri getCredentialByPackageNameUriQuery() {
        // String.format writes a null username as the text "null" in the query string.
        return Uri.parse(
                String.format("content://br.com.acaciaconsultoria.app.android.provider/CredentialByPackageName?packageName=%s&username=%s",
                        mParam.getPackageName(),
                        mParam.getUsername()
                ));
    }

    private final String ALIAS = "alias";
    private final String USERNAME = "username";

}

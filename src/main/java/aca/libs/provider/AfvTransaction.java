/*
 * Keeps transaction records in step between the local Provider_Transactions table and a content
 * provider, for one alias and username. sendPending inserts local rows with status 10 or 12 into
 * the provider and writes back a loading or error status. receivedPending first runs updateSend to
 * copy provider statuses into the local table, then moves each fetched transaction's zip file into
 * Sys._strDIR_DADOS and deletes it from the provider. updateStatusPending marks transactions done
 * locally, and updateStatusProvider pushes the finish status for exactly those done rows. Each row
 * runs in its own try block, so one failure is logged and the loop continues.
 */
package aca.libs.provider;

import aca.libs.Dta;
import aca.libs.FileSystem;
import aca.libs.Sys;
import aca.libs.Util;
import aca.libs.listeners.AfvRepositoryListener;
import aca.libs.stringutils.StringUtils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.Date;
import java.util.Locale;

class AfvTransaction implements AfvRepositoryListener {
    /**
     * These names serve both as provider column keys and as the aliases in the local queries, so a
     * rename must match on both sides.
     */
    public final static String ID = "id";
    public final static String ALIAS = "alias";
    public final static String MAIN = "main";
    public final static String ROUTE = "route";
    public final static String DIRECTORY = "directory";
    public final static String ZIP_PATH = "zipPath";
    public final static String STATUS = "status";
    public final static String RECEIVED_BY = "receivedBy";
    public final static String CREATED_AT = "createdAt";
    public final static String UPDATED_AT = "updatedAt";

    private final ContentResolver mContentResolver;
    private final AfvProviderParam mParam;

    AfvTransaction(ContentResolver contentResolver, AfvProviderParam iAppProviderParam) {
        this.mContentResolver = contentResolver;
        this.mParam = iAppProviderParam;
    }

    @Override
    public void sendPending() {
        // Only rows with status 10 or 12 are selected; rows with any other status are never sent.
        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("SELECT ");
        sbQuery.append("	 T.id AS id, ");
        sbQuery.append("	 T.alias AS alias, ");
        sbQuery.append("	 T.route AS route, ");
        sbQuery.append("	 T.status AS status, ");
        sbQuery.append("	 T.receivedBy AS receivedBy, ");
        sbQuery.append("	 T.createdAt AS createdAt, ");
        sbQuery.append("	 T.updatedAt AS updatedAt ");
        sbQuery.append("FROM Provider_Transactions T ");
        sbQuery.append("WHERE T.status = 10 OR T.status = 12");

        Cursor cursor = Dta.sqlExec(sbQuery.toString());

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The values carry every selected column except id, which travels in the URI
                    // instead.
                    ContentValues cv = new ContentValues();
                    cv.put(AfvTransaction.ALIAS, cursor.getString(cursor.getColumnIndex(AfvTransaction.ALIAS)));
                    cv.put(AfvTransaction.ROUTE, cursor.getString(cursor.getColumnIndex(AfvTransaction.ROUTE)));
                    cv.put(AfvTransaction.STATUS, cursor.getInt(cursor.getColumnIndex(AfvTransaction.STATUS)));
                    cv.put(AfvTransaction.RECEIVED_BY, cursor.getString(cursor.getColumnIndex(AfvTransaction.RECEIVED_BY)));
                    cv.put(AfvTransaction.CREATED_AT, cursor.getLong(cursor.getColumnIndex(AfvTransaction.CREATED_AT)));
                    cv.put(AfvTransaction.UPDATED_AT, cursor.getLong(cursor.getColumnIndex(AfvTransaction.UPDATED_AT)));

                    // The id is needed to update de Provider_Transactions table.
                    String transactionId = cursor.getString(cursor.getColumnIndex(AfvTransaction.ID));
                    Uri uri = this.getUriById(transactionId);

                    int newStatus = 0; // NÃO ALTERAR ESSE STATUS 0!!

                    try {
                        Uri uriInsert = this.mContentResolver.insert(uri, cv);

                        // Success means the returned URI ends with the same id: inserting id 42
                        // and getting back a URI ending in 42 gives EXPORT_LOADING, and any other
                        // last segment gives EXPORT_ERROR.
                        newStatus = StringUtils.equals(uriInsert.getLastPathSegment(), transactionId) ? AfvProviderStatus.EXPORT_LOADING.getCode() : AfvProviderStatus.EXPORT_ERROR.getCode();

                    } catch (Exception e) {
                        // A null returned URI throws here and, since it is not a unique constraint
                        // failure, ends as EXPORT_ERROR.
                        Sys.addLog(e);

                        // A transaction that already exists on the provider counts as loading.
                        newStatus = (AfvProviderUtils.isUniqueConstraintException(e)) ? AfvProviderStatus.EXPORT_LOADING.getCode() : AfvProviderStatus.EXPORT_ERROR.getCode();
                    } finally {
                        // The Provider_Transactions table must be updated with the new status.
                        if (!Dta.sqlRun(String.format(Locale.getDefault(), "UPDATE Provider_Transactions SET status = %d WHERE id = %s", newStatus, Util.aspas(transactionId)))) {
                            Sys.addLog(new Exception("Erro ao realizar o update na Provider_Transactions " +
                                    "usando o id: " + StringUtils.defaultString(transactionId)) + " para o status: " + newStatus);
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    @Override
    public String receivedPending() {
        // Provider statuses are copied into the local table before any files are received.
        this.updateSend();

        Cursor cursor = this.mContentResolver.query(this.getWithFileUriQuery(), null, null, null, null);
        String routeResult = "";

        if (cursor != null) {
            // We need a last used main transaction id (many import tries).
            long lastXMainCreatedAt = 0;
            String lastMainTransactionId = null;

            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Without a MAIN column the pass stops at once and lastMainTransactionId
                        // stays null, which the second pass then never matches.
                        if (cursor.getColumnIndex(AfvTransaction.MAIN) == -1) {
                            break;
                        }

                        if (cursor.getInt(cursor.getColumnIndex(AfvTransaction.MAIN)) == 1) {
                            long aCreatedAt = cursor.getLong(cursor.getColumnIndex(AfvTransaction.CREATED_AT));

                            if (lastXMainCreatedAt <= aCreatedAt) {
                                lastMainTransactionId = cursor.getString(cursor.getColumnIndex(AfvTransaction.ID));
                                lastXMainCreatedAt = aCreatedAt;
                            }
                        }
                    } catch (Exception e) {
                        Sys.addLog(e);
                    }
                } while (cursor.moveToNext());
            }

            // Second pass: non-main rows always get their file moved, and of the main rows only
            // the one chosen above does.
            if (cursor.moveToFirst()) {
                do {
                    try {
                        String route = cursor.getString(cursor.getColumnIndex(AfvTransaction.ROUTE));
                        String transactionId = cursor.getString(cursor.getColumnIndex(AfvTransaction.ID));
                        boolean isMain = (cursor.getColumnIndex(AfvTransaction.MAIN) != -1) && (cursor.getInt(cursor.getColumnIndex(AfvTransaction.MAIN)) == 1);

                        if (!isMain || StringUtils.equals(transactionId, lastMainTransactionId)) {
                            // The file name is Dados followed by createdAt as a 14-digit
                            // year-to-second timestamp, which also serves as the name in the
                            // destination folder.
                            String fileName = String.format("Dados%s.zip", Util.dateToStr(new Date(cursor.getLong(cursor.getColumnIndex(AfvTransaction.CREATED_AT))), "yyyyMMddHHmmss"));
                            String transactionDirectory = cursor.getString(cursor.getColumnIndex(AfvTransaction.DIRECTORY));
                            // The ZIP_PATH column is optional; without it or with a blank value,
                            // the zip is built from the transaction directory.
                            String zipFilePath = (cursor.getColumnIndex(AfvTransaction.ZIP_PATH) != -1) ? cursor.getString(cursor.getColumnIndex(AfvTransaction.ZIP_PATH)) : null;

                            if (StringUtils.isBlank(zipFilePath)) {
                                zipFilePath = transactionDirectory + File.separator + fileName;

                                FileSystem.deleteFile(zipFilePath); // Exclui o ZIP já existente do diretório!

                                // The transaction directory is zipped into the freshly cleared
                                // path inside that same directory.
                                FileSystem.zipFiles(transactionDirectory, zipFilePath, false);
                            }

                            // A zip taken from ZIP_PATH is moved under the generated name, not its
                            // own.
                            FileSystem.moveFile(zipFilePath, Sys._strDIR_DADOS + File.separator + fileName);
                        }

                        // Every row that reaches here is deleted from the provider, including main
                        // rows that were skipped, while a row whose file steps threw is kept and
                        // does not affect routeResult; the last non-blank route read wins.
                        this.mContentResolver.delete(this.getUriById(transactionId), null, null);

                        // To refresh UI data.
                        routeResult = (StringUtils.isNotBlank(route)) ? route : routeResult;
                    } catch (Exception e) {
                        Sys.addLog(e);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Returns an empty string when the cursor is null or no row supplied a non-blank route.
        return routeResult;
    }

    /**
     * Reads the provider's send list and, for each row, deletes it from the provider and then
     * copies its status and updatedAt into the local row with the same id.
     */
    private void updateSend() {
        Cursor cursor = this.mContentResolver.query(this.getSendUriQuery(), null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        String transactionId = cursor.getString(cursor.getColumnIndex(AfvTransaction.ID));
                        int aStatus = cursor.getInt(cursor.getColumnIndex(AfvTransaction.STATUS));
                        long updatedAt = cursor.getLong(cursor.getColumnIndex(AfvTransaction.UPDATED_AT));

                        // The provider row is deleted before the local update runs, so a failed
                        // local update is only logged.
                        this.mContentResolver.delete(this.getUriById(transactionId), null, null);

                        if (!Dta.sqlRun(String.format(Locale.getDefault(), "UPDATE Provider_Transactions SET status = %d, updatedAt = %d WHERE id = %s", aStatus, updatedAt, Util.aspas(transactionId)))) {
                            Sys.addLog(new Exception("Erro ao realizar o update na Provider_Transactions " +
                                    "usando o id: " + StringUtils.defaultString(transactionId)) + " com o status: " + aStatus);
                        }
                    } catch (Exception e) {
                        Sys.addLog(e);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Marks as done every local transaction whose status is below done and that has no
     * Provider_Metadata row below done.
     */
    @Override
    public boolean updateStatusPending() {
        StringBuilder sbQuery = new StringBuilder();
        // %1$d is the EXPORT_DONE code, used three times, and %2$d is the current time.
        sbQuery.append("UPDATE Provider_Transactions SET status = %1$d, updatedAt = %2$d ");
        sbQuery.append("WHERE status < %1$d ");
        // A transaction with no metadata rows at all also qualifies, because NOT EXISTS holds on
        // an empty set.
        sbQuery.append("  AND NOT EXISTS (SELECT 1 ");
        sbQuery.append("                  FROM Provider_Metadata M ");
        sbQuery.append("                  WHERE M.transactionId = Provider_Transactions.id ");
        sbQuery.append("                    AND M.status < %1$d ");
        sbQuery.append("           \t\t  )");

        // Returns the result of Dta.sqlRun for the update.
        return Dta.sqlRun(String.format(sbQuery.toString(), AfvProviderStatus.EXPORT_DONE.getCode(), Util.getTimeNow()));
    }

    @Override
    public void updateStatusProvider() {
        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("SELECT ");
        sbQuery.append("T.id AS id ");
        sbQuery.append("FROM Provider_Transactions T ");
        sbQuery.append("WHERE T.status = %d ");

        Cursor cursor = Dta.sqlExec(String.format(sbQuery.toString(), AfvProviderStatus.EXPORT_DONE.getCode()));

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        String transactionId = cursor.getString(cursor.getColumnIndex(AfvTransaction.ID));

                        // I need to update the status of transaction by a call service by ContentResolver.
                        ContentValues cv = new ContentValues();
                        cv.put(AfvTransaction.STATUS, AfvProviderStatus.EXPORT_FINISH.getCode());

                        // When the provider updates no rows, the local row stays at EXPORT_DONE
                        // and is selected again on the next call.
                        if (this.mContentResolver.update(this.getUriById(transactionId), cv, null, null) > 0) {
                            // The Provider_Transactions table must be updated with the same transaction status!
                            if (!Dta.sqlRun(String.format(Locale.getDefault(), "UPDATE Provider_Transactions SET status = %d, updatedAt = %d WHERE id = %s",
                                    AfvProviderStatus.EXPORT_FINISH.getCode(),
                                    Util.getTimeNow(),
                                    Util.aspas(transactionId)))) {
                                Sys.addLog(new Exception("Erro ao realizar o update na Provider_Transactions " +
                                        "usando o id: " + StringUtils.defaultString(transactionId)) + " para o status: " + AfvProviderStatus.EXPORT_FINISH.getCode());
                            }
                        } else {
                            Sys.addLog(new Exception("Erro ao realizar o update na Transactions " +
                                    "usando o id: " + StringUtils.defaultString(transactionId)) + " para o status: " + AfvProviderStatus.EXPORT_FINISH.getCode());
                        }
                    } catch (Exception e) {
                        Sys.addLog(e);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * The transaction id is a path segment and the username a query parameter; insert, update and
     * delete all address a transaction through this URI.
     */
    private Uri getUriById(String iTransactionId) {
        return Uri.parse(String.format("content://br.com.acaciaconsultoria.app.android.provider/Transaction/%s?username=%s", iTransactionId, this.mParam.getUsername()));
    }

    /**
     * Lists the transactions for this alias and username that receivedPending turns into zip
     * files.
     */
    private Uri getWithFileUriQuery() {
        return Uri.parse(String.format("content://br.com.acaciaconsultoria.app.android.provider/TransactionWithFile?alias=%s&username=%s", this.mParam.getAlias(), this.mParam.getUsername()));
    }

    /**
     * Lists the transactions for this alias and username whose statuses updateSend copies back.
     */
    private Uri getSendUriQuery() {
        return Uri.parse(String.format("content://br.com.acaciaconsultoria.app.android.provider/TransactionSend?alias=%s&username=%s", this.mParam.getAlias(), this.mParam.getUsername()));
    }
}

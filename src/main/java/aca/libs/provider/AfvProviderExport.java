/*
 * Turns cursor rows into separator-joined text lines per model, then writes them as one pending
 * export into the provider transaction, metadata, property, data and content tables. Call
 * addExport once per source, then saveExport. When a control name and salesman code are set, each
 * addExport also adds a row to a transmission-control export. mExports holds the data between the
 * two steps, keyed by model, and every timestamp comes from mSendDate, so all rows of one export
 * share the same time.
 */
package aca.libs.provider;

import aca.libs.AfvCursor;
import aca.libs.Dta;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import static aca.libs.Util.aspas;
import static aca.libs.Util.dateToStr;
import static aca.libs.stringutils.StringUtils.isBlank;
import static aca.libs.stringutils.StringUtils.replace;
import static org.apache.commons.io.FilenameUtils.getName;

public class AfvProviderExport {

    /**
     * Every line ends with the separator, so the three values a, b, c become "a§b§c§".
     */
    private final static String FILE_TXT_SEPARATOR = "§";
    private final Date mSendDate;
    private final String mCodeSalesman;
    private final String mTransmissionControlName;
    /**
     * Insertion order is kept, so saveExport writes exports in the order they were first added.
     */
    private final HashMap<String, Export> mExports;

    public AfvProviderExport(Date sendDate, String codeSalesman, String transmissionControlName) {
        // A null send date falls back to the current time, and that value is used for every row
        // and control line.
        this.mSendDate = (sendDate != null) ? sendDate : new Date();
        this.mCodeSalesman = codeSalesman;
        this.mTransmissionControlName = transmissionControlName;
        this.mExports = new LinkedHashMap<>();
    }

    /**
     * A null cursor is ignored, and an empty one is closed without adding anything. An existing
     * model is replaced, but the control row from the earlier call stays.
     */
    public void addExport(String filename, AfvCursor cursor, String... scriptUpdate) {
        if (cursor == null) return;
        if (cursor.moveToFirst()) {

            List<Property> properties = new ArrayList<>();
            int sequence = 0;
            for (String columnName : cursor.getColumnNames()) {
                // Every column is typed Varchar, with a 1-based sequence equal to its cursor index
                // plus one.
                properties.add(new Property(columnName, ++sequence, "Varchar"));
            }

            List<String> lines = new ArrayList<>();
            do {
                StringBuilder sbLine = new StringBuilder();
                for (Property property : properties) {
                    int columnIndex = property.mSequence - 1;
                    String value;
                    // Float is checked before long, so a REAL value 2.5 is written as "2.5" and an
                    // INTEGER 7 as "7"; anything else is read as a string.
                    if (cursor.isFloat(columnIndex)) {
                        value = Double.toString(cursor.getDouble(columnIndex));
                    } else if (cursor.isLong(columnIndex)) {
                        value = Long.toString(cursor.getLong(columnIndex));
                    } else {
                        // A null string is appended by StringBuilder as the text "null".
                        value = cursor.getString(columnIndex);
                    }
                    sbLine.append(value).append(FILE_TXT_SEPARATOR);
                }
                lines.add(sbLine.toString());
            } while (cursor.moveToNext());
            // FilenameUtils.getName drops any directory part, so "out/orders.txt" gives the model
            // "orders.txt".
            String model = getName(filename);

            mExports.put(model, new Export(model, properties, lines, scriptUpdate));

            // lines.size() is at least 1 here, because the do-while runs once after moveToFirst
            // succeeds.
            addTransactionControl(model, lines.size());
        }
        cursor.close();
    }

    /**
     * Adds one row per model to the control export and creates that export with five fixed columns
     * on first use. Nothing is added when the control name or salesman code is blank, or when the
     * model is blank or has zero lines.
     */
    private void addTransactionControl(String model, int numberOfLines) {
        //region Validação
        if (isBlank(mTransmissionControlName) || isBlank(mCodeSalesman)) return;
        if (isBlank(model) || numberOfLines == 0) return;
        //endregion Validação
        if (!mExports.containsKey(mTransmissionControlName)) {
            List<Property> property = new ArrayList<>();
            property.add(new Property("CodigoVendedor", 1, "Varchar"));
            property.add(new Property("Data", 2, "Varchar"));
            property.add(new Property("Hora", 3, "Varchar"));
            property.add(new Property("NomeArquivo", 4, "Varchar"));
            property.add(new Property("QtdeRegistro", 5, "Varchar"));

            // Created right after the first model is stored, so in map order it follows that model
            // and precedes every later one.
            mExports.put(mTransmissionControlName, new Export(mTransmissionControlName, property, new ArrayList<String>(), null));
        }
        StringBuilder newLine = new StringBuilder();
        newLine.append(mCodeSalesman).append(FILE_TXT_SEPARATOR);
        // Date and time are written as two separate fields, ddMMyyyy and HH:mm:ss, both taken from
        // the same send date.
        newLine.append(dateToStr(mSendDate, "ddMMyyyy")).append(FILE_TXT_SEPARATOR);
        newLine.append(dateToStr(mSendDate, "HH:mm:ss")).append(FILE_TXT_SEPARATOR);
        newLine.append(model).append(FILE_TXT_SEPARATOR);
        newLine.append(numberOfLines).append(FILE_TXT_SEPARATOR);
        Export export = mExports.get(mTransmissionControlName);
        if (export != null) {
            export.mLines.add(newLine.toString());
        }
    }

    /**
     * Needs alias, username and route before any database work. The transaction id is generated up
     * front and returned with the send date and the success flag, even when nothing was written.
     */
    public AfvExportResult saveExport(AfvProviderParam param) throws AfvProviderException.ParamsInvalid, AfvProviderException.RouteInvalid {
        //region Validações Params
        if (isBlank(param.getAlias()) || isBlank(param.getUsername())) throw new AfvProviderException.ParamsInvalid();
        if (isBlank(param.getRoute())) throw new AfvProviderException.RouteInvalid();
        //endregion
        final String transactionId = UUID.randomUUID().toString();

        boolean sqlRunResult = Dta.sqlRunAllWithTransact(new Dta.AfvTransaction() {
            @Override
            public boolean onTransaction() {

                // With no exports, a control row naming the control export itself with a count of
                // 1 is tried, so a send with no data can still be recorded. If that is skipped
                // too, because the control name or salesman code is blank, nothing is written and
                // false is returned.
                if (noExportData()) {
                    //se não há dados para importa, inclusive não possui bal de controle
                    //este método adiciona controle de transação sobre a possibilidade
                    addTransactionControl(mTransmissionControlName, 1);

                    //se ainda assim não possui dados para importação, ignorar transação
                    if (noExportData()) {
                        return false;
                    }
                }

                //inserção Transaction
                StringBuilder queryTransaction = new StringBuilder("INSERT INTO Provider_Transactions (");
                queryTransaction.append("id, ");
                queryTransaction.append("alias, ");
                queryTransaction.append("route, ");
                queryTransaction.append("status, ");
                queryTransaction.append("receivedBy, ");
                queryTransaction.append("createdAt, ");
                queryTransaction.append("updatedAt) ");
                queryTransaction.append("VALUES (");
                queryTransaction.append(aspas(transactionId)).append(", ");
                queryTransaction.append(DatabaseUtils.sqlEscapeString(param.getAlias())).append(", ");
                queryTransaction.append(DatabaseUtils.sqlEscapeString(param.getRoute())).append(", ");
                // The transaction and each of its child rows start at EXPORT_PENDING, code 10.
                queryTransaction.append(AfvProviderStatus.EXPORT_PENDING.getCode()).append(", ");
                queryTransaction.append(DatabaseUtils.sqlEscapeString(param.getUsername())).append(", ");
                queryTransaction.append(mSendDate.getTime()).append(", ");
                queryTransaction.append(mSendDate.getTime()).append(") ");

                // Every later insert depends on this flag: the first failure skips the remaining
                // inserts and becomes the callback's return value.
                boolean sqlRunResult = Dta.sqlRun(queryTransaction.toString());

                //insert Metadata / Content
                for (Export export : mExports.values()) {
                    if (!sqlRunResult) break;

                    // A new metadata id per export links that export's property rows and its
                    // single data row.
                    final String metadataId = UUID.randomUUID().toString();

                    //inserção Metadata
                    StringBuilder queryMetadata = new StringBuilder("INSERT INTO Provider_Metadata (");
                    queryMetadata.append("id, ");
                    queryMetadata.append("transactionId, ");
                    queryMetadata.append("model, ");
                    queryMetadata.append("dataType, ");
                    queryMetadata.append("forUpdate, ");
                    queryMetadata.append("status, ");
                    queryMetadata.append("generatedAt, ");
                    queryMetadata.append("createdAt, ");
                    queryMetadata.append("updatedAt) ");
                    queryMetadata.append("VALUES (");
                    queryMetadata.append(aspas(metadataId)).append(", ");
                    queryMetadata.append(aspas(transactionId)).append(", ");
                    queryMetadata.append(DatabaseUtils.sqlEscapeString(export.mModel)).append(", ");
                    queryMetadata.append("'TXT', ");
                    queryMetadata.append("0, ");
                    queryMetadata.append(AfvProviderStatus.EXPORT_PENDING.getCode()).append(", ");
                    queryMetadata.append(mSendDate.getTime()).append(", ");
                    queryMetadata.append(mSendDate.getTime()).append(", ");
                    queryMetadata.append(mSendDate.getTime()).append(") ");
                    // Reached only while earlier inserts succeeded, because the loop breaks at its
                    // top on failure.
                    sqlRunResult = Dta.sqlRun(queryMetadata.toString());

                    //inserção Properties
                    for (Property property : export.mProperties) {
                        if (!sqlRunResult) break;
                        StringBuilder queryProperty = new StringBuilder("INSERT INTO Provider_Properties (");
                        queryProperty.append("metadataId, ");
                        queryProperty.append("sequence, ");
                        queryProperty.append("primaryKey, ");
                        queryProperty.append("name, ");
                        queryProperty.append("type, ");
                        queryProperty.append("defaultValue, ");
                        queryProperty.append("format, ");
                        queryProperty.append("status, ");
                        queryProperty.append("createdAt, ");
                        queryProperty.append("updatedAt) ");
                        queryProperty.append("VALUES (");
                        queryProperty.append(aspas(metadataId)).append(", ");
                        queryProperty.append(property.mSequence).append(", ");
                        queryProperty.append("0, ");
                        queryProperty.append(DatabaseUtils.sqlEscapeString(property.mName)).append(", ");
                        queryProperty.append(DatabaseUtils.sqlEscapeString(property.mType)).append(", ");
                        queryProperty.append("'', ");
                        queryProperty.append("'', ");
                        queryProperty.append(AfvProviderStatus.EXPORT_PENDING.getCode()).append(", ");
                        queryProperty.append(mSendDate.getTime()).append(", ");
                        queryProperty.append(mSendDate.getTime()).append(") ");
                        sqlRunResult = Dta.sqlRun(queryProperty.toString());
                    }

                    //inserção Data
                    final String dataId = UUID.randomUUID().toString();
                    // One data row per export, page 1 of 1, and every line of the export hangs off
                    // it.
                    StringBuilder queryData = new StringBuilder("INSERT INTO Provider_Data (");
                    queryData.append("id, ");
                    queryData.append("metadataId, ");
                    queryData.append("currentPage, ");
                    queryData.append("totalPages, ");
                    queryData.append("status, ");
                    queryData.append("generatedAt, ");
                    queryData.append("createdAt, ");
                    queryData.append("updatedAt) ");
                    queryData.append("VALUES (");
                    queryData.append(aspas(dataId)).append(", ");
                    queryData.append(aspas(metadataId)).append(", ");
                    queryData.append("1, ");
                    queryData.append("1, ");
                    queryData.append(AfvProviderStatus.EXPORT_PENDING.getCode()).append(", ");
                    queryData.append(mSendDate.getTime()).append(", ");
                    queryData.append(mSendDate.getTime()).append(", ");
                    queryData.append(mSendDate.getTime()).append(") ");
                    // The && skips this insert when a property insert already failed.
                    sqlRunResult = sqlRunResult && Dta.sqlRun(queryData.toString());

                    //inserção Detail
                    for (String line : export.mLines) {
                        if (!sqlRunResult) break;
                        StringBuilder queryContent = new StringBuilder("INSERT INTO Provider_Contents (");
                        queryContent.append("id, ");
                        queryContent.append("dataId, ");
                        queryContent.append("value, ");
                        queryContent.append("status, ");
                        queryContent.append("createdAt, ");
                        queryContent.append("updatedAt) ");
                        queryContent.append("VALUES (");
                        queryContent.append(aspas(UUID.randomUUID().toString())).append(", ");
                        queryContent.append(aspas(dataId)).append(", ");
                        // Single quotes are stripped from the line before it is quoted, so
                        // "O'Neil§" is stored as "ONeil§".
                        queryContent.append(aspas(replace(line, "'", ""))).append(", ");
                        queryContent.append(AfvProviderStatus.EXPORT_PENDING.getCode()).append(", ");
                        queryContent.append(mSendDate.getTime()).append(", ");
                        queryContent.append(mSendDate.getTime()).append(") ");
                        sqlRunResult = Dta.sqlRun(queryContent.toString());
                    }

                    //update local / exportado
                    if (export.mScriptUpdate != null && export.mScriptUpdate.length != 0) {
                        for (String updateScript : export.mScriptUpdate) {
                            if (!sqlRunResult) break;
                            if (!isBlank(updateScript)) {
                                sqlRunResult = Dta.sqlRun(updateScript);
                            }
                        }
                    }
                }
                // This false, or the false from noExportData, reaches the result through
                // sqlRunAllWithTransact.
                return sqlRunResult;
            }

            private boolean noExportData() {
                return mExports.values().size() == 0;
            }
        });
        return new AfvExportResult(transactionId, mSendDate, sqlRunResult);
    }


    /**
     * One model's columns, lines and optional update scripts; addTransactionControl appends to the
     * control export's mLines after it is created.
     */
    private class Export {
        private final String mModel;
        private final List<Property> mProperties;
        private final List<String> mLines;
        private final String[] mScriptUpdate;

        private Export(String model, List<Property> properties, List<String> lines, String[] scriptUpdate) {
            this.mModel = model;
            this.mProperties = properties;
            this.mLines = lines;
            this.mScriptUpdate = scriptUpdate;
        }
    }

    /**
     * One output column: its name, its 1-based position, which also picks the cursor column, and a
     * type name.
     */
    private class Property {
        private final String mName;
        private final Integer mSequence;
        private final String mType;

        private Property(String name, Integer sequence, String type) {
            this.mName = name;
            this.mSequence = sequence;
            this.mType = type;
        }
    }
}

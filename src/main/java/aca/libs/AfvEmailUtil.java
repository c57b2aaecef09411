/*
 * Reads queued email rows from table T_MENSAGENSEMAIL into AfvEmailObject lists and inserts new
 * rows. getEmails selects the rows for one DATAENVIO value, or those where it is NULL. It
 * Base64-decodes each stored plain-text body, splits CC addresses on ';' and attachment paths on
 * '|', and keeps only attachments whose files exist. getNextMessage removes the head of such a
 * list, so a caller can drain it one message at a time. saveMessage joins recipients and
 * attachments back into delimited strings and inserts one row inside a Dta transaction.
 */
package aca.libs;

import aca.libs.stringutils.StringUtils;

import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class AfvEmailUtil {

    /**
     * Returns an empty list when there are no matching rows, when Dta.sqlExec returns null, or
     * when an exception occurs before the first row; it never throws.
     */
    public ArrayList<AfvEmailObject> getEmails(Date dataEnvio) {
        AfvEmailObject dadosUsuario;
        AfvCursor cursor;
        ArrayList<AfvEmailObject> ListaDadosUsuario = new ArrayList<AfvEmailObject>();

        String codigo,origemnome, origemEndereco, destinoEndereco, assunto,copiaPara,corpo,anexo;
        Calendar cData;

        try {
            StringBuilder sbQuery = new StringBuilder();
            sbQuery.append("SELECT ");
            sbQuery.append("\t\tIFNULL(CODIGO, '') \t\t\t\tAS CODIGO, ");
            sbQuery.append("\t\tIFNULL(ORIGEMNOME, '') \t\t\tAS ORIGEMNOME, ");
            sbQuery.append("\t\tIFNULL(ORIGEMENDERECO, '') \t\tAS ORIGEMENDERECO, ");
            sbQuery.append("\t\tIFNULL(DESTINOENDERECO, '') \tAS DESTINOENDERECO, ");
            sbQuery.append("\t\tIFNULL(DATA,'') \t\t\t\tAS DATAFULL, ");
            sbQuery.append("\t\tIFNULL(COPIAPARA, '') \t\t\tAS COPIAPARA, ");
            sbQuery.append("\t\tIFNULL(ASSUNTO, '') \t\t\tAS ASSUNTO, ");
            sbQuery.append("\t\tSTRFTIME('%d/%m/%Y - %H:%M:%S', IFNULL(DATA,'')) AS DATA, ");
            sbQuery.append("\t\tIFNULL(CORPOTEXTOPURO, '') \t\tAS CORPOTEXTOPURO, ");
            sbQuery.append("\t\tIFNULL(ANEXO, '') \t\t\t\tAS ANEXO ");
            sbQuery.append(" FROM T_MENSAGENSEMAIL ");
            // A null dataEnvio selects rows with DATAENVIO IS NULL. Otherwise the date is
            // formatted by Util.dateToStr, quoted by Util.aspas and compared for equality. Rows
            // written by saveMessage get DATAENVIO set to the insert time, so getEmails(null) does
            // not return them.
            sbQuery.append(" WHERE DATAENVIO" + (dataEnvio != null ?(" = " + Util.aspas(Util.dateToStr(dataEnvio))) :(" IS NULL ")));


            cursor = Dta.sqlExec(sbQuery.toString());

            if (cursor != null) {
                // Calling moveToNext and then looping with do/while visits each row exactly once,
                // and an empty cursor adds nothing.
                if(cursor.moveToNext()){
                    do{
                        origemnome = !cursor.isNull("ORIGEMNOME") ? cursor.getString("ORIGEMNOME") : "";
                        corpo = !cursor.isNull("CORPOTEXTOPURO") ? cursor.getString("CORPOTEXTOPURO") : "";
                        destinoEndereco = !cursor.isNull("DESTINOENDERECO") ? cursor.getString("DESTINOENDERECO") : "";
                        assunto = !cursor.isNull("ASSUNTO") ? cursor.getString("ASSUNTO") : "";
                        copiaPara = !cursor.isNull("COPIAPARA") ? cursor.getString("COPIAPARA") : "";
                        origemEndereco = !cursor.isNull("ORIGEMENDERECO") ? cursor.getString("ORIGEMENDERECO") : "";
                        anexo = !cursor.isNull("ANEXO") ? cursor.getString("ANEXO") : "";
                        codigo = !cursor.isNull("CODIGO") ? cursor.getString("CODIGO") : "";
                        // cData holds the time this row is read, not the row's DATA column.
                        cData =  (Calendar) Calendar.getInstance().clone();
                        String corpoTextoPuro = "";

                        try {

                            // If decoding fails, the stack trace is printed, corpoTextoPuro stays
                            // "", and the message is still added.
                            corpoTextoPuro = AfvCrypt.onDecodeStringBase64(corpo);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Recupera CopyTo
                        ArrayList<AfvEmailObject.DadosUsuario> listaCopiaPara = new ArrayList<AfvEmailObject.DadosUsuario>();
                        if(StringUtils.isNotBlank(copiaPara)){
                            // With limit -1, a trailing separator yields a final empty piece,
                            // which isNotBlank drops. For example, "a@x; b@x; " gives "a@x" and "
                            // b@x"; the second keeps its leading space. Each address is used as
                            // both name and email.
                            for(String s : copiaPara.split(";",-1)){
                                if(StringUtils.isNotBlank(s)){
                                    listaCopiaPara.add(new AfvEmailObject.DadosUsuario(s, s));
                                }
                            }
                        }

                        // Recupera Anexos
                        ArrayList<String> listaAnexo = new ArrayList<String>();
                        if(StringUtils.isNotBlank(anexo)){
                            // split takes a regex, so the pipe must be escaped; an unescaped "|"
                            // would match the empty string between every character. Only paths for
                            // which Util.fileExists is true are kept.
                            for(String s :  anexo.split("\\|", -1)){
                                if(Util.fileExists(s)){
                                    listaAnexo.add(s);
                                }
                            }
                        }

                        // The whole DESTINOENDERECO string becomes a single recipient, even though
                        // saveMessage writes it as a "; "-joined list. codigo is "" when the
                        // column was NULL, and it goes through Util.parseInt unchanged.
                        dadosUsuario = new AfvEmailObject(Util.parseInt(codigo),
                                new AfvEmailObject.DadosUsuario(origemnome, origemEndereco),
                                Arrays.asList(new AfvEmailObject.DadosUsuario(destinoEndereco, destinoEndereco)),
                                listaCopiaPara,
                                assunto, cData, corpoTextoPuro, "",listaAnexo);

                        ListaDadosUsuario.add(dadosUsuario);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

        } catch (Exception e) {
            // An exception thrown mid-loop is logged, and the rows read before it are still
            // returned.
            Sys.addLog(e);
        }
        return ListaDadosUsuario;
    }

    /**
     * Removes and returns the first element, so the caller's list shrinks by one on each call.
     * Returns null once the list is null or empty.
     */
    public AfvEmailObject getNextMessage(ArrayList<AfvEmailObject> listaDadosUsuario) {
        AfvEmailObject dadosUsuario;
        if (listaDadosUsuario != null && listaDadosUsuario.size() > 0) {
            dadosUsuario = listaDadosUsuario.remove(0);
            return dadosUsuario;
        }
        return null;
    }

    /**
     * Returns true only when the transaction began, the insert produced a row id, the transaction
     * was marked successful and endTransact succeeded. A null argument returns false without
     * touching the database.
     */
    public boolean saveMessage(AfvEmailObject dadosUsuario) {
        SQLiteStatement preparedStatement;
        boolean retorno = false;

        try {
            if (dadosUsuario != null) {
                AfvEmailObject.DadosUsuario dadosOrigemEmail = dadosUsuario.getRemetente();
                String copiaPara = "";
                String destinoNome = "";
                String destinoEndereco = "";
                String anexo = "";

                // Recupera CopyTo
                for (AfvEmailObject.DadosUsuario s : dadosUsuario.getCopiaPara()) {
                    // Every address is followed by "; ", including the last: [a@x, b@x] becomes
                    // "a@x; b@x; ". getEmails' split and blank filter rely on this format.
                    copiaPara += s.getEmail() + "; ";
                }

                // Recupera Destinatario
                for (AfvEmailObject.DadosUsuario s : dadosUsuario.getDestinatario()) {
                    destinoNome += s.getNome() + "; ";
                    destinoEndereco += s.getEmail() + "; ";
                }

                // Recupera Anexo
                for (String s : dadosUsuario.getAnexos()) {
                    // Each path is followed by "|", so [f1, f2] becomes "f1|f2|". This matches the
                    // "\\|" split in getEmails.
                    anexo += s + "|";
                }

                StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO T_MENSAGENSEMAIL (");
                sb.append("CODIGO").append(", ");
                sb.append("ORIGEMNOME").append(", ");
                sb.append("ORIGEMENDERECO").append(", ");
                sb.append("DESTINONOME").append(", ");
                sb.append("DESTINOENDERECO").append(", ");
                sb.append("COPIAPARA").append(", ");
                sb.append("ASSUNTO").append(", ");
                sb.append("DATA").append(", ");
                sb.append("DATAENVIO").append(", ");
                sb.append("CORPO").append(", ");
                sb.append("ANEXO").append(", ");
                sb.append("CORPOTEXTOPURO").append(", ");
                // There are 13 placeholders, one per listed column, in the same order as the binds
                // below.
                sb.append("FLAGCONTROLE").append(" ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
                preparedStatement = Dta.newSqlStatement(sb.toString());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The same timestamp fills both DATA and DATAENVIO. Its yyyy-MM-dd HH:mm:ss form
                // is a format that SQLite's STRFTIME in getEmails can parse.
                String dateNow = sdf.format(Calendar.getInstance().getTime());

                try {
                    // CODIGO (posicao 1) fica sem valor
                    int pos = 2;
                    preparedStatement.clearBindings();
                    // Android's bindString rejects null. isNotBlank(null) is false, so a null
                    // getter value is bound as "" instead.
                    preparedStatement.bindString(pos++, StringUtils.isNotBlank(dadosOrigemEmail.getNome()) ? dadosOrigemEmail.getNome() : "");
                    preparedStatement.bindString(pos++, StringUtils.isNotBlank(dadosOrigemEmail.getEmail()) ? dadosOrigemEmail.getEmail() : "");
                    preparedStatement.bindString(pos++, StringUtils.isNotBlank(destinoNome) ? destinoNome : "");
                    preparedStatement.bindString(pos++, StringUtils.isNotBlank(destinoEndereco) ? destinoEndereco : "");
                    preparedStatement.bindString(pos++, StringUtils.isNotBlank(copiaPara) ? copiaPara : "");
                    preparedStatement.bindString(pos++, StringUtils.isNotBlank(dadosUsuario.getAssunto()) ? dadosUsuario.getAssunto() : "");
                    preparedStatement.bindString(pos++, dateNow);
                    preparedStatement.bindString(pos++, dateNow);
                    // CORPO gets the HTML body and CORPOTEXTOPURO gets the plain text. getEmails
                    // Base64-decodes CORPOTEXTOPURO, so the body read back is the decoding of
                    // whatever is stored here.
                    preparedStatement.bindString(pos++, StringUtils.isNotBlank(dadosUsuario.getCorpoEmailHTML()) ? dadosUsuario.getCorpoEmailHTML() : "");
                    preparedStatement.bindString(pos++, StringUtils.isNotBlank(anexo) ? anexo : "");
                    preparedStatement.bindString(pos++, StringUtils.isNotBlank(dadosUsuario.getCorpoEmailPlainText()) ? dadosUsuario.getCorpoEmailPlainText() : "");
                    // pos has reached 13 here, the FLAGCONTROLE placeholder, which is set to 1.
                    preparedStatement.bindLong(pos, 1L);
                    // The && chain short-circuits. If beginTransact returns false, the insert is
                    // not executed and setTransactSucess is not called.
                    retorno = Dta.beginTransact() && (preparedStatement.executeInsert() != -1L) && Dta.setTransactSucess();

                } catch (Exception e) {
                    Sys.addLog(e);
                } finally {
                    if (preparedStatement != null) {
                        preparedStatement.close();
                    }
                    // The statement is closed first. The transaction is ended only if one is open,
                    // and a failed endTransact turns an otherwise successful result into false.
                    retorno = (Dta.inTransact() && Dta.endTransact()) && retorno;
                }
            }

        } catch (RuntimeException ex) {
            Sys.addLog(ex);
        } catch (Exception ex) {
            Sys.addLog(ex);
        }

        return retorno;
    }

}

/*
 * Downloads mail from a POP3 server through connection calls on its superclass and Chilkat email
 * objects, turns each message into an AfvEmailObject and hands it to a listener. getMessages sets
 * host, port, credentials and SSL/TLS flags, checks the connection and the login, opens a session,
 * copies the mailbox into a bundle and loops over it. A message is deleted from the server only
 * when the processing listener returns true; otherwise the listener gets its subject and the error
 * text. Attachments are saved to a folder chosen by sender, inline HTML images are rewritten as
 * data URIs, and both bodies are Base64-encoded before the object is built.
 */
package aca.libs;

import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkEmail;
import com.chilkatsoft.CkEmailBundle;
import com.chilkatsoft.CkString;
import com.chilkatsoft.SYSTEMTIME;

import java.io.File;
import java.util.ArrayList;

public class AfvPop3Receiver extends AfvBaseMail
{
    /**
     * Credentials are kept here and copied onto the mail session at the start of each getMessages
     * call, so setUser and setPass take effect on the next call.
     */
    private final AfvSimpleAuth _auth = new AfvSimpleAuth();
    private TransactionListener _transationListener = null;
    private MessageProcessingListener _messageProcessingListener = null;

    public AfvPop3Receiver(String hostName, int port) throws Exception
    {
        super(hostName, port);
    }

    public void setUser(String user)
    {
        this._auth.setUserLogin(user);
    }

    public void setPass(String pass)
    {
        this._auth.setPassword(pass);
    }

    public void setMessageProcessingListener(MessageProcessingListener listener)
    {
        this._messageProcessingListener = listener;
    }

    public void setTransactionListener(TransactionListener listener)
    {
        this._transationListener = listener;
    }

    /**
     * Returns true only if every message handed to the listener was accepted, which includes an
     * empty mailbox; errors are rethrown as text of the form "message|library error".
     */
    public boolean getMessages() throws Exception
    {

        try
        {
            super.put_MailHost(getServerHost());
            super.put_MailPort(getServerPort());

            super.put_PopUsername(_auth.getUser());
            super.put_PopPassword(_auth.getPass());

            super.put_PopSsl(isPopSsl());
            super.put_Pop3Stls(isPopTLS());
            super.put_ImmediateDelete(isDeleteOnDisconect());

            // Clearing the log first means pop3SessionLog() later reports only this run.
            super.ClearPop3SessionLog();
            if( !super.VerifyPopConnection() )
            {
                throw new Exception("Não foi possivel conectar com o servidor POP3. Servidor não responde !" + "|" + super.lastErrorText());
            }
            else
            {
                if( _transationListener!=null ) _transationListener.onConnectionOpened();
            }

            if( !super.VerifyPopLogin() )
            {
                throw new Exception("O Login/Senha é inválido. Verifique as configurações !" + "|" + super.lastErrorText());
            }
            else
            {
                if( !super.Pop3BeginSession() )
                    throw new Exception("Não foi possivel iniciar a sessão com o servidor POP3 !"+ "|" + super.lastErrorText());
                else
                {
                    if( _transationListener!=null ) _transationListener.onLogged();

                    // This check comes after login, so a call without a processing listener still
                    // connects and logs in before returning false.
                    if( _messageProcessingListener==null ) return false;

                    boolean isSucessTransact = true;
                    boolean isSucess = false;
                    // A count of zero or below skips the download and goes straight to ending the
                    // session.
                    int emailCheck = super.CheckMail();

                    if( emailCheck > 0 )
                    {
                        CkEmailBundle bundleEmail = super.CopyMail();
                        if( bundleEmail!=null )
                        {
                            for ( int i = 0 ; i < bundleEmail.get_MessageCount() ;i++ )
                            {
                                try
                                {
                                    CkEmail email = bundleEmail.GetEmail(i);
                                    if( email!=null )
                                    {
                                        AfvEmailObject afvEmail = generateAfvEmailOnCkEmail(email,isDebug());
                                        // A message that cannot be converted counts as not
                                        // processed and stays on the server.
                                        isSucess = afvEmail!=null && _messageProcessingListener.onMessageProcessing(afvEmail);
                                        // Accepted messages are deleted so they are not fetched
                                        // again on the next run.
                                        if( isSucess )
                                            super.DeleteEmail(email);
                                        else
                                            _messageProcessingListener.onMessageNotProcessing(getSubject(email),lastErrorText() + "\r\n" + pop3SessionLog());

                                        // One rejected message makes the whole run false, but
                                        // later messages are still processed; exceptions caught
                                        // below leave this flag unchanged.
                                        isSucessTransact = isSucessTransact && isSucess;
                                    }
                                }catch (Exception e)
                                {
                                    Sys.addLog(e);
                                }
                            }
                        }
                        else
                            throw new Exception("Não foi possivel baixar o email do servidor POP3 !" + "|" + super.lastErrorText());
                    }

                    if( !Pop3EndSession() )
                        throw new Exception("Não foi possivel encerrar a sessão com o servidor POP3 !"+ "|" + super.lastErrorText());
                    else
                        if( _transationListener!=null ) _transationListener.onConnectionDisconnected();

                    return isSucessTransact;
                }
            }
        }catch (Exception e)
        {
            // Every failure above, including those before the session began, still tries to end
            // the session; if that also fails, its error replaces the original one.
            if( !Pop3EndSession() )
                throw new Exception("Não foi possivel encerrar a sessão com o servidor POP3 !"+ "|" + super.lastErrorText());
            // The session log is appended only in debug mode, and a null log adds nothing after
            // the label.
            throw new Exception(e.getMessage() + (isDebug() ? "\n\nLOG.: " + (pop3SessionLog()==null ? "" : pop3SessionLog()) : ""));
        }

    }

    private String getSubject(CkEmail email)
    {
        CkString s = new CkString();

        if( email!=null )
        {
            email.get_Subject(s);
        }

        // For a null email the CkString is never filled before its contents are returned.
        return s.getString();
    }


    private String getFolderToSave(String emailRemetente)
    {
        // Mail from the master address goes to the master EML folder, all other mail to the
        // attachment folder.
        return  !isEmailDestinateBoxMaster(emailRemetente) ? getFolderSaveAttachment() : getFolderSaveEmlBoxMaster();
    }

    private boolean isEmailDestinateBoxMaster(String emailRemetente)
    {
        // All of these must hold: a master address is set, its folder differs from the attachment
        // folder, and the sender equals that address exactly, case included.
        return !getEmailDestinoBoxMaster().equals("") && !getFolderSaveEmlBoxMaster().equals(getFolderSaveAttachment()) && emailRemetente!=null && emailRemetente.equals(getEmailDestinoBoxMaster());
    }

    private ArrayList<String> onSalvarAnexosOnCkEmail(CkEmail email, String emailRemetente)
    {
        try
        {
            ArrayList<String> anexosNome = new ArrayList<String>();
            if( email!=null )
            {
                int iNumeroDeAnexos = email.get_NumAttachments();
                // Each attachment name is checked against the target folder before saving and
                // skipped with a log line when it would land outside it.
                for( int j = 0; j <= (iNumeroDeAnexos - 1); j++)
                {
                    if( !isAttachmentInsideFolder(getFolderToSave(emailRemetente), email.getAttachmentFilename(j)) )
                    {
                        Sys.addLog("Anexo ignorado: " + email.getAttachmentFilename(j));
                        continue;
                    }
                    if (email.SaveAttachedFile(j,getFolderToSave(emailRemetente)) )
                    {
                        // Only attachments that were actually saved are listed, each as folder,
                        // separator and file name.
                        anexosNome.add(getFolderToSave(emailRemetente)+ File.separator + email.getAttachmentFilename(j));
                    }
                }
            }
            return anexosNome;
        } catch (Exception e)
        {
            Sys.addLog(e);
            // On an error the email object receives null instead of a partial attachment list.
            return null;
        }
    }

    private boolean isAttachmentInsideFolder(String folder, String fileName)
    {
        // A missing name is let through, and the save call decides what happens to it.
        if( fileName==null || fileName.length()==0 ) return true;
        try
        {
            // Canonical paths resolve ".." and links, so a name like "../x" is judged by where it
            // really ends up.
            String base = new File(folder).getCanonicalPath();
            String target = new File(base, fileName).getCanonicalPath();
            // The trailing separator stops a sibling folder with a longer name from matching: with
            // base /data/in, /data/in/a.pdf passes, while /data/inbox/a.pdf and /data/a.pdf fail.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (Exception e)
        {
            // Any error while resolving the paths rejects the attachment.
            return false;
        }
    }

    /**
     * getMessages passes isDebug() as saveBackupEML, so the EML backup is written only in debug
     * mode.
     */
    private AfvEmailObject generateAfvEmailOnCkEmail(CkEmail email, boolean saveBackupEML)
    {
        try
        {
            CkString nomeRemetente = new CkString();
            CkString emailRemetente = new CkString();
            CkString assuntoEmail = new CkString();
            CkString corpoHtml = new CkString();
            CkString corpoPlainText = new CkString();
            SYSTEMTIME dataEmail = new SYSTEMTIME();
            ArrayList<AfvEmailObject.DadosUsuario> destinatarioEmail = new ArrayList<AfvEmailObject.DadosUsuario>();
            ArrayList<AfvEmailObject.DadosUsuario> copiaParaEmail = new ArrayList<AfvEmailObject.DadosUsuario>();

            if( email==null ) return null;

            email.get_FromName(nomeRemetente);
            email.get_FromAddress(emailRemetente);
            email.get_Subject(assuntoEmail);
            email.get_LocalDate(dataEmail);
            if( email.HasHtmlBody() )
                email.GetHtmlBody(corpoHtml);
            if( email.HasPlainTextBody() )
                email.GetPlainTextBody(corpoPlainText);

            int numTo = email.get_NumTo();
            if( numTo > 0 )
            {
                for (int i = 0; i <= (numTo - 1); i++)
                {
                    destinatarioEmail.add(new AfvEmailObject.DadosUsuario(email.getToName(i), email.getToAddr(i)));
                }
            }

            int numCC = email.get_NumCC();
            if( numCC > 0 )
            {
                for (int i = 0; i <= (numCC - 1); i++)
                {
                    copiaParaEmail.add(new AfvEmailObject.DadosUsuario(email.getCcName(i), email.getCcAddr(i)));
                }
            }

            // Normaliza conteúdo CID
            for( int i = 0; i <= (email.get_NumRelatedItems() - 1); i++)
            {
                // Each related part referenced as cid:ID in the HTML is replaced by an inline data
                // URI; ID img1 of type image/png becomes "data:image/png;base64," followed by the
                // encoded bytes, and parts whose data cannot be read keep their cid reference.
                CkByteData ckByteData = new CkByteData();
                if( email.GetRelatedData(i,ckByteData) )
                {
                    CkString conteudoAntigo = new CkString();
                    conteudoAntigo.setString("cid:" + email.getRelatedContentID(i));

                    CkString conteudoNovo = new CkString();
                    conteudoNovo.setString("data:"+email.getRelatedContentType(i)+";base64," + ckByteData.getEncoded("base64"));

                    corpoHtml.replaceAll(conteudoAntigo,conteudoNovo);
                }
            }

            if( saveBackupEML )
                email.SaveEml(getNomeArquivoEmlTemporario()); // backup eml

            // Type 0 marks ordinary mail and -99 mail from the master address; the attachments are
            // written to disk while this object is being built.
            return new AfvEmailObject(
                    !isEmailDestinateBoxMaster(emailRemetente.getString()) ? 0:-99,
                    new AfvEmailObject.DadosUsuario(nomeRemetente.getString(),emailRemetente.getString()),
                    destinatarioEmail,
                    copiaParaEmail,
                    assuntoEmail.getString(),
                    convertSYSTEMTIMEtoCalendar(dataEmail),
                    AfvCrypt.onEncodeStringBase64(corpoHtml.getString()),
                    AfvCrypt.onEncodeStringBase64(corpoPlainText.getString()),
                    onSalvarAnexosOnCkEmail(email,emailRemetente.getString())
            );

        }catch(Exception ex)
        {
            // Any failure gives null, which getMessages treats as a message that was not
            // processed.
            Sys.addLog(ex);
        }
        return null;
    }

    /**
     * Progress callbacks in session order: opened after the connection check, logged after the
     * session begins, disconnected after the session ends without error.
     */
    public interface TransactionListener
    {
        void onConnectionOpened();
        void onConnectionDisconnected();
        void onLogged();
    }

    /**
     * A true result from onMessageProcessing is what lets a message be deleted;
     * onMessageNotProcessing receives the subject and the library error followed by the session
     * log.
     */
    public interface MessageProcessingListener
    {
        boolean onMessageProcessing(AfvEmailObject email);
        void onMessageNotProcessing(String subject, String errorText);
    }
}

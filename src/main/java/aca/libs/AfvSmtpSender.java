/*
 * Sends a batch of e-mails over one SMTP session, pulling each message from a
 * MessageProcessingListener until it returns null and reporting each result back to it. sendMail
 * copies the host, port, credentials and SSL/TLS flags into the inherited SMTP settings, then
 * verifies the connection and login and opens the session. It converts each AfvEmailObject into a
 * CkEmail, sends it or saves it as an EML file, and finally closes the session. An optional
 * TransactionListener is told when the connection is verified, when login succeeds and when the
 * session ends.
 */
package aca.libs;

import com.chilkatsoft.CkEmail;

import java.io.File;

public class AfvSmtpSender extends AfvBaseMail
{
    private enum eAuthMethod
    {
        AUTH_DEFAULT(""),
        AUTH_LOGIN("LOGIN"),
        AUTH_NONE("NONE");

        private final String  _value;

        eAuthMethod(String value)
        {
            this._value = value;
        }

        public String getValues()
        {
            return _value;
        }
    }

    /**
     * Supplies messages one at a time: sendMail keeps calling onCreateMessage until it returns
     * null and reports each message through onMessageDelivered or onMessageNotDelivered. The
     * second callback receives the last error text and the session log.
     */
    public  interface MessageProcessingListener
    {
        AfvEmailObject onCreateMessage();
        void           onMessageDelivered(AfvEmailObject email);
        void           onMessageNotDelivered(AfvEmailObject email, String Erro);
    }

    public  interface TransactionListener
    {
        void onConnectionOpened();
        void onConnectionDisconnected();
        void onLogged();
    }

    private TransactionListener     _transactionListener       = null;
    private MessageProcessingListener _messageProcessingListener = null;
    private final AfvSimpleAuth   _auth                      = new AfvSimpleAuth();

    public AfvSmtpSender(String host, int port) throws Exception
    {
        super(host, port);
    }

    public void setUser(String user)
    {
        _auth.setUserLogin(user);
    }

    public void setPass(String pass)
    {
        _auth.setPassword(pass);
    }

    /**
     * Returns true only when every message that reached the send step succeeded. Messages skipped
     * because of a lost connection or a conversion error go to onMessageNotDelivered without
     * changing the result. A setup failure is rethrown after the session is closed, with the
     * session log appended in debug mode.
     */
    public boolean sendMail() throws Exception {
        try
        {
            put_SmtpHost    (this.getServerHost());
            put_SmtpPort    (this.getServerPort());
            put_SmtpUsername(_auth.getUser()) ;
            put_SmtpPassword(_auth.getPass()) ;
            put_SmtpSsl                 (this.isSmtpSsl            ());
            put_StartTLS                (this.isSmtpStartTLS       ());

            ClearSmtpSessionLog();

            if(!VerifySmtpConnection())
                throw new Exception("Não foi possivel conectar com servidor SMTP. Servidor não responde ! |"+lastErrorText());

            if(this._transactionListener != null)
                this._transactionListener.onConnectionOpened();

            // Login is checked before the session is opened; isLoginAndPasswordValid may switch
            // the auth method and check once more.
            if (!isLoginAndPasswordValid())
                throw new Exception("O Login/Senha é inválido. Verifique as configurações !|"+lastErrorText());

            if(!OpenSmtpConnection())
                throw new Exception("Não foi possivel iniciar a sessão com o servidor SMTP !|"+lastErrorText());

            if(this._transactionListener != null)
                this._transactionListener.onLogged();

            boolean isSucess = true;
            boolean isSucessTransact = true;

            // With no message listener, sendMail returns false here, before the close step and
            // onConnectionDisconnected below.
            if(this._messageProcessingListener == null)
                return false;

            AfvEmailObject email = null;
            while ( (email = this._messageProcessingListener.onCreateMessage()) != null)
            {
                try
                {
                    // The connection is checked for each message, so a dropped session marks the
                    // remaining messages as not delivered instead of ending the loop.
                    boolean isConected = get_IsSmtpConnected();
                    CkEmail mail = this.getCKEmailsFromArray(email);

                    if( isConected && mail != null )
                    {
                        // In EML-only mode the message is written to the temporary EML file name
                        // instead of being sent.
                        isSucess = (this.isOnlyGenerateEMLFiles() ? this.onSalveCkEmailOnEML(mail) : this.SendEmail( mail));
                            if (isSucess)
                                this._messageProcessingListener.onMessageDelivered(email);
                            else
                                this._messageProcessingListener.onMessageNotDelivered(email, lastErrorText() + "\r\n" + smtpSessionLog());

                        isSucessTransact = isSucessTransact && isSucess;
                    }
                    else
                        this._messageProcessingListener.onMessageNotDelivered(email, lastErrorText() + "\r\n" + smtpSessionLog());
                }
                catch (Exception e)
                {
                    // Per-message exceptions, such as a missing attachment, are reported and
                    // logged, and the loop moves on to the next message.
                    this._messageProcessingListener.onMessageNotDelivered(email, lastErrorText() + "\r\n" + smtpSessionLog());
                    Sys.addLog(e);
                }
            }

            if(!CloseSmtpConnection())
                throw new Exception("Não foi possivel encerrar a sessão SMTP !|"+lastErrorText());

            if(this._transactionListener != null)
                this._transactionListener.onConnectionDisconnected();

            return isSucessTransact;
        }
        catch (Exception e)
        {
            // The session is closed on failure before the error is rethrown; if closing fails,
            // that error replaces the original one.
            if(!CloseSmtpConnection())
                throw new Exception("Não foi possivel encerrar a sessão SMTP !|"+lastErrorText());

            throw new Exception (e.getMessage() + (isDebug() ? "\n\nLOG.: " + (smtpSessionLog() == null ? "" : smtpSessionLog()):""));
        }
    }

    /**
     * Tries the current auth method first. If that fails, it switches to LOGIN when
     * isSmtpAuthMethod is true and to NONE otherwise, then returns the result of a second check.
     */
    private boolean isLoginAndPasswordValid()
    {
        // tenta novamente com outro método de autenticação
        if (!VerifySmtpLogin())
            put_SmtpAuthMethod(this.isSmtpAuthMethod() ? eAuthMethod.AUTH_LOGIN.getValues() : eAuthMethod.AUTH_NONE.getValues());

        return VerifySmtpLogin();
    }

    private boolean onSalveCkEmailOnEML(CkEmail mail)
    {
        return mail.SaveEml(this.getNomeArquivoEmlTemporario());
    }

    /**
     * Copies the subject, HTML body, sender, date, To and CC recipients and attachments into a new
     * CkEmail. An attachment path that is not an existing file, or that fails to attach, throws
     * and fails only this message; a null email yields an empty CkEmail.
     */
    private CkEmail getCKEmailsFromArray(AfvEmailObject email) throws Exception
    {
        CkEmail emailResult = new CkEmail();

        if (email != null)
        {
            emailResult.put_Subject      (email.getAssunto());
            emailResult.put_Body         (email.getCorpoEmailHTML());
            emailResult.put_FromName     (email.getRemetente().getNome());
            emailResult.put_FromAddress  (email.getRemetente().getEmail());
            emailResult.put_LocalDate    (AfvSmtpSender.this.convertEmailToSYSTEMTIME(email.getDataEmail()));

            for(AfvEmailObject.DadosUsuario element: email.getDestinatario())
                emailResult.AddTo(element.getNome(), element.getEmail());

            for(AfvEmailObject.DadosUsuario element: email.getCopiaPara())
                emailResult.AddCC(element.getNome(), element.getEmail());

            for(String strNomeAnexo: email.getAnexos())
                if( !(new File(strNomeAnexo).isFile() && emailResult.addFileAttachment(strNomeAnexo) != null))
                    throw new Exception("Não foi anexar o arquivo ao email " + email.getAssunto() +" !|"+lastErrorText());

        }
        return emailResult;
    }
    
    public void setMessageProcessingListener(MessageProcessingListener listener)
    {
        _messageProcessingListener = listener;
    }

    public void setTransactionListener(TransactionListener listener)
    {
        this._transactionListener = listener;
    }
}

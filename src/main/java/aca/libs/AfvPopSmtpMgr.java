package aca.libs;

import aca.libs.stringutils.StringUtils;

/**
 * Recebe e envia e-mails através dos protocolos POP3 e SMTP (independentes).
 * Uso: instanciar informando os servidores e os listeners, setar os parâmetros de POP3 e SMTP
 * e chamar startTransactions() para iniciar.
 */
public class AfvPopSmtpMgr {

    private final AfvSmtpSender _smtpSender; // mensagens enviadas
    private final AfvPop3Receiver _pop3Receiver; // mensagens recebidas
    private final Pop3TransactionListener _pop3Listener;
    private final SmtpTransactionListener _smtpListener;

    /**
     *
     * @param servidorPop (servidor POP3 de recebimento de emails)
     * @param portaPop (porta POP3 de recebimento de emails) POP3 = 110, POP3S
     * = 995)
     * @param servidorSmtp (servidor SMTP de envio de emails)
     * @param portaSmtp (porta SMTP de envio de emails) SMTP = 25, SMTPS = 465)
     * @param pop3Listener (interface listener para ser chamada nos eventodos de
     * resposta)
     * @param smtpListener (interface listener para ser chamada nos eventodos de
     * resposta)
     * @throws Exception
     */
    public AfvPopSmtpMgr(final String servidorPop, final int portaPop, final String servidorSmtp, final int portaSmtp, final Pop3TransactionListener pop3Listener, final SmtpTransactionListener smtpListener) throws Exception {

        // Both the receiver and the sender are built before any listener is wired, so a
        // constructor failure in either one propagates out of this constructor and no manager
        // object exists.
        _pop3Receiver = new AfvPop3Receiver(servidorPop, portaPop);
        _smtpSender = new AfvSmtpSender(servidorSmtp, portaSmtp);

        // The field initializers for the adapter listeners run before this constructor body, so
        // they are already non-null here even though they are declared further down the class.
        _pop3Receiver.setTransactionListener(_pop3TransListener);
        _pop3Receiver.setMessageProcessingListener(_pop3MessageListener);

        _smtpSender.setTransactionListener(_smtpTransListener);
        _smtpSender.setMessageProcessingListener(_smtpMessageListener);

        // The caller's listeners are stored after the adapters are registered; any event fired
        // between registration and this assignment would reach a null _pop3Listener or
        // _smtpListener.
        this._pop3Listener = pop3Listener;
        this._smtpListener = smtpListener;
    }

    /**
     *
     * @return true ou false
     */
    private boolean startTransactionSMTP() {

        try {

            // A blank SMTP host counts as success and skips sending entirely, so configuring only
            // POP3 still lets startTransactions() return true.
            return StringUtils.isBlank(_smtpSender.getServerHost()) || _smtpSender.sendMail(); // o usuário passou o servidor?

        } catch (Exception e) {

            // The exception reaches the caller's listener only when one was given; it is logged
            // through Sys.addLog either way.
            final String _msgException;

            if (_smtpListener != null) {

                // Mostrar mensagens de diagnóstico dos erros verificados pelo evento.
                if (_smtpSender.isDebug()) {

                    // In debug mode the full exception text is passed on; otherwise only the part
                    // before the first "|" is kept.
                    _msgException = e.getMessage();

                } else {

                    // Mostrar somente as mensagem de erros do e-mail.
                    _msgException = formatMsgException(e.getMessage());
                }

                _smtpListener.smtpOnMessageStatusException(_msgException);
            }

            Sys.addLog(e);
            // Returning false instead of rethrowing lets startTransactions() still run the POP3
            // step after an SMTP failure.
            return false;
        }
    }

    /**
     *
     * @return true ou false
     */
    private boolean startTransactionPOP3() {

        try {

            // A blank POP3 host counts as success and skips receiving, the same rule as for SMTP.
            return StringUtils.isBlank(_pop3Receiver.getServerHost()) || _pop3Receiver.getMessages(); // o usuário passou o servidor?

        } catch (Exception e) {

            final String _msgException;

            if (_pop3Listener != null) {

                // Mostrar mensagens de diagnóstico dos erros verificados pelo evento.
                if (_pop3Receiver.isDebug()) {

                    _msgException = e.getMessage();

                } else {

                    // Mostrar somente as mensagem de erros do e-mail.
                    _msgException = formatMsgException(e.getMessage());
                }


                _pop3Listener.pop3OnMessageStatusException(_msgException);
            }

            Sys.addLog(e);
            return false;
        }
    }

    /**
     *
     * @return true ou false
     */
    public boolean startTransactions() {

        try {

            // Both steps are evaluated into locals before combining, so POP3 always runs even when
            // SMTP fails; folding them into a single && would short-circuit and skip POP3.
            final boolean bSmtp = startTransactionSMTP();
            final boolean bPOP3 = startTransactionPOP3();

            return bSmtp && bPOP3;

        } catch (Exception e) {

            // Both steps catch their own exceptions, so this catch only guards against failures
            // outside them.
            Sys.addLog(e);
            return false;
        }
    }

    /**
     *
     * @param isDebug (a mensagem deve ser exibido em Log?)
     */
    public void setDebug(final boolean isDebug) {

        // One flag drives both protocols; there is no way to enable debug on just one of them.
        _pop3Receiver.setDebug(isDebug);
        _smtpSender.setDebug(isDebug);
    }

    /**
     *
     * @param usuario (qual será o usuário do email a ter a caixa recebida?)
     */
    public void setUsuarioPop(final String usuario) {

        _pop3Receiver.setUser(usuario);
    }

    /**
     *
     * @param senha (qual será a senha do usuário do email?)
     */
    public void setSenhaPop(final String senha) {

        _pop3Receiver.setPass(senha);
    }

    /**
     *
     * @param habilita (habilitar o TLS para server pop3?)
     */
    public void setHabilitaTlsPop(final boolean habilita) {

        _pop3Receiver.setPopTLS(habilita);
    }

    /**
     *
     * @param habilita (habilitar o SSL para server pop3?)
     */
    public void setHabilitaSslPop(final boolean habilita) {

        _pop3Receiver.setPopSsl(habilita);
    }

    /**
     *
     * @param folderCaixaMaster (pasta onde os emails da CaixaEntradaMestre+
     * serão salvos?)
     */
    public void setDiretorioSalvarEmailsCaixaMestrePop(final String folderCaixaMaster) {

        _pop3Receiver.setFolderForSaveEmlCxMaster(folderCaixaMaster);
    }

    /**
     *
     * @param emailDestino (e-mail onde os emails da CaixaEntradaMestre+ serão
     * enviados para compor a CaixaEntradaMestre+?)
     */
    public void setEmailDestinoCaixaMestrePop(final String emailDestino) {

        _pop3Receiver.setEmailDestineBoxMaster(emailDestino);
    }

    /**
     *
     * @param folderAnexos (pasta onde os anexos dos e-mails serão salvos?)
     */
    public void setDiretorioSalvaAnexosEmailPop(String folderAnexos) {

        _pop3Receiver.setFolderForSaveAttachment(folderAnexos);
    }

    /**
     *
     * @param folderEmlTeste (pasta onde os arquivos *.eml de teste serão
     * salvos?)
     */
    public void setDiretorioSalvaEmlTeste(String folderEmlTeste) {

        // The same folder is used for test .eml files of both received and sent messages.
        _pop3Receiver.setFolderForSaveEml(folderEmlTeste);
        _smtpSender.setFolderForSaveEml(folderEmlTeste);
    }

    // **************** Eventos **************** //
    /**
     * Interface listener para ser chamada nos eventos de transação (conexão e
     * login) do POP3
     */
    private final AfvPop3Receiver.TransactionListener _pop3TransListener = new AfvPop3Receiver.TransactionListener() {

        @Override
        public void onConnectionOpened() {

            // The adapter forwards without a null check, so a null pop3Listener passed to the
            // constructor fails here on the first event, unlike the exception path, which checks
            // for null.
            _pop3Listener.pop3OnConnectionOpened();
        }

        @Override
        public void onConnectionDisconnected() {

            _pop3Listener.pop3OnConnectionDisconnected();
        }

        @Override
        public void onLogged() {

            _pop3Listener.pop3OnLogged();
        }
    };

    /**
     * Interface listener para ser chamada nos eventos de processamento das
     * mensagens recebidas pelo POP3
     */
    private final AfvPop3Receiver.MessageProcessingListener _pop3MessageListener = new AfvPop3Receiver.MessageProcessingListener() {

        @Override
        public boolean onMessageProcessing(AfvEmailObject msg) {

            // The caller's boolean answer is returned unchanged to the receiver.
            return _pop3Listener.pop3OnMessageProcessing(msg);
        }

        @Override
        public void onMessageNotProcessing(String subject, String errorLog) {

            _pop3Listener.pop3OnMessageNotProcessing(subject, errorLog);
        }
    };

    /**
     *
     * @param usuario (qual será o usuário do e-mail que enviará mensagem?)
     */
    public void setUsuarioSmtp(final String usuario) {

        _smtpSender.setUser(usuario);
    }

    /**
     *
     * @param senha (qual será a senha do usuário do e-mail que enviará
     * mensagem?)
     */
    public void setSenhaSmtp(final String senha) {

        _smtpSender.setPass(senha);
    }

    /**
     *
     * @param habilita (habilitar STARTTLS para server SMTP?)
     */
    public void setHabilitaStartTLSSmtp(final boolean habilita) {

        _smtpSender.setSmtpStartTLS(habilita);
    }

    /**
     *
     * @param habilita (habilitar SSL para server SMTP?)
     */
    public void setHabilitaSslSmtp(final boolean habilita) {

        _smtpSender.setSmtpSsl(habilita);
    }

    /**
     *
     * @param habilita (habilitar método de autenticação para server SMTP?)
     */
    public void setHabilitaAuthMethodSmtp(final boolean habilita) {

        _smtpSender.setSmtpAuthMethod(habilita);
    }

    /**
     * Somente gerar mensagens em formato .eml?
     *
     * @param isOnlyGenerateFile (somente gerar mensagens em formato .eml)
     */
    public void setSomenteGerarArquivosEml(final boolean isOnlyGenerateFile) {

        // Only the sender receives this flag; the receiver is not affected.
        _smtpSender.setOnlyGenerateEMLFiles(isOnlyGenerateFile); // defines to generate only .eml message files.
    }

    // interface listener para ser chamada nos eventos de transação (conexão e login) do SMTP
    private final AfvSmtpSender.TransactionListener _smtpTransListener = new AfvSmtpSender.TransactionListener() {

        @Override
        public void onConnectionOpened() {

            // No null check is made here either: a null smtpListener fails on the first SMTP
            // event.
            _smtpListener.smtpOnConnectionOpened();
        }

        @Override
        public void onConnectionDisconnected() {

            _smtpListener.smtpOnConnectionDisconnected();
        }

        @Override
        public void onLogged() {

            _smtpListener.smtpOnLogged();
        }
    };

    // Interface listener para ser chamada nos eventos de resposta do envio de mensagens
    private final AfvSmtpSender.MessageProcessingListener _smtpMessageListener = new AfvSmtpSender.MessageProcessingListener() {

        @Override
        public AfvEmailObject onCreateMessage() {

            // The sender obtains each outgoing message from the caller through this callback.
            return _smtpListener.smtpCreateMessage();
        }

        @Override
        public void onMessageNotDelivered(AfvEmailObject afvEmailObj, String errorLog) {

            _smtpListener.smtpOnMessageNotDelivered(afvEmailObj, errorLog);
        }

        @Override
        public void onMessageDelivered(AfvEmailObject afvEmailObj) {

            _smtpListener.smtpOnMessageDelivered(afvEmailObj);
        }
    };

    /**
     *
     * @param message (mensagem da exception)
     * @return a mensagem do erro (o texto antes do primeiro "|")
     */
    private String formatMsgException(final String message) {

        // A null or empty message yields "" and never null, so listeners always receive a non-null
        // string in non-debug mode.
        if (message != null && (message.length() > 0)) {

            final int indexDelimiter = message.indexOf("|");

            // For example "Auth failed|code 535" becomes "Auth failed"; without a "|" the whole
            // message is returned.
            return message.substring(0, indexDelimiter != -1 ? indexDelimiter : message.length());
        }

        return "";
    }

    // **************** Eventos do SMTP **************** //
    public interface SmtpTransactionListener {

        public void smtpOnConnectionOpened();

        public void smtpOnConnectionDisconnected();

        public void smtpOnMessageNotDelivered(AfvEmailObject afvEmailObj, String errorLog);

        public void smtpOnMessageDelivered(AfvEmailObject afvEmailObj);

        public void smtpOnLogged();

        public void smtpOnMessageStatusException(String message);

        public AfvEmailObject smtpCreateMessage();
    }

    // **************** Eventos do POP3 **************** //
    public interface Pop3TransactionListener {

        public void pop3OnConnectionOpened();

        public void pop3OnConnectionDisconnected();

        public void pop3OnLogged();

        public boolean pop3OnMessageProcessing(AfvEmailObject msg);

        public void pop3OnMessageNotProcessing(String subject, String errorLog);

        public void pop3OnMessageStatusException(String message);
    }
}

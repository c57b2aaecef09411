/*
 * Runs a POP3 receive and SMTP send transaction for a mail configuration chosen from a spinner,
 * printing progress into the dialog through sendAddMsg and sendAddErrorMsg. The base class asks
 * createSpnLabel for one label per sequence id, and each non-null configuration from the
 * AfvPopSmtpDialogListener is stored in order. initializing then picks the selected entry by
 * index, and doCommunication configures an AfvPopSmtpMgr from it and runs the transactions. POP
 * and SMTP callback objects turn manager events into dialog text and pass message work to the
 * listener through the internal adapter held in _popSmtpTransactionListener.
 */
package aca.libs.ui;

import aca.libs.AfvEmailObject;
import aca.libs.AfvPopSmtpMgr;
import aca.libs.Sys;
import aca.libs.listeners.AfvPopSmtpDialogListener;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class AfvPopSmtpDlg extends AfvCommDlg {
    /**
     * Filled only by createSpnLabel, one entry per non-null configuration, so a position here
     * matches a seqId only while every earlier call returned a configuration.
     */
    private final ArrayList<AfvCommActivity.PopSmtpConfigurations > _arrConfigs = new ArrayList<>();


    public AfvPopSmtpDlg(Context context) {
        super(context);
    }

    /**
     * Dereferenced without null checks in createSpnLabel, doCommunication and the adapter, so it
     * must be set before the base class asks for labels.
     */
    private AfvPopSmtpDialogListener _listener;
    public void setListener(AfvPopSmtpDialogListener listener) { 
        this._listener = listener;
    }

    /**
     * Set by initializing and read by doCommunication; if it is still null there, the resulting
     * exception is caught and reported as a failed transaction.
     */
    private AfvCommActivity.PopSmtpConfigurations  _selectedCfg;

    /**
     * Returns the description shown as the spinner label, or null with nothing stored when the
     * listener has no configuration for seqId.
     */
    @Override
    protected String createSpnLabel(int seqId) {

       AfvCommActivity.PopSmtpConfigurations  cfg =  _listener.createMailSpnLabel( seqId );

        if ( cfg != null ) {
            _arrConfigs.add(cfg);
            return cfg.getDescription();
        }
        
        return null;
    }

    @Override
    protected void initializing(int seqId) {
        
        // Throws IndexOutOfBoundsException when seqId is not below the number of stored
        // configurations.
        _selectedCfg = _arrConfigs.get( seqId );
    }

    @Override
    protected void doCommunication() {

        // Created anew on each doCommunication call, so its received counter and error flag always
        // start at zero for a run.
        AfvPopSmtpMgr.Pop3TransactionListener popListener = new AfvPopSmtpMgr.Pop3TransactionListener() {

            private void log( String msg ) { Log.i( "AfvPopSmtpMgr.Pop3", msg );}
            private void logError( String msg ) { Sys.addLog( msg );}

            // Only messages the listener reports as processed increase this count, and only the
            // two failure callbacks set the flag, which together pick one of four disconnect
            // summaries.
            private int  _iMsgReceived   = 0;
            private boolean _bError = false;


            @Override
            public void pop3OnConnectionOpened() {
                log( "pop3OnConnectionOpened" );

                AfvPopSmtpDlg.this.sendAddMsg("Conectando no servidor de Recebimento." );

                if ( _popSmtpTransactionListener != null ) {
                    _popSmtpTransactionListener.onPopConnectionOpened();
                }
            }

            @Override
            public void pop3OnConnectionDisconnected() {
                log( "pop3OnConnectionDisconnected" );
                    // For example, an error with 3 messages received prints the partial-success
                    // text with "3 mensagens recebidas", while an error with 0 received prints the
                    // cannot-receive text.
                    if ( _bError ) {
                        if ( _iMsgReceived == 0 ) {
                            AfvPopSmtpDlg.this.sendAddMsg("Erro durante o processo.\nImpossivel receber as mensagens.\n" );

                        } else {
                            AfvPopSmtpDlg.this.sendAddMsg("Desconectado do servidor.\n" +  _iMsgReceived+ " mensagens recebidas. Erro durante o processo, algumas mensagens não foram recebidas.\n" );
                        }
                    }

                    if ( !_bError ) {
                        if ( _iMsgReceived == 0 ) {
                            AfvPopSmtpDlg.this.sendAddMsg( "Desconectado do servidor.\nSem mensagens para receber.\n" );
                        } else {
                            AfvPopSmtpDlg.this.sendAddMsg( "Desconectado do servidor.\n" + _iMsgReceived + " mensagens recebidas. Todas as mensagem foram recebidas.\n" );

                        }

                    }

                if ( _popSmtpTransactionListener != null ) {
                    _popSmtpTransactionListener.onPopConnectionDisconnected();
                }
            }

            @Override
            public void pop3OnLogged() {

                log( "pop3OnLogged" );
                AfvPopSmtpDlg.this.sendAddMsg("Conectado com sucesso.\n");

                if ( _popSmtpTransactionListener != null ) {
                    _popSmtpTransactionListener.onPopConnectionLogged();
                }
            }

            // Tells the manager whether the message was handled: the listener's verdict when the
            // adapter answers, otherwise false. A null message gives false silently, while a
            // thrown exception gives false after logging it and printing the serious-error line. A
            // false result here never sets _bError.
            @Override
            public boolean pop3OnMessageProcessing( AfvEmailObject msg ) {
                log( "pop3OnMessageProcessing " + (msg != null ? msg.toString() : "") );

                if ( msg != null ) {

                    try {
                        AfvPopSmtpDlg.this.sendAddMsg("Processando mensagem \""+ msg.getAssunto()+"\"..." );


                        if ( _popSmtpTransactionListener != null ) {

                            boolean bSuccess = _popSmtpTransactionListener.onPopMessageProcessing( msg );

                            if ( bSuccess ) {
                                AfvPopSmtpDlg.this.sendAddMsg("Mensagem processada." );
                                // Counted only on success, so failed messages do not appear in the
                                // disconnect total.
                                _iMsgReceived++;

                            } else {
                                AfvPopSmtpDlg.this.sendAddMsg("Falha no processamento.");

                            }

                            return bSuccess;


                        }

                    } catch ( Exception ex ) {
                        Sys.addLog( ex );
                    }

                    AfvPopSmtpDlg.this.sendAddErrorMsg("Erro grave durante o processamento." );
                }

                return false;
            }

            @Override
            public void pop3OnMessageNotProcessing( String subject, String errorLog ) {
                log( "pop3OnMessageNotProcessing" );
                logError( errorLog );
                AfvPopSmtpDlg.this.sendAddErrorMsg("Erro ao processar Mensagem. Assunto: "+subject+"\n" );
                _bError = true;
            }

            @Override
            public void pop3OnMessageStatusException( String string ) {
                log( "pop3OnMessageStatusException" );
                AfvPopSmtpDlg.this.sendAddErrorMsg( string + "\n" );
                _bError = true;
            }

        };

        // Mirrors the POP callbacks with its own sent counter and error flag, also fresh for each
        // run.
        AfvPopSmtpMgr.SmtpTransactionListener smtpListener = new AfvPopSmtpMgr.SmtpTransactionListener() {
            private void log( String msg ) { Log.i( "AfvPopSmtpMgr.Smtp", msg ); }
            private void logError( String msg ) { Sys.addLog( msg ); }
            
            private int  _iMsgsSent      = 0;
            private boolean _bError = false;

            @Override
            public void smtpOnConnectionOpened() {
                log( "smtpOnConnectionOpened" );

                AfvPopSmtpDlg.this.sendAddMsg( "\nConectando no servidor de Envio." );

                if ( _popSmtpTransactionListener != null ) {
                    _popSmtpTransactionListener.onSmtpConnectionOpened();
                }
            }

            @Override
            public void smtpOnConnectionDisconnected() {
                log( "smtpOnConnectionDisconnected" );
                
                // Unlike the POP summary, the SMTP error summaries go through sendAddErrorMsg.
                if (_bError) {
                    if ( _iMsgsSent == 0 ) {
                        AfvPopSmtpDlg.this.sendAddErrorMsg( "Erro durante o processo.\nImpossivel enviar as mensagens.\n" );

                    } else {
                        AfvPopSmtpDlg.this.sendAddErrorMsg( "Desconectado do servidor.\n" + _iMsgsSent + " mensagen(s) enviada(s). Erro durante o processo, algumas mensagens não foram enviadas.\n" );
                    }
                }
                
                if ( !_bError ) {
                    if ( _iMsgsSent == 0 ) {
                        AfvPopSmtpDlg.this.sendAddMsg( "Desconectado do servidor.\n" );
                    } else {
                        AfvPopSmtpDlg.this.sendAddMsg( "Desconectado do servidor.\n" +  _iMsgsSent+ " mensagen(s) enviada(s). Todas as mensagem foram enviadas.\n" );

                    }

                }

                if ( _popSmtpTransactionListener != null ) {
                    _popSmtpTransactionListener.onSmtpConnectionDisconnected();
                }

            }

            @Override
            public AfvEmailObject smtpCreateMessage() {
                log( "smtpCreateMessage" );
                
                if ( _popSmtpTransactionListener != null ) {

                    AfvEmailObject emailObjToSend = _popSmtpTransactionListener.createSmtpMessage();
                    if (emailObjToSend != null && (emailObjToSend.getDestinatario().size() > 0) ) {
                        AfvPopSmtpDlg.this.sendAddMsg( "Criando mensagem para envio..." );
                        // Only the first recipient's address is shown.
                        AfvPopSmtpDlg.this.sendAddMsg( "Mensagem criada.\nEnviando para " + (emailObjToSend.getDestinatario().size() > 0 ? emailObjToSend.getDestinatario().get( 0 ).getEmail(): "" ) );

                        return emailObjToSend;

                   } else  {
                       if ( _iMsgsSent == 0 ) {
                           AfvPopSmtpDlg.this.sendAddMsg("Sem mensagens para enviar.\n" );


                       } else if ( _iMsgsSent > 0 ) {
                           AfvPopSmtpDlg.this.sendAddMsg("Envio finalizado.\n" );

                       }
                    }
                }

                return null;
            }

            @Override
            public void smtpOnMessageNotDelivered( AfvEmailObject afvEmailObj, String errorLog ) {
                log( "smtpOnMessageNotDelivered" );
                logError( errorLog );
                AfvPopSmtpDlg.this.sendAddErrorMsg("Mensagem não enviada.");
                _bError = true;

            }

            @Override
            public void smtpOnMessageDelivered( AfvEmailObject afvEmailObj ) {
                log( "smtpOnMessageDelivered" );

                AfvPopSmtpDlg.this.sendAddMsg("Mensagem enviada." );
                _iMsgsSent++;

                if ( _popSmtpTransactionListener != null ) {
                    _popSmtpTransactionListener.onSmtpMessageSent( afvEmailObj );
                }

            }

            @Override
            public void smtpOnLogged() {
                log( "smtpOnLogged" );
                AfvPopSmtpDlg.this.sendAddMsg("Conectado com sucesso.\n");

                if ( _popSmtpTransactionListener != null ) {
                    _popSmtpTransactionListener.onSmtpConnectionLogged();
                }
                
            }

            @Override
            public void smtpOnMessageStatusException( String message ) {
                log( "smtpOnMessageStatusException" );
                AfvPopSmtpDlg.this.sendAddErrorMsg( message + "\n" );
                _bError = true;

            }
            
        };

        // Any exception while building, configuring or running the manager is logged and reported
        // to the listener as an unsuccessful transaction.
        try {

            final AfvPopSmtpMgr mgr = new AfvPopSmtpMgr(
                _selectedCfg.getPopServer(), _selectedCfg.getPopPort(),
                _selectedCfg.getSmtpServer(), _selectedCfg.getSmtpPort(),
                popListener, smtpListener );

            // Credentials, SSL/TLS and authentication flags, the debug switch, the attachment
            // folders and the master box destination are copied from the selected configuration
            // before startTransactions is called.
            mgr.setUsuarioPop( _selectedCfg.getPopUser() );
            mgr.setSenhaPop( _selectedCfg.getPopPass() );

            mgr.setUsuarioSmtp( _selectedCfg.getSmtpUser() );
            mgr.setSenhaSmtp( _selectedCfg.getSmtpPass() );

            mgr.setHabilitaSslPop( _selectedCfg.isPopSsl() );
            mgr.setHabilitaTlsPop( _selectedCfg.isPopTls() );
            mgr.setHabilitaAuthMethodSmtp( _selectedCfg.isSmtpAuth() );
            mgr.setHabilitaSslSmtp( _selectedCfg.isSmtpSsl() );
            mgr.setHabilitaStartTLSSmtp( _selectedCfg.isSmtpTls() );

            mgr.setDebug( _selectedCfg.isDebug() );

            mgr.setDiretorioSalvaAnexosEmailPop( _selectedCfg.getFolderAttach() );
            mgr.setDiretorioSalvarEmailsCaixaMestrePop( _selectedCfg.getFolderAttachBoxMaster() );

            mgr.setEmailDestinoCaixaMestrePop( _selectedCfg.getEmailDestination() );

            AfvPopSmtpDlg.this.sendAddMsg("Inicializado.");
            AfvPopSmtpDlg.this.sendAddMsg( "Realizando transação de emails..." );


            // The returned flag picks the final dialog line and is passed unchanged to
            // onTransactionFinished.
            boolean bSuccess =  mgr.startTransactions();

            if ( bSuccess ) {
                AfvPopSmtpDlg.this.sendAddMsg( "Transação finalizada.\n" );
            } else {
                AfvPopSmtpDlg.this.sendAddErrorMsg( "Falha no processo.\n" );
            }


            _listener.onTransactionFinished( bSuccess );

        } catch ( Exception e ) {
            Sys.addLog( e );
            _listener.onTransactionFinished( false );
        }

    }


    /**
     * Hooks the two callback objects call during a transaction, split into POP receive and SMTP
     * send phases.
     */
    public interface OnPopSmtpTransactionListener {

        void onPopConnectionOpened();
        void onPopConnectionLogged();
        void onPopConnectionDisconnected();
        boolean onPopMessageProcessing( AfvEmailObject afvEmailObj );

        void onSmtpConnectionOpened();
        void onSmtpConnectionLogged();
        void onSmtpConnectionDisconnected();
        AfvEmailObject createSmtpMessage();
        void onSmtpMessageSent( AfvEmailObject afvEmailObj );
    }


    /**
     * Assigned once at construction, so the null checks in the callbacks always pass. Only the
     * message hooks reach _listener; connection and login events are accepted and ignored.
     */
    private final OnPopSmtpTransactionListener _popSmtpTransactionListener = new OnPopSmtpTransactionListener() {
        @Override
        public void onSmtpConnectionOpened() {
        }

        @Override
        public void onSmtpConnectionDisconnected() {
        }

        @Override
        public boolean onPopMessageProcessing( AfvEmailObject afvEmailObj  ) {
            // The listener's return value becomes the success flag that decides whether the POP
            // callback counts the message.
            return _listener.onMessageReceived( afvEmailObj );
        }

        @Override
        public void onPopConnectionOpened() {
        }

        @Override
        public void onPopConnectionDisconnected() {
        }

        @Override
        public AfvEmailObject createSmtpMessage() {
            // A null or recipient-less result here makes the SMTP callback return null to the
            // manager.
            return _listener.onNewSmtpMessageRequested();
        }

        @Override
        public void onSmtpMessageSent( AfvEmailObject afvEmailObj ) {
            _listener.onSmptMessageSent( afvEmailObj );
        }

        @Override
        public void onPopConnectionLogged() {
            //Não implementado.
        }

        @Override
        public void onSmtpConnectionLogged() {
            //Não implementado.
        }

    };



}

/*
 * Reads an alias and username from an incoming Intent and either forces a local data wipe or
 * starts a provider import. The wipe path runs when the UI listener reports a new user or a manual
 * database change. The import path passes an inline AfvProviderListener to
 * AfvProviderCommunication.importTransaction; it maps progress to WaitCursor2, logs errors and
 * forwards completion and credentials to the UI listener. When the import asks for a password, a
 * chain of dialogs runs (downloading, pending, password entry, retry) that calls one another. The
 * chain ends by exiting, by asking the listener to try again, or by calling valid() on the
 * password listener.
 */
package aca.libs.ui;

import aca.libs.FileSystem;
import aca.libs.Sys;
import aca.libs.Util;
import aca.libs.listeners.AfvPasswordListener;
import aca.libs.listeners.AfvProviderImportUIListener;
import aca.libs.listeners.AfvProviderListener;
import aca.libs.provider.AfvProviderCommunication;
import aca.libs.provider.AfvProviderException;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class AfvProviderImportUI {

    private final Context _context;
    private final AfvProviderImportUIListener _listener;

    /**
     * Private, so instances come only from newInstance.
     */
    private AfvProviderImportUI (Context context, AfvProviderImportUIListener listener) {
        _context = context;
        _listener= listener;
    }

    public void importProvider(Intent in) {
        final String alias = in.getStringExtra("ALIAS");
        final String username = in.getStringExtra("USERNAME");

        // Either condition skips the import entirely; the user must accept a full wipe or the app
        // exits.
        if (_listener.isNewUser(alias, username) || _listener.isChangeManualDatabase()) {
            showAlertDivergentUser(alias, username);
        } else {
            // Credentials are stored before the import starts, and may be set again later through
            // setCredential.
            _listener.setAliasAndUsername(alias, username);

            try {
                // Adapts import callbacks to this UI: progress becomes a wait cursor, errors are
                // only logged, and completion goes to onFinish with the route and first-of-day
                // flag.
                AfvProviderListener listener = new AfvProviderListener() {
                    @Override
                    public void startProgress(String message) {
                        WaitCursor2.begin(message);
                    }

                    @Override
                    public void endProgress() {
                        WaitCursor2.end();
                    }

                    @Override
                    public void onError(Throwable error) {
                        Sys.addLog(error);
                    }

                    @Override
                    public void onComplete(String route, boolean firstOfDay) {
                        _listener.onFinish(route, firstOfDay);
                    }

                    @Override
                    public void setCredential(String alias, String username) {
                        _listener.setAliasAndUsername(alias, username);
                    }

                    @Override
                    public void passwordToProceed(final boolean downloading, final AfvPasswordListener passwordListener) {
                        if (downloading)
                            showAlertDownloadingOfDay(passwordListener);
                        else
                            showAlertTransactionOfDayPending(passwordListener);
                    }
                };

                // Provider failures arrive as AfvProviderException and are handled below; any
                // other exception is only logged, with no dialog shown.
                AfvProviderCommunication.importTransaction(_context.getContentResolver(), _listener.getParams(), listener);

            } catch (final AfvProviderException error) {
                // Pressing the button always exits; for AccessInvalid or ParamsInvalid it first
                // opens the provider screen so the user can fix access or parameters there.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (error instanceof AfvProviderException.AccessInvalid
                                || error instanceof AfvProviderException.ParamsInvalid)
                            Util.showProvider(_context);

                        _listener.exitSystem();
                    }
                };

                Util.showAlertDialog(error.getMessage(), "Provider", onClickListener);

            } catch (Exception error) {
                Sys.addLog(error);
            }
        }
    }

    /**
     * Confirming stores the new credentials, deletes the backup directory recursively, drops every
     * table under a wait cursor, then tells the user the app will close and exits on OK. Declining
     * exits with nothing changed.
     */
    private void showAlertDivergentUser(final String alias, final String username) {
        Util.showConfirmationDialog("Usuário AFV diferente do PROVIDER, necessário limpar os dados.\nDeseja Prosseguir?", "Aviso", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _listener.setAliasAndUsername(alias, username);

                FileSystem.deleteDirRecursive(_listener.getFileBackup(), true);

                WaitCursor2.begin("Apagando tabelas");
                Util.dropAllTables();
                WaitCursor2.end(true);

                Util.showAlertDialog("Aplicação será encerrada, abra novamente!", "Aviso", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _listener.exitSystem();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _listener.exitSystem();
            }
        });
    }

    /**
     * The first button opens the provider screen and exits; the second leads to password entry for
     * the day.
     */
    private void showAlertTransactionOfDayPending(final AfvPasswordListener listener) {
        Util.showConfirmationDialog("Carga do DIA PENDENTE.\nVerificar status no Provider?", "Aviso", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.showProvider(_context);
                _listener.exitSystem();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAlertPasswordOfDay(listener);
            }
        });
    }

    /**
     * Runs on dismiss, so the entered text is read from the dialog, which must be an AfvInputDlg
     * or the cast throws.
     */
    private void showAlertPasswordOfDay(final AfvPasswordListener listener) {
        Util.showPswInputDialog("Entre com a Senha do Dia para Continuar.", new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String senhaInformada = ((AfvInputDlg) dialog).getText();

                // The password is checked against the seller code. On failure, retrying goes back
                // to the pending prompt, not straight to this input, and declining exits.
                if (!Util.validarSenhaDoDia(senhaInformada, _listener.getSellerCode())) {
                    Util.showConfirmationDialog("Tentar novamente?", "Senha inválida", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showAlertTransactionOfDayPending(listener);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _listener.exitSystem();
                        }
                    });

                } else {
                    // The only branch in this chain that reports success to the password listener.
                    listener.valid();
                }
            }
        });
    }

    /**
     * Answering yes asks the UI listener to try again (not the password listener); answering no
     * falls into the pending-load and password chain.
     */
    private void showAlertDownloadingOfDay(final AfvPasswordListener passwordListener) {
        Util.showConfirmationDialog("Recebendo atualização de dados, aguarde aproximadamente 5 minutos antes de clicar em SIM", "Aviso", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _listener.tryAgain();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAlertTransactionOfDayPending(passwordListener);
            }
        });
    }

    /**
     * Factory wrapping the private constructor; the Context is later used for the content resolver
     * and the provider screen.
     */
    public static AfvProviderImportUI newInstance(Context context, AfvProviderImportUIListener listener) {
        return new AfvProviderImportUI(context, listener);
    }
}

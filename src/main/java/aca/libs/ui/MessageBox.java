/*
 * Shows a modal alert with OK, Yes/No or Yes/No/Cancel buttons and blocks the caller until a
 * button is pressed, then returns which one. The four-argument show builds the dialog inside a
 * MessageBoxRunnable that runs on a new thread with its own Looper. The builder's dismiss listener
 * quits that loop, the runnable then writes _msgboxResult, and show returns it after join. The
 * other overloads only supply defaults: no title, mbOk, and an icon chosen from the options.
 */
package aca.libs.ui;

import aca.libs.AfvAlertDialogBuilder;
import aca.libs.Sys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

public final class MessageBox {
    public enum mbOptions {
        mbOk,
        mbYesNo,
        mbYesNoCancel
    }

    public enum mbRetId {
        idOk,
        idNo,
        idYes,
        idCancel
    }

    public enum mbIcons {
        mbIconInformation,
        mbIconQuestion,
        mbIconError
    }

    /**
     * Base button listener. The dialog dismisses itself after the click, and the builder's dismiss
     * listener then quits the dialog thread's looper, which ends Looper.loop.
     */
    private static class MyOnClickListener implements DialogInterface.OnClickListener {
        /**
         * Set to 1 by a button's click; 0 means that button was not pressed.
         */
        private int _opt = 0;
        private Looper _looper;
        /**
         * This is assigned only after builder.show().
         */
        protected AlertDialog _alertDlg = null;

        public MyOnClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }

        public int getOpt() {
            return _opt;
        }

        public void setOpt(int opt) {
            _opt = opt;
        }

        public void setLooper(Looper looper) {
            _looper = looper;
        }
    }

    /**
     * Fields are public so the anonymous subclass in show can fill them, and show can read
     * _msgboxResult after the thread ends.
     */
    private static class MessageBoxRunnable implements Runnable {
        public Looper _threadLooper;
        public mbOptions _options;
        public mbRetId _msgboxResult;
        public String _strMsg;
        public String _strTitle;
        public mbIcons _msgBoxIcon;

        public MessageBoxRunnable(String message, String title, mbOptions options, mbIcons icon) {
            _strMsg = message;
            _strTitle = title;
            _options = options;
            _threadLooper = null;
            // Stays idOk for the mbOk dialog, which never assigns a result, and for a run that
            // fails before the result is set.
            _msgboxResult = mbRetId.idOk;
            _msgBoxIcon = icon;
        }

        @Override
        public void run() {
        }
    }

    public static mbRetId show(String message, String title) {
        return show(message, title, mbOptions.mbOk);
    }

    public static mbRetId show(String message) {
        return show(message, null, mbOptions.mbOk);
    }

    public static mbRetId show(String message, mbOptions options) {
        return show(message, null, options);
    }

    public static mbRetId show(String message, String title, mbOptions options) {
        // An mbOk box gets the information icon; any other option gets the question icon.
        return show(message, title, options, options == mbOptions.mbOk ? mbIcons.mbIconInformation : mbIcons.mbIconQuestion);
    }

    public static mbRetId show(String message, mbIcons icon) {
        return show(message, null, mbOptions.mbOk, icon);
    }

    public static mbRetId show(String message, String title, mbIcons icon) {
        return show(message, title, mbOptions.mbOk, icon);
    }

    public static mbRetId show(String message, mbOptions options, mbIcons icon) {
        return show(message, null, options, icon);
    }

    public static mbRetId show(String message,
                               String title,
                               final mbOptions options,
                               final mbIcons icon) {
        MessageBoxRunnable runnable = new MessageBoxRunnable(message, title, options, icon) {
            @Override
            public void run() {
                Looper.prepare();
                String strTmp;
                // Question and information each map to their own icon resource; mbIconError, like
                // any other value, takes the third.
                int iIcon = _msgBoxIcon == mbIcons.mbIconQuestion ? 17301568 : (_msgBoxIcon == mbIcons.mbIconInformation ? 17301659 : 17301560);

                // With no title, a context whose direct superclass name contains "Activity"
                // supplies its activity title; any other context supplies the application's
                // process name.
                if (_strTitle == null) {
                    Context ctx = Sys.getMainContext();
                    strTmp = ctx.getClass().getSuperclass().getSimpleName();
                    if (strTmp.indexOf("Activity") != -1)
                        _strTitle = ((Activity) ctx).getTitle().toString();
                    else
                        _strTitle = ctx.getApplicationInfo().processName;
                }
                AlertDialog.Builder builder = new AfvAlertDialogBuilder(Sys.getMainContext())
                        .setMessage(_strMsg)
                        .setTitle(_strTitle)
                        .setCancelable(false)
                        .setIcon(iIcon);
                // Captured for the dismiss listener, which quits this thread's loop once a button
                // press dismisses the dialog.
                final Looper looper = Looper.myLooper();
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        looper.quit();
                    }
                });
                if (_options == mbOptions.mbYesNo || _options == mbOptions.mbYesNoCancel) {
                    MyOnClickListener onBtYesClick = new MyOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setOpt(1);
                            super.onClick(dialog, which);
                        }
                    };
                    MyOnClickListener onBtNoClick = new MyOnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setOpt(1);
                            super.onClick(dialog, which);
                        }
                    };
                    MyOnClickListener onBtCancelClick = null;

                    if (_options == mbOptions.mbYesNoCancel) {
                        onBtCancelClick = new MyOnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setOpt(1);
                                super.onClick(dialog, which);
                            }
                        };
                    }

                    // Every listener holds this thread's looper.
                    onBtYesClick.setLooper(Looper.myLooper());
                    onBtNoClick.setLooper(Looper.myLooper());

                    if (onBtCancelClick != null)
                        onBtCancelClick.setLooper(Looper.myLooper());

                    builder.setPositiveButton("Sim", onBtYesClick);
                    builder.setNegativeButton("Não", onBtNoClick);
                    if (onBtCancelClick != null)
                        builder.setNeutralButton("Cancelar", onBtCancelClick);
                    // The dialog reference is handed to the listeners only after show() has
                    // returned it.
                    AlertDialog dlg = builder.show();
                    onBtYesClick._alertDlg = dlg;
                    onBtNoClick._alertDlg = dlg;
                    if (onBtCancelClick != null)
                        onBtCancelClick._alertDlg = dlg;
                    // Blocks this thread until the dismiss listener quits the loop, so the flags
                    // below are read after the click.
                    Looper.loop();

                    // Yes wins if its flag is set. Otherwise Cancel wins if it exists and was
                    // pressed. Anything else, including the No button, gives idNo.
                    _msgboxResult = onBtYesClick.getOpt() == 1 ? mbRetId.idYes :
                                    (onBtCancelClick != null && onBtCancelClick.getOpt() == 1 ? mbRetId.idCancel : mbRetId.idNo);
                } else {
                    MyOnClickListener onBtOkClick = new MyOnClickListener() {
                    };
                    onBtOkClick.setLooper(Looper.myLooper());

                    builder.setPositiveButton("Ok", onBtOkClick);
                    onBtOkClick._alertDlg = builder.show();
                    Looper.loop();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.setName("Thread_MessageBox");
        // An exception on the dialog thread is only logged. join still returns, and show hands
        // back the result as it stood, which is idOk by default.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread th, Throwable ex) {
                Log.e("MESSAGEBOX", "MessageBox.Thread.uncaughtException lançado...");
            }
        });
        thread.start();
        try {
            // Blocks the caller until the dialog thread has finished.
            thread.join();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return runnable._msgboxResult;
    }
}

/*
 * A dialog shell for one communication run. It builds its own layout in code: a scrolling status
 * text, a spinner of choices, and Start/Close buttons. It fills the spinner from createSpnLabel,
 * and on Start it calls initializing with the chosen id, then runs doCommunication on a new worker
 * thread. The worker posts status text and the re-enable request through a Handler bound to the
 * thread that created the dialog, which updates the views. With exactly one choice, the run starts
 * as soon as the dialog is created.
 */
package aca.libs.ui;

import aca.libs.Sys;
import aca.libs.Util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class AfvCommDlg extends Dialog implements View.OnClickListener {

    /**
     * Message codes for the Handler; each only needs to differ from the others.
     */
    private static final int MSG_ADDMSG = 16;
    private static final int MSG_ADDERRORMSG = 21;
    private static final int MSG_CLEARMSGS = 26;
    private static final int MSG_ENABLECONTROLS = 31;

    private final TextView _tvStatus;
    private final AfvSpinner _spnPhoneNumbers;
    private final Button _btnStart;
    private final Button _btnCancel;

    public AfvCommDlg(Context context) {

        super(context);

        LinearLayout llParent = null;
        LinearLayout llStatusParent = null;
        LinearLayout llStatus = null;
        RelativeLayout rlNumbers = null;
        RelativeLayout rlButtonsLl = null;
        LinearLayout llButtons = null;
        TextView tvStatus = null;
        AfvSpinner spnNumbers = null;
        Button btnIniciar = null;
        Button btnCancelar = null;

        // The dialog box is 90% of display width and 70% of display height. A bottom strip of 50
        // units, converted by Util.convertToTruePixel, holds the buttons, and the rest holds the
        // status text and spinner.
        int iW = (int) (Util.getDisplayWidth() * 0.9f);
        int iH = (int) (Util.getDisplayHeight() * 0.7f);

        int iHButtons = Util.convertToTruePixel(50);

        LinearLayout.LayoutParams lp;

        //Cria controles

        lp = new LinearLayout.LayoutParams(iW, iH);
        llParent = new LinearLayout(getContext());
        llParent.setLayoutParams(lp);
        llParent.setOrientation(LinearLayout.VERTICAL);
        llParent.setBackgroundColor(Sys.getColor(android.R.color.white));

        lp = new LinearLayout.LayoutParams(iW, iH - iHButtons);
        int iMargins = Util.convertToTruePixel(3);
        lp.setMargins(iMargins, iMargins, iMargins, iMargins);
        llStatusParent = new LinearLayout(getContext());
        llStatusParent.setLayoutParams(lp);
        llStatusParent.setOrientation(LinearLayout.VERTICAL);

        lp = new LinearLayout.LayoutParams(-1, -1);
        lp.weight = 0.2f;
        llStatus = new LinearLayout(getContext());
        llStatus.setLayoutParams(lp);

        lp = new LinearLayout.LayoutParams(-1, -1);
        tvStatus = new TextView(getContext());
        tvStatus.setLayoutParams(lp);
        tvStatus.setMovementMethod(new ScrollingMovementMethod());
        tvStatus.setText("Parado.");
        tvStatus.setTextColor(Sys.getColor(android.R.color.black));
        tvStatus.setEllipsize(null);
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        // A vertical gray gradient behind the status text, darkest at the stops near the top (1%,
        // 5%, 10%) and fading to fully transparent at the end of a span measured with the dialog
        // width iW; CLAMP keeps the end colours beyond that span.
        drawable.getPaint().setShader(new LinearGradient(0, 0, 0, iW, new int[]{0x77AAAAAA, 0x77BBBBBB, 0x77CCCCCC, 0x00FFFFFF}, new float[]{0.01f, 0.05f, 0.1f, 1f}, Shader.TileMode.CLAMP));
        tvStatus.setBackgroundDrawable(drawable);

        lp = new LinearLayout.LayoutParams(-1, -1);
        lp.weight = 0.8f;
        rlNumbers = new RelativeLayout(getContext());
        rlNumbers.setLayoutParams(lp);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(-1, -2);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        spnNumbers = new AfvSpinner(getContext());
        spnNumbers.setLayoutParams(rlp);

        lp = new LinearLayout.LayoutParams(-1, iHButtons);
        lp.gravity = Gravity.CENTER;
        rlButtonsLl = new RelativeLayout(getContext());
        rlButtonsLl.setLayoutParams(lp);
        rlButtonsLl.setBackgroundColor(Sys.getColor(android.R.color.darker_gray));

        rlp = new RelativeLayout.LayoutParams(-2, -2);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        llButtons = new LinearLayout(getContext());
        llButtons.setLayoutParams(rlp);
        llButtons.setBackgroundColor(Sys.getColor(android.R.color.darker_gray));
        llButtons.setOrientation(LinearLayout.HORIZONTAL);

        lp = new LinearLayout.LayoutParams(iW / 3, -1);
        lp.rightMargin = Util.convertToTruePixel(5);
        btnIniciar = new Button(getContext());
        btnIniciar.setText("Iniciar");
        btnIniciar.setLayoutParams(lp);

        lp = new LinearLayout.LayoutParams(iW / 3, -1);
        btnCancelar = new Button(getContext());
        btnCancelar.setText("Fechar");
        btnCancelar.setLayoutParams(lp);

        //Monta Tree
        llParent.addView(llStatusParent, llStatusParent.getLayoutParams());
            llStatusParent.addView(llStatus, llStatus.getLayoutParams());
                llStatus.addView(tvStatus, tvStatus.getLayoutParams());
            llStatusParent.addView(rlNumbers, rlNumbers.getLayoutParams());
                rlNumbers.addView(spnNumbers, spnNumbers.getLayoutParams());
        llParent.addView(rlButtonsLl, rlButtonsLl.getLayoutParams());
            rlButtonsLl.addView(llButtons, llButtons.getLayoutParams());
                llButtons.addView(btnIniciar, btnIniciar.getLayoutParams());
                llButtons.addView(btnCancelar, btnCancelar.getLayoutParams());

        _tvStatus = tvStatus;
        _spnPhoneNumbers = spnNumbers;
        _btnStart = btnIniciar;
        _btnCancel = btnCancelar;

        // Window features must be requested before content is set, so this comes before
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the display on for as long as the dialog's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(llParent);

        _btnStart.setOnClickListener(this);
        _btnCancel.setOnClickListener(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        int iPos = 0;

        String strLabel = createSpnLabel(iPos);

        // Labels are requested for positions 0, 1, 2 and so on until createSpnLabel returns null,
        // and each label's id is its position. For example, non-null labels for 0..2 followed by
        // null give three items with ids 0, 1 and 2.
        while (strLabel != null) {
            _spnPhoneNumbers.putLabel(strLabel, iPos++);
            strLabel = createSpnLabel(iPos);
        }

        if (_spnPhoneNumbers.getCount() > 0) {

            _spnPhoneNumbers.setSel(0);
            _spnPhoneNumbers.setShowSelOnSelChanged(true);

            // A single choice needs no pick from the user, so the run starts at once.
            if (_spnPhoneNumbers.getCount() == 1)
                onClick(_btnStart);

        } else {
            // With no choices, every control, Close included, is disabled.
            Util.showToastText("Sem configurações para efetuar a transação.", true);
            enableControls(false);
        }

    }

    @Override
    public void onClick(View v) {

        // Any view other than Close is treated as Start.
        if (v == _btnCancel) {
            dismiss();
            return;
        }

        clearMsgs();
        // The controls stay disabled until the worker thread posts the enable message.
        enableControls(false);

        // The id is parsed back to an int; it is the spinner position stored in onCreate.
        final int iId = Integer.valueOf(_spnPhoneNumbers.getSelId().toString());

        // initializing runs on the calling thread before the worker starts, so it can still change
        // views directly.
        initializing(iId);

        try {

            Thread t = new Thread() {
                @Override
                public void run() {

                    // Gives the worker thread a Looper before doCommunication runs.
                    Looper.prepare();

                    try {

                        doCommunication();
                        // After a successful run, the thread waits 3 seconds before the controls
                        // are re-enabled. A thrown Exception skips this wait, and its stack trace
                        // is posted as an error message.
                        SystemClock.sleep(3000);

                    } catch (Exception ex) {
                        sendAddErrorMsg(Log.getStackTraceString(ex));
                    }

                    // Reached after success or after any caught Exception, so the controls come
                    // back in both cases.
                    sendEnableControls(true);

                }
            };

            t.setName("Thread_AfvCommDlg");
            t.start();

        } catch (Exception ex) {
            addErrorMsg(Log.getStackTraceString(ex));
        }

    }

    /**
     * Returns the spinner label for a position, or null when there are no more.
     */
    protected abstract String createSpnLabel(int position);

    protected abstract void initializing(int id);

    protected abstract void doCommunication();

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the dialog. Messages from the worker are handled there, where views may be
     * changed.
     */
    private final Handler _hMessages = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLEARMSGS:
                    clearMsgs();
                    break;
                case MSG_ENABLECONTROLS:
                    enableControls(msg.arg1 == 1);
                    break;
                case MSG_ADDMSG:
                    addMsg(msg.obj.toString());
                    break;
                case MSG_ADDERRORMSG:
                    addErrorMsg(msg.obj.toString());
                    goToLastLine();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public final void sendAddMsg(String msg) {
        sendMessage(MSG_ADDMSG, 0, 0, msg);
    }


    public final void sendAddErrorMsg(String msg) {
        sendMessage(MSG_ADDERRORMSG, 0, 0, msg);
    }

    private void sendEnableControls(boolean enable) {
        sendMessage(MSG_ENABLECONTROLS, enable ? 1 : 0, 0, null);
    }

    private void enableControls(boolean enable) {
        _spnPhoneNumbers.setEnabled(enable);
        _btnCancel.setEnabled(enable);
        _btnStart.setEnabled(enable);
    }

    private void addMsg(String msg) {
        _tvStatus.setText(_tvStatus.getText().toString() + msg + "\n");
    }

    /**
     * Prefixes a newline once the status spans more than one line, so the error is set off from
     * earlier messages.
     */
    private void addErrorMsg(String msg) {
        addMsg((_tvStatus.getLineCount() > 1 ? "\n" : "") + "Erro:\n" + msg);
    }

    private void clearMsgs() {
        // The scroll is reset first so the emptied text is not shown at an old offset.
        _tvStatus.scrollTo(0, 0);
        _tvStatus.setText("");
    }

    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        Message msg = _hMessages.obtainMessage(what, arg1, arg2, obj);
        _hMessages.sendMessage(msg);
    }

    private void goToLastLine() {

        // Scrolls so the last line sits at the bottom edge. For example, a line height of 20 and
        // 30 lines give 600, and in a 400-high view the scroll is 200; text that fits is not
        // scrolled.
        int iTotal1 = _tvStatus.getLineHeight() * _tvStatus.getLineCount();
        int iTotal2 = _tvStatus.getMeasuredHeight();

        if (iTotal1 > iTotal2)
            _tvStatus.scrollTo(0, iTotal1 - iTotal2);

    }

}

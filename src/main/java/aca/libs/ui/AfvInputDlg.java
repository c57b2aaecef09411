/*
 * Asks the user for one line of text in an AlertDialog built on Sys.getMainContext(), with Ok and
 * Cancelar buttons. Callers set the default text and password mode, show the dialog, and read
 * getText after it closes. The text is null unless Ok was pressed during the latest showing.
 */
package aca.libs.ui;

import aca.libs.AfvTransformationEditText;
import aca.libs.Sys;
import aca.libs.Util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;

public class AfvInputDlg extends AlertDialog
                         implements DialogInterface.OnClickListener {

    private EditText    _edtInput = null;
    private boolean     _bIsPassword = false;
    private String      _strText = null;
    private String      _strDefault = null;

    public AfvInputDlg() {
        super(Sys.getMainContext());
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        LinearLayout        ll;
        LinearLayout.LayoutParams lp;
        float               fMargin;

        ll = new LinearLayout(getContext());

        // Cria propriedades dos elementos
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fMargin = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
        lp.setMargins((int) fMargin, 0, (int) fMargin, (int) fMargin);

        _edtInput = new EditText( getContext());
        // The flags are read only when the view is built, so setEnablePassword and setDefaultText
        // take effect only if called before the dialog is first created.
        _edtInput.setInputType( InputType.TYPE_CLASS_TEXT | (_bIsPassword ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        _edtInput.setLines( 1);
        _edtInput.setLayoutParams( lp);

        if (_strDefault != null) {
            _edtInput.setText(_strDefault);
        }

        AfvTransformationEditText.transformer(_edtInput);

        ll.setOrientation( LinearLayout.VERTICAL);
        ll.addView( _edtInput);

        // The view and buttons are set before super.onCreate because AlertDialog installs its
        // content there.
        setView( ll);
        setButton( BUTTON_POSITIVE, "Ok", this);
        setButton( BUTTON_NEGATIVE, "Cancelar", this);

        super.onCreate( savedInstanceState);

    }

    @Override
    protected void onStart() {
        // Clears the previous result so that a showing closed without Ok returns null from
        // getText.
        _strText = null;
        super.onStart();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                _strText = _edtInput.getText().toString();
                break;
            default:
                break;
        }
    }

    @Override
    public void dismiss() {
        // Passes the input field to Util.fecharTeclado before closing.
        Util.fecharTeclado(_edtInput);

        super.dismiss();
    }

    public void setDefaultText( String defaultText) {
        _strDefault= defaultText;
    }

    public void setEnablePassword( boolean enable) {
        _bIsPassword = enable;
    }

    public String getText() {
        return _strText;
    }

}

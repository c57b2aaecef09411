/*
 * Shows a title-less dialog with a vendedor spinner and Ok/Cancelar buttons, and passes the chosen
 * code to a listener. The constructor keeps a copy of the array. onCreate builds the layout once,
 * while onStart clears and refills the spinner on every show and selects the first entry. Both
 * buttons route through onClick, which calls the listener once and then dismisses the dialog.
 */
package aca.libs.ui;

import aca.libs.Sys;
import aca.libs.SysDb;
import aca.libs.Util;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

/**
 * Dialog for picking a vendedor from a spinner. The listener receives the selected id, or null on
 * Cancel or with no vendedor.
 */
public class SelecionaVendedorDlg extends Dialog implements android.view.View.OnClickListener {
    private final SysDb.Vendedor[] _vnds;
    private AfvSpinner _spnVendedores;
    private Button _btnOk,
                   _btnCancelar;
    private final OnClickSelecionaVendedorDlgListener _onClickListener;
    public interface OnClickSelecionaVendedorDlgListener {
        void onClick(String selId);
    }
    public SelecionaVendedorDlg(SysDb.Vendedor[] vendedores, OnClickSelecionaVendedorDlgListener listener) {
        super(Sys.getMainContext());
        // clone copies the array itself, not the Vendedor objects, so replacing entries in the
        // caller's array does not change the list.
        _vnds = vendedores.clone();
        _onClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede setContentView, as Dialog requires window features to be set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content is 80% of the display width, and each button gets a third of that. A
        // 1000-pixel display gives 800, with buttons 266 wide.
        int iWMax = (int) (0.8f * Util.getDisplayWidth());

        LinearLayout ll = new LinearLayout(getContext());
        LinearLayout ll2 = new LinearLayout(getContext());
        _spnVendedores = new AfvSpinner(getContext());
        _btnOk = new Button(getContext());
        _btnCancelar = new Button(getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(iWMax, LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) ll2.getLayoutParams()).bottomMargin = 0;
        ll2.setOrientation(LinearLayout.HORIZONTAL);
        ll2.setBackgroundColor(Sys.getColor(android.R.color.darker_gray));

        _spnVendedores.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _btnOk.setOnClickListener(this);
        _btnOk.setText("Ok");
        _btnOk.setLayoutParams(new LinearLayout.LayoutParams(iWMax / 3,LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) _btnOk.getLayoutParams()).rightMargin =
                Util.convertToTruePixel(1);

        _btnCancelar.setOnClickListener(this);
        _btnCancelar.setText("Cancelar");
        _btnCancelar.setLayoutParams(new LinearLayout.LayoutParams(iWMax / 3,LayoutParams.WRAP_CONTENT));

        ll2.addView(_btnOk, _btnOk.getLayoutParams());
        ll2.addView(_btnCancelar, _btnCancelar.getLayoutParams());
        ll2.setPadding(0, Util.convertToTruePixel(3), 0, Util.convertToTruePixel(1));

        ll.addView(_spnVendedores, _spnVendedores.getLayoutParams());
        ll.addView(ll2, ll2.getLayoutParams());

        setContentView(ll, ll.getLayoutParams());

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Clearing first keeps repeated shows from adding the vendedores twice.
        _spnVendedores.removeAll();
        preencherSpinner();

        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // Any view other than Cancelar counts as Ok. With no selection (getSel of -1), the
        // listener gets null just as for Cancelar.
        if (v == _btnCancelar)
            _onClickListener.onClick(null);
        else
            _onClickListener.onClick(_spnVendedores.getSel() == -1 ? null : _spnVendedores.getSelId().toString());
        // The dialog closes only after the listener has been called.
        dismiss();
    }

    private void preencherSpinner() {
        String strCodigoVendedor, strNomeVendedor;
        if (_vnds == null) return;

        for (SysDb.Vendedor _vnd : _vnds) {
            strCodigoVendedor = _vnd.getCodigo();
            strNomeVendedor = _vnd.getNome();
            // Each entry is labelled "code - name" and carries the code as its id, which getSelId
            // returns on Ok.
            _spnVendedores.putLabel(strCodigoVendedor + " - " + strNomeVendedor, strCodigoVendedor);
        }
        // Selects the first entry, so Ok returns the first code unless the user picks another.
        _spnVendedores.setSel(0);
    }
}

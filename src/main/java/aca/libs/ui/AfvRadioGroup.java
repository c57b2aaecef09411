/*
 * A RadioButton that works as a single-choice picker backed by an AfvSelMgr holding labels, ids
 * and selection flags. Tapping it opens an alert dialog of the labels; picking an item writes
 * straight into the manager, and Ok refreshes the button's text and checked state and fires the
 * confirm listener. Setting the selection in code fires the same listener only when the selection
 * actually changes. Outside listeners for click, touch and key are ignored so the picker's own
 * click handling cannot be replaced. In layout edit mode it only shows a placeholder text.
 */
package aca.libs.ui;

import aca.libs.AfvAlertDialogBuilder;
import aca.libs.AfvSelMgr;
import aca.libs.Sys;
import aca.libs.Util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

public class AfvRadioGroup extends RadioButton {

    public interface OnSingleChoiceConfirmSelListener {
        void onConfirm(AfvRadioGroup radio, int selIndex, Object selId);
    }

    /**
     * Has no initializer on purpose: setChecked can create it during the superclass constructor,
     * and an initializer would reset it afterwards.
     */
    private AfvSelMgr _selMgr;
    private Drawable _dwIcon = null;
    private String _strDefText;
    private boolean _bShowSelectionInToast=false;
    private OnSingleChoiceConfirmSelListener _singleChoiceConfirmSelListener = null;

    /**
     * Ok handler: the selection is already stored by item clicks, so this only redraws and
     * notifies. Dismissing without Ok leaves the stored selection changed but the text and
     * listener untouched.
     */
    private final DialogInterface.OnClickListener _onConfirm = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            updateView();
            callConfirmSelChoiceEvent();
        }
    };

    private final DialogInterface.OnClickListener _singleChoiceClickListener=new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            _selMgr.setSel(which);
        }
    };

    private final View.OnClickListener _onClick=new View.OnClickListener() {
        public void onClick(View v) {
            if (_selMgr.getCount()==0)  return;
            // Preselects the first selected index, or -1 for no checked item, and uses the default
            // text as the dialog title.
            Dialog dlg=new AfvAlertDialogBuilder(getContext())
                    .setTitle(getDefaultText())
                    .setSingleChoiceItems(_selMgr.getLabels(), _selMgr.getSelCount()==0 ? -1 : _selMgr.getSel()[0], _singleChoiceClickListener)
                    .setIcon(_dwIcon)
                    .setPositiveButton("Ok", _onConfirm).create();
            dlg.show();
        }
    };

    public AfvRadioGroup(Context context) {
        super(context);
        init();
    }

    public AfvRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AfvRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Outside listeners are dropped; the internal click handler is registered through super in
     * init.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) { }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) { }

    @Override
    public void setOnKeyListener(View.OnKeyListener l) { }

    @Override
    public void setChecked(boolean checked) {
        if (!isInEditMode())
            initSelMgr();
        else
            super.setChecked(checked);
    }

    @Override
    public boolean performClick() {
        _onClick.onClick(AfvRadioGroup.this);
        return true;
    }

    public void addRadios(Cursor cr, int nColumnLabel) { addRadios(cr, -1, nColumnLabel, false); }
    public void addRadios(Cursor cr, int nColumnId, int nColumnLabel) { addRadios(cr, nColumnId, nColumnLabel, false); }
    public void addRadios(Cursor cr, int nColumnLabel, boolean bClose) { addRadios(cr, -1, nColumnLabel, bClose); }
    /**
     * Every overload clears the existing items first; -1 as the id column means labels without
     * ids.
     */
    public void addRadios(Cursor cr, int nColumnId, int nColumnLabel, boolean bClose) { removeAll(); _selMgr.fillList(cr, nColumnLabel, nColumnId, bClose); }
    /**
     * Columns are resolved by name, and getColumnIndex returns -1 for a missing column.
     */
    public void addRadios(Cursor cr, String sColumnId, String sColumnLabel, boolean bClose) {
        removeAll();
        _selMgr.fillList(cr, cr.getColumnIndex(sColumnLabel), cr.getColumnIndex(sColumnId), bClose);
    }
    public void addRadio(String lb) { addRadio(lb, null); }
    /**
     * Appends without clearing and without redrawing, so the text changes only on the next
     * selection.
     */
    public void addRadio(String lb, Object id) { _selMgr.putLabel(lb, id); }

    public int getCount() { return _selMgr.getCount(); }
    /**
     * -1 or null means nothing is selected; only the first selected entry is reported.
     */
    public int getSel() { return _selMgr.getSelCount()==0 ? -1 : _selMgr.getSel()[0]; }
    public Object getSelId() { return _selMgr.getSelCount()==0 ? null : _selMgr.getSelId()[0]; }
    public String getSelLabel() { return _selMgr.getSelCount()==0 ? null : _selMgr.getSelLabel()[0]; }

    /**
     * The event fires only on a change. For example, with A selected, setSel(0) stays silent while
     * setSel(1) fires; setSel(-1) fires only if something was selected. The listener runs before
     * the view is redrawn, and a bad index is logged rather than thrown.
     */
    public void setSel(int index) {
        try {
            if (getCount()==0)  return;

            boolean bCallEvent = false;
            if (index != -1)
                bCallEvent = !_selMgr.getSels()[index];
            else
                bCallEvent = _selMgr.getSelCount() != 0;

            _selMgr.setSel(index);

            if (bCallEvent)
                callConfirmSelChoiceEvent();

            updateView();
        } catch(Exception ex) {
            Sys.addLog(ex);
        }
    }

    /**
     * An id that is not found is ignored, leaving the current selection as it is.
     */
    public void setSelId(Object obj) {
        try {
            if (getCount()==0)  return;
            int iIndex = _selMgr.getIndexById(obj);
            if (iIndex != -1) setSel(iIndex);
        } catch(Exception ex) {
            Sys.addLog(ex);
        }
    }

    /**
     * The label is matched through the manager; no match means no change.
     */
    public void setSelLabel(String label) {
        try {
            if (getCount()==0)  return;
            int iIndex = _selMgr.getIndexByLabel(label);
            if (iIndex != -1) setSel(iIndex);
        } catch(Exception ex) {
            Sys.addLog(ex);
        }
    }

    public void removeAll() {
        _selMgr.removeAll();
        updateView();
    }

    public Object[] getIds() { return _selMgr.getIds(); }

    /**
     * An out-of-range index is logged and gives null.
     */
    public Object getItemId(int item) {
        try {
            if (getCount()==0)  return null;
            return _selMgr.getIds()[item];
        } catch(Exception ex) {
            Sys.addLog(ex);
        }
        return null;
    }

    /**
     * Gives false when the list or the selection is empty, and also when the index is out of range
     * (the exception is logged).
     */
    public boolean isItemSel(int item) {
        try {
            if ((getCount()==0) || (_selMgr.getSelCount()==0)) return false;
            return _selMgr.getSels()[item];
        } catch(Exception ex) {
            Sys.addLog(ex);
        }
        return false;
    }

    public void enableShowSelectionInToast() {
        enableShowSelectionInToast(true);
    }

    public void enableShowSelectionInToast(boolean b) {
        _bShowSelectionInToast=b;
    }

    public boolean isShowSelectionInToast() {
        return _bShowSelectionInToast;
    }

    public void setOnConfirmSelChoiceListener(OnSingleChoiceConfirmSelListener l) {
        _singleChoiceConfirmSelListener = l;
    }

    public void setIcon(Drawable dw) {
        _dwIcon=dw;
    }

    public void setDefaultText(String str) {
        _strDefText=str;
    }

    public String getDefaultText() {
        return _strDefText;
    }

    private void callConfirmSelChoiceEvent() {
        if (_singleChoiceConfirmSelListener!=null) _singleChoiceConfirmSelListener.onConfirm(this, getSel(), getSelId());
    }

    private void updateView() {
        // The checked mark mirrors whether anything is selected; the text falls back to the
        // default text when nothing is.
        super.setChecked(_selMgr.getSelCount()!=0);
        if (_selMgr.getSelCount()!=0)
            setText(_selMgr.getSelLabel()[0]);
        else
            setText(getDefaultText());
        showToastText();
    }

    private void showToastText() {
        // A toast appears only while the view is on screen, the option is enabled and the label is
        // non-empty.
        if (((!isShown()) || (!_bShowSelectionInToast)))  return;
        String str=null;
        String[] lbs=_selMgr.getSelLabel();
        if (lbs!=null)
            str=lbs[0];
        if ((str==null) || (str.equals("")))  return;
        Util.showToastText(str);
    }

    private void init() {
        if (!isInEditMode()) {
            initSelMgr();
            super.setOnClickListener(_onClick);
            // The text from construction (for example from XML) becomes the default shown when
            // nothing is selected.
            setDefaultText(getText().toString());
        } else {
            // Edit mode only decorates the preview; no manager or click handler is set up.
            if (getText().toString().equals(""))
                setText("[AfvRadioGroup@" + getId() + "]");
            setLines(1);
            setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    private void initSelMgr() {
        if (_selMgr==null)
            _selMgr = new AfvSelMgr();
    }
}

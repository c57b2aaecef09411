/*
 * A CheckBox that stands for a list of labelled items, each optionally tagged with an id, held in
 * an AfvSelMgr. A tap opens a multi-choice dialog over those items, and the box's own checked
 * state is redrawn to mean "at least one item is selected". Items come from a Cursor or from
 * addCheck. Selections change through the dialog, through setSel/setSelId/setSelLabel, or through
 * setChecked, which selects or clears every item and is also reached by a long press. Changes are
 * reported to OnMultiChoiceConfirmSelListener as positions and ids, and in the layout editor only
 * placeholder text is set up.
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
import android.widget.CheckBox;

public class AfvCheckGroup extends CheckBox {

    public interface OnMultiChoiceConfirmSelListener {

        void onConfirm(AfvCheckGroup checkGroup, int[] selPos, Object[] selIds);

    }

    public interface OnMultiChoicePreClickListener {

        void onPreClick(AfvCheckGroup checkGroup);

    }

    private Drawable _dwIcon = null;
    /**
     * Declared without an initializer, so a manager that setChecked builds while the superclass
     * constructor is still running is not reset when field initializers run after super().
     */
    private AfvSelMgr _selMgr;
    private boolean _bShowSelectionInToast = false;
    private OnMultiChoiceConfirmSelListener _multiChoiceConfirmSelListener = null;
    private OnMultiChoicePreClickListener _multiChoicePreClickListener = null;

    /**
     * Each tap in the dialog has already been written to the manager, so Ok only syncs the box's
     * checked state and toast and then notifies the listener. Closing the dialog any other way
     * keeps the taps without that sync or notification.
     */
    private final DialogInterface.OnClickListener _onConfirm = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            updateView();
            callConfirmSelChoiceEvent();
        }
    };

    private final DialogInterface.OnMultiChoiceClickListener _multiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            _selMgr.setSel(which, isChecked);
        }
    };

    private final View.OnClickListener _onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_multiChoicePreClickListener != null)
                _multiChoicePreClickListener.onPreClick(AfvCheckGroup.this);

            // The pre-click listener runs first, so it can still fill the list; with zero items no
            // dialog opens.
            if (_selMgr.getCount() == 0) return;
            Dialog dlg = new AfvAlertDialogBuilder(getContext())
                    .setTitle(getText())
                    .setMultiChoiceItems(_selMgr.getLabels(), _selMgr.getSels(), _multiChoiceClickListener)
                    .setIcon(_dwIcon)
                    .setPositiveButton("Ok", _onConfirm)
                    .create();
            dlg.show();
        }
    };

    private final View.OnLongClickListener _onLongClick = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            // toggle() goes through the overridden setChecked, so a long press selects every item
            // when the box is unchecked and clears every item when it is checked.
            toggle();
            return true;
        }
    };

    public AfvCheckGroup(Context context, AttributeSet attrs, int style) {

        super(context, attrs, style);
        init();

    }

    public AfvCheckGroup(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();

    }

    public AfvCheckGroup(Context context) {

        super(context);
        init();

    }

    /**
     * These public listener setters do nothing, so callers cannot replace the internal click and
     * long-click handlers, which init installs through super.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener l) {
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
    }

    @Override
    public void setChecked(boolean checked) {

        if (!isInEditMode()) {
            // May run before init(), for example from the superclass constructor, so the manager
            // is created here on demand. Unlike setSel, this notifies the listener even when
            // nothing changed and shows no toast.
            initSelMgr();
            _selMgr.checkAll(checked);
            super.setChecked(checked);
            callConfirmSelChoiceEvent();
        } else
            super.setChecked(checked);

    }

    @Override
    public boolean performClick() {

        // Runs the tap handler directly and reports the click as handled, so the CheckBox's own
        // toggle-on-click is not applied.
        _onClick.onClick(this);
        return true;
    }

    public void addChecks(Cursor cursor, int labelIdx) {
        // idIdx -1 means no id column.
        addChecks(cursor, -1, labelIdx, false);
    }

    public void addChecks(Cursor cursor, int idIdx, int labelIdx) {
        addChecks(cursor, idIdx, labelIdx, false);
    }

    public void addChecks(Cursor cursor, int labelIdx, boolean closeCursor) {
        addChecks(cursor, -1, labelIdx, closeCursor);
    }

    public void addChecks(Cursor cursor, int idIdx, int labelIdx, boolean closeCursor) {
        removeAll();
        // The manager takes the label index before the id index, the reverse of this method's
        // parameters. removeAll runs first, so old items and selections are dropped and the box is
        // unchecked.
        _selMgr.fillList(cursor, labelIdx, idIdx, closeCursor);
    }

    public void addChecks(Cursor cursor, String colIdName, String colLabelName, boolean closeCursor) {

        removeAll();
        // getColumnIndex returns -1 for a missing column, which for the id column matches the -1
        // "no id column" convention.
        _selMgr.fillList(cursor, cursor.getColumnIndex(colLabelName), cursor.getColumnIndex(colIdName), closeCursor);

    }

    public void addCheck(String label) {
        addCheck(label, null);
    }

    public void addCheck(String label, Object id) {
        _selMgr.putLabel(label, id);
    }

    public int getCount() {
        return _selMgr.getCount();
    }

    /**
     * Returns null rather than an empty array when nothing is selected; getSelIds and getSelLabels
     * do the same.
     */
    public int[] getSels() {
        return _selMgr.getSelCount() == 0 ? null : _selMgr.getSel();
    }

    public Object[] getSelIds() {
        return _selMgr.getSelCount() == 0 ? null : _selMgr.getSelId();
    }

    public String[] getSelLabels() {
        return _selMgr.getSelCount() == 0 ? null : _selMgr.getSelLabel();
    }

    public void setSel(int idx) {
        setSel(idx, true);
    }

    public void setSel(int idx, boolean sel) {

        try {

            if (getCount() == 0) return;

            // The old state is read before writing, so the listener fires only on a real change:
            // selecting an already selected item fires nothing, while the box state and toast are
            // refreshed either way. An out-of-range index throws here, before any write, and is
            // only logged.
            boolean bCallEvent = _selMgr.getSels()[idx] != sel;

            _selMgr.setSel(idx, sel);

            if (bCallEvent) callConfirmSelChoiceEvent();
            updateView();

        } catch (Exception ex) {
            Sys.addLog(ex);
        }

    }

    public void setSelId(Object id) {
        setSelId(id, true);
    }

    public void setSelId(Object id, boolean sel) {

        try {

            if (getCount() == 0) return;

            //Procura pelo id nos itens carregados
            int iIndex = _selMgr.getIndexById(id);

            // An id not found in the list (index -1) is ignored without notice.
            if (iIndex != -1)
                setSel(iIndex, sel);

        } catch (Exception ex) {
            Sys.addLog(ex);
        }

    }

    public void setSelLabel(String label) {
        setSelLabel(label, true);
    }

    public void setSelLabel(String label, boolean sel) {

        try {

            if (getCount() == 0) return;

            //Procura pelo parâmetro label nos itens carregados
            int iIndex = _selMgr.getIndexByLabel(label);

            if (iIndex != -1)
                setSel(iIndex, sel);

        } catch (Exception ex) {
            Sys.addLog(ex);
        }

    }

    public void removeAll() {

        _selMgr.removeAll();
        updateView();

    }

    public Object[] getIds() {
        return _selMgr.getIds();
    }

    public Object getItemId(int item) {

        try {

            // Returns null for an empty list, or through the logged exception for an out-of-range
            // index.
            if (getCount() == 0)
                return null;
            else
                return _selMgr.getIds()[item];

        } catch (Exception ex) {
            Sys.addLog(ex);
            return null;
        }

    }

    public boolean isItemSel(int item) {

        try {

            // Like getItemId, this yields false on an empty list or an out-of-range index.
            if (getCount() == 0)
                return false;
            else
                return _selMgr.getSels()[item];

        } catch (Exception ex) {
            Sys.addLog(ex);
            return false;
        }

    }

    public void enableShowSelectionInToast() {
        enableShowSelectionInToast(true);
    }

    public void enableShowSelectionInToast(boolean flag) {
        _bShowSelectionInToast = flag;
    }

    public boolean isShowSelectionInToast() {
        return _bShowSelectionInToast;
    }

    public void setOnConfirmSelChoiceListener(OnMultiChoiceConfirmSelListener l) {
        _multiChoiceConfirmSelListener = l;
    }

    public void setOnPreClickListener(OnMultiChoicePreClickListener l) {
        _multiChoicePreClickListener = l;
    }

    public void setIcon(Drawable dw) {
        _dwIcon = dw;
    }

    private void callConfirmSelChoiceEvent() {

        // Positions go through getSels, so they are null when nothing is selected, while ids come
        // straight from the manager.
        if (_multiChoiceConfirmSelListener != null)
            _multiChoiceConfirmSelListener.onConfirm(AfvCheckGroup.this, getSels(), _selMgr.getSelId());

    }

    private void updateView() {

        super.setChecked(_selMgr.getSelCount() != 0);
        showToastText();

    }

    private void showToastText() {

        if (isShown() && _bShowSelectionInToast) {

            String str = "Sem seleção.";
            String[] lbs = _selMgr.getSelLabel();

            // With labels A and B selected the toast reads "A, ...". When the manager returns null
            // the fixed no-selection text is kept, and a single empty label shows no toast.
            if (lbs != null)
                str = lbs[0] + (lbs.length > 1 ? ", ..." : "");

            if (!str.equals(""))
                Util.showToastText(str);

        }

    }

    private void init() {

        if (!isInEditMode()) {
            initSelMgr();
            super.setOnClickListener(_onClick);
            super.setOnLongClickListener(_onLongClick);
        } else {
            // When no text is set, the layout editor shows a placeholder built from the view id,
            // on one line.
            if (getText().toString().equals(""))
                setText("[AfvCheckGroup@" + getId() + "]");
            setLines(1);
            setInputType(InputType.TYPE_CLASS_TEXT);
        }

    }

    private void initSelMgr() {
        if (_selMgr == null) _selMgr = new AfvSelMgr(0);
    }

}

/*
 * A button that acts as a spinner: tapping it opens an AlertDialog listing the items held in an
 * AfvSelMgr. With multiple choice on, the items are checkboxes with an Ok button; with it off,
 * they are a plain list, optionally with a search box. Items come from a Cursor through fillList
 * or one at a time through putLabel. The selection lives in the manager and is read back through
 * getSel or getSels and their id and label variants, whose results depend on the mode. Confirmed
 * and programmatic selection changes end in updateView, which writes the selected label and color
 * into the button text and may show it in a toast.
 */
package aca.libs.ui;

import aca.libs.AfvSelMgr;
import aca.libs.Sys;
import aca.libs.Util;
import aca.libs.adapters.AfvSpinnerAdapter;
import aca.libs.stringutils.StringUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class AfvSpinner extends Button {

	/**
	 * Holds the items and the selection state; stays null in the layout editor, where init skips
	 * creating it.
	 */
	private AfvSelMgr _selMgr;
	private String _strDefaultText = "Sem seleção.";
	private String _strDefaultTextSearch = "Pesquisar...";
	private final String _strDialogTitle = "";
	private int _iDefaultColorText = Color.WHITE;
	private final Drawable _dwIcon = null;
	/**
	 * When true, listeners fire even if a selection call leaves the state unchanged.
	 */
	private boolean _bSelChangeForAnySelection = false;
	private boolean _bShowSelectionInToast = false;
	private boolean _bEnabledSearch = false;

	private OnSingleChoiceSelChanged _onSingleChoiceSelChanged = null;
	private OnMultiChoiceConfirmSel _onMultiChoiceConfirmSel = null;
	private AfvSpinnerClickListener _afvSpinnerClickListener = null;

	/**
	 * List of the dialog opened by the latest click, so the single-choice handler and the search
	 * filter can reach the shown adapter; null until a dialog is built.
	 */
	private ListView _lvSel = null;
	private final OnClickListener _onClick = new OnClickListener() {
		public void onClick(View v) {

			// A false return from onPreClick stops the dialog from opening.
			if (_afvSpinnerClickListener != null) {
				final boolean isClose = !_afvSpinnerClickListener.onPreClick(AfvSpinner.this);
				if (isClose)
					return;
			}

			_lvSel = null;
			// Nothing opens when the manager has no check array.
			if (_selMgr.getSels() != null) {
				final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(_strDialogTitle);
				builder.setIcon(_dwIcon);
				if (isMultChoice()) {
					// Each checkbox tap is written into the manager at once by _onMultiChoice, so
					// closing the dialog without Ok keeps the toggles but fires no confirm event
					// and leaves the button text as it was.
					builder.setMultiChoiceItems(_selMgr.getLabels(), _selMgr.getSels(), _onMultiChoice);
					builder.setPositiveButton("Ok", _onConfirm);
				} else {
					if (isEnabledSearch())
						builder.setView(getNewSearchView());
					builder.setAdapter(new AfvSpinnerAdapter(getContext(), _selMgr.getItemsSel()),
							_onSingleChoice);
				}
				final android.app.AlertDialog dlg = builder.create();
				// Taken from the built dialog so handlers that run while it is open read this
				// dialog's list.
				_lvSel = dlg.getListView();
				dlg.show();

				if (!isMultChoice()) {
					setSelectedItemOnAdapter(_lvSel, _selMgr.getSel());
				}
			}
		}

		// Acts only when exactly one index is selected: it clears focus, then 100 ms later moves
		// the list to that index unless the list is already there.
		private void setSelectedItemOnAdapter(final ListView listView, final int[] selectedItens) {
			if (selectedItens == null) {
				return;
			}
			if (selectedItens.length != 1) {
				return;
			}
			if (listView.hasFocus()) {
				listView.clearFocus();
			}

			listView.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (listView.getSelectedItemPosition() != selectedItens[0]) {
						listView.setSelection(selectedItens[0]);
					}

				}
			}, 100);
		}
	};
	private final DialogInterface.OnMultiChoiceClickListener _onMultiChoice = new DialogInterface.OnMultiChoiceClickListener() {

		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			_selMgr.setSel(which, isChecked);
		}
	};

	/**
	 * Ok handler: passes the manager's int indexes to the int[] overload of onConfirm, which boxes
	 * them, then refreshes the button text.
	 */
	private final DialogInterface.OnClickListener _onConfirm = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (_onMultiChoiceConfirmSel != null) {
				_onMultiChoiceConfirmSel.onConfirm(AfvSpinner.this, _selMgr.getSel(), _selMgr.getSelLabel());
			}
			updateView();
		}
	};

	private final DialogInterface.OnClickListener _onSingleChoice = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// A filtered list can show an item at a position that differs from its index in the
			// manager, so the position is mapped back through the item's id; if filtering leaves
			// the manager's item 5 at position 0, which turns from 0 into 5.
			if (_lvSel != null) {
				final Object itemSel = _lvSel.getItemAtPosition(which);
				if (itemSel != null && itemSel instanceof AfvSelMgr.Sel)
					which = _selMgr.getIndexById(((AfvSelMgr.Sel) itemSel).getId());
			}
			// -1 marks that nothing was selected, so the first pick always counts as a change.
			final int iPrevious = _selMgr.getSelCount() == 0 ? -1 : _selMgr.getSel()[0];
			_selMgr.setSel(which);
			dialog.dismiss();
			// The listener fires only on a real change unless the any-selection flag is set.
			if (iPrevious != which || isEnabledSelChangeEventForAnyItemSel()) {
				if (_onSingleChoiceSelChanged != null) {
					_onSingleChoiceSelChanged.onSelChanged(AfvSpinner.this, which);
				}
			}
			updateView();
		}
	};

	private final TextWatcher _textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Filters the open dialog's adapter with the typed text after each edit; nothing
			// happens when no dialog is open or the adapter is not Filterable.
			if (_lvSel != null && _lvSel.getAdapter() != null && _lvSel.getAdapter() instanceof Filterable) {
				Filterable filterable = (Filterable) _lvSel.getAdapter();
				if (filterable.getFilter() != null) {
					filterable.getFilter().filter(s);
				}
			}
		}
	};

	public AfvSpinner(Context context) {
		this(context, null);
	}

	public AfvSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private final void init() {
		// In the layout editor no manager is made and no click handler is installed.
		if (!isInEditMode()) {
			this._selMgr = new AfvSelMgr();
			// Goes to super because this class's own setOnClickListener discards its argument.
			super.setOnClickListener(_onClick);
		}

		// Kept so updateView can restore this color when the selected item has none.
		_iDefaultColorText = this.getCurrentTextColor();

		this.setText("");
		this.setLines(1);
		this.setBackgroundResource(android.R.drawable.btn_dropdown);
	}

	/**
	 * Builds the search header shown above the single-choice list; its text watcher drives the
	 * filtering.
	 */
	private LinearLayout getNewSearchView() {
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		EditText editText = new EditText(getContext());
		editText.setHint(_strDefaultTextSearch);
		editText.addTextChangedListener(_textWatcher);
		editText.setMaxLines(1);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter key events are consumed after calling Util.fecharTeclado; other editor
				// actions return false and fall through.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					Util.fecharTeclado(v);
					return true;
				}
				return false;
			}
		});
		linearLayout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return linearLayout;
	}

	public void setMultChoiceEnabled() {
		this.setMultChoiceEnabled(true);
	}

	public void setMultChoiceEnabled(boolean enable) {
		// Tipo 0: seleção múltipla; tipo 1: seleção única
		_selMgr.setType(enable ? 0 : 1);
	}

	public boolean isMultChoice() {
		return _selMgr.getType() == 0;
	}

	/**
	 * Discards the listener, which keeps the handler installed in init; use
	 * addAfvSpinnerClickListener to run code before the dialog opens.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {

	}

	public void setOnConfirmClickListener(OnMultiChoiceConfirmSel onClick) {
		this._onMultiChoiceConfirmSel = onClick;
	}

	public void setOnSelChangedListener(OnSingleChoiceSelChanged onSelChanged) {
		this._onSingleChoiceSelChanged = onSelChanged;
	}

	/**
	 * The index-based overloads fill in -1 for absent columns and false for missing flags, and all
	 * end in the name-based fillList.
	 */
	public void fillList(Cursor cr, int labelColumnIndex) {
		this.fillList(cr, -1, labelColumnIndex, -1, false, false);
	}

	public void fillList(Cursor cr, int idColumnIndex, int labelColumnIndex) {
		this.fillList(cr, idColumnIndex, labelColumnIndex, -1, false, false);
	}

	public void fillList(Cursor cr, int labelColumnIndex, boolean closeCursor) {
		this.fillList(cr, -1, labelColumnIndex, -1, closeCursor, false);
	}

	public void fillList(Cursor cr, int labelColumnIndex, boolean closeCursor, boolean disableAutoSetSelOnFillList) {
		this.fillList(cr, -1, labelColumnIndex, -1, closeCursor, disableAutoSetSelOnFillList);
	}

	public void fillList(Cursor cr, int idColumnIndex, int labelColumnIndex, boolean closeCursor) {
		this.fillList(cr, idColumnIndex, labelColumnIndex, -1, closeCursor);
	}

	public void fillList(Cursor cr, int idColumnIndex, int labelColumnIndex, int colorColumnIndex, boolean closeCursor) {
		this.fillList(cr, idColumnIndex, labelColumnIndex, colorColumnIndex, closeCursor, false);
	}

	/**
	 * Função utilizada para preencher a lista do Control afvSpinner.
	 * 
	 * @param cr
	 *            Deve ser um Cursor.class.
	 * @param idColumnName
	 *            variavel para setSel id
	 * @param labelColumnName
	 *            valor a ser exibido na lista
	 * @param closeCursor
	 *            informar true caso deseje liberar o cursor
	 */
	public void fillList(Cursor cr, String idColumnName, String labelColumnName, boolean closeCursor) {
		fillList(cr, idColumnName, labelColumnName, null, closeCursor);
	}

	/**
	 * Função utilizada para preencher a lista do Control afvSpinner.
	 * 
	 * @param cr
	 *            Deve ser um Cursor.class.
	 * @param idColumnName
	 *            variavel para setSel id
	 * @param labelColumnName
	 *            valor a ser exibido na lista
	 * @param textColorColumnName
	 *            coluna com hexadecimal da cor do texto
	 * @param closeCursor
	 *            informar true caso deseje liberar o cursor
	 */
	public void fillList(Cursor cr, String idColumnName, String labelColumnName, String textColorColumnName,
			boolean closeCursor) {
		fillList(cr, idColumnName, labelColumnName, textColorColumnName, closeCursor, false);
	}

	public void fillList(Cursor cr, int idColumnIndex, int labelColumnIndex, boolean closeCursor,
			boolean disableAutoSetSelOnFillList) {
		this.fillList(cr, idColumnIndex, labelColumnIndex, -1, closeCursor, disableAutoSetSelOnFillList);
	}

	public void fillList(Cursor cr, int idColumnIndex, int labelColumnIndex, int colorColumnIndex, boolean closeCursor,
			boolean disableAutoSetSelOnFillList) {
		// Indexes are turned into column names here and looked up again by the name overload; -1
		// or a null cursor gives a null name, which later becomes index -1.
		String idColumnName = cr != null && idColumnIndex != -1 ? cr.getColumnName(idColumnIndex) : null;
		String labelColumnName = cr != null && labelColumnIndex != -1 ? cr.getColumnName(labelColumnIndex) : null;
		String textColorColumnName = cr != null && colorColumnIndex != -1 ? cr.getColumnName(colorColumnIndex) : null;
		this.fillList(cr, idColumnName, labelColumnName, textColorColumnName, closeCursor, disableAutoSetSelOnFillList);
	}

	public void fillList(Cursor cr, String idColumnName, String labelColumnName, boolean closeCursor,
			boolean disableAutoSetSelOnFillList) {
		this.fillList(cr, idColumnName, labelColumnName, null, closeCursor, disableAutoSetSelOnFillList);
	}

	/**
	 * Função utilizada para preencher a lista do Control afvSpinner.
	 * 
	 * @param cr
	 *            Deve ser um Cursor.class.
	 * @param idColumnName
	 *            variavel para setSel id
	 * @param labelColumnName
	 *            valor a ser exibido na lista
	 * @param textColorColumnName
	 *            coluna com hexadecimal da cor do texto
	 * @param closeCursor
	 *            informar true caso deseje liberar o cursor
	 */
	public void fillList(Cursor cr, String idColumnName, String labelColumnName, String textColorColumnName,
			boolean closeCursor, boolean disableAutoSetSelOnFillList) {
		// The old list is always cleared first, so a null cursor leaves the spinner empty.
		removeAll();
		if (cr == null)
			return;
		final int lbCol = StringUtils.isNotBlank(labelColumnName) ? cr.getColumnIndex(labelColumnName) : -1;
		final int idCol = StringUtils.isNotBlank(idColumnName) ? cr.getColumnIndex(idColumnName) : -1;
		final int colorCol = StringUtils.isNotBlank(textColorColumnName) ? cr.getColumnIndex(textColorColumnName) : -1;
		// The manager takes label, id, color in that order, unlike this method's own parameters.
		_selMgr.fillList(cr, lbCol, idCol, colorCol, closeCursor);
		if (_selMgr.getCount() > 0) {
			// Single choice selects the first row by default through setSel, which may fire the
			// change listener; multi choice only refreshes the text.
			if (!isMultChoice()) {
				if (!disableAutoSetSelOnFillList)
					this.setSel(0);
			} else
				this.updateView();
		}
	}

	public int getCount() {
		return _selMgr != null ? _selMgr.getCount() : 0;
	}

	/**
	 * Single-choice reads: -1, or null for the label, in multi mode or when nothing is selected.
	 */
	public int getSel() {
		return _selMgr.getType() != 0 && _selMgr.getSelCount() != 0 ? _selMgr.getSel()[0]
				: -1;
	}

	public Object getSelId() {
		return _selMgr.getType() != 0 && _selMgr.getSelCount() != 0 ? _selMgr
				.getSelId()[0] : -1;
	}

	public String getSelLabel() {
		return _selMgr.getType() != 0 && _selMgr.getSelCount() != 0 ? _selMgr
				.getSelLabel()[0] : null;
	}

	/**
	 * Multi-choice read: null in single mode or with nothing selected, an empty array if the
	 * manager returns no indexes, otherwise the indexes boxed.
	 */
	public Integer[] getSels() {
		Integer[] iSels = null;
		if (_selMgr.getType() != 1 && _selMgr.getSelCount() != 0) {
			int[] iSels1 = _selMgr.getSel();
			if (iSels1 != null) {
				iSels = new Integer[iSels1.length];
				if (iSels != null) {
					for (int i = 0; i < iSels1.length; i++)
						iSels[i] = iSels1[i];
				}
			} else
				iSels = new Integer[0];
		}
		return iSels;
	}

	public Object[] getSelIds() {
		return _selMgr.getType() != 1 && _selMgr.getSelCount() != 0 ? _selMgr.getSelId() : null;
	}

	public String[] getSelLabels() {
		return _selMgr.getType() != 1 && _selMgr.getSelCount() != 0 ? _selMgr.getSelLabel() : null;
	}

	public void setSel(int index) {
		this.setSel(index, true);
	}

	/**
	 * Returns false on an empty list, or when an exception such as an out-of-range index is caught
	 * and passed to Sys.addLog.
	 */
	public boolean setSel(int index, boolean isChecked) {
		try {
			if (getCount() == 0)
				return false;

			// -1 clears all checks in single mode only; in multi mode it just refreshes and, with
			// the any-selection flag, fires the event.
			if (index == -1) {
				if (!isMultChoice())
					_selMgr.checkAll(false);
				if (_bSelChangeForAnySelection)
					this.callConfirmSelChoiceEvent(index);
				this.updateView();
				return true;
			}

			// Decided before the state changes: checking an index that is unchecked compares false
			// with true and fires; checking it again fires only with the any-selection flag.
			final boolean bCallEvent = _bSelChangeForAnySelection || _selMgr.getSels()[index] != isChecked;
			final boolean isSel = _selMgr.setSel(index, isChecked);
			if (bCallEvent)
				this.callConfirmSelChoiceEvent(index);
			this.updateView();
			return isSel;
		} catch (Exception ex) {
			Sys.addLog(ex);
		}
		return false;
	}

	public boolean setSelId(Object id) {
		return this.setSelId(id, true);
	}

	public boolean setSelId(Object obj, boolean isChecked) {
		try {
			if (getCount() == 0)
				return false;

			// An unknown id gives -1 and returns false without touching the selection.
			int iIndex = _selMgr.getIndexById(obj);
			return iIndex != -1 && this.setSel(iIndex, isChecked);
		} catch (Exception ex) {
			Sys.addLog(ex);
		}
		return false;
	}

	public boolean setSelLabel(String label) {
		return this.setSelLabel(label, true);
	}

	public boolean setSelLabel(String label, boolean isChecked) {
		try {
			if (getCount() == 0)
				return false;

			int iIndex = _selMgr.getIndexByLabel(label);
			return iIndex != -1 && this.setSel(iIndex, isChecked);
		} catch (Exception ex) {
			Sys.addLog(ex);
		}
		return false;
	}

	public void setSelIds(Object[] ids) {
		this.setSelIds(ids, true);
	}

	/**
	 * Each id goes through setSelId on its own, so every change can fire its own event.
	 */
	public void setSelIds(Object[] ids, boolean isChecked) {
		if (ids != null) {
			for (Object id : ids)
				this.setSelId(id, isChecked);
		}
	}

	public void setSels(int[] indexes) {
		this.setSels(indexes, true);
	}

	public void setSels(int[] indexes, boolean isChecked) {
		if (indexes != null) {
			for (int index : indexes)
				this.setSel(index, isChecked);
		}
	}

	public void setEnableSelChangeEventForAnyItemSel(boolean flag) {
		_bSelChangeForAnySelection = flag;
	}

	public boolean isEnabledSelChangeEventForAnyItemSel() {
		return _bSelChangeForAnySelection;
	}

	public void putLabel(String lb) {
		this.putLabel(lb, null);
	}

	public void putLabel(String lb, Object id) {
		this.putLabel(lb, id, null);
	}

	/**
	 * Função utilizada para inserir um valor no components spinnerAfv.
	 * 
	 * @param lb
	 *            value a ser exibido na lista
	 * @param id
	 *            da linha selecionada
	 * @param textColor
	 *            coluna contendo hexadecimal da cor do texto
	 */
	public void putLabel(String lb, Object id, String textColor) {
		if (this._selMgr != null) {
			this._selMgr.putLabel(lb, id, textColor);
			// Runs only for the first item added: multi choice clears the text, single choice
			// selects the item through setSel.
			if (isMultChoice() && getCount() == 1)
				this.setText("");
			else if (getCount() == 1)
				this.setSel(0);
		}
	}

	public void setShowSelOnSelChanged(boolean flag) {
		this._bShowSelectionInToast = flag;
	}

	public boolean isShowSelOnSelChanged() {
		return this._bShowSelectionInToast;
	}

	public void setEnabledSearch(boolean flag) {
		this._bEnabledSearch = flag;
	}

	public boolean isEnabledSearch() {
		return this._bEnabledSearch;
	}

	public void removeAll() {
		this._selMgr.removeAll();
		this.setText("");
	}

	public Object[] getIds() {
		return this._selMgr != null ? this._selMgr.getIds() : null;
	}

	public boolean isItemSel(int item) {
		try {
			if (getCount() == 0)
				return false;

			// An empty check array reads as unselected; an index past its end is caught and
			// logged.
			return this._selMgr.getSels().length > 0 ? this._selMgr.getSels()[item] : false;
		} catch (Exception ex) {
			Sys.addLog(ex);
		}
		return false;
	}

	/**
	 * Multi mode sends the boxed selected indexes and the labels to the confirm listener; single
	 * mode sends just the index, which may be -1.
	 */
	private void callConfirmSelChoiceEvent(int index) {
		if (isMultChoice()) {
			if (_onMultiChoiceConfirmSel != null)
				_onMultiChoiceConfirmSel.onConfirm(this, this.getSels(), _selMgr.getSelLabel());
		} else {
			if (_onSingleChoiceSelChanged != null)
				_onSingleChoiceSelChanged.onSelChanged(this, index);
		}
	}

	public void setDefaultText(String textDefault) {
		this._strDefaultText = textDefault;
	}

	private String getDefaultText() {
		return this._strDefaultText;
	}

	private void updateView() {
		String textLabel = null;
		String textColor = null;
		// Multi mode shows the first label plus a suffix when there are more, so A, B and C give
		// "A, ..."; the text color stays the default.
		if (isMultChoice()) {
			final String[] lbs = _selMgr.getSelLabel();
			if (lbs != null && lbs.length > 0)
				textLabel = lbs[0] + (lbs.length > 1 ? ", ..." : "");
		} else {
			if (_selMgr.getSelLabel() != null && _selMgr.getSelLabel().length > 0) {
				textLabel = _selMgr.getSelCount() == 0 ? null : _selMgr.getSelLabel()[0];
			}
			// Color strings go to Color.parseColor, which throws IllegalArgumentException on text
			// it cannot parse.
			if (_selMgr.getSelTextColor() != null && _selMgr.getSelTextColor().length > 0) {
				textColor = _selMgr.getSelCount() == 0 ? null : _selMgr.getSelTextColor()[0];
			}
		}
		// Atribui na label a cor; senão tiver, atribui o padrão
		this.setTextColor(StringUtils.isNotBlank(textColor) ? Color.parseColor(textColor) : _iDefaultColorText);
		// A blank label falls back to the default text.
		this.setText(StringUtils.isNotBlank(textLabel) ? textLabel : this.getDefaultText());
		this.showToastText();
	}

	private void showToastText() {
		final String str = this.getText().toString();
		// The default text counts as non-empty, so with the flag on, clearing the selection also
		// shows a toast.
		if (this.isShown() && _bShowSelectionInToast && !str.equals("")) {
			final Toast t = Toast.makeText(getContext(), str, Toast.LENGTH_SHORT);
			t.show();
		}
	}

	public static interface OnSingleChoiceSelChanged {
		public abstract void onSelChanged(AfvSpinner ctrl, int index);
	}

	/**
	 * Subclasses implement the Integer[] form; the package-private int[] form boxes the indexes
	 * and forwards them, keeping null as null.
	 */
	public static abstract class OnMultiChoiceConfirmSel {
		public abstract void onConfirm(AfvSpinner ctrl, Integer[] sels, String[] selLabel);

		void onConfirm(AfvSpinner ctrl, int[] sels, String[] selLabel) {
			Integer[] iSels = sels == null ? null : new Integer[sels.length];
			if (iSels != null)
				for (int i = 0; i < iSels.length; i++)
					iSels[i] = sels[i];
			this.onConfirm(ctrl, iSels, selLabel);
		}
	}

	/**
	 * Replaces any earlier listener despite the add prefix; only one is kept.
	 */
	public void addAfvSpinnerClickListener(AfvSpinnerClickListener afvSpinnerClickListener) {
		this._afvSpinnerClickListener = afvSpinnerClickListener;
	}

	public interface AfvSpinnerClickListener {
		/**
		 * Executa antes de abrir o {@link AfvSpinner}. Quando retornar
		 * <code>false</code>, a tela de seleção não será exibida.
		 */
		public boolean onPreClick(AfvSpinner ctrl);
	}
}

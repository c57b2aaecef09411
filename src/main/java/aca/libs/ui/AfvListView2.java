/*
 * Shows cursor rows in a ListView under a header row of column titles, both inside a
 * HorizontalScrollView so wide rows scroll sideways together with the header. createHeader must
 * run before setCursor, because it clears everything including the adapter, and setCursor refuses
 * to run without columns. Row drawing and click callbacks go through AfvLv2Adapter, which receives
 * this view. Selection is tracked both in the ListView's checked state and in _selection plus
 * _lastSelection, which the click handlers, check methods and saved instance state keep in step.
 */
package aca.libs.ui;

import aca.libs.adapters.AfvLv2Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ListView with a horizontal scrollbar on the bottom and a fixed linear layout on the top.<br>
 * Data comes from a cursor; the columns are described by a list of AfvLv2Column.<br>
 * Can set the ChoiceMode to single choice and multiple choice.
 */
public class AfvListView2 extends HorizontalScrollView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	/**
	 * Header row, filled by createHeader with one TextView per column.
	 */
	private LinearLayout _headerLayout;
	private ListView _listView;
	/**
	 * Column definitions in display order; getColumn hands out clones so callers cannot change
	 * them.
	 */
	private List<AfvLv2Column> _columnsInfo;
	/**
	 * Maps position to checked flag. toggleSelection writes it only in multiple-choice mode, while
	 * setItemChecked and restore write it in any mode. Entries set to false may stay, so read it
	 * through getSelectedItemsPositions.
	 */
	private Map<Integer, Boolean> _selection; //Used on a multiple selection operation
	/**
	 * Last clicked or set position, -1 for none.
	 */
	private int _lastSelection = -1;

	/**
	 * Creates a new AfvListView2.
	 */
	public AfvListView2(Context context) {
		super(context);
		init();
	}

	/**
	 * Creates a new AfvListView2.
	 */
	public AfvListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Creates a new AfvListView2.
	 */
	public AfvListView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Defines the values to be listed using a database cursor.<br>
	 * Use columns info to format each database column.<br>
	 * With createHeader you can configure the header.
	 */
	public void setCursor(Cursor cursor, AfvLv2Adapter.AfvLv2NotifyListener notifyListener){
		// Throws if createHeader has not supplied columns yet.
		assertColumnsExists();
		_listView.setAdapter(new AfvLv2Adapter(getContext(), this, cursor, AfvLv2Adapter.FLAG_NONE, notifyListener));
	}

	/**
	 * Same as setCursor, but the adapter manages the cursor window.
	 */
	public void setCursorWithManagedWindow(Cursor cursor, AfvLv2Adapter.AfvLv2NotifyListener notifyListener){
		assertColumnsExists();
		// Differs from setCursor only in the flag passed to the adapter.
		_listView.setAdapter(new AfvLv2Adapter(getContext(), this, cursor, AfvLv2Adapter.FLAG_MANAGED_CUSOR_WINDOW, notifyListener));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AfvLv2Adapter adp = (AfvLv2Adapter) _listView.getAdapter();
		// The pre-click callback runs before the selection changes and the click callback runs
		// after, so each sees the state on its side of the toggle.
		adp.callOnItemPreClick();
		toggleSelection(position);
		adp.callOnItemClick((LinearLayout) view, position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		toggleSelection(position);
		// A long press always leaves the row checked, in the ListView and in _selection.
		if (getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) _selection.put(position, true);
		_listView.setItemChecked(position, true);
		AfvLv2Adapter adp = (AfvLv2Adapter) _listView.getAdapter();
		adp.callOnItemLongClick((LinearLayout) view, position);
		// Returning true consumes the long press, so ListView does not also fire onItemClick for
		// it.
		return true;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
        // Only bundles made by onSaveInstanceState are unpacked; any other state goes to the
        // superclass unchanged.
        if (state instanceof Bundle) {
            final Bundle bundleState = (Bundle) state;
    		// Restore HorizontalScrollView state
            super.onRestoreInstanceState(bundleState.getParcelable("HSV"));
            // Restore selected positions
            onRestoreSelectedItems(bundleState);
    		// Restore ListView state
            _listView.onRestoreInstanceState(bundleState.getParcelable("LV"));
            // Scroll to the saved position
            post(new Runnable() {
            	public void run() {
            		// Posted so the saved horizontal offset is applied later, once the restored
            		// content has been laid out.
            		smoothScrollTo(bundleState.getInt("HSV.SCROLLX"), 0);
            	}
            });

        } else {
            super.onRestoreInstanceState(state);
        }
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle result = new Bundle();
		// Keys: HSV and LV hold the two views' own states, HSV.SCROLLX the horizontal offset, and
		// LASTSEL plus SELECTION the selection.
		result.putParcelable("HSV", super.onSaveInstanceState());
		result.putInt("HSV.SCROLLX", getScrollX());
		result.putParcelable("LV", _listView.onSaveInstanceState());
		onSaveSelectedItems(result);
		return result;
	}

	public void createHeader(List<AfvLv2Column> header){
		// Starts from scratch, which also drops the adapter and selection, so set the cursor again
		// afterwards.
		removeAll();
		_columnsInfo.addAll(header);
		boolean hideHeader = true;
		if (_columnsInfo.size() > 0){
			AfvLv2Column last = _columnsInfo.get(_columnsInfo.size() - 1);
			for (AfvLv2Column col : _columnsInfo) {
				// Every column except the last uses its own width; the last one fills the
				// remaining width.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(col != last ? col.width : LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				TextView tv = new TextView(getContext(), null, col.style);
				tv.setText(col.text);
				tv.setGravity(parseAlign(col.align));
				_headerLayout.addView(tv, lp);
				// The header stays visible only if at least one column has a title; when all
				// titles are empty, it is set to GONE.
				if (col.text.length() > 0) hideHeader = false;
			}
		}
		if (hideHeader) _headerLayout.setVisibility(View.GONE);
	}

	public void removeAll(){
		_listView.setAdapter(null);
		_headerLayout.removeAllViews();
		_columnsInfo.clear();
		_selection.clear();
		_lastSelection = -1;
	}

	public AfvLv2Column getColumn(int column){
		// Cloned so that changes made by the caller don't alter the stored column.
		return _columnsInfo.get(column).clone();
	}

	public int getColumnCount(){
		return _columnsInfo.size();
	}

	public int getSelectedItemPosition(){
		return _lastSelection;
	}

	/**
	 * Returns only entries marked true, in HashMap iteration order, which is not sorted.
	 */
	public List<Integer> getSelectedItemsPositions(){
		List<Integer> positions = new ArrayList<Integer>();
		for (Map.Entry<Integer, Boolean> item : _selection.entrySet()) {
			if (item.getValue()){
				positions.add(item.getKey());
			}
		}
		return positions;
	}

	public void setSelectedItem(int position){
		// A non-negative position is checked and recorded, while -1 clears the ListView's checked
		// rows. In every case the list moves to that position and it becomes the last selection.
		if (position > -1) setItemChecked(position, true);
		else _listView.clearChoices();
		_listView.setSelection(position);
		_lastSelection = position;
	}

	public int getCount(){
		return _listView.getCount();
	}

	public void setItemChecked(int position, boolean value){
		_listView.setItemChecked(position, value);
		_selection.put(position, value);
	}

	public void uncheckAll(){
		checkAll(false);
	}

	public void checkAll(){
		checkAll(true);
	}

	public void checkAll(boolean value){
		// Acts only in multiple-choice mode. Checking records every row, and unchecking clears the
		// map at the end; both reset _lastSelection to -1.
		if (getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
			for (int i = 0, count = getCount(); i < count; i++) {
				_listView.setItemChecked(i, value);
				if (value) _selection.put(i, value);
			}
			_lastSelection = -1;
			if (!value) _selection.clear();
		}
	}

	/**
	 * Valid values: ListView.CHOICE_MODE_* (NONE, MULTIPLE or SINGLE)
	 */
	public void setChoiceMode(int choiceMode){
		int oldMode = getChoiceMode();
		_listView.setChoiceMode(choiceMode);
		// Staying in multiple mode unchecks everything. Coming from another mode, the last
		// selection is carried into _selection, so a single-mode selection at 4 becomes {4: true}
		// after switching to multiple.
		if (oldMode == ListView.CHOICE_MODE_MULTIPLE){
			if (choiceMode == ListView.CHOICE_MODE_MULTIPLE){
				uncheckAll();
			}
		}else if (_lastSelection != -1)
			_selection.put(_lastSelection, true);
	}

	public int getChoiceMode(){
		return _listView.getChoiceMode();
	}

	public void invalidateViews(){
		invalidateViews(-1);
	}

	public void invalidateViewWithRequery(){
		AfvLv2Adapter adp = (AfvLv2Adapter) _listView.getAdapter();
		if (adp != null) {
			Cursor c = adp.getCursor();
			// After a successful requery, the cursor is moved back to the last selected row; -1
			// places it before the first row.
			if (c != null && c.requery())
				c.moveToPosition(getSelectedItemPosition());
		}
	}

	public void invalidateViews(int position){
		AfvLv2Adapter adp = (AfvLv2Adapter) _listView.getAdapter();
		if (adp != null) {
			// -1 refreshes the whole list; any other position asks the adapter's drawLine to
			// handle just that row.
			if (position == -1) adp.notifyDataSetChanged();
			else adp.drawLine(position);
		}
	}

	public Cursor getCursor(){
		AfvLv2Adapter adp = (AfvLv2Adapter) _listView.getAdapter();
		if (adp != null) {
			return adp.getCursor();
		}
		return null;
	}
	
	public void setFilter(CharSequence constraint){
		AfvLv2Adapter adp = (AfvLv2Adapter) _listView.getAdapter();
		if (adp != null) {
			Filter filter = adp.getFilter();
			// Filter.filter runs asynchronously, so the results appear after this returns.
			if (filter != null) filter.filter(constraint);
		}
	}

	private void onSaveSelectedItems(Bundle bundle) {
		bundle.putInt("LASTSEL", _lastSelection);
		List<Integer> selectedItems = getSelectedItemsPositions();
		// The positions are copied into an int array because Bundle stores int[] directly.
		int[] intArray = new int[selectedItems.size()];
		for (int i = 0; i < intArray.length; i++) {
			intArray[i] = selectedItems.get(i);
		}
		bundle.putIntArray("SELECTION", intArray);
	}

	private void onRestoreSelectedItems(Bundle bundle) {
		_lastSelection = bundle.getInt("LASTSEL");
		int[] intArray = bundle.getIntArray("SELECTION");
		// Restored positions are added to the existing map, all marked as checked.
		for (int i = 0; i < intArray.length; i++) {
			_selection.put(intArray[i], true);
		}
	}

	private void toggleSelection(int position){
		_lastSelection = position;
		if (_listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
			// Absent or false becomes true, and true becomes false, so clicking row 2 twice gives
			// {2: true} and then {2: false}.
			_selection.put(position, _selection.containsKey(position) ? _selection.get(position) ? false : true : true);
		}
	}

	private int parseAlign(AfvLv2Column.Align align){
		switch (align) {
			case LEFT:
				return Gravity.LEFT;
			case CENTER:
				return Gravity.CENTER_HORIZONTAL;
			case RIGHT:
				return Gravity.RIGHT;
			// Any value not listed above gets no gravity.
			default : return Gravity.NO_GRAVITY;
		}
	}

	@SuppressLint("UseSparseArrays")
	private void init() {
		// Keeps state saving on for this view; the framework still saves only views that have an
		// id.
		this.setSaveEnabled(true);

		LinearLayout pai = criarLayoutPai();
		LinearLayout cabecalho = criarCabecalho();
		ListView lista = criarLista();

		//Adiciona cabecalho e lista
		pai.addView(cabecalho);
		pai.addView(lista);

		this.addView(pai);
		// Makes the content at least as wide as the scroll view, so a narrow table still spans the
		// full width.
		this.setFillViewport(true);

		_headerLayout = cabecalho;
		_listView = lista;
		
		//Inicialização do array de colunas
		_columnsInfo = new ArrayList<AfvLv2Column>();

		// Setup ListView
		_listView.setSelector(new ColorDrawable(0));
		// Single choice is the starting mode; setChoiceMode changes it and keeps _selection in
		// step.
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_listView.setDividerHeight(0);
		_listView.setOnItemClickListener(this);
		_listView.setOnItemLongClickListener(this);
		_lastSelection = -1;
		_selection = new HashMap<Integer, Boolean>();
	}

	//Cria Linear Layout Pai
	private LinearLayout criarLayoutPai() {
		LinearLayout.LayoutParams lpPai = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		LinearLayout pai = new LinearLayout(getContext());
		pai.setLayoutParams(lpPai);
		pai.setOrientation(LinearLayout.VERTICAL);	
		return pai;
	}

	//Cria o CABEÇALHO da lista
	private LinearLayout criarCabecalho() {
		LinearLayout.LayoutParams lpCab = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		LinearLayout cab = new LinearLayout(getContext());
		cab.setLayoutParams(lpCab);
		cab.setOrientation(LinearLayout.HORIZONTAL);
		return cab;
	}

	//Cria a ListView
	private ListView criarLista() {
		LinearLayout.LayoutParams lpLista = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		ListView lista = new ListView(getContext());
		lista.setLayoutParams(lpLista);
		return lista;
	}

	private void assertColumnsExists(){
		// Guards setCursor and setCursorWithManagedWindow, which need createHeader to have run
		// first.
		if (_columnsInfo.size() == 0){
			throw new RuntimeException("Sem informações de colunas.");
		}
	}
}

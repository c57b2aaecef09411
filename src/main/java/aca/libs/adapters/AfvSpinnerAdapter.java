/*
 * Shows Sel items in a spinner as checkable text rows, where each row takes its label and checked
 * state from its Sel and its colour from the Sel's own colour string when isTextColor is true, or
 * black otherwise.
 */
package aca.libs.adapters;

import aca.libs.AfvSelMgr.Sel;
import aca.libs.Sys;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

public class AfvSpinnerAdapter extends ArrayAdapter<Sel> {

	private int _iDefaultTextColor = Sys.getColor(android.R.color.black);

	public AfvSpinnerAdapter(Context context, Sel[] mfiles) {
		super(context, 17367058, mfiles);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = super.getView(position, convertView, parent);

		CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);

		Sel sel = this.getItem(position);
		textView.setText(sel.getLabel());
		textView.setChecked(sel.getSel());
		// The colour string is parsed with Color.parseColor, which throws IllegalArgumentException
		// for text it cannot read.
		textView.setTextColor(sel.isTextColor() ? Color.parseColor(sel.getTextColor()) : _iDefaultTextColor);

		return textView;

	}

}

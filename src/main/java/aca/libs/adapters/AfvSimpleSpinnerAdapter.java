package aca.libs.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner adapter over a list of titles (the ActionBar's list navigation).
 */
public class AfvSimpleSpinnerAdapter extends ArrayAdapter<String> {

	public AfvSimpleSpinnerAdapter(Context context, ArrayList<String> titles) {
		super(context, android.R.layout.simple_spinner_item, titles);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}

package aca.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView of the pager gallery; its cells are sized from its measured size, so a size change
 * rebuilds them.
 */
public class AfvGridView extends GridView {

	public AfvGridView(Context context) {
		super(context);
	}

	public AfvGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AfvGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		invalidateViews();
	}
}

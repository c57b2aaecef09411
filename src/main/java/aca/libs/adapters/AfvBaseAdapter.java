package aca.libs.adapters;

import android.database.Cursor;
import android.widget.BaseAdapter;

/**
 * Base of the cursor-backed adapters: one row per cursor row; a null or closed cursor has none.
 */
public abstract class AfvBaseAdapter extends BaseAdapter
{
	protected Cursor _cr;

	public AfvBaseAdapter(Cursor cr)
	{
		_cr = cr;
	}

	@Override
	public int getCount()
	{
		try
		{
			return (_cr == null || _cr.isClosed()) ? 0 : _cr.getCount();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** The cursor moved to the row, or null when there is no such row. */
	@Override
	public Object getItem(int position)
	{
		return (getCount() > position && _cr.moveToPosition(position)) ? _cr : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}

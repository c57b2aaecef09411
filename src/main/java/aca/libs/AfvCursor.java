/*
 * Wraps an Android Cursor and forwards the Cursor interface calls to it, while adding lookups by
 * column name and getters that return 0, an empty string or an empty byte array in place of a
 * database NULL. The money and percent getters first check whether the column holds a number, then
 * pass its double value to Util for formatting, and otherwise fall back to the plain string. The
 * type checks ask SQLiteCursor directly when the wrapped cursor is one, or is an AfvCursor that
 * directly holds one. For MergeCursor and MatrixCursor they use a regex test or a fixed answer,
 * and any other cursor type throws. After close() the wrapped reference is dropped.
 */
package aca.libs;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AfvCursor implements Cursor
{

	// ////////////////////// Regular Expression /////////////////////

	private static final Pattern compiledPattern = Pattern.compile("\\G\\d+\\.?\\d*");
	/**
	 * One Matcher instance is reused for every check; each use first calls reset with the new
	 * text.
	 */
	private static final Matcher isANumber = compiledPattern.matcher("");

	/**
	 * Wrapped cursor that every call goes to; it is null once close() has run.
	 */
	private Cursor _cr;

	public AfvCursor(Cursor cr)
	{
		this._cr = cr;
	}

	public Cursor getCursor()
	{
		return this._cr;
	}

	// ////////////////////////////////////////////////////////////
	// Métodos acessores utilizando o nome da coluna
	// ////////////////////////////////////////////////////////////

	public String getString(String colName)
	{
		// Each name-based overload resolves the name with getColumnIndex, which gives -1 for an
		// unknown column, and passes that index on unchanged to the index-based method.
		return getString(getColumnIndex(colName));
	}

	public String getStringMoney(String colName)
	{
		// Uses the index overload, which formats with a scale of 2.
		return getStringMoney(getColumnIndex(colName));
	}

	public String getStringPercent(String colName)
	{
		return getStringPercent(getColumnIndex(colName));
	}

	public int getInt(String colName)
	{
		return getInt(getColumnIndex(colName));
	}

	public float getFloat(String colName)
	{
		return getFloat(getColumnIndex(colName));
	}

	public double getDouble(String colName)
	{
		return getDouble(getColumnIndex(colName));
	}

	public long getLong(String colName)
	{
		return getLong(getColumnIndex(colName));
	}

	public short getShort(String colName)
	{
		return getShort(getColumnIndex(colName));
	}

	public byte[] getBlob(String colName)
	{
		return getBlob(getColumnIndex(colName));
	}

	public boolean isNull(String colName)
	{
		return isNull(getColumnIndex(colName));
	}

	// ////////////////////////////////////////////////////////////
	// Métodos da classe Cursor
	// ////////////////////////////////////////////////////////////

	@Override
	public void close()
	{
		if (this._cr != null)
		{
			this._cr.close();
			// Dropping the reference makes a second close() a no-op; isClosed() and getCount()
			// still answer, any other call after close() fails on the null field.
			this._cr = null;
		}
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer)
	{
		this._cr.copyStringToBuffer(columnIndex, buffer);
	}

	@Override
	public void deactivate()
	{
		this._cr.deactivate();
	}

	@Override
	public int getColumnCount()
	{
		return this._cr.getColumnCount();
	}

	@Override
	public int getColumnIndex(String columnName)
	{
		return this._cr.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException
	{
		return this._cr.getColumnIndexOrThrow(columnName);
	}

	@Override
	public String getColumnName(int columnIndex)
	{
		return this._cr.getColumnName(columnIndex);
	}

	@Override
	public String[] getColumnNames()
	{
		return this._cr.getColumnNames();
	}

	@Override
	public int getCount()
	{
		// After close() this reports 0 rows instead of failing on the null field.
		return (this._cr != null) ? this._cr.getCount() : 0;
	}

	@Override
	public Bundle getExtras()
	{
		return this._cr.getExtras();
	}

	@Override
	public float getFloat(int columnIndex)
	{
		// A NULL column reads as 0, the same as a stored 0; call isNull when the two must be told
		// apart.
		return (!this._cr.isNull(columnIndex)) ? this._cr.getFloat(columnIndex) : 0;
	}

	@Override
	public int getInt(int columnIndex)
	{
		return (!this._cr.isNull(columnIndex)) ? this._cr.getInt(columnIndex) : 0;
	}

	@Override
	public long getLong(int columnIndex)
	{
		return (!this._cr.isNull(columnIndex)) ? this._cr.getLong(columnIndex) : 0;
	}

	@Override
	public byte[] getBlob(int columnIndex)
	{
		// A NULL blob gives a fresh zero-length array, never null.
		return (!this._cr.isNull(columnIndex)) ? this._cr.getBlob(columnIndex) : new byte[0];
	}

	@Override
	public double getDouble(int columnIndex)
	{
		return (!this._cr.isNull(columnIndex)) ? this._cr.getDouble(columnIndex) : 0;
	}

	@Override
	public short getShort(int columnIndex)
	{
		return (!this._cr.isNull(columnIndex)) ? this._cr.getShort(columnIndex) : 0;
	}

	@Override
	public String getString(int columnIndex)
	{
		// A NULL text column gives "" rather than null.
		return (!this._cr.isNull(columnIndex)) ? this._cr.getString(columnIndex) : "";
	}

	@Override
	public int getPosition()
	{
		return this._cr.getPosition();
	}

	@Override
	public boolean getWantsAllOnMoveCalls()
	{
		return this._cr.getWantsAllOnMoveCalls();
	}

	@Override
	public void setExtras(Bundle extras)
	{
		// Below API 23 the extras are silently ignored.
		if (Build.VERSION.SDK_INT >= 23)
		{
			this._cr.setExtras(extras);
		}
	}

	@Override
	public boolean isAfterLast()
	{
		return this._cr.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst()
	{
		return this._cr.isBeforeFirst();
	}

	@Override
	public boolean isClosed()
	{
		// A wrapper whose cursor was dropped by close() counts as closed.
		return (this._cr == null) || this._cr.isClosed();
	}

	@Override
	public boolean isFirst()
	{
		return this._cr.isFirst();
	}

	@Override
	public boolean isLast()
	{
		return this._cr.isLast();
	}

	@Override
	public boolean isNull(int columnIndex)
	{
		return this._cr.isNull(columnIndex);
	}

	@Override
	public boolean move(int offset)
	{
		return this._cr.move(offset);
	}

	@Override
	public boolean moveToFirst()
	{
		return this._cr.moveToFirst();
	}

	@Override
	public boolean moveToLast()
	{
		return this._cr.moveToLast();
	}

	@Override
	public boolean moveToNext()
	{
		return this._cr.moveToNext();
	}

	@Override
	public boolean moveToPosition(int position)
	{
		return this._cr.moveToPosition(position);
	}

	@Override
	public boolean moveToPrevious()
	{
		return this._cr.moveToPrevious();
	}

	@Override
	public void registerContentObserver(ContentObserver observer)
	{
		this._cr.registerContentObserver(observer);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		this._cr.registerDataSetObserver(observer);
	}

	@Override
	public boolean requery()
	{
		return this._cr.requery();
	}

	@Override
	public Bundle respond(Bundle extras)
	{
		return this._cr.respond(extras);
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri)
	{
		this._cr.setNotificationUri(cr, uri);
	}

	@Override
	public Uri getNotificationUri()
	{
		// Below API 19 no notification URI is reported.
		if (Build.VERSION.SDK_INT >= 19)
		{
			return this._cr.getNotificationUri();
		}
		else
		{
			return null;
		}
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer)
	{
		this._cr.unregisterContentObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		this._cr.unregisterDataSetObserver(observer);
	}
	
	// ////////////////////////////////////////////////////////////
	// Métodos da classe AfvCursor
	// ////////////////////////////////////////////////////////////
	
	public String getStringMoney(int columnIndex)
	{
		// Defaults to two decimal places.
		return getStringMoney(columnIndex, 2);
	}
	
	public String getStringPercent(int columnIndex)
	{
		return getStringPercent(columnIndex, 2);
	}

	public String getStringMoney(int columnIndex, int scale)
	{
		// A column counts as numeric if it is either float or long. For example, a SQLite REAL
		// value of 10.5 goes to Util.numberToMoney(10.5, scale), while a TEXT value comes back as
		// its raw string. A NULL in a MatrixCursor fails the numeric test, so getString returns
		// "".
		return (isFloat(columnIndex) || isLong(columnIndex)) ? Util.numberToMoney(getDouble(columnIndex), scale) : getString(columnIndex);
	}

	public String getStringPercent(int columnIndex, int scale)
	{
		return (isFloat(columnIndex) || isLong(columnIndex)) ? Util.numberToPercent(getDouble(columnIndex), scale) : getString(columnIndex);
	}

	public boolean isLong(String colName)
	{
		return isLong(getColumnIndex(colName));
	}

	public boolean isFloat(String colName)
	{
		return isFloat(getColumnIndex(colName));
	}

	public boolean isString(String colName)
	{
		return isString(getColumnIndex(colName));
	}

	public boolean isBlob(String colName)
	{
		return isBlob(getColumnIndex(colName));
	}

	public boolean isLong(int columnIndex)
	{
		// SQLite storage type decides the answer, and only one level of AfvCursor nesting is
		// unwrapped to find it. For MergeCursor and MatrixCursor the column's text is matched
		// against the number pattern, so "3.5" also counts as long there; "42" gives true and NULL
		// gives false.
		if ((this._cr instanceof SQLiteCursor) || (this._cr instanceof AfvCursor && ((AfvCursor) this._cr).getCursor() instanceof SQLiteCursor))
		{
			return (this._cr instanceof SQLiteCursor) ? ((SQLiteCursor) this._cr).isLong(columnIndex) : ((SQLiteCursor) ((AfvCursor) this._cr).getCursor()).isLong(columnIndex);
		}
		else if ((this._cr instanceof MergeCursor) || (this._cr instanceof MatrixCursor))
		{
			return (!this._cr.isNull(columnIndex)) ? isANumber.reset(this._cr.getString(columnIndex)).matches() : false;
		}
		else
		{
			// Any other cursor type, including a doubly nested AfvCursor, ends here.
			throw new RuntimeException("Operação somente suportada por instancias do tipo SQLiteCursor ou AfvCursor.");
		}

	}

	public boolean isFloat(int columnIndex)
	{

		if ((this._cr instanceof SQLiteCursor) || (this._cr instanceof AfvCursor && ((AfvCursor) this._cr).getCursor() instanceof SQLiteCursor))
		{
			// Same rule as isLong, so for MergeCursor and MatrixCursor isLong and isFloat always
			// agree.
			return (this._cr instanceof SQLiteCursor) ? ((SQLiteCursor) this._cr).isFloat(columnIndex) : ((SQLiteCursor) ((AfvCursor) this._cr).getCursor()).isFloat(columnIndex);
		}
		else if ((this._cr instanceof MergeCursor) || (this._cr instanceof MatrixCursor))
		{
			return (!this._cr.isNull(columnIndex)) ? isANumber.reset(this._cr.getString(columnIndex)).matches() : false;
		}
		else
		{
			throw new RuntimeException("Operação somente suportada por instancias do tipo SQLiteCursor ou AfvCursor.");
		}
	}

	public boolean isString(int columnIndex)
	{
		if ((this._cr instanceof SQLiteCursor) || (this._cr instanceof AfvCursor && ((AfvCursor) this._cr).getCursor() instanceof SQLiteCursor))
		{
			return (this._cr instanceof SQLiteCursor) ? ((SQLiteCursor) this._cr).isString(columnIndex) : ((SQLiteCursor) ((AfvCursor) this._cr).getCursor()).isString(columnIndex);
		}
		else if ((this._cr instanceof MergeCursor) || (this._cr instanceof MatrixCursor))
		{
			// Every column of a MergeCursor or MatrixCursor is reported as text, whatever it
			// holds.
			return true;
		}
		else
		{
			throw new RuntimeException("Operação somente suportada por instancias do tipo SQLiteCursor ou AfvCursor.");
		}
	}

	public boolean isBlob(int columnIndex)
	{
		if ((this._cr instanceof SQLiteCursor) || (this._cr instanceof AfvCursor && ((AfvCursor) this._cr).getCursor() instanceof SQLiteCursor))
		{
			return (this._cr instanceof SQLiteCursor) ? ((SQLiteCursor) this._cr).isBlob(columnIndex) : ((SQLiteCursor) ((AfvCursor) this._cr).getCursor()).isBlob(columnIndex);
		}
		else if ((this._cr instanceof MergeCursor) || (this._cr instanceof MatrixCursor))
		{
			// As with isString, every column of a MergeCursor or MatrixCursor is reported as a
			// blob too, so both checks return true for the same column.
			return true;
		}
		else
		{
			throw new RuntimeException("Operação somente suportada por instancias do tipo SQLiteCursor ou AfvCursor.");
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public int getType(int columnIndex)
	{
		// Below Honeycomb every column reports FIELD_TYPE_NULL without any lookup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if ((this._cr instanceof SQLiteCursor) || (this._cr instanceof AfvCursor && ((AfvCursor) this._cr).getCursor() instanceof SQLiteCursor))
			{
				return (this._cr instanceof SQLiteCursor) ? ((SQLiteCursor) this._cr).getType(columnIndex) : ((SQLiteCursor) ((AfvCursor) this._cr).getCursor()).getType(columnIndex);
			}
			else
			{
				// Unlike the is* checks, MergeCursor and MatrixCursor have no fallback here and
				// throw.
				throw new RuntimeException("Operação somente suportada por instancias do tipo SQLiteCursor ou AfvCursor.");
			}
		}
		else
		{
			return Cursor.FIELD_TYPE_NULL;
		}
	}
}

/*
 * Keeps an ordered list of labelled items, each with an optional id and text color, and tracks
 * which are selected in single-choice or multi-choice mode. Items live in _mapSel under keys
 * 0..n-1 in insertion order, and the selected ones are mirrored in _mapSelSels, which maps each
 * selected Sel to its key. putLabel and fillList append items, and setSel and checkAll change the
 * selection while keeping both maps in step. The getSel* readers turn the selected keys back into
 * labels, ids or colors, and removeItem renumbers keys and rebuilds the selected map from the
 * items' own flags.
 */
package aca.libs;

import aca.libs.stringutils.StringUtils;

import android.database.Cursor;

import java.util.Arrays;
import java.util.HashMap;

public class AfvSelMgr
{
	/**
	 * Mode values accepted by setType; the no-argument constructor uses SINGLESEL.
	 */
	public static final int SINGLESEL = 1;
	public static final int MULTISEL = 0;
	
	/**
	 * All items, keyed by position. putLabel and removeItem keep the keys contiguous from 0, and
	 * the index loops in getSels, getLabels, getIds and getItemsSel rely on that.
	 */
	private HashMap<Integer, Sel> _mapSel;
	/**
	 * Selected items mapped to their position. Sel does not override equals or hashCode, so keys
	 * compare by identity and two items with equal labels stay distinct.
	 */
	private HashMap<Sel, Integer> _mapSelSels;	
	private int _iType;

	public AfvSelMgr()
	{ 
		this(AfvSelMgr.SINGLESEL);
	}	
	
	/**
	 * One entry holds a display label, a selection flag, an arbitrary id and an optional text
	 * color. The setters are package-private, so selection changes go through AfvSelMgr and its
	 * two maps stay consistent.
	 */
	public static class Sel
	{	
		private String _strLabel;
		private Boolean _bSel;
		private Object _objId;
		private String _strTextColor;
		
		
		public Sel(final String lb,final Object id)
		{
			this(lb, id, null, false);
		}
		
		public Sel(final String lb,final Object id,final String textColor,final Boolean sel)
		{
			_strLabel = lb;
			_objId = id;
			_strTextColor = textColor;
			_bSel = sel;
		}
		
		
		public String getLabel() {  return _strLabel; }
		public Boolean getSel() {  return _bSel; }	
		public Object getId() {  return _objId; }
		public String getTextColor() {  return this._strTextColor; }
		/**
		 * True only when a color string with non-blank content was given; null or whitespace
		 * counts as no color.
		 */
		public boolean isTextColor() {  return StringUtils.isNotBlank(this._strTextColor); }
		void setLabel(final String label) {  this._strLabel = label; }
		void setId(final Object obj) {  this._objId = obj; }
		void setSel(final Boolean flag) {  this._bSel = flag; }
		void setTextColor(final String textColor) { this._strTextColor = textColor; }
		@Override public String toString() { return _strLabel; }
	}

	/**
	 * Starts with two empty maps via removeAll, then stores the mode.
	 */
	public AfvSelMgr(final int Type)
	{
		removeAll();
		_iType = Type;
	}	

	public void putLabel(final String lb,final Object id, final Boolean sel)
	{
		this.putLabel(lb, id, null, sel);
	}
	
	/**
	 * Appends at key size(), so the first item gets key 0. When sel is true the new item goes
	 * through setSel, which in single mode drops any earlier choice: adding "a" selected and then
	 * "b" selected leaves only "b", and getSel returns {1}.
	 */
	public void putLabel(final String lb,final Object id, final String textColor, final Boolean sel)
	{
		if (_mapSel != null)
		{			
			_mapSel.put(_mapSel.size(), new Sel(lb, id, textColor, sel));
			if (sel) setSel(_mapSel.size() - 1);			
		}	
	}
	
	public void putLabel(final String lb,final Object id)
	{
		this.putLabel(lb, id, false);
	}
	
	public void putLabel(final String lb,final Object id, final String textColor)
	{
		this.putLabel(lb, id, textColor, false);
	}
	
	public void putLabel(final String lb)
	{
		this.putLabel(lb,null);
	}

	public void setType(final int Type)
	{
		// Only the two mode constants are accepted; any other value throws RuntimeException and
		// leaves the current mode unchanged.
		if (((Type != SINGLESEL) && (Type != MULTISEL)))
		{throw new RuntimeException("Tipo de seleção inválida.");}

		_iType = Type;
	}

	public int getType() {return _iType;}
	
	public boolean setSel(final int index) 
	{return setSel(index, true);}

	/**
	 * Returns whether the index exists (or -1 clears a single choice), not whether anything changed. In single mode every item is
	 * cleared before the target is set, so at most one stays selected.
	 */
	public boolean setSel(final int index,final boolean sel)
	{
		// -1 is a valid target only in single mode, where it means clear the choice.
		boolean bFind = ((_mapSel != null) && (_mapSel.containsKey(index) || index == -1 && _iType == AfvSelMgr.SINGLESEL));
		if (bFind)
		{
			Sel curSel = _mapSel.get(index);
			
			// For -1 there is no entry, so curSel is null; the loop clears every flag and the else
			// branch below replaces the selected map with an empty one, so getSel returns null
			// afterwards.
			if (curSel != null || index == -1 && _iType == AfvSelMgr.SINGLESEL)
			{

				// Unchecking an item leaves the single choice as it is.
				if (_iType == AfvSelMgr.SINGLESEL && (sel || curSel == null))
					for(Sel item : _mapSel.values())
						item.setSel(false);

				// Example in single mode with item 1 selected and setSel(2): the loop clears all
				// flags, item 2 is flagged, and the selected map is replaced, so getSel yields
				// {2}.
				if (curSel != null)
				{
					curSel.setSel(sel);

					// An item that is already recorded stays recorded when it is checked again; it
					// is removed only when it is unchecked.
					if ((_mapSelSels != null) && (_mapSelSels.containsKey(curSel)))
					{
						if (!sel) _mapSelSels.remove(curSel);
					}
					else{
						if (sel){
							// seleção simples: mantém apenas o item atual
							if (_iType == AfvSelMgr.SINGLESEL)
								_mapSelSels = new HashMap<AfvSelMgr.Sel, Integer>();
								
							if (_mapSelSels != null) _mapSelSels.put(curSel, index); }
					}				
				}else
					_mapSelSels = new HashMap<AfvSelMgr.Sel, Integer>();
			}
		}	
		return bFind;
	}


	/**
	 * Returns null when nothing is selected, never an empty array. Single mode returns the one
	 * recorded key. Multi mode returns all keys sorted ascending, so selecting 3 and then 0 yields
	 * {0, 3}.
	 */
	public final int[] getSel()
	{
		if ((_mapSelSels != null) && (_mapSelSels.size() > 0))
		{
			if (_iType == AfvSelMgr.SINGLESEL)
			{
				final int iRet[] = {_mapSelSels.values().iterator().next()};
				return iRet;
			}	
			else
			{				
				int i = 0;
				final int iRet[] = new int[_mapSelSels.size()];
				for(int item : _mapSelSels.values())
					iRet[i++] = item;
				Arrays.sort(iRet);
				return iRet;
			}
		}
		return null;
	}
	
	/**
	 * Labels of the selected items, in the same order as getSel; null when nothing is selected.
	 */
	public String[] getSelLabel()
	{
		int iSel[] = getSel();
		
		if (iSel != null)
		{
			String [] strLbs = new String[iSel.length];
			
			if (strLbs != null)
			{
				for (int i = 0; i < iSel.length; i++)
					strLbs[i] = _mapSel.get(iSel[i]).getLabel();
			}
			
			return strLbs;
		}
		
		return null;
	}
	
	/**
	 * Same lookup as getSelLabel, but for text colors, which are null for items added without one.
	 */
	public String[] getSelTextColor()
	{
		int iSel[] = getSel();
		
		if (iSel != null)
		{
			String [] strTextColors = new String[iSel.length];
			
			if (strTextColors != null)
			{
				for (int i = 0; i < iSel.length; i++)
					strTextColors[i] = _mapSel.get(iSel[i]).getTextColor();
			}
			
			return strTextColors;
		}
		
		return null;
	}	
	
	/**
	 * Same lookup for ids; items loaded by fillList carry String ids.
	 */
	public Object[] getSelId()
	{
		int iSel[] = getSel();

		if (iSel != null)
		{
			Object [] objIds = new Object[iSel.length];

			if (objIds != null)
			{
				for (int i = 0; i < iSel.length; i++)
					objIds[i] = _mapSel.get(iSel[i]).getId();
			}

			return objIds;
		}

		return null;
	}

	public void checkAll() {checkAll(true);}
	
	/**
	 * In single mode only unchecking works (it clears the choice), since checking all would leave
	 * only the last item selected.
	 */
	public void checkAll(final boolean check)
	{
		if (getType() == AfvSelMgr.SINGLESEL)
		{
			if (!check) setSel(-1);
			return;
		}
		
		// Multi mode: checks or unchecks every position in turn through setSel, so the selected
		// map stays in step with the flags.
		final int iMax = getCount();		
		for (int i = 0; i < iMax; i++)
			setSel(i, check);
	}
	
	/**
	 * Returns each item's flag by position, or null when the list is empty.
	 */
	public boolean[] getSels()
	{
		if ((_mapSel != null) && (_mapSel.size() > 0))
		{		
			boolean[] bSels = new boolean[_mapSel.size()];
			if (bSels != null)
			{
				for (int i = 0; i < _mapSel.size(); i++)
					bSels[i] = _mapSel.get(i).getSel();
			}
			
			return bSels;
		}
			
		return null;	
	}
	
	public String[] getLabels()
	{
		if ((_mapSel != null) && (_mapSel.size() > 0))
		{
			String[] strLabels = new String[_mapSel.size()];
			if (strLabels != null)
			{
				for (int i = 0; i < _mapSel.size(); i++)
					strLabels[i] = _mapSel.get(i).getLabel();
			}		
			return strLabels;					
		}
		
		return null;		
	}

	public Object[] getIds()
	{
		if ((_mapSel != null) && (_mapSel.size() > 0))
		{
			Object[] objIds = new Object[_mapSel.size()];
			if (objIds != null)
			{
				for (int i = 0; i < _mapSel.size(); i++)
					objIds[i] = _mapSel.get(i).getId();
			}
			return objIds;

		}

		return null;
	}

	public Sel[] getItemsSel()
	{
		if ((_mapSel != null) && (_mapSel.size() > 0))
		{
			Sel[] sels = new Sel[_mapSel.size()];
			if (sels != null)
			{
				for (int i = 0; i < _mapSel.size(); i++)
					sels[i] = _mapSel.get(i);
			}
			return sels;
		}
		return null;
	}

	/**
	 * Ends with both maps new and empty, never null; the mode is kept.
	 */
	public void removeAll()
	{
		if (_mapSel != null)
		{
			_mapSel.clear();
			_mapSel = null;
		}
		
		if (_mapSelSels != null)
		{
			_mapSelSels.clear();
			_mapSelSels = null;
		}					
		_mapSel = new HashMap<Integer, AfvSelMgr.Sel>();
		_mapSelSels = new HashMap<AfvSelMgr.Sel, Integer>();
	}
	
	/**
	 * Shifts later entries down one key so keys stay 0..n-1. Removing index 1 of 4 moves 2 to 1
	 * and 3 to 2, then drops key 3. The selected map is then rebuilt from the items' flags.
	 */
	public boolean removeItem(final int index)
	{
		if ((_mapSel != null) && (_mapSel.size() > 0))
		{	
			// Removing the last position needs no shifting.
			if (index == _mapSel.size() - 1)
				_mapSel.remove(index);
			else
			{
				// desloca os itens seguintes uma posição para trás
				for (int i = index; i < _mapSel.size()-1 ; i++)
					_mapSel.put(i, _mapSel.get(i + 1));
												
				_mapSel.remove(_mapSel.size()-1);				
			}
			// The selected map is rebuilt rather than patched because shifting changed the key of
			// every later item. Boolean.TRUE.equals treats a null flag as unselected.
			_mapSelSels = new HashMap<AfvSelMgr.Sel, Integer>();
			for (int i = 0; i < _mapSel.size(); i++)
				if (Boolean.TRUE.equals(_mapSel.get(i).getSel())) _mapSelSels.put(_mapSel.get(i), i);

			return true;
		}	
			
		return false;	
	}
	
	public int getCount()
	{return (_mapSel != null ? _mapSel.size() : 0);}
	
	/**
	 * Counts entries in the selected map; in single mode this is at most one.
	 */
	public int getSelCount()
	{
		return (_mapSelSels != null ? _mapSelSels.size() : 0);
	}
	
	public boolean fillList(final Cursor cr, final int labelCol, final boolean closeCursor)
	{return this.fillList(cr, labelCol, -1, closeCursor);}
	
	public boolean fillList(final Cursor cr, final int labelCol,final int idCol, final boolean closeCursor)
	{return this.fillList(cr, labelCol, idCol, -1, closeCursor);}
	
	/**
	 * Resolves column positions to names, with -1 meaning the column is not used, and delegates to
	 * the name-based overload.
	 */
	public boolean fillList(final Cursor cr, final int labelCol,final int idCol,final int colorCol, final boolean closeCursor)
	{
		if (cr != null)
		{
			String labelName = labelCol != -1 ? cr.getColumnName(labelCol) : null;
			String idName = idCol != -1 ? cr.getColumnName(idCol) : null;
			String colorName = colorCol != -1 ? cr.getColumnName(colorCol) : null;
			return this.fillList(cr, labelName, idName, colorName, closeCursor);
		}
		
		return false;
	}
	
	public boolean fillList(final Cursor cr,final String labelCol,final boolean closeCursor)
	{return this.fillList(cr, labelCol, null, closeCursor);}
	public boolean fillList(final Cursor cr,final String labelCol,final String idCol,final boolean closeCursor)
	{return this.fillList(cr, labelCol, idCol, null, closeCursor);}
	/**
	 * Clears the current items before reading, so an empty cursor still leaves an empty list. Each
	 * row is appended unselected with String values, and when labelCol is null every row gets a
	 * null label, id and color. Returns true only if at least one row was read, and closes the
	 * cursor in either case when closeCursor is set.
	 */
	public boolean fillList(final Cursor cr,final String labelCol,final String idCol, final String colorCol,final boolean closeCursor)
	{
		if (cr != null)
		{		
			removeAll();

			if (cr.moveToFirst())
			{
				do
				{
					String id = null;
					String lb = null;
					String cl = null;
					if (labelCol != null)
					{
						lb = cr.getString(cr.getColumnIndex(labelCol));
						if (idCol != null)
							id = cr.getString(cr.getColumnIndex(idCol));
						if (colorCol != null)
							cl = cr.getString(cr.getColumnIndex(colorCol));
					}
					putLabel(lb,id,cl);
				} while(cr.moveToNext());

				if (closeCursor) cr.close();			
				return true;			
			}
				
			if (closeCursor) cr.close();
		}
		return false;		
	}
	
	/**
	 * Linear search by equals over the ids in position order. Returns the first match, or -1 for a
	 * null id or no match; because fillList stores ids as Strings, a numeric id will not match
	 * them.
	 */
	public int getIndexById(final Object id)
	{
		if (id != null)
		{
			final Object[] objIds = getIds();
			if (objIds != null)
			{
				for (int i = 0; i < objIds.length; i++)
				{
					if (id.equals(objIds[i]))
						return i;
				}
			}
		}					
		
		return -1;
	}
	
	/**
	 * Same first-match search by label, case-sensitive; returns -1 when no label matches.
	 */
	public int getIndexByLabel(final String lb)
	{
		if (lb != null)
		{
			final String [] strLabels = getLabels();
			if (strLabels != null)
			{
				for (int i = 0; i < strLabels.length; i++)
				{
					if (lb.equals(strLabels[i]))
						return i;
				}
			}
		}					
		
		return -1;
	}
}

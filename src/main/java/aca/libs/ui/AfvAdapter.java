package aca.libs.ui;

import aca.libs.AfvCursor;
import aca.libs.Sys;
import aca.libs.adapters.AfvBaseAdapter;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Cursor-backed row adapter; each row view's id is its cursor position plus 255, so
 * _iLastItemClicked stores a view id, not a position, and -1 means no selection.
 */
public class AfvAdapter extends AfvBaseAdapter
{
   public AfvAdapter(Cursor cr)
   {
      super(cr);
   }
   
   public AfvAdapter(Cursor cr, NotifyListener notifyListener)
   {
      this(cr);
      _notifyListener = notifyListener;
   }
   
   public AfvAdapter(Cursor cr, int iColumnCount, NotifyListener notifyListener)
   {
   	this(cr, notifyListener);
   	_iColumnCount = iColumnCount;
   }
   
   public void setColumnsCount(int iColumnCount)
   {
   	_iColumnCount = iColumnCount;
   }
   
   public int getColumnsCount()
   {
   	return _iColumnCount;
   }
   
   public void setNotifyListener(NotifyListener notifyListener)
   {
      _notifyListener = notifyListener;
   }
   
	/**
	 * Closes the previous cursor before taking the new one, so a caller must not reuse the old
	 * cursor after this call.
	 */
	public void setCursor(Cursor cr)
	{
		// Stays -1 when the new cursor is null or empty (moveToFirst fails), which clears the
		// selection below.
		int iNewCount = -1;
		
	   if (_cr != null)
	   	if (!_cr.isClosed())
	   		_cr.close();
	   
	   if (cr != null)
	   	if (cr.moveToFirst())
	   		iNewCount = cr.getCount();
	   
	   _cr = cr;
	   
	   // si reemplazamos con un cursor nulo o éste cursor no tiene elementos
	   if (iNewCount == -1)
	   	_iLastItemClicked = -1;
	   else if (getSel() >= iNewCount)
	   	_iLastItemClicked = -1;

	   // With no selection, the saved background and the cached parent are cleared, so the next
	   // getView captures the parent again.
	   if (_iLastItemClicked == -1)
	   {
	   	_drwblOldDrawable = null;
		   _vgrpViewGroup = null;
	   }
	}
	
   protected void onNotify(int iNotifyCode, NotifyListener.NotifyParams params)
   {
      // Assumes a listener was set; with none, every notification throws a NullPointerException.
      _notifyListener.onNotify(iNotifyCode, params);
   }
   
   /**
    * Shared body of click and long click; type 0 sends the click codes and any other value sends
    * the long-click codes.
    */
   private static boolean onClick(int _iMyIndex, AfvAdapter _adaptAdapterEx, int type)
   {
      // Row views are found by id, so the adapter must already have drawn at least one row and
      // cached its parent.
      View v = _adaptAdapterEx._vgrpViewGroup.findViewById(_iMyIndex + 255);
      
      // Converts the previous selection id back to a cursor position, e.g. id 258 becomes row 3.
      int iLastItemClicked = _adaptAdapterEx._iLastItemClicked == -1 ? -1 : _adaptAdapterEx._iLastItemClicked - 255;
      
      if (_adaptAdapterEx._iLastItemClicked == -1)
      {
         _adaptAdapterEx._iLastItemClicked = v.getId();
         _adaptAdapterEx._drwblOldDrawable = v.getBackground();
      }
      else
      {
         View vLast = _adaptAdapterEx._vgrpViewGroup.findViewById(_adaptAdapterEx._iLastItemClicked);
         
         if (vLast != null)
         {
            // No background was saved for the old row, so DRAWLINE asks the listener to redraw it
            // normally and its background is taken from the result.
            if (_adaptAdapterEx._drwblOldDrawable == null)
            {
               NotifyListener.NotifyParams params = new NotifyListener.DrawLineParams(iLastItemClicked, (ViewGroup) vLast, _adaptAdapterEx._cr, _adaptAdapterEx._vgrpViewGroup);
               _adaptAdapterEx.onNotify(NotifyListener.NOTIFY_DRAWLINE, params);
               
               View v2 = params.getViewGroup();
               if (v2 != null)
               	 _adaptAdapterEx._drwblOldDrawable = v2.getBackground();
            }
            
            // Restores the previous row's original look before the new row is highlighted.
            vLast.setBackgroundDrawable(_adaptAdapterEx._drwblOldDrawable);
            vLast.setSelected(false);
         }
         
         _adaptAdapterEx._iLastItemClicked = v.getId();
         _adaptAdapterEx._drwblOldDrawable = v.getBackground();
      }
      
      if (iLastItemClicked != -1)
      {
         if (!_adaptAdapterEx._cr.isClosed())
         {
         	// The PRECLICK notification must see the previous row as selected, so the selection is
         	// swapped to it for the call and then restored.
         	int iCurr = _adaptAdapterEx._iLastItemClicked;
         	
         	_adaptAdapterEx._iLastItemClicked = iLastItemClicked + 255;
         	_adaptAdapterEx._cr.moveToPosition(iLastItemClicked);
         	_adaptAdapterEx.onNotify(type == 0 ? NotifyListener.NOTIFY_ITEMPRECLICK : NotifyListener.NOTIFY_ITEMPRELONGCLICK, 
               new NotifyListener.ClickParams(iLastItemClicked, _adaptAdapterEx._cr, _adaptAdapterEx._vgrpViewGroup));
         	
         	_adaptAdapterEx._iLastItemClicked = iCurr;
         }
      }

      // The cursor is moved to the clicked row before notifying, so listeners read that row's data
      // from the cursor.
      if (!_adaptAdapterEx._cr.isClosed())
      {
      	_adaptAdapterEx._cr.moveToPosition(_iMyIndex);
      	_adaptAdapterEx.onNotify(NotifyListener.NOTIFY_DRAWSELITEM, new NotifyListener.DrawSelLineParams(_iMyIndex, (ViewGroup) v, _adaptAdapterEx._cr, _adaptAdapterEx._vgrpViewGroup));
      	_adaptAdapterEx.onNotify(type == 0 ? NotifyListener.NOTIFY_ITEMCLICK : NotifyListener.NOTIFY_ITEMLONGCLICK, 
      			new NotifyListener.ClickParams(_iMyIndex, _adaptAdapterEx._cr, _adaptAdapterEx._vgrpViewGroup));
      }
      
      // Always returns true, so a long click is always reported as consumed.
      return true;
   }
   
   /**
    * Debounced click listener: after one click, further clicks on the same row are ignored for 500
    * ms.
    */
   private static class OnClickListener implements View.OnClickListener
   {
      protected int _iMyIndex = -1;
      protected AfvAdapter _adaptAdapterEx = null;
      
      protected boolean _bLock = false;
      
      public void onClick(View v)
      {
         if (!_bLock)
         {
            AfvAdapter.onClick(_iMyIndex, _adaptAdapterEx, 0);
            _bLock = true;
   
            // The Handler binds to the calling thread's looper, here the UI thread that delivers
            // clicks.
            Handler h = new Handler();
            Runnable rnbl = new Runnable()
            {
               public void run()
               {
                  _bLock = false;
               }
            };
   
            h.postDelayed(rnbl, 500);
         }
      }
      
      public void setIndex(int index)
      {
         _iMyIndex = index;
      }
      
      public void setAdapater(AfvAdapter adaptAdapater)
      {
         _adaptAdapterEx = adaptAdapater;
      }
   }
   
   /**
    * Inherits index and adapter from OnClickListener but skips the debounce, so a long click never
    * blocks the short click that may follow.
    */
   private static class OnLongClickListener extends OnClickListener implements View.OnLongClickListener
   {
      public boolean onLongClick(View view)
      {
         // no usar variable bLock aqui porque se puede anular un onClick
         return AfvAdapter.onClick(_iMyIndex, _adaptAdapterEx, 1);
      }
   }
   
   private int _iColumnCount = 0;
   private NotifyListener _notifyListener = null;
   
   private int _iLastItemClicked = -1;
   private Drawable _drwblOldDrawable = null;
   private boolean _bOnKeySigned = false;
   private ViewGroup _vgrpViewGroup = null;
   
	public int getSel()
	{
		// el id de cada fila es su posición más 255
		if (_iLastItemClicked >= 0)
			return _iLastItemClicked - 255;
		else
			return -1;
	}
	
	public void setSel(int sel)
	{
		setSel(sel, false, false);
	}
	
	public void setSel(int sel, boolean ensureVisible)
	{
		setSel(sel, ensureVisible, false);
	}
	
   /**
    * Redraws the columns of one visible row in place; rows that are not on screen are skipped
    * because findViewById returns null.
    */
   public void invalidateItem(int index)
   {
   	int id = index != -1 ? index + 255 : -1;
   	
   	if (id != -1)
   	{
         // Only a ListView parent is handled; the adapter must already have cached the parent in
         // getView, or this throws.
         if (_vgrpViewGroup.getClass().getSimpleName().equalsIgnoreCase("ListView"))
         {
   	      // buscamos el view que correspondiera al item a cargar
	         View v = _vgrpViewGroup.findViewById(id);
	         
	      	if (v != null)
	      	{
	      		LinearLayout ll = (LinearLayout) v;
	         	
		      	for (int i = 0; i < _iColumnCount; i++)
		      	{
		      		View v2 = null;
		      		
		      		if (i < ll.getChildCount())
		      			v2 = ll.getChildAt(i);
		      		
		      		NotifyListener.DrawItemParams params = new NotifyListener.DrawItemParams(index, ll, _cr, i, v2, _vgrpViewGroup);
		      		onNotify(NotifyListener.NOTIFY_DRAWITEM, params);
		      		
		      		// If the listener supplied a different view, it replaces the old child at the
		      		// same column index.
		      		if (params.getView() != v2)
		      		{
		      			ll.removeView(v2);
		      			ll.addView(params.getView(), i);
		      		}
		      	}
	      	}
         }
   	}
   }
	
	/**
	 * Marcar como seleccionado la fila especificada. 
	 * @param sel
	 * @param ensureVisible
	 * @param dispatchItemClick
	 */
	public void setSel(int sel, boolean ensureVisible, boolean dispatchItemClick)
	{
		// Position to view id, e.g. row 0 becomes 255; -1 stays -1 to mean no selection.
		if (sel != -1)
			sel += 255;
		
		// si al llamar a éste metodo, la selección solicitada es la misma seleccionada anteriormente 
		// y además no se solicita asegurarse que sea visible ni tampoco se pide despachar el click, 
		// entonces no realizamos esfuerzos inutiles. Retornamos inmediatamente
		if (sel == _iLastItemClicked && !dispatchItemClick && !ensureVisible)
			return;
		
		if (_vgrpViewGroup != null && _vgrpViewGroup.getClass().getSimpleName().equalsIgnoreCase("ListView"))
		{
	    	ListView lv = (ListView) _vgrpViewGroup;
	    	
	    	// Without a selection the cursor is parked on row 0.
	    	if (sel != -1)
	    		_cr.moveToPosition(sel - 255);
	    	else
	    		_cr.moveToPosition(0);
	    	
	      // si nos llega a solicitar seleccionar un item distinto al anterior
	      // debemos devolverle al item anterior su apariencia original
	    	if (sel != _iLastItemClicked && _iLastItemClicked != -1)
	      {
	         View vLast = _vgrpViewGroup.findViewById(_iLastItemClicked);
	         
	         if (vLast != null)
	         {
	         	vLast.setBackgroundDrawable(_drwblOldDrawable);
	         	vLast.setSelected(false);
	         	vLast.requestFocus();
	         	vLast.setSelected(false);
	         }
	         // The saved background was the old row's; the new row's is taken when next drawn.
	         _drwblOldDrawable = null;
	      }
	    	
      	// si nos llegan -1 como item a seleccionar
	    	// debemos cargar el apariencia original del item
	    	_iLastItemClicked = sel;
	    	
	    	View v = null;
	    	if (sel == -1)
	    	{
	    		v = lv.findViewById(255);
	    		
	    		if (v != null)
	    		{
			    	NotifyListener.NotifyParams params = new NotifyListener.DrawLineParams(0, (ViewGroup) v, _cr, _vgrpViewGroup);
			    	
			    	onNotify(NotifyListener.NOTIFY_DRAWLINE, params);
			    	
			    	if (params != null)
			    	{
			    		v = params.getViewGroup();
			    		if (v != null)
			    			_drwblOldDrawable = v.getBackground();
			    		else
				    		_drwblOldDrawable = null;
			    	}
	    		}
	    		else
		    		_drwblOldDrawable = null;
	    	}
	    	
	    	// si se nos pide asegurarnos que el item seleccionado es visible
	    	// debemos cargar el valor de retorno de la funcion, de lo contrario 
	    	// al no hacer ningún tipo de cambio en su apariencia, nuestros clientes
	    	// no darán cuenta del cambio necesario
	    	if (ensureVisible)
	    	{
		    	// invalidateViews makes getView run again, so the new selection is drawn
		    	// highlighted.
		    	lv.invalidateViews();
		    	lv.setSelection(sel != -1 ? getSel() : 0);
		    	
		    	if (dispatchItemClick)
		    		onNotify(NotifyListener.NOTIFY_ITEMCLICK, new NotifyListener.ClickParams(getSel(), _cr, _vgrpViewGroup));
	    	}
		}
	}
   
   /**
    * Synchronized because the click handlers and setSel share the selection fields with view
    * building.
    */
   @Override
   public synchronized View getView(final int position, View convertView, ViewGroup parent)
   {
   	try
      {
   		if (_cr.isClosed())
   			return null;
   		
   		// The first non-null parent is kept as the root group; a later parent is ignored until
   		// setCursor clears the selection.
   		if (parent != null)
   			if (_vgrpViewGroup == null)
   				_vgrpViewGroup = parent;

	      if (!_bOnKeySigned)
	      {
	         // Consumes the D-pad keys so the list does not move focus on its own; this is set up
	         // only once, on the first row built.
	         parent.setOnKeyListener(new View.OnKeyListener()
	         {
	            public boolean onKey(View view, int keyCode, KeyEvent event)
	            {
	               if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
	                   event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ||
	                   event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
	                   event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ||
	                   event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
	               {
	                  return true;
	               }
	               
	               return false;
	            }
	         });
	         
	         _bOnKeySigned = true;
	      }
	      
	      _cr.moveToPosition(position);
	      
	      ViewGroup layout = null;
	      
	      // Row id equals position plus 255, matching getSel and setSel.
	      int iId = position + 255;
      	
      	// Definir si se debe asignar el fondo al view o no
         if (_iLastItemClicked != -1 && _iLastItemClicked == iId)
         {
         	// guardar fondo
         	if (_drwblOldDrawable == null || convertView == null)
         	{
	            NotifyListener.DrawLineParams params = new NotifyListener.DrawLineParams(position, (ViewGroup) convertView, _cr, _vgrpViewGroup);

	            onNotify(NotifyListener.NOTIFY_DRAWLINE, params);
	            
               if (params == null || (layout = params.getViewGroup()) == null)
               	layout = new LinearLayout(Sys.getMainContext());
	            
		         // guardar fondo del layout.
		         _drwblOldDrawable = layout.getBackground();
         	}
         	
         	// asignar el fondo correspondiente al layout. La función no tiene interdicción si 
         	// asignamos el fondo del toque al layout donde no hay columnas (para dar mejor presentación)
            NotifyListener.DrawSelLineParams params = new NotifyListener.DrawSelLineParams(position, (ViewGroup) (convertView == null ? layout : convertView), _cr, _vgrpViewGroup);
            onNotify(NotifyListener.NOTIFY_DRAWSELITEM, params);
            
            if (params == null || (layout = params.getViewGroup()) == null)
            	layout = (ViewGroup) convertView;
         }
         else
         {
      	   NotifyListener.DrawLineParams params = new NotifyListener.DrawLineParams(position, (ViewGroup) convertView, _cr, _vgrpViewGroup);
            onNotify(NotifyListener.NOTIFY_DRAWLINE, params);            
            
            // asignar el fondo correspondiente al layout. La función no tiene
            // interdicción si le asignamos el fondo al layout donde no hay columnas.
            if (params == null || (layout = params.getViewGroup()) == null)
            	layout = new LinearLayout(Sys.getMainContext());
            else if (convertView != null)
            	if (layout != convertView)
            		convertView = null;
         }
         
         layout.setId(iId);
         
      	for (int i = 0; i < _iColumnCount; i++)
      	{
      		View v = null;
      		
      		if (i < layout.getChildCount())
      			v = layout.getChildAt(i);
      		
      		NotifyListener.DrawItemParams params = new NotifyListener.DrawItemParams(position, (ViewGroup) convertView, _cr, i, v, _vgrpViewGroup);
   	        onNotify(NotifyListener.NOTIFY_DRAWITEM, params);
   	        
   	        if (params != null)
   	        	v = params.getView();
   	        
   	        // Columns are added only to a new layout; a recycled layout keeps its children, and
   	        // the listener updates them in place.
   	        if (convertView == null)
   	        	layout.addView(v);
      	}

      	// indicarle al layout que responda a los eventos de click y longclick
         OnClickListener clickListener = new OnClickListener();
         OnLongClickListener longClockListener = new OnLongClickListener();
         
         clickListener.setIndex(position);
         clickListener.setAdapater(this);
         
         longClockListener.setIndex(position);
         longClockListener.setAdapater(this);
         
         layout.setOnClickListener(clickListener);
         layout.setOnLongClickListener(longClockListener);
         
         return layout;
      }
      catch (RuntimeException ex)
      {
         Sys.addLog(ex);
      }
      catch (Exception ex)
      {
         Sys.addLog(ex);
      }
      return null;
   }
   
   /**
    * The notification codes are arbitrary distinct ints; listeners should compare against the
    * constants, not the raw numbers.
    */
   public interface NotifyListener
   {
      public static int NOTIFY_DRAWLINE = 16;
      public static int NOTIFY_DRAWITEM = 21;
      public static int NOTIFY_DRAWSELITEM = 26;
      
      public static int NOTIFY_ITEMCLICK = 32;
      public static int NOTIFY_ITEMDBCLICK = 37;
      public static int NOTIFY_ITEMLONGCLICK = 42;
      
      public static int NOTIFY_ITEMPRECLICK = 47;
      public static int NOTIFY_ITEMPRELONGCLICK = 48;
      
      void onNotify(int notifyCode, NotifyParams params);
      
      /**
       * Params extend the cursor wrapper, so a listener reads row values straight from the params.
       */
      public static abstract class NotifyParams extends AfvCursor
      {
         NotifyParams(Cursor cr)
         {
            super(cr);
         }
         
         public abstract ViewGroup getViewGroup();
         public abstract View getView();
         
         public abstract ViewGroup getRootViewGroup();
      }
      
		class DrawLineParams extends NotifyParams
      {
         public DrawLineParams(int iLineIndex, ViewGroup vgrpViewGroup, Cursor crCursor, ViewGroup vgrpRootViewGroup)
         {
            super(crCursor);
            
            _iLineIndex = iLineIndex;
            _vgrpViewGroup = vgrpViewGroup;
         
            _vgrpRootViewGroup = vgrpRootViewGroup;
         }

         @Override
         public ViewGroup getRootViewGroup()
         {
            return _vgrpRootViewGroup;
         }
         
         @Override
         public ViewGroup getViewGroup()
         {
            return _vgrpViewGroup;
         }
         
         @Override
         public View getView()
         {
            return null;
         }
         
         public void setViewGroup(ViewGroup vgrp)
         {
         	_vgrpViewGroup = vgrp;
         }
         
         public int getLineIndex()
         {
            return _iLineIndex;
         }
         
         private final int _iLineIndex;
         
         private ViewGroup _vgrpViewGroup;
         protected ViewGroup _vgrpRootViewGroup;
      }
      
      /**
       * Same fields as DrawLineParams; only the type tells the listener it is drawing the selected
       * row.
       */
      class DrawSelLineParams extends DrawLineParams
      {
         public DrawSelLineParams(int iLineIndex, ViewGroup vgrpViewGroup, Cursor crCursor, ViewGroup vgrpRootViewGroup)
         {
            super(iLineIndex, vgrpViewGroup, crCursor, vgrpRootViewGroup);
         }
      }
      
      /**
       * Adds the column index; the typed getters below read that column from the current cursor
       * row.
       */
      class DrawItemParams extends DrawLineParams
      {
         public DrawItemParams(int iLineIndex, ViewGroup vgrpViewGroup, Cursor crCursor, int iItemIndex, View vView, ViewGroup vgrpRootViewGroup)
         {
            super(iLineIndex, vgrpViewGroup, crCursor, vgrpRootViewGroup);
          
            _iItemIndex = iItemIndex;
            _vView = vView;
         }
         
         public int getItemIndex()
         {
            return _iItemIndex;
         }
         
         @Override
         public View getView()
         {
            return _vView;
         }
         
         public void setView(View v)
         {
         	_vView = v;
         }
         
         // devolverá un string si la columna es interpretada por las clases de afv como un String
         public String getString()
         {
            return getString(getItemIndex());
         }
         
         // devolverá un string si la columna es interpretada por las clases de afv como un String
         public String getStringMoney()
         {
            return getStringMoney(getItemIndex());
         }
         
         // devolverá un string si la columna es interpretada por las clases de afv como un String
         public String getStringPercent()
         {
            return getStringPercent(getItemIndex());
         }
         
         // devolverá un int si la columna es interpretada por las clases de afv como un int
         public int getInt()
         {
            return getInt(getItemIndex());
         }
               
         // devolverá un float si la columna es interpretada por las clases de afv como un float
         public float getFloat()
         {
            return getFloat(getItemIndex());
         }
               
         // devolverá un double si la columna es interpretada por las clases de afv como un double
         public double getDouble()
         {
            return getDouble(getItemIndex());
         }
               
         // devolverá un long si la columna es interpretada por las clases de afv como un long
         public long getLong()
         {
            return getLong(getItemIndex());
         }
         
         // devolverá un short si la columna es interpretada por las clases de afv como un short
         public short getShort()
         {
            return getShort(getItemIndex());
         }
               
         // devolverá un byte[] si la columna es interpretada por las clases de afv como un byte[]
         public byte[] getBlob()
         {
            return getBlob(getItemIndex());
         }
               
         // devolverá el nombre de la columna
         public String getColumnName()
         {
            return getColumnName(getItemIndex());
         }
         
         // indica si la columna es un entero
         public boolean isLong()
         {
            return isLong(getItemIndex());
         }
               
         // indica si la columna es un decimal
         public boolean isFloat()
         {
            return isFloat(getItemIndex());
         }
               
         // indica si la columna es un texto
         public boolean isString()
         {
            return isString(getItemIndex());
         }
               
         // indica si la columna es binaria
         public boolean isBlob()
         {
            return isBlob(getItemIndex());
         }
              
         private final int _iItemIndex;
         private View _vView;
      }
      
      class ClickParams extends NotifyParams
      {
         public ClickParams(int iLineIndex, Cursor crCursor, ViewGroup vgrpRootViewGroup)
         {
            super(crCursor);
            
            _iLineIndex = iLineIndex;
            _vgrpRootViewGroup = vgrpRootViewGroup;
         }

         @Override
         public ViewGroup getViewGroup()
         {
            return null;
         }
         
         @Override
         public View getView()
         {
            return null;
         }
         
         public int getLineIndex()
         {
            return _iLineIndex;
         }
         
         @Override
         public ViewGroup getRootViewGroup()
         {
            return _vgrpRootViewGroup;
         }
         
         private final int _iLineIndex;         
         private final ViewGroup _vgrpRootViewGroup;
      }
      
      class LongClickParams extends ClickParams
      {
         public LongClickParams(int iLineIndex, Cursor crCursor, ViewGroup vgrpRootViewGroup)
         {
            super(iLineIndex, crCursor, vgrpRootViewGroup);
         }
      }
   }
}

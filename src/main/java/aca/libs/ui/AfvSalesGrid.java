/*
 * Builds an Android grid of integer cells with row and column headers, per-row and per-column
 * totals and a grand total, all fed by shared Dados cell models. Callers fill an Infos with header
 * labels and cell values and pass it to setInfos. setInfos creates the header strips, the
 * two-dimensional main grid and the total strips, and registers listeners on each Dados. A tap on
 * a cell adds its multiple and a long press opens a numeric dialog. Either change fires the Dados
 * listeners, which repaint the cell and recompute its row total, column total and grand total.
 * Header and total strips swallow touches and follow the main grid's scroll offset through
 * ScrollToListener.
 */
package aca.libs.ui;

import aca.libs.Sys;
import aca.libs.Util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.InputType;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Lays itself out as three stacked rows of three cells. The top row holds a blank corner, the
 * column headers and a Total heading. The middle row holds the row headers, the scrolling grid and
 * the row totals. The bottom row holds a Total heading, the column totals and the grand total.
 */
public class AfvSalesGrid extends LinearLayout {

	/**
	 * Sizes in pixels, used as they stand in the layout editor. Otherwise init overwrites them
	 * with 61, 10 and 15 dp converted to pixels. Because they are static, the most recently
	 * constructed grid sets them for every instance.
	 */
	private static int MAX_TEXTVIEW_WIDTH	= 61;
	private static int GRID_TEXTVIEW_MARGINS	= 10;
	private static int GRID_TEXTVIEW_PADDINGS	= 15;

	private LinearLayout 				_llTopParent;		// LinearLayout para TODOS os elementos TOPO da grade
	private LinearLayout 				_llMiddleParent;	// LinearLayout para TODOS os elementos MEIO da grade
	private LinearLayout 				_llBottomParent;	// LinearLayout para TODOS os elementos BAIXO da grade
	private LinearLayout[] 				_llTop;				// LinearLayout para CADA elemento TOPO da grade
	private LinearLayout[] 				_llMiddle;			// LinearLayout para CADA elemento MEIO da grade (incluindo os cabecalhos laterais)
	private LinearLayout[] 				_llBottom;			// LinearLayout para CADA elemento BAIXO da grade
	private HeaderHorizontalScrollView[]_hhsvHeader;		// Cabecalho superior #0 e totalizadores inferiores #1 das colunas
	private MainGridView 				_mgvMainView;		// Area PRINCIPAL da Grade
	private HeaderVerticalScrollView[] 	_hvsvHeader;		// Cabecalho lateral esquerdo #0 e totalizadores laterais direitos #1 das linhas
	/**
	 * Row-major array of the cells placed by setInfos, sized left headers by top headers. It is
	 * null until setInfos runs and again after removeAllViews, which the grand-total listener
	 * checks.
	 */
	private Dados[][] 					_gridData = null;
	
	/**
	 * Model of one cell: an integer value changed in steps of a multiple, an enabled flag, a
	 * legend text, and the listeners that keep views and totals in step with it.
	 */
	public static class Dados {
		private boolean _bHabilitado = false;
		private int _iMultiplo = 1;
		private int _iValor = 0;
		private String _strLegenda = "";
		/**
		 * Many value listeners can be registered (cell view, row total, column total, grand
		 * total), but only one legend listener is kept.
		 */
		private final ArrayList<ValueChangedListener> _valueChangedListener 	= new ArrayList<ValueChangedListener>();	
		private LegendChangedListener _legendChangedListener;

		public Dados(int valor, String legenda, boolean habilitado) {
			this(valor, legenda, 1, habilitado);
		}

		public Dados(int valor, String legenda, int multiplo, boolean habilitado) {
			_bHabilitado = habilitado;
			_iMultiplo = multiplo;
			_iValor = valor;
			_strLegenda = legenda;
			// The list is still empty at this point, so this only leaves the legend listener null.
			limpar();
		}

		/**
		 * Drops every registered listener, so views and totals bound earlier stop following this
		 * cell.
		 */
		public void limpar() {
			_valueChangedListener.clear();
			_legendChangedListener = null;
		}

		/**
		 * The value, multiple and enabled setters all fire the value listeners, so views and
		 * totals recompute even when only the multiple or enabled flag changed.
		 */
		public void setValor(int valor) {
			_iValor = valor;
			callValueChangedListener();
		}

		public int getValor() {
			return _iValor;
		}

		public void setMultiplo(int multiplo) {
			_iMultiplo = multiplo;
			callValueChangedListener();
		}

		public int getMultiplo() {
			return _iMultiplo;
		}

		public void setHabilitado(boolean habilitado) {
			_bHabilitado = habilitado;
			callValueChangedListener();
		}

		public boolean isHabilitado() {
			return _bHabilitado;
		}

		public void setLegenda(String legenda) {
			_strLegenda = legenda;
			callLegendChangedListener();
		}

		public String getLegenda() {
			return _strLegenda;
		}

		/**
		 * Adds one step: with a multiple of 6, a value of 0 becomes 6, then 12.
		 */
		public void inc(){
			_iValor += _iMultiplo;
			callValueChangedListener();
		}

		/**
		 * Subtracts one step while the value is above zero. With multiple 5, 10 becomes 5 and then
		 * 0, and further calls change nothing and notify no one.
		 */
		public void dec(){
			if (_iValor > 0) {
				_iValor -= _iMultiplo;
				callValueChangedListener();
			}
		}

		interface ValueChangedListener {
			public void onDataChanged();
		}

		interface LegendChangedListener {
			public void onLegendChanged();
		}

		/**
		 * Each call appends, so a consumer bound twice is notified twice per change.
		 */
		void addValueChangedListener(ValueChangedListener listener) {
			_valueChangedListener.add(listener);
		}

		/**
		 * Replaces any earlier legend listener, so only the last legend view bound to this cell
		 * follows legend changes.
		 */
		void setLegendChangedListener(LegendChangedListener listener) {			
			_legendChangedListener = listener;
		}

		/**
		 * Notifies in registration order on the caller's thread.
		 */
		private void callValueChangedListener(){
			for (int i = 0; i < _valueChangedListener.size(); i++) {
				_valueChangedListener.get(i).onDataChanged();
			}			
		}

		private void callLegendChangedListener() {
			if (_legendChangedListener != null) {
				_legendChangedListener.onLegendChanged();
			}
		}
	}

	/**
	 * Cells of one row, keyed by column index and kept sorted by the TreeMap.
	 */
	public static class Colunas extends TreeMap<Integer, Dados> {
		private static final long serialVersionUID = -2657685741644007282L;
	}

	/**
	 * Rows keyed by row index, each holding its Colunas.
	 */
	public static class Linhas extends TreeMap<Integer, Colunas> {		
		private static final long serialVersionUID = 8082031175326254999L;
	}

	/**
	 * Input for setInfos: sparse cell values plus the ordered top and left header labels, whose
	 * counts fix the size of the grid.
	 */
	public static class Infos {

		private final Linhas _valores = new Linhas();
		private final ArrayList<String> _arrTopHeader = new ArrayList<String>();
		private final ArrayList<String> _arrLeftHeader = new ArrayList<String>();

		public Infos() {		
			limpar();
		}

		public void limpar() {
			_valores.clear();
			_arrTopHeader.clear();
			_arrLeftHeader.clear();
		}

		/**
		 * On first use of a row this creates its map and recurses once, and the second call finds
		 * the row. An existing cell keeps its object and listeners and is updated through its
		 * setters, which fires its value listeners three times and its legend listener once.
		 */
		public void adiconarValor(int linha, int coluna, int valor, String legenda, int multiplo, boolean habilitado) {
			Colunas cols = _valores.get(Integer.valueOf(linha));

			if (cols != null) {
				Dados dados = cols.get(Integer.valueOf(coluna));
				if (dados != null) {
					dados.setValor(valor);
					dados.setLegenda(legenda);
					dados.setMultiplo(multiplo);
					dados.setHabilitado(habilitado);
				}
				else cols.put(Integer.valueOf(coluna), new Dados(valor, legenda, multiplo, habilitado));
			}
			else {
				_valores.put(Integer.valueOf(linha), new Colunas());
				adiconarValor(linha, coluna, valor, legenda, multiplo, habilitado);
			}
		}

		/**
		 * Each label adds one column; setInfos never reads values whose column index is at or past
		 * this count.
		 */
		public void addTopHeader(String label) {
			_arrTopHeader.add(label);
		}

		/**
		 * Each label adds one row; setInfos never reads rows whose index is at or past this count.
		 */
		public void addLeftHeader(String label) {
			_arrLeftHeader.add(label);
		}

		/**
		 * Returns the live list, so the caller's edits change this Infos.
		 */
		public ArrayList<String> getLeftHeader() {
			return _arrLeftHeader;
		}

		public ArrayList<String> getTopHeader() {
			return _arrTopHeader;
		}

		public Linhas getValores() {
			return _valores;
		}
	}

	//---------------------------------------------------//
	//-----------------Classe Auxiliar-------------------//
	//---------------------------------------------------//
	private static class TextView extends android.widget.TextView {

		/**
		 * Two-stop background gradients for this cell view. ENABLED_COLOR1 is for an idle cell
		 * holding 0, ENABLED_COLOR3 for an idle cell holding a non-zero value, ENABLED_COLOR2
		 * while pressed, and DISABLED_COLOR1 when disabled.
		 */
		private static final int[] ENABLED_COLOR1 = new int[] { 0xEEE8E8E8, 0xEEFFFFFF };
		private static final int[] ENABLED_COLOR2 = new int[] { 0xEEFF6F00, 0xEEFFD528 };
		private static final int[] ENABLED_COLOR3 = new int[] { 0xEE00FF00, 0xEECCFFD0 };
		private static final int[] DISABLED_COLOR1 = new int[] { 0x77222222, 0x77555555 };

		private PathEffect _pathEffect = null;
		private Path _pathShadow1 = null;
		private Path _pathShadow2 = null;
		private Path _pathBorders = null;
		private Paint _pntShadow1 = null;
		private Paint _pntShadow2 = null;
		private Paint _pntBorders = null;
		private Path _pathBackgroundFill = null;
		private Paint _pntBackgroundFill = null;
		/**
		 * Set when the size, touch state or data change. onDraw rebuilds the cached paths and
		 * paints while it is set and clears it afterwards.
		 */
		private boolean _bInvalidate = true;
		private Dados _data = new Dados(0, "", true);
		/**
		 * -1 disabled, 0 idle, 1 pressed; selects the background gradient.
		 */
		private int _iState = 0;
		private boolean _bLegend = false;
		/**
		 * Built on the first long press and reused afterwards.
		 */
		private Dialog _dlgInput = null;

		public TextView() {
			// The constructor takes no context and uses the one from Sys, which lets the static
			// createTextView build these views.
			super(Sys.getMainContext());
			init();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int iW = getMeasuredWidth();
			int iH = getMeasuredHeight();	
			drawBackground(canvas, iW, iH);		
			// Clearing the flag here lets later redraws reuse the cached paths and paint until
			// something invalidates them again.
			_bInvalidate = false;
			super.onDraw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only enabled cells switch to the pressed look. The event still reaches the
			// superclass so that clicks and long clicks fire.
			if (isEnabled()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					_iState = 1;
				}
				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					_iState = 0;
				}
				_bInvalidate = true;
				invalidate();
			}
			return super.onTouchEvent(event);
		}		

		@Override
		public void setEnabled(boolean enabled) {
			// Disabling maps to state -1 and enabling resets to idle 0, which drops any pressed
			// look.
			_iState = (enabled ? 0 : -1);
			invalidate();
			super.setEnabled(enabled);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// A new measure may change the size, so paths built from the old width and height are
			// rebuilt on the next draw.
			_bInvalidate = true;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}	

		/**
		 * Binds the view to a cell. A value view shows getValor and follows value changes. A
		 * legend view shows getLegenda and takes over the cell's single legend listener. A grid
		 * cell's value view and legend view share one Dados.
		 */
		public void setData(Dados data, boolean legend){
			_data = data;
			_bLegend = legend;
			updateView();
			// Calling this again on the same value view adds a further listener; the first one is
			// not removed.
			if (!legend) {
				_data.addValueChangedListener(new Dados.ValueChangedListener() {
					@Override
					public void onDataChanged() {
						updateView();						
					}
				});	
			}
			else {
				_data.setLegendChangedListener(new Dados.LegendChangedListener() {
					@Override
					public void onLegendChanged() {
						updateView();						
					}
				});
			}
		}

		private void updateView()
		{
			if (!_bLegend) {
				setText(String.valueOf(_data.getValor()));
				// Calls setEnabled only when the state differs, because setEnabled resets the
				// pressed state.
				if (isEnabled() != _data.isHabilitado()) {
					setEnabled(_data.isHabilitado());
				}
				// Forces the gradient to be rebuilt, since moving between zero and non-zero
				// switches between ENABLED_COLOR1 and ENABLED_COLOR3.
				_bInvalidate = true;
				postInvalidate();
			}
			else{
				setText(_data.getLegenda());
				// Legend views are always disabled, and a disabled Android view runs no click or
				// long-click handler, so only value views can be edited.
				setEnabled(false);
			}
		}

		private void drawBackground(Canvas canvas, int w, int h) {
			// Insets the fill by about one pixel. For w = 100, the path spans 1 to 99; scaling by
			// 0.98 gives 0.98 to 97.02, and the shift gives 1.98 to 98.02, which keeps the fill
			// under the 2-pixel border stroke.
			if (_bInvalidate || _pathBackgroundFill == null) {
				_pathBackgroundFill = getCanvasPath(w, h);
				Matrix mx = new Matrix();
				mx.postScale(((w - 2f) / w), ((h - 2f) / h));
				mx.postTranslate(1f, 1f);
				_pathBackgroundFill.transform(mx);
			}

			if (_bInvalidate || _pntBackgroundFill == null) {
				// Chooses the gradient from the state and value, and runs it from top to bottom
				// down the horizontal centre.
				int [] iColors = 
					(_iState == -1 ? DISABLED_COLOR1 :
						(_iState == 0 ? ((_data != null && _data.getValor() != 0) ? ENABLED_COLOR3 : ENABLED_COLOR1) : ENABLED_COLOR2));
				LinearGradient lg = new LinearGradient((w / 2.0f), 0, (w / 2.0f), h, iColors, null, Shader.TileMode.CLAMP);
				_pntBackgroundFill = new Paint();
				_pntBackgroundFill.setShader(lg);
				_pntBackgroundFill.setAntiAlias(true);
			}

			canvas.drawPath(_pathBackgroundFill, _pntBackgroundFill);	
			drawBorders(canvas, w, h);
		}

		private void drawBorders(Canvas canvas, int w, int h) {
			// Built from the first measured size and kept afterwards; the shadow paths below
			// instead follow _bInvalidate.
			if (_pathBorders == null) _pathBorders = getCanvasPath(w, h);

			if (_pntBorders == null) {
				_pntBorders = new Paint(Paint.ANTI_ALIAS_FLAG);
				_pntBorders.setStrokeWidth(2f);
				_pntBorders.setColor(0xFF777777);
				_pntBorders.setStyle(Paint.Style.STROKE);
				_pntBorders.setAntiAlias(true);					
			}

			// CornerPathEffect rounds the corners with a 3-pixel radius and is skipped in the
			// layout editor. Creating it here, before the shadow paints, lets those paints share
			// the same instance.
			if (!isInEditMode()) _pntBorders.setPathEffect(_pathEffect == null ? (_pathEffect = new CornerPathEffect(3f)) : _pathEffect);

			// The dark shadow is the rectangle one pixel smaller, moved down and right by one
			// pixel. The light shadow is the same smaller rectangle, unmoved. The border is drawn
			// last, over both.
			if (_bInvalidate || _pathShadow1 == null) {
				Matrix mx1 = new Matrix();
				mx1.postTranslate(1f, 1f);
				_pathShadow1 = getCanvasPath(w - 1, h - 1);
				_pathShadow1.transform(mx1);
				_pntShadow1 = new Paint(Paint.ANTI_ALIAS_FLAG);
				_pntShadow1.setStyle(Paint.Style.STROKE);
				_pntShadow1.setColor(0xFF555555);
				_pntShadow1.setStrokeWidth(2f);
				if (!isInEditMode()) _pntShadow1.setPathEffect(_pathEffect);
			}			

			if (_bInvalidate || _pathShadow2 == null) {
				_pathShadow2 = getCanvasPath(w - 1, h - 1);
				_pntShadow2 = new Paint(Paint.ANTI_ALIAS_FLAG);
				_pntShadow2.setStyle(Paint.Style.STROKE);
				_pntShadow2.setColor(0xFFFFFFFF);
				_pntShadow2.setStrokeWidth(2f);
				if (!isInEditMode()) _pntShadow2.setPathEffect(_pathEffect);
			}	

			canvas.drawPath(_pathShadow1, _pntShadow1);
			canvas.drawPath(_pathShadow2, _pntShadow2);
			canvas.drawPath(_pathBorders, _pntBorders);
		}

		/**
		 * Returns a clockwise rectangle from (1, 1) to (w - 1, h - 1). A 2-pixel stroke centred on
		 * it stays inside the view.
		 */
		private Path getCanvasPath(int w, int h) {
			RectF rct = new RectF();
			rct.top = rct.left = 1f;
			rct.right = w - 1;
			rct.bottom = h - 1;
			Path pathBordas = new Path();
			pathBordas.addRect(rct, Path.Direction.CW);	
			return pathBordas;
		}

		private void showInputDialog() {
			if (_dlgInput == null) {

				// The EditText created with the first dialog stays with it; later calls only
				// refresh its text.
				final EditText edt = new EditText(getContext());
				edt.setInputType(InputType.TYPE_CLASS_NUMBER);
				edt.setText(String.valueOf(_data.getValor()));
				edt.setSelection(0, edt.getText().toString().length());

				// The field is half as wide as the shorter display side, e.g. 360 pixels on a 720
				// by 1280 screen.
				ViewGroup.LayoutParams lp =
					new ViewGroup.LayoutParams(Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
				edt.setLayoutParams(lp);		

				AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
				dlg.setTitle("Valor Desejado");
				dlg.setView(edt);
				dlg.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty field counts as 0. A value that is not a whole number of steps
						// is rejected: with multiple 5, 12 is refused and 15 is accepted.
						int iVal = edt.getText().toString().length() > 0 ? Integer.valueOf(edt.getText().toString()).intValue() : 0;
						if (iVal % _data.getMultiplo() == 0) {
							_data.setValor(iVal);							
						}
						else {
							Util.showToastText("O valor deve ser múltiplo de " + _data.getMultiplo() + ".");
							// The button closes the dialog, so after the toast the dialog is shown
							// again once this thread's looper goes idle. Returning false removes
							// the idle handler after that one run.
							Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
								public boolean queueIdle() {
									showInputDialog();
									return false;
								}
							});
						}

						InputMethodManager imm = (InputMethodManager) Sys.getMainContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
						}
					}
				});
				_dlgInput = dlg.create();
			}
			// For a reused dialog, the focused view is taken as the EditText. It is refilled with
			// the current value and fully selected, so typing replaces it.
			if(_dlgInput.getCurrentFocus() != null) {
				EditText edt = (EditText)_dlgInput.getCurrentFocus();
				edt.setText(String.valueOf(_data.getValor()));
				edt.setSelection(0, edt.getText().toString().length());
			}
			_dlgInput.show();
		}		

		private void init() {	
			_pathEffect = null;
			_pathShadow1 = null;
			_pathShadow2 = null;
			_pathBorders = null;
			_pntShadow1 = null;
			_pntShadow2 = null;
			_pntBorders = null;
			_pathBackgroundFill = null;
			_pntBackgroundFill = null;
			_bInvalidate = true;
			_data = new Dados(0, "", true);
			_iState = 0;
			_bLegend = false;

			// Fixed width in pixels; with horizontal scrolling on, longer text stays on one line
			// instead of wrapping.
			setWidth(MAX_TEXTVIEW_WIDTH);
			setMaxWidth(MAX_TEXTVIEW_WIDTH);
			setClickable(true);
			setLongClickable(true);
			setHorizontallyScrolling(true);
			// A tap adds one multiple to the bound cell; a long press opens the numeric entry
			// dialog.
			setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (_data != null) {
						_data.inc();
					}
				}
			});
			setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					showInputDialog();
					return true;
				}
			});			
		}
	}
	//---------------------------------------------------//
	//---------------------------------------------------//
	//---------------------------------------------------//

	//---------------------------------------------------//
	//-----------------Classe Auxiliar-------------------//
	//---------------------------------------------------//
	private static class HorizontalScrollView extends android.widget.HorizontalScrollView {

		private ScrollToListener _scrollListener;

		public HorizontalScrollView() {
			super(Sys.getMainContext());		
			// Strips show no scroll bars or fading edges, and fill-viewport stretches their
			// content to at least the strip's width.
			setFadingEdgeLength(0);
			setFillViewport(true);
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(false);
		}
		
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			// onScrollChanged reports the new absolute offset, while scrollBy and scrollTo report
			// their own arguments before moving.
			callListener(l, t);						
			super.onScrollChanged(l, t, oldl, oldt);
		}

		@Override
		public void scrollBy(int x, int y) {
			callListener(x, y);
			super.scrollBy(x, y);
		}

		@Override
		public void scrollTo(int x, int y) {
			callListener(x, y);
			super.scrollTo(x, y);
		}
		
		private void callListener(int x, int y) {
			if (_scrollListener != null) {
				_scrollListener.scrollTo(0, x, y);	
			}
		}
	}
	//---------------------------------------------------//
	//---------------------------------------------------//
	//---------------------------------------------------//

	//---------------------------------------------------//
	//-----------------Classe Auxiliar-------------------//
	//---------------------------------------------------//
	private static class HeaderHorizontalScrollView extends HorizontalScrollView {

		/**
		 * Horizontal row of header or total views, one per column, in column order.
		 */
		private LinearLayout _llParent;
		/**
		 * The cells of each column, keyed by column index, which updateTotal sums.
		 */
		private HashMap<Integer, ArrayList<Dados>>  _mapData = new HashMap<Integer, ArrayList<Dados>>();

		public HeaderHorizontalScrollView() {
			init();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Consumes every touch without running the scroll logic, so the strip moves only when
			// the main grid scrolls it.
			return true;
		}

		public void addHeader(String label, boolean isBottom) {
			// Top headers get a bottom margin and bottom totals get a top margin, each toward the
			// main grid. The view is a disabled legend view showing the label.
			TextView tv = createTextView(0, isBottom ? GRID_TEXTVIEW_MARGINS : 0,
					GRID_TEXTVIEW_MARGINS, isBottom ? 0 : GRID_TEXTVIEW_MARGINS,
							new Dados(0, label, false), true);
			_llParent.addView(tv, tv.getLayoutParams());			
		}

		/**
		 * Groups the cell under its column and hooks it so that any change recomputes only that
		 * column's total.
		 */
		public void addData(final int col, Dados data) {
			ArrayList<Dados> arrData = _mapData.get(Integer.valueOf(col));
			if (arrData == null) {
				arrData = new ArrayList<Dados>();
			}
			arrData.add(data);			
			_mapData.put(Integer.valueOf(col), arrData);	
			data.addValueChangedListener(new Dados.ValueChangedListener() {
				private final int _iCol = col;
				@Override
				public void onDataChanged() {
					updateView(_iCol);
				}
			});
		}

		public void updateView() {
			updateView(-1);
		}

		/**
		 * -1 recomputes every column. Any other value is used as a child index, so views must have
		 * been added one per column, in column order.
		 */
		public void updateView(int col) {
			if (col == -1) {
				for (int i = 0; i < _llParent.getChildCount(); i++) {
					updateTotal(i);
				}
			}
			else updateTotal(col);
		}


		/**
		 * Writes the sum straight into the view's text; column cells holding 5, 0 and 10 show 15.
		 * Expects addData to have registered at least one cell for col.
		 */
		private void updateTotal(int col) {
			TextView tv = (TextView) _llParent.getChildAt(col);
			int iTotal = 0;
			for (Dados data : _mapData.get(Integer.valueOf(col))) {
				iTotal += data.getValor();
			}
			tv.setText(String.valueOf(iTotal));		
		}

		private void init() {
			_llParent = null;
			_mapData = new HashMap<Integer, ArrayList<Dados>>();
			setFillViewport(true);
			setFadingEdgeLength(0);
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(false);
			_llParent = new LinearLayout(getContext());
			_llParent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			_llParent.setOrientation(LinearLayout.HORIZONTAL);
			// The full-size horizontal LinearLayout becomes the single scroll child that addHeader
			// fills.
			super.addView(_llParent, _llParent.getLayoutParams());
		}
	}
	//---------------------------------------------------//
	//---------------------------------------------------//
	//---------------------------------------------------//

	//---------------------------------------------------//
	//-----------------Classe Auxiliar-------------------//
	//---------------------------------------------------//
	private static class HeaderVerticalScrollView extends ScrollView {

		private LinearLayout _llParent;
		private HashMap<Integer, ArrayList<Dados>> _mapData = new HashMap<Integer, ArrayList<Dados>>();

		public HeaderVerticalScrollView() {
			super(Sys.getMainContext());
			init();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return true;
		}

		/**
		 * Adds two views per row: the label, and an invisible placeholder with the same vertical
		 * margins as a grid cell's legend view. This makes each header row as tall as a grid row's
		 * value-and-legend pair. The first label gets no top margin, matching the first grid row.
		 */
		public void addHeader(String label, boolean isRidht) {
			TextView tv1 =	createTextView(isRidht ? GRID_TEXTVIEW_MARGINS : 0, _llParent.getChildCount() > 0 ? GRID_TEXTVIEW_MARGINS : 0,
					isRidht ? 0 : GRID_TEXTVIEW_MARGINS, 0, new Dados(0, label, false), true);
			TextView tv2 = createTextView(0, GRID_TEXTVIEW_MARGINS, isRidht ? 0 : GRID_TEXTVIEW_MARGINS, GRID_TEXTVIEW_MARGINS, new Dados(0, "-", false), true);
			tv2.setVisibility(View.INVISIBLE);
			_llParent.addView(tv1, tv1.getLayoutParams());
			_llParent.addView(tv2, tv2.getLayoutParams());
		}


		/**
		 * Groups the cell under its row and hooks it so that any change recomputes only that row's
		 * total.
		 */
		public void addData(final int line, Dados data) {
			ArrayList<Dados> arrData = _mapData.get(Integer.valueOf(line));
			if (arrData == null) {
				arrData = new ArrayList<Dados>();
			}
			arrData.add(data);			
			_mapData.put(Integer.valueOf(line), arrData);
			data.addValueChangedListener(new Dados.ValueChangedListener() {
				private final int _iLine = line;
				@Override
				public void onDataChanged() {
					updateView(_iLine);
				}
			});
		}

		public void updateView() {
			updateView(-1);
		}

		/**
		 * -1 walks the children two at a time, once per row; any other value is a row index.
		 */
		public void updateView(int line) {
			if (line == -1) {
				for (int i = 0; i < _llParent.getChildCount(); i+=2) {
					updateTotal(i/2);
				}
			}
			else updateTotal(line);
		}


		private void updateTotal(int line) {
			// The label view of row n is child 2n, e.g. row 3 is child 6; the odd children are the
			// placeholders.
			TextView tv = (TextView) _llParent.getChildAt(line*2);
			int iTotal = 0;
			for (Dados data : _mapData.get(Integer.valueOf(line))) {
				iTotal += data.getValor();
			}
			tv.setText(String.valueOf(iTotal));		
		}

		private void init() {
			_llParent = null;
			_mapData = new HashMap<Integer, ArrayList<Dados>>();
			setFillViewport(true);
			setFadingEdgeLength(0);
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(false);		
			_llParent = new LinearLayout(getContext());
			_llParent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			_llParent.setOrientation(LinearLayout.VERTICAL);
			super.addView(_llParent, _llParent.getLayoutParams());
		}
	}
	//---------------------------------------------------//
	//---------------------------------------------------//
	//---------------------------------------------------//

	//---------------------------------------------------//
	//-----------------Classe Auxiliar-------------------//
	//---------------------------------------------------//
	private static class TwoDScrollView extends aca.libs.ui.TwoDScrollView {		

		/**
		 * Receives direction 2 and the new offset, which AfvSalesGrid uses to move all four header
		 * strips.
		 */
		private final ScrollToListener _scrollListener;

		public TwoDScrollView(ScrollToListener listener) {
			super(Sys.getMainContext());
			this._scrollListener = listener;
		}
		
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			callListener(l, t);			
			super.onScrollChanged(l, t, oldl, oldt);
		}

		@Override
		public void scrollBy(int x, int y) {
			callListener(x, y);
			super.scrollBy(x, y);
		}

		@Override
		public void scrollTo(int x, int y) {
			callListener(x, y);
			super.scrollTo(x, y);
		}		
		
		/**
		 * Left empty, so child views cannot stop this scroll view from intercepting drags.
		 */
		@Override
		public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}
		
		@Override
		public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
			return true;
		}
		
		@Override
		public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
			return true;
		}
		
		@Override
		public boolean requestRectangleOnScreen(Rect rectangle) {
			return true;
		}
		
		@Override
		protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
			return true;
		}
		
		private void callListener(int x, int y) {
			if (_scrollListener != null) {
				_scrollListener.scrollTo(2, x, y);
			}
		}
	}
	//---------------------------------------------------//
	//---------------------------------------------------//
	//---------------------------------------------------//

	//---------------------------------------------------//
	//-----------------Classe Auxiliar-------------------//
	//---------------------------------------------------//
	private static class MainGridView extends LinearLayout {		

		private TwoDScrollView _tdScrollView;
		private LinearLayout _llParent;
		private final ScrollToListener _scrollListener;

		public MainGridView(ScrollToListener listener){
			super(Sys.getMainContext());
			_scrollListener = listener;
			init();
		}

		/**
		 * Appends an empty horizontal row; it must be called before addCol for that row index.
		 */
		public void addLine() {
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			_llParent.addView(ll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		/**
		 * Builds one grid cell as a vertical pair: a value view above a legend view, both bound to
		 * the same Dados. The value view gets no top margin only while a single row exists, which
		 * is while setInfos fills the first row.
		 */
		public void addCol(int line, Dados data) {
			LinearLayout ll1 = (LinearLayout) _llParent.getChildAt(line);
			LinearLayout ll2 = new LinearLayout(getContext());
			ll2.setOrientation(LinearLayout.VERTICAL);
			TextView tvValue, tvLegend;

			tvValue =	createTextView(0,
					_llParent.getChildCount() == 1 ? 0 : GRID_TEXTVIEW_MARGINS, GRID_TEXTVIEW_MARGINS, 0,
					data, false);					

			tvLegend = createTextView(0, 
					GRID_TEXTVIEW_MARGINS, GRID_TEXTVIEW_MARGINS, GRID_TEXTVIEW_MARGINS,
					data, true);

			ll2.addView(tvValue, tvValue.getLayoutParams());
			ll2.addView(tvLegend, tvLegend.getLayoutParams());
			ll1.addView(ll2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		/**
		 * The hierarchy is this layout, then the TwoDScrollView, then a vertical LinearLayout
		 * holding one horizontal LinearLayout per row.
		 */
		private void init() {
			_tdScrollView = new TwoDScrollView(_scrollListener);
			_llParent = new LinearLayout(getContext());
			_llParent.setOrientation(LinearLayout.VERTICAL);
			_tdScrollView.addView(_llParent, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			addView(_tdScrollView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		}
	}
	//---------------------------------------------------//
	//---------------------------------------------------//
	//---------------------------------------------------//


	public AfvSalesGrid(Context context) {
		this(context, null);		
	}

	public AfvSalesGrid(Context context, AttributeSet attrs) {
		super(context, attrs);		
		init();
	}

	//-------------------------------------
	//----------------Overrides------------
	//-------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		// Only in the layout editor: draws a framed gradient box with a centred label as a
		// preview. There, init gives the layout a background, which lets a LinearLayout run
		// onDraw.
		if (isInEditMode()) {
			RectF rct = new RectF();
			rct.top = rct.left = 0;
			rct.right = getMeasuredWidth() - 1;
			rct.bottom = getMeasuredHeight() - 1;

			TextPaint pntText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			pntText.setColor(0xCC000000);
			pntText.density = getResources().getDisplayMetrics().density;
			pntText.setAntiAlias(true);

			Paint pntBkg = new Paint();			
			pntBkg.setAntiAlias(true);
			pntBkg.setColor(0xAAFFFFFF);

			LinearGradient lg = new LinearGradient(rct.right / 2f, 0, rct.right / 2f, rct.bottom / 2f, 0xFF777777, 0xFFFFFFFF, Shader.TileMode.CLAMP);
			pntBkg.setShader(lg);

			Path pathBkg = new Path();
			pathBkg.addRect(rct, Path.Direction.CW);

			Path pathBordas = new Path();
			pathBordas.addRect(rct, Path.Direction.CW);

			Paint pntBordas = new Paint();			
			pntBordas.setColor(0xFF000000);
			pntBordas.setStyle(Paint.Style.STROKE);
			pntBordas.setAntiAlias(true);

			canvas.drawPath(pathBkg, pntBkg);
			canvas.drawPath(pathBordas, pntBordas);

			String strTxt = "Grade de Vendas Dinâmica.";
			float fX = pntText.measureText(strTxt);
			// Centres the text horizontally by half its measured width, with the baseline at
			// mid-height.
			canvas.drawText(strTxt, (rct.right / 2f) - ((fX + 1) / 2f), rct.bottom / 2f, pntText);	
		}
		super.onDraw(canvas);
	}

	@Override
	public void removeAllViews() {
		// Clears only what setInfos rebuilds: the three middle cells and the centre top and bottom
		// cells. The blank corner, the Total headings and the grand-total view stay. super is not
		// called, so the three row layouts remain attached.
		_gridData = null;
		for (int i = 0; i < 3; i++) {
			if (i == 1) {
				_llTop[i].removeAllViews();
				_llBottom[i].removeAllViews();
			}
			_llMiddle[i].removeAllViews();
		}
		_hhsvHeader = null;
		_mgvMainView = null;
		_hvsvHeader = null;
	}

	//-------------------------------------
	//----------------Public---------------
	//----------------Methods--------------
	//-------------------------------------
	public void setInfos(Infos infos) {
		// Discards the previous grid first, so each call rebuilds everything from infos.
		removeAllViews();

		_hhsvHeader = new HeaderHorizontalScrollView[] { new HeaderHorizontalScrollView(), new HeaderHorizontalScrollView() };
		_mgvMainView = new MainGridView(_mainGridViewScrollToListener);
		_hvsvHeader = new HeaderVerticalScrollView[] {  new HeaderVerticalScrollView(), new HeaderVerticalScrollView() };
		// Rows come from the left headers and columns from the top headers; 3 left and 4 top
		// labels give a 3 by 4 grid, whatever keys the values use.
		_gridData = new Dados[infos.getLeftHeader().size()][infos.getTopHeader().size()];

		// bAddTopHeader is 1 only for the first row, so column headers and bottom totals are added
		// once. With no left headers, no columns are created at all.
		for (int i = 0, bAddTopHeader = 1; i < infos.getLeftHeader().size(); i++, bAddTopHeader = 0) {

			_hvsvHeader[0].addHeader(infos.getLeftHeader().get(i), false);			
			_hvsvHeader[1].addHeader("0", true);
			Colunas cols = infos.getValores().get(Integer.valueOf(i));

			_mgvMainView.addLine();
			for (int j = 0; j < infos.getTopHeader().size(); j++) {
				if (bAddTopHeader == 1) { 
					_hhsvHeader[0].addHeader(infos.getTopHeader().get(j), false);
					_hhsvHeader[1].addHeader("0", true);					
				}
				// A position without a value gets a disabled placeholder holding 0 with a blank
				// legend, so every slot in _gridData is non-null.
				Dados dados = null;
				if (cols != null && cols.get(Integer.valueOf(j)) != null) {
					dados = cols.get(Integer.valueOf(j));					
				}
				else {
					dados = new Dados(0, " ", false);
				}

				// Each cell feeds five consumers: its value view, its legend view, its row total,
				// its column total and the grand total. These listeners stay on the Dados after
				// removeAllViews; Dados.limpar removes them.
				_mgvMainView.addCol(i, dados);
				_hvsvHeader[1].addData(i, dados);
				_hhsvHeader[1].addData(j, dados);
				_gridData[i][j] = dados;
				dados.addValueChangedListener(_dataValueChangedListener);						
			}			
		}

		// Column headers go top centre, row headers middle left, the grid middle centre, row
		// totals middle right and column totals bottom centre.
		_llTop[1].addView(_hhsvHeader[0], ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		_llMiddle[0].addView(_hvsvHeader[0], ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		_llMiddle[1].addView(_mgvMainView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		_llMiddle[2].addView(_hvsvHeader[1], ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		_llBottom[1].addView(_hhsvHeader[1], ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		// The total views start as "0", so they are computed once here from the loaded values, and
		// then the grand total.
		_hvsvHeader[1].updateView();
		_hhsvHeader[1].updateView();
		_dataValueChangedListener.onDataChanged();
	}	
	
	/**
	 * Returns the live array, null before setInfos. Changing a returned Dados updates its views
	 * and totals.
	 */
	public Dados[][] getData() {
		return _gridData;
	}
	
	/**
	 * On every change, rescans the whole grid and writes the sum into the bottom-right grand-total
	 * view; a 2 by 2 grid holding 1, 2, 3 and 4 shows 10.
	 */
	private final Dados.ValueChangedListener _dataValueChangedListener = new Dados.ValueChangedListener() {
		@Override
		public void onDataChanged() {
			int iTotal = 0;

			if (_gridData != null) {
				for (Dados [] x : _gridData) {
					for (Dados d : x) {
						iTotal += d.getValor();
					}
				}
			}

			TextView tv = (TextView)_llBottom[2].getChildAt(0);
			if (tv != null) tv.setText(String.valueOf(iTotal));
		}		
	};

	/**
	 * Keeps the header strips aligned with the grid. Direction 1 moves the row strips, direction 0
	 * moves the column strips, and anything else, such as the 2 sent by the grid's TwoDScrollView,
	 * passes the same offset to all four.
	 */
	private final ScrollToListener _mainGridViewScrollToListener = new ScrollToListener() {		
		@Override
		public void scrollTo(int direction, int x, int y) {
			if (direction == 1) {
				_hvsvHeader[0].scrollTo(x, y);
				_hvsvHeader[1].scrollTo(x, y);
			}
			else if (direction == 0) {
				_hhsvHeader[0].scrollTo(x, y);
				_hhsvHeader[1].scrollTo(x, y);
			}
			else {				
				_hvsvHeader[0].scrollTo(x, y);
				_hvsvHeader[1].scrollTo(x, y);
				_hhsvHeader[0].scrollTo(x, y);
				_hhsvHeader[1].scrollTo(x, y);				
			}
		}
	};

	public interface ScrollToListener {
		/**
		 * @param direction  -> 0:HORIZONTAL, 1:VERTICAL, 2:TWODVIEW
		 */
		public void scrollTo(int direction, int x, int y);		
	}


	/**
	 * Outside the layout editor, converts the dp sizes to pixels and builds the three-by-three
	 * frame. In the editor, it only sets the white background used by the onDraw preview.
	 */
	private void init() {
		if (!isInEditMode()) {
			// At display density 2.0, 61 dp becomes 122 pixels, 10 dp becomes 20 and 15 dp becomes
			// 30.
			MAX_TEXTVIEW_WIDTH	= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 61f, getResources().getDisplayMetrics());
			GRID_TEXTVIEW_MARGINS	= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
			GRID_TEXTVIEW_PADDINGS	= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getResources().getDisplayMetrics());

			_gridData = null;
			_mgvMainView = null;
			_hhsvHeader = null;
			_hvsvHeader = null;

			// The middle row takes the full weight of 100 while the top and bottom rows wrap their
			// content, so the middle row fills the height they leave.
			setWeightSum(100f);
			setOrientation(LinearLayout.VERTICAL);

			_llTopParent = new LinearLayout(getContext());
			_llMiddleParent = new LinearLayout(getContext());
			_llBottomParent = new LinearLayout(getContext());		

			_llTop =	new LinearLayout[]{ 
					new LinearLayout(getContext()), 
					new LinearLayout(getContext()), 
					new LinearLayout(getContext()) };

			_llMiddle = new LinearLayout[] {
					new LinearLayout(getContext()), 
					new LinearLayout(getContext()), 
					new LinearLayout(getContext()) };

			_llBottom = new LinearLayout[] {
					new LinearLayout(getContext()), 
					new LinearLayout(getContext()), 
					new LinearLayout(getContext()) };

			_llTopParent.setOrientation(LinearLayout.HORIZONTAL);
			_llMiddleParent.setOrientation(LinearLayout.HORIZONTAL);
			_llBottomParent.setOrientation(LinearLayout.HORIZONTAL);		

			_llTopParent.setWeightSum(100f);
			_llMiddleParent.setWeightSum(100f);
			_llBottomParent.setWeightSum(100f);

			_llTopParent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			lp.weight = 100f;
			_llMiddleParent.setLayoutParams(lp);
			_llBottomParent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// In each row the centre cell fills and takes all the weight while the side cells
			// wrap, so the header and total columns keep their content width.
			LinearLayout lls[][] = { _llTop, _llMiddle, _llBottom };
			for (LinearLayout[] ll : lls) {
				for (int j = 0; j < ll.length; j++) {
					LinearLayout.LayoutParams lp1 = null;
					if (j != 1) {
						lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					else {
						lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						lp1.weight = 100f;
					} 
					ll[j].setLayoutParams(lp1);
				}
			}

			for (int i = 0; i < 3; i++) {
				_llTopParent.addView(_llTop[i], _llTop[i].getLayoutParams());
				_llMiddleParent.addView(_llMiddle[i], _llMiddle[i].getLayoutParams());
				_llBottomParent.addView(_llBottom[i], _llBottom[i].getLayoutParams());
			}

			addView(_llTopParent);
			addView(_llMiddleParent);
			addView(_llBottomParent);

			// Fixed labels: a blank corner top left, a Total heading above the row totals, a Total
			// heading left of the column totals, and the bottom-right grand-total view that
			// _dataValueChangedListener writes into.
			TextView tv;
			tv =	createTextView(0, 0, 
					GRID_TEXTVIEW_MARGINS, GRID_TEXTVIEW_MARGINS,
					new Dados(0, " ", false), true);
			_llTop[0].addView(tv, tv.getLayoutParams());

			tv = createTextView(GRID_TEXTVIEW_MARGINS, 0, 
					0, GRID_TEXTVIEW_MARGINS,
					new Dados(0, "Total", false), true);
			_llTop[2].addView(tv, tv.getLayoutParams());

			tv = createTextView(0, GRID_TEXTVIEW_MARGINS, 
					GRID_TEXTVIEW_MARGINS, 0,
					new Dados(0, "Total", false), true);
			_llBottom[0].addView(tv, tv.getLayoutParams());

			tv = createTextView(GRID_TEXTVIEW_MARGINS, GRID_TEXTVIEW_MARGINS, 
					0, 0,
					new Dados(0, "0", false), true);
			_llBottom[2].addView(tv, tv.getLayoutParams());		
		}
		else {
			setBackgroundColor(0xFFFFFFFF);
		}		
	}

	/**
	 * Builds every grid text view with WRAP_CONTENT and the given margins. The left padding is
	 * half the others, so a padding of 15 pixels gives 7 on the left by integer division. Null
	 * data leaves the view on its default Dados.
	 */
	private static TextView createTextView(int leftMargin, int topMargin, int rightMargin, int bottomMargin, Dados data, boolean legend) {
		TextView tv = new TextView();
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);			
		tv.setLayoutParams(lp1);
		tv.setPadding(GRID_TEXTVIEW_PADDINGS / 2, GRID_TEXTVIEW_PADDINGS, GRID_TEXTVIEW_PADDINGS, GRID_TEXTVIEW_PADDINGS);
		if (data != null) {
			tv.setData(data, legend);
		}
		return tv;
	}	
}

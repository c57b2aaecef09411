/*
 * Builds a sideways-scrolling grid: a row of header TextViews sits above a ListView whose rows are
 * drawn through AfvAdapter callbacks. Columns come either from XML attributes parsed by draw()
 * during construction or from the addHeader and inflateHeader methods at runtime. Once they exist,
 * the header TextViews supply each cell's width, text size and gravity. Data reaches the list as a
 * Cursor, which is passed in directly, produced from a SQL string, or built by fillGrid from
 * values stored with insertValue and setValue. Selection changes wait until the looper is idle
 * before they reach the adapter.
 */
package aca.libs.ui;

import aca.libs.Dta;
import aca.libs.Sys;
import aca.libs.Util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Implements AfvAdapter.NotifyListener so this view can be handed to AfvAdapter as its drawing
 * callback. Its only child is a ParentLayout, so the header and the list scroll sideways together.
 */
public class AfvListView extends HorizontalScrollView implements AfvAdapter.NotifyListener {

	
	/**
	 * Attribute names are read from the view's XML with no namespace. Each COL_HEADER_* prefix
	 * gets a zero-based column number appended, for example colHeaderText0 or colHeaderWidth1.
	 */
	public static final String COL_HEADER_TEXT_PREFIX = "colHeaderText";
	public static final String COL_HEADER_BACKGROUND_PREFIX = "colHeaderBackground";
	public static final String COL_HEADER_WIDTH_PREFIX = "colHeaderWidth";
	public static final String COL_HEADER_HEIGHT_PREFIX = "colHeaderHeight";
	public static final String COL_HEADER_TEXTSIZE_PREFIX = "colHeaderTextSize";
	public static final String COL_HEADER_TEXTCOLOR_PREFIX = "colHeaderTextColor";
	public static final String COL_HEADER_LEFTPADDING_PREFIX = "colHeaderLeftPadding";
	public static final String COL_HEADER_GRAVITY_PREFIX = "colHeaderGravity";
	/**
	 * Defaults that draw() applies to a column when that column's own prefixed attribute is
	 * absent; headerColSpacing applies to every column.
	 */
	public static final String HEADER_DEFAULT_TEXTCOLOR = "headerDefaultTextColor";
	public static final String HEADER_DEFAULT_TEXTSIZE = "headerDefaultTextSize";
	public static final String HEADER_DEFAULT_BACKGROUND = "headerDefaultBackground";
	public static final String HEADER_DEFAULT_LEFTPADDING = "headerDefaultLeftPadding";
	public static final String HEADER_SPACING = "headerColSpacing";
	public static final String LISTVIEW_BACKGROUND = "lvBackground";
	public static final String LISTVIEW_LINECOLOR1 = "lvLineColor1";
	public static final String LISTVIEW_LINECOLOR2 = "lvLineColor2";
	public static final String LISTVIEW_LINESELCOLOR = "lvLineSelColor";
	
	/**
	 * Header font size used when no size is given, and the cell font size when no header exists.
	 * In that header-less case it is applied in dip, while sizes copied from headers are applied
	 * in pixels.
	 */
	private static final float DEFAULT_FONT_SZ = 19;
	
	/**
	 * Receives the new and old horizontal offsets plus the largest offset possible, computed as
	 * content width minus visible width.
	 */
	public interface OnHorizontalScrollChangedListener{
		public void onHorizontalScrollChanged(AfvListView afvLv, int hPos, int oldHPos, int hRange);
	}
	
	/**
	 * Hook installed through addWidthHeaderListener that may replace each width passed to
	 * inflateHeaderPX before the width is applied.
	 */
	public interface AfvListViewWidthHeader{
		public abstract int getNewWidth(int oldWidth);
	}

	
	/**
	 * Untitled dialog with a numeric field and an Ok button, used to type a new pixel width for
	 * one header column.
	 */
	private static class HeaderSizeDlg extends Dialog implements View.OnClickListener{
		private final LinearLayout _parent;
		private final EditText _edtSize;
		private final Button _btnOk;
		private DialogInterface.OnClickListener _onClickConfirmar;
		/**
		 * Shown in the field when the dialog starts, and returned by getSize when the field is
		 * empty or cannot be parsed.
		 */
		private Integer _iDefSz = 0; 
		
		
		public HeaderSizeDlg(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			_parent = new LinearLayout(getContext());
			_parent.setLayoutParams(lp);
			// Orientation 0 is horizontal, so the field and the button sit side by side.
			_parent.setOrientation(0);
			this._edtSize = new EditText(getContext());
			_edtSize.setInputType(InputType.TYPE_CLASS_NUMBER);
			_edtSize.setLines(1);
			// The field takes two thirds of the display width; for example, a 720 px display gives
			// 480 px.
			lp = new LinearLayout.LayoutParams((int)((float)Util.getDisplayWidth() / 1.5f), LayoutParams.WRAP_CONTENT);
			_edtSize.setLayoutParams(lp);
			this._btnOk = new Button(getContext());
			_btnOk.setText("Ok");
			_btnOk.setOnClickListener(this);
			_parent.addView(_edtSize);
			_parent.addView(_btnOk);
			
			setContentView(_parent);
		}

		
		/**
		 * Refills the field from _iDefSz every time the dialog starts. A reused instance therefore
		 * shows the value from the latest setDefaulfSz call. It also asks for the soft keyboard to
		 * be visible.
		 */
		@Override
		protected void onStart() {
			_edtSize.setText(this._iDefSz.toString());
			if(!_edtSize.isFocused()){
				_edtSize.requestFocus();
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			super.onStart();
		}
		
		
		/**
		 * The confirm listener runs before dismiss(), so getSize can still read the typed text.
		 * The which argument is always 0.
		 */
		@Override
		public void onClick(View v) {
			if(_onClickConfirmar != null) _onClickConfirmar.onClick(this, 0);
			dismiss();
		}
		
		
		public void setOnOkClick(DialogInterface.OnClickListener onClickConfirmar){
			this._onClickConfirmar = onClickConfirmar;
		}
		public void setDefaulfSz(Integer iSz){
			this._iDefSz = iSz;
		}
		
		/**
		 * Parses the field. Empty text, or text that Integer.parseInt rejects (such as a number
		 * outside int range), falls back to _iDefSz, and the parse failure is logged.
		 */
		public int getSize(){
			try{
				if(! _edtSize.getText().toString().equals("")){
					return Integer.parseInt(_edtSize.getText().toString());
				}
			}catch (Exception e) {
				Sys.addLog(e);
			}
			return _iDefSz;
		}
		
	}

	
	/**
	 * Horizontal row with one TextView per column. A child's index is the column index that
	 * onNotify and getHeaderWidth look up.
	 */
	private static class HeaderLayout extends LinearLayout{
		/**
		 * Created on the first long-press, then reused for every column of this header row.
		 */
		private HeaderSizeDlg _szDlg = null;
		private final AfvListView _afvListView;
		
		public HeaderLayout(Context ctx, AfvListView afvListView) {
			super(ctx);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			setLayoutParams(lp);
			setOrientation(HORIZONTAL);			
			this._afvListView = afvListView;
		}
		
		/**
		 * Builds a single-line bold header cell at the given pixel size. iColSpacing becomes the
		 * right margin, which getHeaderWidth and onNotify read back later. The requested gravity
		 * is always combined with CENTER_VERTICAL.
		 */
		void addHeader(String strTxt, int iW, int iH, int iTextColor, float fTextSz, int iColSpacing, int iGravity, int iLeftPadding, Drawable dw){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iW, iH);
			lp.setMargins(0, 0, iColSpacing, 0);
			TextView tv = new TextView(getContext());
			tv.setLayoutParams(lp);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fTextSz);
			tv.setBackgroundDrawable(dw);
			tv.setText(strTxt);
			tv.setTextColor(iTextColor);
			tv.setLines(1);
			tv.setGravity(Gravity.CENTER_VERTICAL | iGravity);
			tv.setPadding(iLeftPadding, 0, 0, 0);
			tv.setTypeface(null, Typeface.BOLD);
			tv.setLongClickable(true);
			addHeader(tv);
		}
		
		/**
		 * Attaches the long-press width editor before adding the view, so headers built here and
		 * inflated headers both get it.
		 */
		void addHeader(TextView tv){
			tv.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					TextView tv = (TextView) v;
					// Shows the pressed column's title near the top of the screen before the
					// dialog opens.
					Toast t = Toast.makeText(getContext(), "Coluna \"" + tv.getText()  + "\".", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
					t.show();
					
					if(_szDlg == null){
						_szDlg = new HeaderSizeDlg(getContext());
					}
					// The listener is replaced on every long-press because the dialog is shared
					// across columns; each time, it must target the header v that was just
					// pressed.
					_szDlg.setOnOkClick(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Writes the typed width straight into the header's layout params and
							// asks the row to lay out again. redraw() then rebuilds the rows, so
							// the cells pick up the new width through getHeaderWidth.
							HeaderSizeDlg dlg = (HeaderSizeDlg)dialog;
							((TextView)v).getLayoutParams().width = dlg.getSize();
							((LinearLayout)v.getParent()).recomputeViewAttributes(v);
							((LinearLayout)v.getParent()).requestLayout();
							_afvListView.redraw();
						}
					});
					_szDlg.setDefaulfSz(((TextView)v).getLayoutParams().width);
					_szDlg.show();
					
					// Returning false leaves the long-press unconsumed.
					return false;
				}
			});
			addView(tv);
		}
	}

	
	/**
	 * Horizontal container that holds the single ListView of the grid.
	 */
	private static class BodyLayout extends LinearLayout{
		
		private ListView _lvMain;
		
		public BodyLayout(Context ctx) {
			super(ctx);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			setLayoutParams(lp);
			setOrientation(HORIZONTAL);
		}
		
		/**
		 * Repeated calls keep the existing ListView. The constructor skips this call in edit mode,
		 * so getListView returns null there.
		 */
		public void addListView(){
			if(_lvMain != null) return;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			_lvMain = new ListView(getContext());
			_lvMain.setLayoutParams(lp);
			addView(_lvMain, _lvMain.getLayoutParams());
		}
		
		public ListView getListView(){
			return _lvMain;
		}
		
	}

	
	/**
	 * Vertical stack with the header above the body. It is the only child of the scroll view.
	 */
	private static class ParentLayout extends LinearLayout{
		private HeaderLayout _header;
		private BodyLayout _body;
		private final AfvListView _afvListView;
		
		public ParentLayout(Context ctx, AfvListView afvListView) {
			super(ctx);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);			
			setLayoutParams(lp);
			setOrientation(VERTICAL);
			this._afvListView = afvListView;
		}
	
		/**
		 * Creates the header and the body once; any later call returns early.
		 */
		public void addViews(){
			if(_header != null || _body != null) return;
			_header = new HeaderLayout(getContext(), _afvListView);
			_body = new BodyLayout(getContext());
			addView(_header);
			addView(_body, _body.getLayoutParams());
		}
	
		public HeaderLayout getHeader(){
			return _header;
		}
		
		
		public BodyLayout getBody(){
			return _body;
		}
		
	}
	

	/**
	 * Holds the values of one stored line, keyed by column index. fillGrid reads columns that were
	 * never set as empty strings.
	 */
	private static class GridLines {
		private final HashMap<Integer, String> _col = new HashMap<Integer, String>();
		
		
		/**
		 * Starts the line with strValue stored under colIndex.
		 */
		public GridLines(Integer colIndex, String strValue, Object objId){
			_col.put(colIndex, strValue);
		}
		
		
		public String getValue(int iColumn){
			return _col.get(iColumn);
		}
		
		
		public void setValue(int iColumn, String strValue){
			_col.put(iColumn, strValue);
		}
		
		
		public boolean columnExists(int iColumn){
			return _col.containsKey(iColumn);
		}
		
	}

	
	/**
	 * Maps the gravity keywords used in colHeaderGravityN attributes to Gravity flags.
	 */
	private final HashMap<String, Integer> _mapGravitys = new HashMap<String, Integer>();
	/**
	 * Lines for fillGrid, keyed by line number. fillGrid reads keys 0 to size-1, so lines are
	 * expected to be numbered from 0 with no gaps.
	 */
	private final HashMap<Integer, GridLines> _mapLines = new HashMap<Integer, GridLines>();
	/**
	 * Outside listener that onNotify calls first, stored through setOnNotifyListener from
	 * setCursor.
	 */
	private AfvAdapter.NotifyListener _notifyListener = null;
	/**
	 * Class-wide defaults copied into each instance's fields when the instance is created. The
	 * static setters therefore affect only views created afterwards.
	 */
	private static long STD_LINE_COLOR1 = 0xffefffff;
	private static long STD_LINE_COLOR2 = 0xffffffff;
	private static long STD_LINE_SEL_COLOR = 0xffffffef;
	private static long STD_HEADER_COLOR = 0xffdfdfdf;
	/**
	 * Class-wide default drawables. Where one is null, the one-argument constructor builds a
	 * ColorDrawable from the matching color, and draw() first tries the XML attribute.
	 */
	private static Drawable STD_LINE_DRAWABLE1 = null;
	private static Drawable STD_LINE_DRAWABLE2 = null;
	private static Drawable STD_LINE_SEL_DRAWABLE = null;
	private static Drawable STD_HEADER_DRWABLE = null;
	/**
	 * Per-instance colors. The drawable setters set the matching color to -1 when a drawable
	 * replaces the color.
	 */
	private long _iLineColor1 = STD_LINE_COLOR1;
	private long _iLineColor2 = STD_LINE_COLOR2;
	private long _iLineSelColor = STD_LINE_SEL_COLOR;
	private long _iHeaderColor = STD_HEADER_COLOR;
	private Drawable _dwLineColor1 = STD_LINE_DRAWABLE1;
	private Drawable _dwLineColor2 = STD_LINE_DRAWABLE2;
	private Drawable _dwLineSelColor = STD_LINE_SEL_DRAWABLE;
	private Drawable _dwHeaderDrawable = STD_HEADER_DRWABLE;
	/**
	 * Column count given to each new AfvAdapter. Header additions increment it; when it is still
	 * 0, setCursor takes it from the cursor.
	 */
	private int _iColumnsCount = 0;
	/**
	 * True while cell layout follows the header TextViews. setColumnCount and removeAllColumns
	 * turn it off, and the next added header turns it on again and restarts the count.
	 */
	private boolean _bShowHeader = true;
	/**
	 * When true, addHeaderDP passes width and height through Util.convertToTruePixel. Spacing and
	 * padding are converted in addHeaderPX whatever this flag says.
	 */
	private boolean _bParseToTruePixel = true;
	private OnHorizontalScrollChangedListener _hScrollChangedListener;
	private Cursor _crCursor;
	private AfvAdapter _adapAdapter;
	private final AttributeSet _attrs;
	private final ParentLayout _parent;
	/**
	 * Static, so one width hook applies to inflateHeaderPX in every instance.
	 */
	private static AfvListViewWidthHeader _widthHeaderListener = null;

	
	/**
	 * Constructor for code use. With no attributes, draw() is skipped, so any drawable still null
	 * after the static defaults is built here from its color.
	 */
	public AfvListView(Context context) {
		this(context, null);
		if(_dwLineColor1 == null) _dwLineColor1 = new ColorDrawable((int)_iLineColor1);
		if(_dwLineColor2 == null) _dwLineColor2 = new ColorDrawable((int)_iLineColor2);
		if(_dwLineSelColor == null) _dwLineSelColor = new ColorDrawable((int)_iLineSelColor);
		if(_dwHeaderDrawable == null) _dwHeaderDrawable = new ColorDrawable((int)_iHeaderColor);
	}
	
	
	/**
	 * Inflation constructor. The parent layout and the gravity map must exist before draw(), which
	 * uses both. The ListView is added after the header is built.
	 */
	public AfvListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the content to at least the view's width when the columns are narrower than
		// the view.
		setFillViewport(true);
		_parent = new ParentLayout(context, this);
		_parent.addViews();
		_mapGravitys.put("top", Gravity.TOP);
		_mapGravitys.put("bottom", Gravity.BOTTOM);
		_mapGravitys.put("left", Gravity.LEFT);
		_mapGravitys.put("right", Gravity.RIGHT);
		_mapGravitys.put("center_vertical", Gravity.CENTER_VERTICAL);
		_mapGravitys.put("fill_vertical", Gravity.FILL_VERTICAL);
		_mapGravitys.put("center_horizontal", Gravity.CENTER_HORIZONTAL);
		_mapGravitys.put("fill_horizontal", Gravity.FILL_HORIZONTAL);
		_mapGravitys.put("center", Gravity.CENTER);
		_mapGravitys.put("fill", Gravity.FILL);
		_attrs = attrs;
		if(_attrs != null){
			draw();
		}
		
		// Skipped in the layout editor, so no ListView exists there.
		if(!isInEditMode()){
			_parent.getBody().addListView();
		}
		
		// A background set by the standard XML attributes is kept. Otherwise lvBackground is used,
		// and white when that is absent too.
		if(getBackground() == null){
			if(_attrs != null && _attrs.getAttributeValue(null, AfvListView.LISTVIEW_BACKGROUND) != null){
				setBackgroundDrawable(strToDrawable(_attrs.getAttributeValue(null, AfvListView.LISTVIEW_BACKGROUND), null));
			}else{
				setBackgroundColor(0xffffffff);
			}
		}
		
		// Added last so _parent becomes child 0, which onScrollChanged reads for the content
		// width.
		addView(_parent);
	}


	/**
	 * Computes hRange as content width minus view width. For example, 1200 px of columns in a 720
	 * px view gives 480, the largest hPos possible.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if(_hScrollChangedListener != null) _hScrollChangedListener.onHorizontalScrollChanged(this, l, oldl, getChildAt(0).getMeasuredWidth() - getMeasuredWidth());
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	
	/**
	 * When an outside listener other than this view exists, it sees each event first. For cell
	 * events while headers show, the cell then copies its header's gravity and uses the header's
	 * right margin as its right padding. The method returns unless the event is a cell event that
	 * still has no view, in which case the default cell is built below. Line and selected-line
	 * events are left to the outside listener alone.
	 */
	@Override
	public void onNotify(int notifyCode, NotifyParams objParams) {
		if(_notifyListener != null && _notifyListener != this){
			_notifyListener.onNotify(notifyCode, objParams);
			boolean isView = objParams.getView() != null;
			boolean isDrawItem = notifyCode == 21;
			
			if(isDrawItem && _bShowHeader){
				AfvAdapter.NotifyListener.DrawItemParams params = (AfvAdapter.NotifyListener.DrawItemParams)objParams;
				LinearLayout llHeader = _parent.getHeader(); 
				// The header child at the item index gives the column's look. When no header
				// exists at that index, getChildAt yields null and this step is skipped.
				TextView h = (TextView)llHeader.getChildAt(params.getItemIndex());
				if(h != null && params.getView() instanceof TextView){
					TextView tv = (TextView) params.getView();
					tv.setGravity(h.getGravity());
					if(h.getLayoutParams() != null && h.getLayoutParams() instanceof LinearLayout.LayoutParams){
						tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), ((LinearLayout.LayoutParams) h.getLayoutParams()).rightMargin, tv.getPaddingBottom());
					}
				}
			}
			
			if(!isDrawItem || isView){
				return;
			}
		}
		
		switch (notifyCode) {
			case 16: // draw line
				AfvAdapter.NotifyListener.DrawLineParams dlParams = (AfvAdapter.NotifyListener.DrawLineParams) objParams;
				boolean bToColor = (dlParams.getLineIndex() % 2 == 0);
				Drawable dw = bToColor ? _dwLineColor1 : _dwLineColor2;
				// Creates the row container when the adapter passes none.
				if(dlParams.getViewGroup() == null) dlParams.setViewGroup(new LinearLayout(Sys.getMainContext()));
				dlParams.getViewGroup().setBackgroundDrawable(dw);
				break;
	
			case 21: // draw item
				AfvAdapter.NotifyListener.DrawItemParams diParms = (AfvAdapter.NotifyListener.DrawItemParams) objParams;
				LinearLayout header = _parent.getHeader();
				String strText = diParms.getString();
				// Without headers, every cell is 350 px wide with the 19 dip default font. With
				// headers, a cell takes the width from getHeaderWidth and the header's text size.
				// getTextSize already returns pixels, which is why the unit switches below.
				int iW = _bShowHeader ? getHeaderWidth(diParms.getItemIndex()) : 350;
				float fFontSz = _bShowHeader ? ((TextView)header.getChildAt(diParms.getItemIndex())).getTextSize() : DEFAULT_FONT_SZ;
				int iGravity = _bShowHeader ? ((TextView)header.getChildAt(diParms.getItemIndex())).getGravity() : Gravity.CENTER_VERTICAL | Gravity.LEFT; 
				TextView tv = (TextView) diParms.getView();
				// Reuses the view the adapter passed in, or builds a new one and hands it back
				// through setView.
				if(tv == null){
					tv = new TextView(Sys.getMainContext());
					diParms.setView(tv);
				}
				// Null values are shown as empty text.
				tv.setText(strText == null ? "" : strText);
				tv.setWidth(iW);
				tv.setTextSize(_bShowHeader ? TypedValue.COMPLEX_UNIT_PX : TypedValue.COMPLEX_UNIT_DIP , fFontSz);
				tv.setGravity(iGravity);
				tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				tv.setLines(1);
				tv.setTextColor(0xff0d0d0d);
				tv.setPadding(5, 0, 0, 0);
				// Cell layout params are replaced on every draw, with a 1 px right margin between
				// cells.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				lp.setMargins(0, 0, 1, 0);
				tv.setLayoutParams(lp);
				break;
	
			case 26: // draw selected line
				AfvAdapter.NotifyListener.DrawSelLineParams dslParams = (AfvAdapter.NotifyListener.DrawSelLineParams) objParams;
				// Same container handling as the draw-line case, but with the selected-row
				// drawable.
				if(dslParams.getViewGroup() == null) dslParams.setViewGroup(new LinearLayout(Sys.getMainContext()));
				dslParams.getViewGroup().setBackgroundDrawable(_dwLineSelColor);
				break;
		}
		
	}

	
	public void setOnHrizontalScrollChangedListener(OnHorizontalScrollChangedListener hScrollChangedListener){
		_hScrollChangedListener = hScrollChangedListener;
	}

	
	private long strToColor(String str, long lDefault){
		long lColor = lDefault;
		try{
			if(str != null){
				if(str.trim().indexOf('#') == 0){
					lColor = Long.parseLong(str.substring(1), 16);
				}else if(str.trim().indexOf('@') == 0){
					lColor = getContext().getResources().getIdentifier(str, "drawable", getContext().getPackageName());
					if(str.trim().indexOf("color") == 1) lColor = getContext().getResources().getColor((int)lColor);
				}
			}
		}catch(RuntimeException ex){
			Sys.addLog(ex);
		}catch (Exception ex) {
			Sys.addLog(ex);
		}
		return lColor;
	}
	
	
	private Drawable strToDrawable(String str, Drawable dwDefault){
		Drawable dw = dwDefault;
		try{
			if(str != null){
				if(str.trim().indexOf('#') == 0){
					dw = new ColorDrawable((int)Long.parseLong(str.substring(1), 16));
				}else if(str.trim().indexOf('@') == 0){
					int iRId = getContext().getResources().getIdentifier(str, "drawable", getContext().getPackageName());
					if(str.trim().indexOf("color") == 1){
						dw = new ColorDrawable(getContext().getResources().getColor(iRId));
					}else if(str.trim().indexOf("drawable") == 1){
						dw = getContext().getResources().getDrawable(iRId);
					}
				}
			}
		}catch(RuntimeException ex){
			Sys.addLog(ex);
		}catch (Exception ex) {
			Sys.addLog(ex);
		}
		return dw;
	}
	
	
	/**
	 * Resolves the theme's colorForeground attribute, then reads the color through its resource
	 * id.
	 */
	private int getDefaultTextColor(){
		TypedValue tv = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, tv, true);
		return getContext().getResources().getColor(tv.resourceId);
	}
	
	
	private static Drawable duplicateBitmapDrawable(Drawable dw){
		// Only an exact BitmapDrawable gets a new instance with the display's target density, so
		// headers do not share one drawable object. Subclasses and other types are returned as
		// they are, null included.
		if(dw == null || !dw.getClass().getCanonicalName().equals(BitmapDrawable.class.getCanonicalName())) return dw;
		BitmapDrawable dwBmp = new BitmapDrawable(Sys.getMainContext().getResources(), ((BitmapDrawable)dw).getBitmap());
		dwBmp.setTargetDensity(Util.getDisplayMetrics());
		return dwBmp;
	}
	
	
	/**
	 * Rebuilds the header row from XML attributes. It clears existing headers, then fills any
	 * still-null line or header drawable from attributes or the stored colors. Finally it adds one
	 * header per consecutive colHeaderTextN attribute, starting at 0. The constructor calls it
	 * only when attributes exist.
	 */
	private void draw() {
		_parent.getHeader().removeAllViews();
		_parent.setBackgroundDrawable(strToDrawable(_attrs.getAttributeValue(null, AfvListView.LISTVIEW_BACKGROUND), null));
		
		if(!isInEditMode()){
			TypedValue tv = new TypedValue();
			getContext().getTheme().resolveAttribute(android.R.attr.colorForeground, tv, true);
			long lDefaultTextColor = _attrs.getAttributeUnsignedIntValue(null, AfvListView.HEADER_DEFAULT_TEXTCOLOR, getDefaultTextColor());
			float fDefaultTextSize = 0;
			// Spacing defaults to 1 and left padding to 7 when their attributes are absent.
			int iColSpacing = _attrs.getAttributeUnsignedIntValue(null, HEADER_SPACING, 1);
			int iDefaultLeftPadding = _attrs.getAttributeIntValue(null, AfvListView.HEADER_DEFAULT_LEFTPADDING, 7);
			int iDefaultGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			// The default size is read as a float, and if that throws it is read again as an int.
			// A value of -1 means no default size was given.
			try{
				fDefaultTextSize = _attrs.getAttributeFloatValue(null, AfvListView.HEADER_DEFAULT_TEXTSIZE, -1);
			}catch (Exception e) {
				Sys.addLog(e);
				fDefaultTextSize = _attrs.getAttributeIntValue(null, AfvListView.HEADER_DEFAULT_TEXTSIZE, -1);
			}
			
			// Each drawable is filled only while still null, so static defaults win over XML. A
			// ColorDrawable result also updates the matching color field. A missing attribute
			// falls back to a ColorDrawable of the current color.
			if(_dwHeaderDrawable == null){
				_dwHeaderDrawable = strToDrawable(_attrs.getAttributeValue(null, AfvListView.HEADER_DEFAULT_BACKGROUND), null);
				if(_dwHeaderDrawable != null && _dwHeaderDrawable.getClass().equals(ColorDrawable.class)){
					_iHeaderColor = strToColor(_attrs.getAttributeValue(null, AfvListView.HEADER_DEFAULT_BACKGROUND), _iHeaderColor);
				}else if(_dwHeaderDrawable == null){
					_dwHeaderDrawable = new ColorDrawable((int)_iHeaderColor);
				}
			}
			if(_dwLineColor1 == null){
				_dwLineColor1 = strToDrawable(_attrs.getAttributeValue(null, AfvListView.LISTVIEW_LINECOLOR1), null);
				if(_dwLineColor1 != null && _dwLineColor1.getClass().equals(ColorDrawable.class)){
					_iLineColor1 = strToColor(_attrs.getAttributeValue(null, AfvListView.LISTVIEW_LINECOLOR1), _iLineColor1);
				}else if(_dwLineColor1 == null || !_dwLineColor1.getClass().equals(ColorDrawable.class)){
					if(_dwLineColor1 == null) _dwLineColor1 = new ColorDrawable((int)_iLineColor1);
				}
			}
			if(_dwLineColor2 == null){
				_dwLineColor2 = strToDrawable(_attrs.getAttributeValue(null, AfvListView.LISTVIEW_LINECOLOR2), null);
				if(_dwLineColor2 != null && _dwLineColor2.getClass().equals(ColorDrawable.class)){
					_iLineColor2 = strToColor(_attrs.getAttributeValue(null, AfvListView.LISTVIEW_LINECOLOR2), _iLineColor2);
				}else if(_dwLineColor2 == null || !_dwLineColor2.getClass().equals(ColorDrawable.class)){
					if(_dwLineColor2 == null) _dwLineColor2 = new ColorDrawable((int)_iLineColor2);
				}
			}
			if(_dwLineSelColor == null){
				_dwLineSelColor = strToDrawable(_attrs.getAttributeValue(null, AfvListView.LISTVIEW_LINESELCOLOR), null);
				if(_dwLineSelColor != null && _dwLineSelColor.getClass().equals(ColorDrawable.class)){
					_iLineSelColor = strToColor(_attrs.getAttributeValue(null, AfvListView.LISTVIEW_LINESELCOLOR), _iLineSelColor);
				}else if(_dwLineSelColor == null || !_dwLineSelColor.getClass().equals(ColorDrawable.class)){
					if(_dwLineSelColor == null) _dwLineSelColor = new ColorDrawable((int)_iLineSelColor);
				}
			}
			
			String strHeader;
			int iCount = 0;
			// Stops at the first missing index. For example, colHeaderText0 to colHeaderText2 with
			// no colHeaderText3 gives three columns, and a gap ends the list early.
			while((strHeader = _attrs.getAttributeValue(null, String.format(AfvListView.COL_HEADER_TEXT_PREFIX + "%d", iCount))) != null){
				_iColumnsCount++;
				String strBkgAttrName = String.format(AfvListView.COL_HEADER_BACKGROUND_PREFIX + "%d", iCount);
				String strTextColorAttrName = String.format(AfvListView.COL_HEADER_TEXTCOLOR_PREFIX + "%d", iCount);
				String strTextSizeAttrName = String.format(AfvListView.COL_HEADER_TEXTSIZE_PREFIX + "%d", iCount);
				String strColWidth = String.format(AfvListView.COL_HEADER_WIDTH_PREFIX + "%d", iCount);
				String strColHeight = String.format(AfvListView.COL_HEADER_HEIGHT_PREFIX + "%d", iCount);
				String strLeftPadding = String.format(AfvListView.COL_HEADER_LEFTPADDING_PREFIX + "%d", iCount);
				String strGravity = String.format(AfvListView.COL_HEADER_GRAVITY_PREFIX + "%d", iCount);
				long lTextColor = strToColor(_attrs.getAttributeValue(null, strTextColorAttrName), lDefaultTextColor);
				int iW = LayoutParams.WRAP_CONTENT;
				int iH = LayoutParams.WRAP_CONTENT;
				float fTextSize = DEFAULT_FONT_SZ;
				int iLeftPadding = iDefaultLeftPadding;
				int iGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				// When the attribute is absent or unusable, strToDrawable returns the very same
				// default object, and the equals check below relies on that.
				Drawable dw = strToDrawable(_attrs.getAttributeValue(null, strBkgAttrName), _dwHeaderDrawable);
				// An unset or unparseable per-column background falls back to the default header
				// background attribute, and without it to a copy of the header drawable.
				if(dw.equals(_dwHeaderDrawable)) dw = strToDrawable(_attrs.getAttributeValue(null, AfvListView.HEADER_DEFAULT_BACKGROUND), null);
				if(dw == null) dw = _dwHeaderDrawable.getConstantState() != null ? _dwHeaderDrawable.getConstantState().newDrawable() : _dwHeaderDrawable;
				
				String tmp = "";
	
				// The per-column text size wins. Otherwise the default size is used when one was
				// given, and 19 when it was not.
				tmp = _attrs.getAttributeValue(null, strTextSizeAttrName);
				if(tmp != null){
					fTextSize = _attrs.getAttributeFloatValue(null, strTextSizeAttrName, fTextSize);
				}else{
					if(fDefaultTextSize != -1) fTextSize = fDefaultTextSize;
				}
				
				// Width and height stay WRAP_CONTENT unless an attribute is given. Numeric values
				// pass through Util.convertToTruePixel, while the MATCH_PARENT and WRAP_CONTENT
				// constants are kept unchanged.
				tmp = _attrs.getAttributeValue(null, strColWidth);
				if(tmp != null){
					iW = _attrs.getAttributeIntValue(null, strColWidth, iW);
				}
				if(iW != ViewGroup.LayoutParams.MATCH_PARENT && iW != ViewGroup.LayoutParams.WRAP_CONTENT) iW = Util.convertToTruePixel(iW);
	
				tmp = _attrs.getAttributeValue(null, strColHeight);
				if(tmp != null){
					iH = _attrs.getAttributeIntValue(null, strColHeight, iH);
				}
				if(iH != ViewGroup.LayoutParams.MATCH_PARENT && iH != ViewGroup.LayoutParams.WRAP_CONTENT) iH = Util.convertToTruePixel(iH);
				
				tmp = _attrs.getAttributeValue(null, strLeftPadding);
				if(tmp != null){
					iLeftPadding = _attrs.getAttributeIntValue(null, strLeftPadding, iDefaultLeftPadding);
				}
				
				// Keywords are split on | and their flags added together. For example,
				// "left|center_vertical" gives Gravity.LEFT plus Gravity.CENTER_VERTICAL. Unknown
				// words add 0, and addHeader still adds CENTER_VERTICAL.
				tmp = _attrs.getAttributeValue(null, strGravity);
				if(tmp != null){
					String[] strs = tmp.split("\\|");
					if(strs != null && strs.length > 0){
						iGravity = 0;
						for (String str : strs) {
							iGravity += _mapGravitys.containsKey(str) ? _mapGravitys.get(str) : 0;
						}
					}
				}
				
				// mutate() lets this header's drawable state change without touching other holders
				// of the same constant state.
				_parent.getHeader().addHeader(strHeader, iW, iH, (int)lTextColor, fTextSize, iColSpacing, iGravity, iLeftPadding, dw.mutate());
				iCount++;
			}
		}
	}

	
	/**
	 * Convenience overloads with font size 19, spacing 1 and left padding 7. The background is the
	 * current header drawable passed through duplicateBitmapDrawable.
	 */
	public void addHeaderDP(String title, int w, int h, int gravity, int textColor){
		addHeaderDP(title, w, h, textColor, DEFAULT_FONT_SZ, 1, gravity, 7, duplicateBitmapDrawable(_dwHeaderDrawable));
	}
	
	
	public void addHeaderDP(String title, int w, int h, int gravity){
		addHeaderDP(title, w, h, getDefaultTextColor(), DEFAULT_FONT_SZ, 1, gravity, 7, duplicateBitmapDrawable(_dwHeaderDrawable));
	}
	
	
	public void addHeaderDP(String title, int w){
		addHeaderDP(title, w, LayoutParams.WRAP_CONTENT, getDefaultTextColor(), DEFAULT_FONT_SZ, 1, Gravity.CENTER_VERTICAL | Gravity.LEFT, 7, duplicateBitmapDrawable(_dwHeaderDrawable));
	}
	
	
	/**
	 * Converts width and height through Util.convertToTruePixel only while isParsingToTruePixel is
	 * on, leaving the WRAP_CONTENT and MATCH_PARENT constants unchanged. addHeaderPX does the
	 * rest.
	 */
	public void addHeaderDP(String title, int w, int h, int textColor, float textSize, int colSpacing, int gravity, int leftPadding, Drawable dw){
		if(this.isParsingToTruePixel() && w != LayoutParams.WRAP_CONTENT && w != LayoutParams.MATCH_PARENT) w = Util.convertToTruePixel(w);
		if(this.isParsingToTruePixel() && h != LayoutParams.WRAP_CONTENT && h != LayoutParams.MATCH_PARENT) h = Util.convertToTruePixel(h);
		addHeaderPX(title, w, h, textColor, textSize, colSpacing, gravity, leftPadding, dw);
	}
	
	
	public void addHeaderPX(String title, int w, int h, int gravity, int textColor){
		addHeaderPX(title, w, h, textColor, DEFAULT_FONT_SZ, 1, gravity, 7, duplicateBitmapDrawable(_dwHeaderDrawable));
	}
	
	
	public void addHeaderPX(String title, int w, int h, int gravity){
		addHeaderPX(title, w, h, getDefaultTextColor(), DEFAULT_FONT_SZ, 1, gravity, 7, duplicateBitmapDrawable(_dwHeaderDrawable));
	}
	
	
	public void addHeaderPX(String title, int w){
		addHeaderPX(title, w, LayoutParams.WRAP_CONTENT, getDefaultTextColor(), DEFAULT_FONT_SZ, 1, Gravity.CENTER_VERTICAL | Gravity.LEFT, 7, duplicateBitmapDrawable(_dwHeaderDrawable));
	}
	
	
	/**
	 * If setColumnCount or removeAllColumns had turned headers off, the count restarts at 0 before
	 * this header is counted. Spacing and left padding go through Util.convertToTruePixel here as
	 * well.
	 */
	public void addHeaderPX(String title, int w, int h, int textColor, float textSize, int colSpacing, int gravity, int leftPadding, Drawable dw){
		if(!_bShowHeader){
			_iColumnsCount = 0;
			_bShowHeader = true;
		}
		_parent.getHeader().addHeader(title, w, h, textColor, textSize, Util.convertToTruePixel(colSpacing), gravity, Util.convertToTruePixel(leftPadding), dw == null ? null : dw.mutate());
		_iColumnsCount++;
	}
	

	/**
	 * The DP overloads convert width and spacing through Util.convertToTruePixel. Gravity -1 means
	 * the inflated layout keeps its own gravity.
	 */
	public void inflateHeaderDP(String title, int w, int idRes){
		inflateHeaderDP(title, w, 1, idRes);
	}
	
	public void inflateHeaderDP(String title, int w, int colSpacing, int idRes){
		inflateHeaderDP(title, w, colSpacing, idRes, -1);
	}
	
	public void inflateHeaderDP(String title, int w, int colSpacing, int idRes, int gravity){
		inflateHeaderPX(title, Util.convertToTruePixel(w), Util.convertToTruePixel(colSpacing), idRes, gravity);
	}
	
	

	/**
	 * Uses spacing 1 and no gravity override.
	 */
	public void inflateHeaderPX(String title, int w, int idRes){
		inflateHeaderPX(title, w, 1, idRes, -1);
	}
	
	/**
	 * Applies the static width hook when one is set. The width is then set both with setWidth and
	 * in the layout params, so onNotify and getHeaderWidth read the same value. The background
	 * goes through duplicateBitmapDrawable.
	 */
	public void inflateHeaderPX(String title, int w, int colSpacing, int idRes, int gravity){		
		int width = _widthHeaderListener == null ? w : _widthHeaderListener.getNewWidth(w);
		if(!_bShowHeader){
			_iColumnsCount = 0;
			_bShowHeader = true;
		}
		TextView tv = inflateTextView(idRes);
		tv.setText(title);
		tv.setWidth(width);
		// Any gravity override is always combined with vertical centering.
		if(gravity != -1) tv.setGravity(gravity | Gravity.CENTER_VERTICAL);
		((LinearLayout.LayoutParams) tv.getLayoutParams()).rightMargin = colSpacing;
		((LinearLayout.LayoutParams) tv.getLayoutParams()).width = width;
		if(tv.getBackground() != null){
			tv.setBackgroundDrawable(duplicateBitmapDrawable(tv.getBackground()));
		}
		_parent.getHeader().addHeader(tv);
		_iColumnsCount++;
	}
	
	
	public boolean isParsingToTruePixel() {
		return _bParseToTruePixel;
	}


	public void setParseToTruePixel(boolean parseToTruePixel) {
		this._bParseToTruePixel = parseToTruePixel;
	}


	public int getColumnCount(){
		return _iColumnsCount;
	}
	
	
	/**
	 * Sets the column count for a grid without headers. It removes every header view and turns
	 * header-driven cell layout off, so cells fall back to 350 px and 19 dip.
	 */
	public void setColumnCount(int iColumnsCount){
		_iColumnsCount = iColumnsCount;
		if(_bShowHeader){
			_parent.getHeader().removeAllViews();
			_bShowHeader = false;
		}
	}
	
	/**
	 * onNotify forwards only to a listener other than this view.
	 */
	public void setOnNotifyListener(AfvAdapter.NotifyListener listener){
		_notifyListener = listener;
	}
	
	
	/**
	 * Only rows drawn after this call use the new color; rows already drawn keep their background
	 * until they are drawn again.
	 */
	public void setLineColor1(int color){
		_iLineColor1 = color;
		_dwLineColor1 = new ColorDrawable((int)_iLineColor1);
	}
	
	
	public void setLineColor2(int color){
		_iLineColor2 = color;
		_dwLineColor2 = new ColorDrawable((int)_iLineColor2);
	}
	
	
	public void setSelectedLineColor(int color){
		_iLineSelColor = color;
		_dwLineSelColor = new ColorDrawable((int)_iLineSelColor);
	}
	
	
	/**
	 * Sets the color field to -1, which marks that a drawable is now in use.
	 */
	public void setLineDrawable1(Drawable dw){
		_iLineColor1 = -1;
		_dwLineColor1 = dw;
	}
	
	
	public void setLineDrawable2(Drawable dw){
		_iLineColor2 = -1;
		_dwLineColor2 = dw;
	}
	
	
	public void setSelectedLineDrawable(Drawable dw){
		_iLineSelColor = -1;
		_dwLineSelColor = dw;
	}
	
	
	/**
	 * Requeries the cursor and clears the list's child views so every row is rebuilt, then
	 * invalidates the view tree. The previous selection is restored later, at idle time, after the
	 * rebuild. synchronized serialises redraw calls on this instance.
	 */
	public synchronized void redraw(){
		if(_crCursor != null) _crCursor.requery();
		if(_parent == null || _adapAdapter == null) return;
		final int iCurrSel = _adapAdapter.getSel();
		_parent.getBody().getListView().removeAllViewsInLayout();
		invalidateItens();
		// An idle handler that returns false runs once. A selection of -1 means nothing was
		// selected, so nothing is restored.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
		    public boolean queueIdle() {
		        if(iCurrSel != -1) setSel(iCurrSel);
		        return false;
		    }
		});
	}
	
	
	public void invalidateItem(int itemIndex){
		if(_adapAdapter != null) _adapAdapter.invalidateItem(itemIndex);
	}
	
	
	public void invalidateItens(){
		invalidateItens(true);
	}
	
	/**
	 * With doRequery false, the views repaint without reloading cursor data.
	 */
	public void invalidateItens(boolean doRequery){
		if(getCursor() != null && doRequery) getCursor().requery();
		_parent.getBody().getListView().invalidateViews();
		_parent.getBody().invalidate();
		_parent.invalidate();
		invalidate();
	}
	
	
	/**
	 * -1 clears the header drawable, so the headers are left with no background.
	 */
	public void setHeaderBackgroundColor(int color){
		_iHeaderColor = color;
		if(_iHeaderColor == -1){
			_dwHeaderDrawable = null;
		}else{
			_dwHeaderDrawable = new ColorDrawable(color);
		}
		setHeaderBackgroundDrawable(_dwHeaderDrawable);
	}
	
	
	/**
	 * Each existing header gets the drawable through duplicateBitmapDrawable, so a plain
	 * BitmapDrawable yields a separate copy per header. _dwHeaderDrawable keeps the last value
	 * handed out and is used for headers added later.
	 */
	public void setHeaderBackgroundDrawable(Drawable dw){
		HeaderLayout hl = _parent.getHeader();
		if(hl.getChildCount() > 0){
			for (int i = 0; i < hl.getChildCount(); i++) {
				_dwHeaderDrawable = duplicateBitmapDrawable(dw);
				TextView tv = (TextView) hl.getChildAt(i);
				tv.setBackgroundDrawable(_dwHeaderDrawable);
			}
		}else{
			_dwHeaderDrawable = duplicateBitmapDrawable(dw);
		}
	}

	
	public void setHeaderBackgroundDrawable(int iIdRes){
		setHeaderBackgroundDrawable(getContext().getResources().getDrawable(iIdRes));
	}
	
	
	/**
	 * Stores strValue as column 0 of a new line, replacing any line already at iLine.
	 */
	public void insertValue(int iLine, String strValue){
		insertValue(iLine, strValue, null);
	}


	public void insertValue(int iLine, String strValue, Object objId) {
		_mapLines.put(iLine, new GridLines(0, strValue, objId));
	}
	
	
	/**
	 * The line must already exist through insertValue; otherwise the map returns null and this
	 * call throws NullPointerException.
	 */
	public void setValue(int iLine, int iColumn, String strValue){
		_mapLines.get(iLine).setValue(iColumn, strValue);
	}
	
	
	public void fillGrid(){
		fillGrid(null, null);
	}

	
	/**
	 * Without SQL, builds one SELECT per stored line, joined by UNION. Each has columns col0 to
	 * colN-1 and a SEQ of line plus one, and the whole is ordered by SEQ. For example, two lines
	 * give ... 1 AS SEQ UNION SELECT ... 2 AS SEQ. The distinct SEQ values keep UNION from
	 * dropping identical lines.
	 */
	public void fillGrid(String strSql, AfvAdapter.NotifyListener ntfl){
		Cursor cr;
		if(strSql == null){
			StringBuffer strSel = new StringBuffer();
			// Reads keys 0 to size-1 and only the first _iColumnsCount columns. The column count
			// must therefore be set, by headers or setColumnCount, before filling.
			for (int iLine = 0; iLine < _mapLines.size(); iLine++) {
				strSel.append(strSel.length() == 0 ? "SELECT " : "UNION SELECT ");
				for (int iCol = 0; iCol < _iColumnsCount; iCol++) {
					String strColName = String.format("col%d", iCol);
					String strVal = _mapLines.get(iLine).columnExists(iCol) ? _mapLines.get(iLine).getValue(iCol) : "";
					// escape quotes so values are kept as SQL string literals
					if(strVal != null) strVal = strVal.replace("'", "''");
					
					strSel.append("'" + strVal + "' AS '" + strColName + "'" + (iCol + 1 == _iColumnsCount ? "" : ", "));
				}
				strSel.append(", " + (iLine + 1) + " AS SEQ");
				strSel.append("\n");
			}
			// The resulting cursor carries SEQ after the data columns.
			cr = Dta.sqlExec("SELECT SEL.* FROM (" + strSel.toString() + ") AS SEL ORDER BY SEL.SEQ");
		}else{
			cr = Dta.sqlExec(strSql);
		}
		setCursor(cr, ntfl);
	}

	
	public void fillGrid(AfvAdapter.NotifyListener ntfl){
		fillGrid(null, ntfl);
	}
	
	
	/**
	 * Passes this view as the listener. onNotify never forwards to itself, so all drawing stays in
	 * this class.
	 */
	public void fillGrid(String strSql){
		fillGrid(strSql, this);
	}
	
	
	/**
	 * Null is ignored. The call reuses the adapter already on the ListView, so setCursor must have
	 * created one first. The column count is left unchanged.
	 */
	public void swapCursor(Cursor cr){
		if(cr == null) return;
		_crCursor = cr;
		((AfvAdapter)_parent.getBody().getListView().getAdapter()).setCursor(_crCursor);
		invalidateItens();
	}

	
	/**
	 * With no columns defined, the count is taken from the cursor, but only when the cursor has a
	 * first row; setColumnCount also turns headers off then. Each call builds a new AfvAdapter
	 * with this view as its listener. Null clears the adapter and the list's child views.
	 */
	public void setCursor(Cursor cr, AfvAdapter.NotifyListener notifyListener) {
		_crCursor = cr;
		if(_crCursor != null){
			if(_iColumnsCount == 0){
				if(_crCursor.moveToFirst()) setColumnCount(_crCursor.getColumnCount());
			}
			setOnNotifyListener(notifyListener);
			_adapAdapter = new AfvAdapter(_crCursor, _iColumnsCount, this);
			_parent.getBody().getListView().setAdapter(_adapAdapter);
		}
		if(_crCursor == null){
			_adapAdapter = null;
			_parent.getBody().getListView().setAdapter(null);
			_parent.getBody().getListView().removeAllViewsInLayout();
		}else{
			startManaginCursor(_crCursor);
		}
	}
	
	
	/**
	 * When Sys.getMainContext() is an Activity, hands the cursor to that activity's
	 * startManagingCursor.
	 */
	private void startManaginCursor(Cursor cr){
		if(cr == null) return;
		if(Sys.getMainContext() instanceof Activity || Sys.getMainContext() instanceof AfvActivity || Sys.getMainContext() instanceof AfvPageActivity){
			Activity actvt = (Activity)Sys.getMainContext();
			actvt.startManagingCursor(cr);
		}
	}
	
	
	public Cursor getCursor(){
		return _crCursor;
	}
	
	
	public void setSel(final int iLineIndex){
		setSel(iLineIndex, true);
	}

	
	/**
	 * Deferred to the next idle moment of the current thread's looper, so the selection is applied
	 * after pending work. It does nothing if no adapter exists at that point.
	 */
	public void setSel(final int iLineIndex, final boolean bEnsureVisible){
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
		    public boolean queueIdle() {
		        if(_adapAdapter != null) _adapAdapter.setSel(iLineIndex, bEnsureVisible);
		        return false;
		    }
		});
	}
	
	
	/**
	 * Gives the list focus and scrolls it to the top, then at idle time selects the line through
	 * the adapter's three-argument setSel.
	 */
	public void dispatchItemClick(final int iLineIndex){
		_parent.getBody().getListView().setFocusable(true);
		_parent.getBody().getListView().requestFocus();
		_parent.getBody().getListView().setSelectionAfterHeaderView();
		_parent.getBody().getListView().setSelection(0);
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
		    public boolean queueIdle() {
		        if(_adapAdapter != null) _adapAdapter.setSel(iLineIndex, true, true);
		        return false;
		    }
		});
	}

	
	/**
	 * Returns -1 when no adapter is set.
	 */
	public int getSel(){
		if(_adapAdapter != null) return _adapAdapter.getSel();
		return -1;
	}
	
	
	/**
	 * Drops the cursor and adapter, removes the headers, and leaves zero columns with headers off.
	 * The next addHeader or inflateHeader call turns headers on again.
	 */
	public void removeAllColumns(){
		setCursor(null, this);
		_parent.getHeader().removeAllViews();
		_iColumnsCount = 0;
		_bShowHeader = false;
	}
	
	
	/**
	 * Clears the data but keeps the headers and the column count.
	 */
	public void resetContent(){
		setCursor(null, _notifyListener);
	}
	
	
	/**
	 * Name lookups go through the cursor, so they need a non-null cursor even when nothing is
	 * selected.
	 */
	public String getString(String colName){
		return getString(_crCursor.getColumnIndex(colName));
	}
	
	
	/**
	 * Moves the cursor to the selected line and reads the column. Without a valid selection it
	 * returns a default: an empty string, 0, or an empty byte array.
	 */
	public String getString(int colIndex){
		return isValidGetSel() ? _crCursor.getString(colIndex) : "";
	}
	
	
	public int getInt(String colName){
		return getInt(_crCursor.getColumnIndex(colName));
	}
	
	
	public int getInt(int colIndex){
		return isValidGetSel() ? _crCursor.getInt(colIndex) : 0;
	}
	
	
	public float getFloat(String colName){
		return getFloat(_crCursor.getColumnIndex(colName));
	}
	
	
	public float getFloat(int colIndex){
		return isValidGetSel() ? _crCursor.getFloat(colIndex) : 0;
	}
	
	
	public double getDouble(String colName){
		return getDouble(_crCursor.getColumnIndex(colName));
	}
	
	
	public double getDouble(int colIndex){
		return isValidGetSel() ? _crCursor.getDouble(colIndex) : 0;
	}
	
	
	public long getLong(String colName){
		return getLong(_crCursor.getColumnIndex(colName));
	}
	
	
	public long getLong(int colIndex){
		return isValidGetSel() ? _crCursor.getLong(colIndex) : 0;
	}
	
	
	public short getShort(String colName){
		return getShort(_crCursor.getColumnIndex(colName));
	}
	
	
	public short getShort(int colIndex){
		return isValidGetSel() ? _crCursor.getShort(colIndex) : (short)0;
	}
	
	
	public byte[] getBlob(String colName){
		return getBlob(_crCursor.getColumnIndex(colName));
	}
	
	
	public byte[] getBlob(int colIndex){
		return isValidGetSel() ? _crCursor.getBlob(colIndex) : new byte[0];
	}
	
	
	/**
	 * Also positions the cursor on the selected row as a side effect. Returns false when nothing
	 * is selected, when there is no cursor, or when the position is out of range.
	 */
	private boolean isValidGetSel(){
		return getSel() > -1 && _crCursor != null &&_crCursor.moveToPosition(getSel());
	}

	/**
	 * Every column except the last adds its right margin: width 200 with spacing 1 gives 201, and
	 * the last column gives 200. Returns -1 when no header exists at the index.
	 */
	public int getHeaderWidth(int index){
		if(_parent == null || _parent.getHeader() == null || _parent.getHeader().getChildAt(index) == null) return -1;
		TextView tv = (TextView)_parent.getHeader().getChildAt(index);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
		if(index < getColumnCount() - 1){
			return lp.width + lp.rightMargin;
		}else{
			return lp.width;
		}
	}
	
	
	/**
	 * Returns the body's ListView, or null when none was created, as in the layout editor.
	 */
	public ViewGroup getViewGroup(){
		if(_parent == null || _parent.getBody() == null || _parent.getBody().getListView() == null) return null;
		return _parent.getBody().getListView();
	}
	
	
	/**
	 * These static defaults are read only when a new instance is created.
	 */
	public static void setStdLineColor1(int color){
		STD_LINE_COLOR1 = color;
	}
	
	
	public static void setStdLineColor2(int color){
		STD_LINE_COLOR2 = color;
	}
	
	
	public static void setStdLineSelColor(int color){
		STD_LINE_SEL_COLOR = color;
	}
	
	
	public static void setStdHeaderColor(int color){
		STD_HEADER_COLOR = color;
	}
	
	
	/**
	 * Each color is stored as a long and cast back to int, which keeps its low 32 ARGB bits.
	 */
	public static int getStdLineColor1(){
		return (int) STD_LINE_COLOR1;
	}
	
	
	public static int getStdLineColor2(){
		return (int) STD_LINE_COLOR2;
	}
	
	
	public static int getStdLineSelColor(){
		return (int) STD_LINE_SEL_COLOR;
	}
	
	
	public static int getStdHeaderColor(){
		return (int) STD_HEADER_COLOR;
	}
	
	
	public static void setStdLineDrawable1(Drawable dw){
		STD_LINE_DRAWABLE1 = dw;
	}
	
	
	public static void setStdLineDrawable2(Drawable dw){
		STD_LINE_DRAWABLE2 = dw;
	}
	
	
	public static void setStdLineSelDrawable(Drawable dw){
		STD_LINE_SEL_DRAWABLE = dw;
	}
	
	
	public static void setStdHeaderDrawable(Drawable dw){
		STD_HEADER_DRWABLE = dw;
	}
	
	
	/**
	 * Each getter returns a new copy for a plain BitmapDrawable and the shared object otherwise.
	 */
	public static Drawable getStdLineDrawable1(){
		return duplicateBitmapDrawable(STD_LINE_DRAWABLE1);
	}
	
	
	public static Drawable getStdLineDrawable2(){
		return duplicateBitmapDrawable(STD_LINE_DRAWABLE2);
	}
	
	
	public static Drawable getStdLineSelDrawable(){
		return duplicateBitmapDrawable(STD_LINE_SEL_DRAWABLE);
	}
	
	
	public static Drawable getStdHeaderDrawable(){
		return duplicateBitmapDrawable(STD_HEADER_DRWABLE);
	}
	
	
	public static TextView inflateTextView(int id){
		return inflateTextView(id, null);
	}
	
	
	/**
	 * Inflates without attaching to root, then replaces the layout file's params with WRAP_CONTENT
	 * by MATCH_PARENT LinearLayout params. inflateHeaderPX relies on that type when it casts them.
	 */
	public static TextView inflateTextView(int id, ViewGroup root){
		TextView tv = (TextView) LayoutInflater.from(Sys.getMainContext()).inflate(id, root, false);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		return tv;
	}
	
	
	/**
	 * Inflates a layout using the main context. The layout's root must be a LinearLayout, or the
	 * cast throws.
	 */
	public static LinearLayout inflateLineColor(int id){
		LinearLayout llLine = (LinearLayout) View.inflate(Sys.getMainContext(), id, null);
		return llLine;
	}
	

	/**
	 * Replaces any earlier hook; passing null removes it.
	 */
	public static void addWidthHeaderListener(AfvListViewWidthHeader listener){
		_widthHeaderListener = listener;
	}
	
}

/*
 * Shows a numeric keypad in a PopupWindow below an anchor view and types into that anchor when it
 * is an EditText. Keys are identified by public integer ids derived from the private BTNS enum.
 * setContentView wires each layout view to a key by recording view id to enum ordinal in
 * _mapIdPosition, and the shared click handler reads that map to append, delete, toggle the sign
 * or finish. The keypad is either built in code by createContentView or inflated from a caller's
 * layout, and createPopup must run after the content view exists because it hands _vParent to the
 * window. Extra buttons forward to caller listeners, and Builder with KeyMap assembles the
 * constructor arguments.
 */
package aca.libs.ui;

import aca.libs.Util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class AfvPopupKeyboard {

  // STATIC VARS -------------------------------------------------------------
  public static interface OnOkClickListener {
    /**
     * @return yes to move the focus to the next view defined NextFocusDownId
     */
    boolean onClick(AfvPopupKeyboard kb);
  }

  // -------------------------------------------------------------------------

  public static interface OnClickListener {
    /**
     * Receives taps on the extra buttons passed to setContentView; v is the tapped layout view.
     */
    void onClick(AfvPopupKeyboard kb, View v);
  }

  // -------------------------------------------------------------------------

  public static interface OnLongClickListener {
    /**
     * The returned value goes back to the platform as whether the long press was consumed.
     */
    boolean onLongClick(AfvPopupKeyboard kb, View v);
  }

  // -------------------------------------------------------------------------

  private enum BTNS {
    /**
     * The order of the constants matters: ordinals index values() in the click handler, and
     * createContentView uses the same index for the label, the id and the row (index / 3), so
     * 1-2-3 fill the first row and "-/+" and "Ok" fill the fifth.
     */
    BTN_1("1"),
    BTN_2("2"),
    BTN_3("3"),
    BTN_4("4"),
    BTN_5("5"),
    BTN_6("6"),
    BTN_7("7"),
    BTN_8("8"),
    BTN_9("9"),
    BTN_POINT("."),
    BTN_0("0"),
    BTN_BACKSPACE("<<"),
    BTN_SIGNALS("-/+"),
    BTN_OK("Ok");

    /**
     * Label shown on the built-in key, and the text appended to the anchor for digit and point
     * keys.
     */
    private final String _strText;

    private BTNS(final String s) { _strText = s; }

    @Override
    public String toString() { return _strText; }
  }

  // -------------------------------------------------------------------------

  public static int BTN_1 = 0x2f000000 | (BTNS.BTN_1.hashCode() & 0x00ffffff);
  public static int BTN_2 = 0x2f000000 | (BTNS.BTN_2.hashCode() & 0x00ffffff);
  public static int BTN_3 = 0x2f000000 | (BTNS.BTN_3.hashCode() & 0x00ffffff);
  public static int BTN_4 = 0x2f000000 | (BTNS.BTN_4.hashCode() & 0x00ffffff);
  public static int BTN_5 = 0x2f000000 | (BTNS.BTN_5.hashCode() & 0x00ffffff);
  public static int BTN_6 = 0x2f000000 | (BTNS.BTN_6.hashCode() & 0x00ffffff);
  public static int BTN_7 = 0x2f000000 | (BTNS.BTN_7.hashCode() & 0x00ffffff);
  public static int BTN_8 = 0x2f000000 | (BTNS.BTN_8.hashCode() & 0x00ffffff);
  public static int BTN_9 = 0x2f000000 | (BTNS.BTN_9.hashCode() & 0x00ffffff);
  public static int BTN_POINT = 0x2f000000 | (BTNS.BTN_POINT.hashCode() & 0x00ffffff);
  public static int BTN_0 = 0x2f000000 | (BTNS.BTN_0.hashCode() & 0x00ffffff);
  public static int BTN_BACKSPACE = 0x2f000000 | (BTNS.BTN_BACKSPACE.hashCode() & 0x00ffffff);
  public static int BTN_SIGNALS = 0x2f000000 | (BTNS.BTN_SIGNALS.hashCode() & 0x00ffffff);
  public static int BTN_OK = 0x2f000000 | (BTNS.BTN_OK.hashCode() & 0x00ffffff);

  /**
   * Each public BTN_ id above is computed once at class load from the constant's hashCode, which
   * Enum inherits from Object's identity hash. The low 24 bits are kept under a fixed 0x2f top
   * byte, so the numbers can differ between runs and callers must pass the fields, never literals.
   * This map turns such an id back into its enum constant when a layout is wired.
   */
  private static final HashMap<Integer, BTNS> _mapIdEnum = new HashMap<>();

  static {
    _mapIdEnum.put(BTN_1, BTNS.BTN_1);
    _mapIdEnum.put(BTN_2, BTNS.BTN_2);
    _mapIdEnum.put(BTN_3, BTNS.BTN_3);
    _mapIdEnum.put(BTN_4, BTNS.BTN_4);
    _mapIdEnum.put(BTN_5, BTNS.BTN_5);
    _mapIdEnum.put(BTN_6, BTNS.BTN_6);
    _mapIdEnum.put(BTN_7, BTNS.BTN_7);
    _mapIdEnum.put(BTN_8, BTNS.BTN_8);
    _mapIdEnum.put(BTN_9, BTNS.BTN_9);
    _mapIdEnum.put(BTN_POINT, BTNS.BTN_POINT);
    _mapIdEnum.put(BTN_0, BTNS.BTN_0);
    _mapIdEnum.put(BTN_BACKSPACE, BTNS.BTN_BACKSPACE);
    _mapIdEnum.put(BTN_SIGNALS, BTNS.BTN_SIGNALS);
    _mapIdEnum.put(BTN_OK, BTNS.BTN_OK);
  }
  // INSTANCE VARS -----------------------------------------------------------

  private PopupWindow _popup;
  // -------------------------------------------------------------------------

  private final Context _context;
  /**
   * Root of the keypad content; show also measures it to size the popup.
   */
  private View _vParent;
  /**
   * Ids of the built-in keys, set only by createContentView, so the one-argument constructor can
   * map each key to itself.
   */
  private int[] _iIds;
  /**
   * Maps the id of each wired layout view to the ordinal of its BTNS key; rebuilt by every
   * setContentView.
   */
  private final HashMap<Integer, Integer> _mapIdPosition = new HashMap<>();

  /**
   * The view the keypad types into; set by show and read by the click handlers, which act only
   * when it is an EditText.
   */
  private View _vAnchor;
  private OnClickListener _onClick = null;
  private OnLongClickListener _onLongClick = null;
  private OnOkClickListener _onOkClick = null;

  // NON-STATIC METHODS ------------------------------------------------------

  /** Creates an instance of the class.
   */
  public AfvPopupKeyboard(final Context context) {
    super();
    _context = context;
    createContentView();
    // The built-in buttons carry the public ids themselves, so the same array serves as both sides
    // of the mapping; this call also replaces the listeners createContentView set.
    setContentView(_vParent, _iIds, _iIds);
    // Runs last because createPopup installs _vParent, which exists only once the content view is
    // set.
    createPopup();
  }

  // -------------------------------------------------------------------------

  public AfvPopupKeyboard(final Context context,
                          int iLayoutId,
                          int[] iLayoutViewsToKeyboardKeys,
                          int[] iKeyboardKeys) {
    super();
    _context = context;
    // Inflates the caller's layout and binds each view id in the first array to the key id at the
    // same index in the second.
    setContentView(iLayoutId, iLayoutViewsToKeyboardKeys, iKeyboardKeys);
    createPopup();
  }

  // -------------------------------------------------------------------------

  public AfvPopupKeyboard(final Context context,
                          int iLayoutId,
                          int[] iLayoutViewsToKeyboardKeys,
                          int[] iKeyboardKeys,
                          int[] iLayoutViewsExtraBtns,
                          OnClickListener onClick,
                          OnLongClickListener onLongClick) {
    super();
    _context = context;
    setContentView(iLayoutId,
                   iLayoutViewsToKeyboardKeys,
                   iKeyboardKeys,
                   iLayoutViewsExtraBtns,
                   onClick,
                   onLongClick);
    createPopup();
  }

  // -------------------------------------------------------------------------

  public void setOnOkClickListener(OnOkClickListener listener) {
    // May be null; Ok then only dismisses the popup.
    _onOkClick = listener;
  }

  // -------------------------------------------------------------------------

  public View getAnchor() { return _vAnchor; }

  // -------------------------------------------------------------------------

  /** Visualizes the keyboard popup
   * @param vAnchor   the edittext view
   */
  public void show(View vAnchor) {
    // Stored before showing, so key presses target the new anchor even when the popup is already
    // visible.
    _vAnchor = vAnchor;
    if (!_popup.isShowing()) {
      _popup.showAsDropDown(vAnchor);
      // Measuring with 0, 0 (unspecified) gives the content's natural size, which then sizes the
      // window; the else branch reuses that measurement and only moves the popup under the new
      // anchor.
      _vParent.measure(0,0);
      _popup.update(_vParent.getMeasuredWidth(), _vParent.getMeasuredHeight());
    }
    else _popup.update(vAnchor, _vParent.getMeasuredWidth(), _vParent.getMeasuredHeight());
  }

  // -------------------------------------------------------------------------

  /** Hides keyboard
   */
  public void dismiss() {
    // Does nothing when the popup is absent or already hidden.
    if (_popup != null && _popup.isShowing()) {
      _popup.dismiss();
    }
  }

  // -------------------------------------------------------------------------

  public void setContentView(int iLayoutId,
                             int[] iLayoutViewsToKeyboardKeys,
                             int[] iKeyboardKeys) {
    // Passing null extras and listeners here also clears any extra-button listeners set earlier.
    setContentView(iLayoutId,
                   iLayoutViewsToKeyboardKeys,
                   iKeyboardKeys,
                   null,
                   null,
                   null);
  }
  // -------------------------------------------------------------------------

  public void setContentView(View v,
                             int[] iLayoutViewsToKeyboardKeys,
                             int[] iKeyboardKeys) {
    setContentView(v,
                   iLayoutViewsToKeyboardKeys,
                   iKeyboardKeys,
                   null,
                   null,
                   null);
  }

  // -------------------------------------------------------------------------

  public void setContentView(int iLayoutId,
                             int[] iLayoutViewsToKeyboardKeys,
                             int[] iKeyboardKeys,
                             int[] iLayoutViewsExtraBtns,
                             OnClickListener onClick,
                             OnLongClickListener onLongClick) {
    // Inflated without a parent, so the layout's root layout_* attributes are not applied at this
    // point.
    LayoutInflater li = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = li.inflate(iLayoutId, null, false);
    setContentView(v, iLayoutViewsToKeyboardKeys, iKeyboardKeys, iLayoutViewsExtraBtns, onClick, onLongClick);
  }

  // -------------------------------------------------------------------------

  public void setContentView(View v,
                             int[] iLayoutViewsToKeyboardKeys,
                             int[] iKeyboardKeys,
                             int[] iLayoutViewsExtraBtns,
                             OnClickListener onClick,
                             OnLongClickListener onLongClick) {

    // Cleared first, so views from an earlier content view no longer map to keys.
    _mapIdPosition.clear();
    // The arrays are parallel: iKeyboardKeys needs at least as many entries as
    // iLayoutViewsToKeyboardKeys, each one a public BTN_ id, and each layout id must name a view
    // inside v, otherwise the lookups below return null.
    int iCont=iLayoutViewsToKeyboardKeys.length;
    for (int iPos=0; iPos<iCont; iPos++) {
      int iIdFrom = iLayoutViewsToKeyboardKeys[iPos];
      int iIdTo = iKeyboardKeys[iPos];
      View btn = v.findViewById(iIdFrom);
      BTNS enBtn = _mapIdEnum.get(iIdTo);
      int iPosition = enBtn.ordinal();

      btn.setOnClickListener(_onClickBtns);
      // Long-pressing backspace empties the whole anchor text rather than deleting one character;
      // the cast sits in a try because the anchor need not be an EditText.
      if (enBtn == BTNS.BTN_BACKSPACE)
          btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              try {
                EditText edt = (EditText) _vAnchor;
                if (edt != null) {
                  edt.setText("");
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
              return true;
            }
          });

      // Keyed by the layout view id, because the click handler only receives the tapped view and
      // reads v.getId().
      _mapIdPosition.put(iIdFrom, iPosition);
    }

    // Extra buttons are not keys: they only forward clicks and long clicks to the caller's
    // listeners stored below.
    if (iLayoutViewsExtraBtns != null)
      for (int iPos=0, iLen=iLayoutViewsExtraBtns.length; iPos < iLen; iPos++) {
        int iIdFrom=iLayoutViewsExtraBtns[iPos];
        View btn=v.findViewById(iIdFrom);
        btn.setOnClickListener(_onClickExtraBtn);
        btn.setOnLongClickListener(_onLongClickExtraBtn);
      }

    // Replaced even when null, so a later call without extras drops earlier listeners.
    _onClick = onClick;
    _onLongClick = onLongClick;

    _vParent = v;
    // During construction _popup is still null and createPopup installs the view; afterwards the
    // live window receives the new content.
    if (_popup != null) _popup.setContentView(v);
  }

  // -------------------------------------------------------------------------

  private void createPopup() {
    _popup = new PopupWindow(_context);
    // Outside-touchable and focusable together let a touch outside the window dismiss it.
    _popup.setOutsideTouchable(true);
    _popup.setContentView(_vParent);
    _popup.setTouchable(true);
    _popup.setFocusable(true);
    // An empty bitmap drawable gives the window a non-null background that paints nothing; the
    // content view draws its own background.
    _popup.setBackgroundDrawable(new BitmapDrawable(_context.getResources()));
    // Asks the window to interact with the input method, so it can appear alongside the soft
    // keyboard.
    _popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
  }

  // -------------------------------------------------------------------------

  private void createContentView() {

    // Element creation
    Button btns[] = new Button[]{new Button(_context), new Button(_context), new Button(_context),
            new Button(_context), new Button(_context), new Button(_context),
            new Button(_context), new Button(_context), new Button(_context),
            new Button(_context), new Button(_context), new Button(_context),
            new Button(_context), new Button(_context)};
    // Same order as BTNS, so index i yields both the key's id and, through values()[i], its label.
    int[] iIds = new int[]{BTN_1, BTN_2, BTN_3, BTN_4, BTN_5, BTN_6, BTN_7, BTN_8, BTN_9, BTN_POINT, BTN_0, BTN_BACKSPACE, BTN_SIGNALS, BTN_OK};

    // Parent creation
    LinearLayout llParent = new LinearLayout(_context);
    llParent.setOrientation(LinearLayout.VERTICAL);

    // Childs creation
    LinearLayout llLines[] = new LinearLayout[]{new LinearLayout(_context), new LinearLayout(_context),
                                                new LinearLayout(_context), new LinearLayout(_context),
                                                new LinearLayout(_context)};
    // Five rows: three digits in each of the first three, point, 0 and backspace in the fourth,
    // sign and Ok in the fifth.
    int iLen = llLines.length;

    // Calc margins
    int iMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, _context.getResources().getDisplayMetrics());

    // Add childs to parent and adjust some params
    for (int i = 0; i < iLen; i++) {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // The first and last rows also get the top or bottom margin, so the keys sit inset inside
      // the rounded background.
      if (i == 0) lp.setMargins(iMargins, iMargins, iMargins, 0);
      else if (i == iLen - 1) lp.setMargins(iMargins, 0, iMargins, iMargins);
      else lp.setMargins(iMargins, 0, iMargins, 0);
      llLines[i].setLayoutParams(lp);
      llLines[i].setOrientation(LinearLayout.HORIZONTAL);
      llParent.addView(llLines[i], lp);
    }
    // Btn width calculate and config
    TypedValue tv = new TypedValue();
    // Resolves the theme's default text appearance so its text size can be read below.
    _context.getTheme().resolveAttribute(android.R.attr.textAppearance, tv, true);
    int[] textSizeAttr = new int[]{android.R.attr.textSize};

    TypedArray ta = _context.getTheme().obtainStyledAttributes(tv.data, textSizeAttr);
    // Falls back to 50 px when the style has no text size; keys are five text sizes wide, so 50 px
    // gives 250 px keys and a 500 px Ok key.
    int iTextSize = ta.getDimensionPixelSize(0, 50);
    ta.recycle();
    int iBtnSz = (int) ((iTextSize) * 5.00f);

    iLen = btns.length;
    for (int i = 0; i < iLen; i++) {
      Button btn = btns[i];
      String strLabel = BTNS.values()[i].toString();
      LinearLayout ll = llLines[i / 3];
      btn.setText(strLabel);
      btn.setId(iIds[i]);
      btn.setOnClickListener(_onClickBtns);
      if (BTNS.values()[i] == BTNS.BTN_BACKSPACE)
          btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              EditText edt = (EditText) _vAnchor;
              if (edt != null) {
                edt.setText("");
              }
              return true;
            }
          });
      // Built-in ids are the public ones, so the map is keyed by them with position i as the
      // ordinal; setContentView later rebuilds the same mapping.
      _mapIdPosition.put(iIds[i], i);
      // The last button is Ok, made double width so it fills the fifth row beside the sign key.
      if (i != iLen - 1) btn.setWidth(iBtnSz);
      else btn.setWidth(iBtnSz * 2);
      ll.addView(btn);
    }


    _vParent = llParent;
    _iIds = iIds;

    // Measured now so the background bitmap matches the content's natural size.
    _vParent.measure(0,0);
    Bitmap bkg = Bitmap.createBitmap(_vParent.getMeasuredWidth(), _vParent.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    Canvas cvs = new Canvas(bkg);
    Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Vertical gradient from nearly opaque white at the top to light gray at the bottom, filled
    // with corners rounded by the 5 dp radius and then outlined with a 2 px gray stroke; the 1 px
    // inset keeps the stroke inside the bitmap.
    pnt.setShader(new LinearGradient(bkg.getWidth() / 2f, 0, bkg.getWidth() / 2f, bkg.getHeight(), 0xEEffffff, 0xEEeeeeee, Shader.TileMode.CLAMP));
    pnt.setStyle(Paint.Style.FILL);
    pnt.setPathEffect(new CornerPathEffect(iMargins));
    pnt.setStrokeJoin(Paint.Join.ROUND);
    cvs.drawRect(1, 1, bkg.getWidth() - 1, bkg.getHeight() - 1, pnt);
    pnt.setShader(null);
    pnt.setColor(0xff777777);
    pnt.setStyle(Paint.Style.STROKE);
    pnt.setStrokeWidth(2);
    cvs.drawRect(1, 1, bkg.getWidth() - 1, bkg.getHeight() - 1, pnt);
    BitmapDrawable drw = new BitmapDrawable(_context.getResources(), bkg);
    _vParent.setBackgroundDrawable(drw);

  }

  // -------------------------------------------------------------------------

  private final View.OnClickListener _onClickExtraBtn = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Forwards taps on extra buttons; nothing happens when no listener was given.
      if (_onClick != null) _onClick.onClick(AfvPopupKeyboard.this, v);
    }
  };

  // -------------------------------------------------------------------------

  private final View.OnLongClickListener _onLongClickExtraBtn = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      // With no listener, false reports the long press as not consumed.
      if (_onLongClick != null) return _onLongClick.onLongClick(AfvPopupKeyboard.this, v);
      return false;
    }
  };

  // -------------------------------------------------------------------------

  private final View.OnClickListener _onClickBtns = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // instanceof also rejects null, so the inner null check always passes here.
      if (_vAnchor instanceof EditText) {

        EditText edt = (EditText) _vAnchor;

        if (edt != null) {
          // Normalises the selection so that a backward selection still gives start <= end.
          int iSel1 = Math.min(edt.getSelectionStart(), edt.getSelectionEnd());
          int iSel2 = Math.max(edt.getSelectionStart(), edt.getSelectionEnd());
          // Finds the key through the tapped view's id and its stored ordinal; only views wired by
          // setContentView have an entry.
          BTNS btn2 = BTNS.values()[_mapIdPosition.get(v.getId())];
          String strNewTxt = btn2.toString();
          // The selected text, if any, is removed before applying the key
          String strEdtTxt = (iSel1 == iSel2) ? edt.getText().toString() : edt.getText().toString().substring(0, iSel1) + edt.getText().toString().substring(iSel2);

          // Example: text "1234" with "23" selected gives strEdtTxt "14", and the key 5 then
          // produces "145".
          switch (btn2) {

            case BTN_OK:
              // Only a true return from the listener moves focus on; a null listener or false just
              // dismisses.
              boolean bNextFocu = (_onOkClick != null && _onOkClick.onClick(AfvPopupKeyboard.this));
              if (bNextFocu) {
                View rootView = edt.getRootView();
                // The next view is the one named by the anchor's nextFocusDown id, searched from
                // its root view.
                View v2 = (rootView != null) ? rootView.findViewById(edt.getNextFocusDownId()) : null;
                if (v2 != null && Util.isEnableAndFocusable(v2)) {
                  // The popup is dismissed first and shown again under the new view only if that
                  // view takes focus; when no usable next view exists, the popup stays open and
                  // the anchor loses focus.
                  dismiss();
                  if (v2.requestFocus())
                    show(v2);
                } else
                  edt.clearFocus();
              } else
                dismiss();
              break;
            case BTN_BACKSPACE:
              // Drops the last character of the selection-stripped text, e.g. "123" with no
              // selection becomes "12"; empty text stays empty.
              if (strEdtTxt.length() > 0) edt.setText(strEdtTxt.subSequence(0, (strEdtTxt.length() - 1)));
              else edt.setText("");
              break;
            case BTN_SIGNALS:
              int it = edt.getInputType();
              // The 0x00fff000 mask keeps only the input-type flag bits, and the sign toggles only
              // when the field allows signed numbers. It works on the full text, not the
              // selection-stripped copy: "12" becomes "-12", and "-12" becomes "12" because every
              // minus is removed.
              boolean bSigned = ((it & 0x00fff000 & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0x00000000);

              if (bSigned) edt.setText((edt.getText().toString().indexOf("-") == -1) ? "-" + edt.getText().toString() : edt.getText().toString().replace("-", ""));
              break;
            default:
              int it2 = edt.getInputType();
              boolean bDecimal = ((it2 & 0x00fff000 & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0x00000000);
              // The point is ignored if the input is not decimal or the text already has one
              if (strNewTxt.equals(".") && (!bDecimal || strEdtTxt.indexOf(".") != -1)) ;
              else
                edt.setText(strEdtTxt + strNewTxt);
              break;
          }
          // The cursor moves to the end after every key, so the next key visibly appends there.
          edt.setSelection(edt.getText().length());
        }
      }
    }
  };

  // -------------------------------------------------------------------------
  // INNER CLASSES -----------------------------------------------------------
  // -------------------------------------------------------------------------

  public static class KeyMap {

    final int layout;
    /**
     * Parallel lists of layout view ids and public key ids, filled pair by pair through map.
     */
    ArrayList<Integer> arrLayoutIds = new ArrayList<>(BTNS.values().length);
    ArrayList<Integer> arrKbIds = new ArrayList<>(BTNS.values().length);

    public KeyMap(int layout) {
      this.layout = layout;
    }

    /**
     * Records one layout view to key pair and returns this for chaining, e.g. new
     * KeyMap(layout).map(viewId, BTN_1).map(otherId, BTN_OK).
     */
    public KeyMap map(int layoutCtrlId, int keyboardKeyId) {
      arrLayoutIds.add(layoutCtrlId);
      arrKbIds.add(keyboardKeyId);
      return this;
    }
  }

  // -------------------------------------------------------------------------
  public static class Builder {

    private Context _context = null;
    /**
     * -1 means no layout: create then builds the built-in keypad and ignores the id arrays and
     * extras.
     */
    private int _iIdLayout = -1;
    private int _iExtras[] = null;
    private int _iFrom[] = null;
    private int _iTo[] = null;

    private OnClickListener _onClick;
    private OnLongClickListener _onLongClick;
    private OnOkClickListener _onOkClickListener;

    // -------------------------------------------------------------------------

    public Builder(Context context) {
      _context = context;
    }

    // -------------------------------------------------------------------------

    public Builder(Context context, int iIdLayout, int iFrom[], int iTo[]) {
      _context = context;
      _iIdLayout = iIdLayout;
      _iFrom = iFrom;
      _iTo = iTo;
    }

    // -------------------------------------------------------------------------

    public Builder(Context context, KeyMap keyMap) {
      _context = context;
      _iIdLayout = keyMap.layout;
      _iFrom = new int[keyMap.arrLayoutIds.size()];
      _iTo = new int[keyMap.arrKbIds.size()];
      int iLen1 = _iFrom.length;
      int iLen2 = _iTo.length;
      // Copies both lists into arrays; if their lengths differ, each array still receives only its
      // own entries.
      int iLen = Math.max(iLen1, iLen2);
      for (int i = 0; i<iLen; i ++) {
        if (i<iLen1)
          _iFrom[i] = keyMap.arrLayoutIds.get(i);
        if (i<iLen2)
          _iTo[i] = keyMap.arrKbIds.get(i);
      }
    }

    // -------------------------------------------------------------------------

    public Builder setExtras(int iExtras[], OnClickListener onClick) {
      _iExtras = iExtras;
      // The extra views and their click listener are set together; the long-click listener set
      // separately is passed on only when extras are present.
      _onClick = onClick;
      return this;
    }

    // -------------------------------------------------------------------------

    public Builder setOnLongClickListenerExtras(OnLongClickListener onLongClick) {
      _onLongClick = onLongClick;
      return this;
    }

    // -------------------------------------------------------------------------

    public Builder setOnOkClickListener(OnOkClickListener listener) {
      _onOkClickListener = listener;
      return this;
    }

    // -------------------------------------------------------------------------

    public AfvPopupKeyboard create() {
      AfvPopupKeyboard kb = null;
      // The presence of a layout and of extras selects which constructor runs.
      if (_iIdLayout != -1) {
        if (_iExtras == null)
          kb = new AfvPopupKeyboard(_context, _iIdLayout, _iFrom, _iTo);
        else
          kb = new AfvPopupKeyboard(_context, _iIdLayout, _iFrom, _iTo, _iExtras, _onClick, _onLongClick);
      } else
        kb = new AfvPopupKeyboard(_context);
      // Applied to whichever keypad was built, even when the listener is null.
      kb.setOnOkClickListener(_onOkClickListener);
      return kb;
    }
  }
  // -------------------------------------------------------------------------
}

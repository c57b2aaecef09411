/*
 * Builds an on-screen numeric keypad as a vertical stack of horizontal button rows, one row per
 * AfvKeyboardParam. Each key press is written into whatever view the registered
 * AfvKeyboardDestDataListener returns. Each AfvKeyboardParam holds AfvDigit entries made by its
 * Builder, and each entry owns its own Button. Fixed entries go straight into the row, while the
 * others share one HorizontalScrollView placed where the first of them appears.
 * setAfvKeyboardParam rebuilds the views and drops the listener, so the listener must be set again
 * after it.
 */
package aca.libs.ui;

import aca.libs.Util;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Permite criar facilmente um teclado numérico personalizado.<br>
 * Use {@link AfvKeyboardParam.Builder} para definir os botões fixos e os botões
 * que ficam na barra de rolagem horizontal, e passe os parâmetros em
 * {@link #setAfvKeyboardParam(AfvKeyboardParam...)}.
 */
public class AfvKeyboard extends LinearLayout {
	/**
	 * Row definitions in display order; null only if setAfvKeyboardParam is given null, in which
	 * case init adds no rows.
	 */
	private AfvKeyboardParam[] _afvKeyboardParam;
	/**
	 * Supplies the target view for typed keys and the next view for Ok; while null, every key
	 * press is ignored.
	 */
	private AfvKeyboardDestDataListener _destViewListener;

	public void setKeyboardDestDataListener(AfvKeyboardDestDataListener l){
		_destViewListener = l;
	}

	public AfvKeyboard(Context context) {
		this(context, null);
	}
	public AfvKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Starts with a single default row, because a Builder with no buttons falls back to the
		// full default key list.
		setAfvKeyboardParam(new AfvKeyboardParam.Builder(context).build());
	}
	public void setAfvKeyboardParam(AfvKeyboardParam ...afvKeyParams){
		_afvKeyboardParam = afvKeyParams;
		// Cleared because the views are rebuilt, so call setKeyboardDestDataListener after this or
		// key presses go nowhere.
		_destViewListener = null;
		init();
	}

	/**
	 * Installs the shared static touch listener on the field; returnTouchEventTo takes it off
	 * again by setting a null listener.
	 */
	public static void removeTouchEventFrom(EditText edt){
		edt.setOnTouchListener(_onTouchListener);
	}
	/**
	 * If the array is null or ordem is past its end, this returns a freshly built default param
	 * whose buttons are not in this keyboard, so the two-argument setters below change nothing on
	 * screen for it.
	 */
	public AfvKeyboardParam getAfvKeyboardParam(int ordem){
		if (_afvKeyboardParam == null){
			return new AfvKeyboardParam.Builder(getContext()).build();
		}
		if (ordem >= _afvKeyboardParam.length){
			return new AfvKeyboardParam.Builder(getContext()).build();
		}
		return _afvKeyboardParam[ordem];
	}
	/**
	 * These four overloads apply one change to every row; the two-argument versions below act on a
	 * single param's buttons and skip a null param.
	 */
	public void setMinButtonsWidth(int w){
		if (_afvKeyboardParam != null){
			for (AfvKeyboardParam afvKp : _afvKeyboardParam) {
				setMinButtonsWidth(w, afvKp);
			}
		}
	}
	public void setMinButtonsHeight(int h){
		if (_afvKeyboardParam != null){
			for (AfvKeyboardParam afvKp : _afvKeyboardParam) {
				setMinButtonsHeight(h, afvKp);
			}
		}
	}
	public void setTextSize(float size){
		if (_afvKeyboardParam != null){
			for (AfvKeyboardParam afvKp : _afvKeyboardParam) {
				setTextSize(size, afvKp);
			}
		}
	}
	public void setTypeface(int style){
		if (_afvKeyboardParam != null){
			for (AfvKeyboardParam afvKp : _afvKeyboardParam) {
				setTypeface(style, afvKp);
			}
		}
	}
	public void setMinButtonsWidth(int w, AfvKeyboardParam afvKp){
		if (afvKp != null && afvKp.list != null){
			for (AfvDigit _btn : afvKp.list) {
				_btn.button.setMinWidth(w);
			}
		}
	}
	public void setMinButtonsHeight(int h, AfvKeyboardParam afvKp){
		if (afvKp != null && afvKp.list != null){
			for (AfvDigit _btn : afvKp.list) {
				_btn.button.setMinHeight(h);
			}
		}
	}
	public void setTextSize(float size, AfvKeyboardParam afvKp){
		if (afvKp != null && afvKp.list != null){
			for (AfvDigit _btn : afvKp.list) {
				_btn.button.setTextSize(size);
			}
		}
	}
	public void setTypeface(int style, AfvKeyboardParam afvKp){
		if (afvKp != null && afvKp.list != null){
			for (AfvDigit _btn : afvKp.list) {
				// Keeps each button's current typeface family and changes only the style, for
				// example Typeface.BOLD.
				_btn.button.setTypeface(_btn.button.getTypeface(), style);
			}
		}
	}
	public static void returnTouchEventTo(EditText edt){
		edt.setOnTouchListener(null);
	}
	
	/**
	 * Shared by every EditText it is attached to. Returning true consumes the event, so the
	 * field's own touch handling does not run. A touch only clears focus from a focused field that
	 * Util.isEnableAndFocusable rejects, or requests focus for an unfocused field it accepts.
	 */
	private static OnTouchListener _onTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			EditText edit = (EditText) v;
			if (edit != null){
				if (edit.isFocused()){
					if (!Util.isEnableAndFocusable(edit)){
						edit.clearFocus();
					}
				}else {
					if (Util.isEnableAndFocusable(edit)){
						edit.requestFocus();
					}
				}
			}
			return true;
		}
	};
	
	private void init(){
		// Clearing first lets repeated calls replace the earlier rows instead of stacking new ones
		// under them.
		removeAllViews();
		// Only in the layout editor preview is a fixed background color set.
		if (this.isInEditMode()){
			this.setBackgroundColor(0xAAAAAAAA);
		}
		// One listener serves all buttons; it finds the key from the button tag, which
		// createNewButton sets to the enum name.
		OnClickListener onClickLitener = new OnClickListener() {
			public void onClick(View v) {
				View vEdt = null;
				if (_destViewListener != null){
					vEdt = _destViewListener.getDestinationView();
				}
				if (vEdt == null){
					return;
				}
				Button btn = (Button) v;
				// Only EditText targets are written to; any other view returned by the listener is
				// left untouched.
				if (vEdt instanceof EditText){
					AfvEnumDigits digit = AfvEnumDigits.valueOf(btn.getTag().toString());
					if (digit != null){
						String strNewTxt = "";
						String strEdtTxt = "";
						int iSel1;
						int iSel2;
						EditText edt = (EditText) vEdt;
						// Ok, sign and the invisible key insert no text, so they skip building
						// strNewTxt and strEdtTxt.
						if (digit != AfvEnumDigits.CARACTER_OK &&
								digit != AfvEnumDigits.CARACTER_SINAL &&
								digit != AfvEnumDigits.CARACTER_TRANSPARENTE){

							// Selection ends can come in either order, so they are put in order
							// before cutting.
							iSel1 = Math.min(edt.getSelectionStart(), edt.getSelectionEnd());
							iSel2 = Math.max(edt.getSelectionStart(), edt.getSelectionEnd());

							strNewTxt = ((Button) v).getText().toString();

							// New text is always appended at the end, not at the caret. For
							// example, "1234" with 1..3 selected leaves strEdtTxt "14", and
							// pressing 5 gives "145".
							if (iSel1 == iSel2) {
								strEdtTxt = edt.getText().toString();
							} else {
								// Remove somente o trecho selecionado
								String strAtual = edt.getText().toString();
								strEdtTxt = strAtual.substring(0, iSel1) + strAtual.substring(iSel2);
							}
						}
						switch (digit) {
						case CARACTER_SINAL:
							// Acts only when the input type has TYPE_NUMBER_FLAG_SIGNED. It adds a
							// leading "-" when none is present and otherwise removes every "-", so
							// "12" becomes "-12" and back.
							int it = edt.getInputType();
							//Retira os bits de 24 à 12.
							it = it & 0x00FFF000;//InputType#TYPES
							boolean bSigned = ((it & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0);
							if (bSigned){
								edt.setText(edt.getText().toString().indexOf("-") == -1 ? "-" + edt.getText().toString() : edt.getText().toString().replace("-", ""));
							}
							break;
						case CARACTER_OK:
							// Moves focus to the listener's next view using the same focus rules
							// as the shared touch listener; with no next view, the current field
							// just loses focus.
							vEdt = null;
							if (_destViewListener != null){
								vEdt = _destViewListener.getNextDestinationView();
							}
							if (vEdt != null){
								if (vEdt.isFocused()){
									if (!Util.isEnableAndFocusable(vEdt)){
										vEdt.clearFocus();
									}
								}else {
									if (Util.isEnableAndFocusable(vEdt)){
										vEdt.requestFocus();
									}
								}
							}else{
								edt.clearFocus();
							}
							break;
						case CARACTER_APAGAR:
							// Drops the last character of strEdtTxt, so "123" with no selection
							// becomes "12".
							if (strEdtTxt.length()>0) {
								edt.setText(strEdtTxt.subSequence(0, strEdtTxt.length() - 1));
							}else{
								edt.setText("");
							}
							break;
						default:
							it = edt.getInputType();
							//Retira os bits de 24 à 12.
							it = it & 0x00FFF000;//InputType#TYPES
							boolean bDecimal = ((it & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0);
							boolean bText = ((it & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
							// A point is dropped in numeric fields (no
							// TYPE_TEXT_FLAG_NO_SUGGESTIONS bit) that either lack the decimal flag
							// or already contain a point. In a decimal field, "3" plus "." gives
							// "3.", but "3.1" stays unchanged.
							if ( 
									(!bText && strNewTxt.equals("."))//Se é número, não é texto livre
									&& (!bDecimal || strEdtTxt.indexOf(".")!= -1)//e não é decimal ou já tem ponto
									){
								// Ponto ignorado
							}else{
								edt.setText(strEdtTxt + strNewTxt);
							}
							break;
						}
						// Puts the caret after the last character so typing visibly continues at
						// the end.
						if (Util.isEnableAndFocusable(edt) && !TextUtils.isEmpty(edt.getText().toString())){
							edt.setSelection(edt.getText().length());
						}
					}
				}
			}
		};

		//Verifica se existe parâmetros a setar.
		if (_afvKeyboardParam != null){
			//Linearlayot Vertical base
			setOrientation(VERTICAL);
			// Each param becomes one horizontal row appended to this vertical layout.
			for (AfvKeyboardParam parametros : _afvKeyboardParam) {
				LinearLayout linearLayoutBase = getBaseLinearLayout();
				addView(linearLayoutBase, getDefaultLayoutParams());

				// The scroll container goes into the row only once, at the position of the first
				// non-fixed button, so fixed buttons listed after it appear to its right. With the
				// default list, the row reads Ok, point, sign, the scrolling digits, then delete.
				boolean bLlParamsScrollViewCriado = false;
				LinearLayout linearLayoutWithButtons = getNewLinearLayoutParamsScrolView();

				for (AfvDigit afvdigito : parametros.list) {
					// These are the same Button instances held by the param, so the size and font
					// setters above act on these views directly.
					afvdigito.button.setOnClickListener(onClickLitener);
					if (afvdigito.fixed){ //fixo
						linearLayoutBase.addView(afvdigito.button);
					}else{ //não fixo
						//se ainda é a primeira vez que está entrando.
						if (!bLlParamsScrollViewCriado){
							linearLayoutBase.addView(getHorizontalScrollView(linearLayoutWithButtons), getLinnearLayoutParamsScrolView());
							bLlParamsScrollViewCriado = true;
						}
						linearLayoutWithButtons.addView(afvdigito.button);
					}
				}
			}
		}

	}
	private LinearLayout.LayoutParams getDefaultLayoutParams(){
		return new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	}
	private LinearLayout getBaseLinearLayout(){
		LinearLayout linearLayoutBase = new LinearLayout(getContext());
		linearLayoutBase.setOrientation(HORIZONTAL);
		return linearLayoutBase;
	}
	private LinearLayout getNewLinearLayoutParamsScrolView(){
		LinearLayout linearLayoutBase = new LinearLayout(getContext());
		// A newly created LinearLayout has no layout params yet, so the default fill-width,
		// wrap-height params are normally used.
		LinearLayout.LayoutParams layoutParams = linearLayoutBase.getLayoutParams() == null
				? getDefaultLayoutParams() : (LayoutParams) linearLayoutBase.getLayoutParams();
		linearLayoutBase.setOrientation(HORIZONTAL);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		linearLayoutBase.setGravity(Gravity.CENTER_HORIZONTAL);
		linearLayoutBase.setLayoutParams(layoutParams);
		return linearLayoutBase;
	}
	private HorizontalScrollView getHorizontalScrollView(LinearLayout linnearLayoutWithButtons){
		HorizontalScrollView hsv = new HorizontalScrollView(getContext());
		hsv.addView(linnearLayoutWithButtons, getLinnearLayoutParamsScrolView());
		// Stretches the inner button row to at least the scroll view's width, so its centre
		// gravity centres a few buttons instead of leaving them at the left.
		hsv.setFillViewport(true);
		return hsv;
	}
	private LinearLayout.LayoutParams getLinnearLayoutParamsScrolView(){
		// Used both for the scroll view inside its row and for the button row inside the scroll
		// view.
		LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;//Centraliza
		layoutParams.weight = 1;//Ocupa o máximo de espaço disponível
		return layoutParams;
	}

	/**
	 * Cria um novo botão para o dígito.
	 */
	private static Button createNewButton(AfvEnumDigits digit, Context context){
		Button button = new Button(context);
		button.setText(digit.toString());
		// The tag holds name() and the text holds the label; the click listener parses the tag
		// with valueOf and inserts the text, so both follow the enum.
		button.setTag(digit.name());
		// The transparent key keeps its space in the layout but cannot be seen or pressed.
		button.setVisibility(digit == AfvEnumDigits.CARACTER_TRANSPARENTE ? View.INVISIBLE : View.VISIBLE);
		return button;
	}

	/**
	 * Declaration order is the order of the default keyboard; toString returns the label that is
	 * shown on the button and inserted when it is pressed.
	 */
	public enum AfvEnumDigits{
		CARACTER_OK("Ok"),
		CARACTER_PONTO("."),
		CARACTER_SINAL("+/-"),
		CARACTER_UM("1"),
		CARACTER_DOIS("2"),
		CARACTER_TRES("3"),
		CARACTER_QUATRO("4"),
		CARACTER_CINCO("5"),
		CARACTER_SEIS("6"),
		CARACTER_SETE("7"),
		CARACTER_OITO("8"),
		CARACTER_NOVE("9"),
		CARACTER_ZERO("0"),
		CARACTER_APAGAR("<="),
		CARACTER_TRANSPARENTE("X"),;
		private final String label;
		private AfvEnumDigits(String labelButton) {
			label = labelButton;
		}
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Pairs a key with its own newly created Button and with whether it sits fixed in the row or
	 * inside the scroll area.
	 */
	protected static class AfvDigit{
		public final boolean fixed;
		public final AfvEnumDigits digit;
		public final Button button;

		AfvDigit(AfvEnumDigits digito, boolean isLayoutFixo, Context context) {
			fixed = isLayoutFixo;
			digit = digito;
			button = createNewButton(digito, context);
		}
	}

	public static class AfvKeyboardParam{
		private final List<AfvDigit> list;

		public static class Builder{
			private final List<AfvDigit> listData;
			public final Context context;
			public Builder(Context context){
				this.context = context;
				listData = new ArrayList<AfvDigit>();
			}
			/**
			 * Buttons keep insertion order, which becomes their order in the row.
			 */
			public Builder addButtonFixed(AfvEnumDigits tecla){
				listData.add(new AfvDigit(tecla, true, context));
				return this;
			}
			public Builder addButtonOnHScrollView(AfvEnumDigits tecla){
				listData.add(new AfvDigit(tecla, false, context));
				return this;
			}
			public AfvKeyboardParam build(){
				return new AfvKeyboardParam(this);
			}
		}
		private AfvKeyboardParam(Builder builder) {
			// listData is created in the Builder constructor and never null, so only an empty
			// builder falls back to the default keys.
			list = builder.listData != null && builder.listData.size() != 0
					? builder.listData
					: getDefaultArrayDigits(builder.context);
		}
		private List<AfvDigit> getDefaultArrayDigits(Context context){
			List<AfvDigit> listDigits = new ArrayList<AfvDigit>(AfvEnumDigits.values().length);
			for (AfvEnumDigits tecla : AfvEnumDigits.values()) {
				// Ok, point, sign and delete stay fixed; the digits and the invisible key go in
				// the scroll area.
				boolean isEstatico = tecla == AfvEnumDigits.CARACTER_OK
						|| tecla == AfvEnumDigits.CARACTER_PONTO
						|| tecla == AfvEnumDigits.CARACTER_SINAL
						|| tecla == AfvEnumDigits.CARACTER_APAGAR;
				listDigits.add(new AfvDigit(tecla, isEstatico, context));
			}
			return listDigits;
		}
	}
	/**
	 * Queried on every key press: getDestinationView for the field to edit, and
	 * getNextDestinationView only for Ok.
	 */
	public interface AfvKeyboardDestDataListener{
		View getNextDestinationView();
		View getDestinationView();
	}
}

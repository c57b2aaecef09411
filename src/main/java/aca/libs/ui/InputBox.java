/*
 * Shows a modal text-input dialog and blocks the caller until it closes. doModal starts an
 * InputBoxThread, which prepares its own Looper, builds and shows an InputBoxDlg, and runs the
 * loop until the dialog's dismiss listener quits it. The thread then copies the dialog's text into
 * a field that doModal reads after join. OK stores the edit text before closing and Cancel closes
 * without it, so the result is the typed text or null. The shorter overloads fill in a null or
 * empty default, a null title and a non-password field.
 */
package aca.libs.ui;

import aca.libs.AfvTransformationEditText;
import aca.libs.Sys;
import aca.libs.Util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public final class InputBox {
	private static final int ID_EDITTEXT = 0x10;

	private static class InputBoxThread extends Thread {
		/**
		 * Set by run before the dialog is shown, so the dismiss listener can quit this thread's
		 * loop.
		 */
		private Looper _looper = null;
		private String _strTitle = null;
		private String _strDefault = null;
		private boolean _isPassword = false;
		private String _strDlgText = "";

		public InputBoxThread(String txt, String defaultTxt, boolean isPassword) {
			_strTitle = txt;
			_strDefault = defaultTxt;
			_isPassword = isPassword;
		}

		public void setLooper(Looper lp) {
			_looper = lp;
		}

		public String getDlgTitle() {
			return _strTitle;
		}

		public String getDlgText() {
			return _strDlgText;
		}

		public String getDefaultText() {
			return _strDefault;
		}

		public boolean isPasswordInputBox() {
			return _isPassword;
		}

		@Override
		public void run() {
			Looper.prepare();
			setLooper(Looper.myLooper());

			InputBoxDlg dlg = new InputBoxDlg(getDlgTitle(), getDefaultText(), isPasswordInputBox());
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					_looper.quit();
				}
			});
			dlg.show();
			Looper.loop();

			// Read only after Looper.loop returns, that is after dismissal, so any text stored by
			// OK is already there.
			_strDlgText = dlg.getText();
		}
	}

	private static class InputBoxDlg extends Dialog {
		private EditText _edtInput;
		private String _strText = null;

		public String getText() {
			return _strText;
		}

		public InputBoxDlg(String txt, String defaultTxt, boolean isPassword) {
			super(Sys.getMainContext());
			// The dialog is four fifths of the display wide, and the edit height starts at four
			// fifths of that. With a 1000-pixel-wide display, iW is 800 and iH is 640; a
			// 600-pixel-tall display caps iH at 420.
			int iW = Util.getDisplayWidth() - Util.getDisplayWidth() / 5;
			int iH = iW - iW / 5;
			if (iH > Util.getDisplayHeight())
				iH = (int) (Util.getDisplayHeight() * 0.7f);

			LinearLayout layout = new LinearLayout(Sys.getMainContext());
			LinearLayout parent = new LinearLayout(Sys.getMainContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iW, LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(lp);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(5, 5, 5, 5);

			parent.setLayoutParams(lp);
			parent.setOrientation(LinearLayout.VERTICAL);

			// The edit box takes three quarters of iH, so 640 becomes 480.
			iH -= iH / 4;
			EditText edt = new EditText(Sys.getMainContext());
			lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, iH);
			edt.setId(ID_EDITTEXT);
			edt.setGravity(Gravity.TOP);
			// A password field is one line high and keeps its default layout; other fields get the
			// tall multi-line size.
			if (isPassword) {
				edt.setSingleLine();
				edt.setLines(1);
			}
			else
				edt.setLayoutParams(lp);

			// TYPE_NULL is zero, so a plain field is just the text class, while a password field
			// adds the password variation.
			edt.setInputType(
					InputType.TYPE_CLASS_TEXT |
							(isPassword ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_NULL));
			if (defaultTxt != null)
				edt.setText(defaultTxt);

			AfvTransformationEditText.transformer(edt);

			LinearLayout layout2 = new LinearLayout(Sys.getMainContext());
			LayoutParams lpButtons = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// Each button has weight 10 out of the row's sum of 20, so the two share the row
			// equally.
			lpButtons.weight = 10f;
			lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			layout2.setWeightSum(20f);
			layout2.setPadding(0, 5, 0, 0);
			layout2.setLayoutParams(lp);

			Button bt1 = new Button(Sys.getMainContext());
			bt1.setText("OK");
			bt1.setOnClickListener(_onBtOkClick);
			bt1.setLayoutParams(lpButtons);

			Button bt2 = new Button(Sys.getMainContext());
			bt2.setText("Cancel");
			bt2.setOnClickListener(_onBtCancelClick);
			bt2.setLayoutParams(lpButtons);

			layout2.setBackgroundColor(getContext().getResources().getColor(android.R.color.darker_gray));
			layout2.addView(bt1);
			layout2.addView(bt2);

			layout.addView(edt);
			parent.addView(layout);
			parent.addView(layout2);

			// Not cancelable, so Back does not close it; only the two buttons dismiss the dialog
			// and end the loop.
			setCancelable(false);
			// requestWindowFeature must be called before setContentView, so the no-title choice is
			// made here.
			if (txt == null)
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			else
				setTitle(txt);
			setContentView(parent, parent.getLayoutParams());

			ViewParent par = parent.getParent();
			// Walks up from the content view to the dialog's decor layout and widens its first
			// child, the title TextView, to the dialog width. Without a title there is none.
			if (txt != null) {
				lp = (LinearLayout.LayoutParams) ((TextView) ((LinearLayout) par.getParent().getParent()).getChildAt(0))
						.getLayoutParams();
				lp.width = iW;
			}
			if (!edt.isFocused())
				edt.requestFocus();
		}

		@Override
		protected void onStart() {
			// Asks for the soft keyboard to be shown as soon as the dialog window starts.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			super.onStart();
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// ID_EDITTEXT is the id the constructor gave the edit box, so this finds it in the
			// content set there.
			_edtInput = (EditText) findViewById(ID_EDITTEXT);
			if (_edtInput != null)
				_edtInput.performClick();

			super.onCreate(savedInstanceState);
		}

		@Override
		public void dismiss() {
			// Hides the keyboard before the window goes. Both buttons reach this too, since
			// Dialog.cancel dismisses.
			Util.fecharTeclado(_edtInput);
			super.dismiss();
		}

		private final android.view.View.OnClickListener _onBtOkClick = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Stores the text before cancel(), so InputBoxThread reads it once the looper
				// stops; Cancel leaves _strText null.
				_strText = ((EditText) findViewById(ID_EDITTEXT)).getText()
						.toString();
				cancel();
			}
		};

		private final android.view.View.OnClickListener _onBtCancelClick = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view) {
				cancel();
			}
		};
	}

	/**
	 * 
	 * @param txt
	 *            Título da janela de dialogo.
	 * @return Retorna o
	 *         texto digitado
	 */
	public final static String doModal(String txt, String defaultTxt, boolean isPassword) {
		InputBoxThread thread = new InputBoxThread(txt, defaultTxt, isPassword);
		thread.setName("Thread_InputBox");
		thread.start();
		// Waits until the dialog thread ends, so this must not be called from the thread whose
		// looper the dialog needs.
		try {
			thread.join();
		} catch (InterruptedException ex) {
			Log.e("INPUTBOX", ex.getMessage());
		}
		return thread.getDlgText();
	}

	public final static String doModal(String txt, boolean isPassword) {
		return doModal(txt, "", isPassword);
	}

	public final static String doModal(String txt, String defaultTxt) {
		return doModal(txt, defaultTxt, false);
	}

	public final static String doModal(String txt) {
		// A null default leaves the field empty without calling setText.
		return doModal(txt, null, false);
	}

	/**
	 * A null title makes the dialog drop its title bar.
	 */
	public final static String doModal() {
		return InputBox.doModal(null);
	}
}

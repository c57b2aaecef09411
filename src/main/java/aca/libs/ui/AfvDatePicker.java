/*
 * Shows a date as day/month/year on a button and, when tapped, opens a month-grid dialog for
 * picking a day within optional minimum and maximum bounds. The dialog keeps two calendars: a
 * committed one, which the button reads back, and a browsing one, which the header arrows, the
 * long-press platform picker and the grid cells change. Ok copies the browsing state into the
 * committed calendar, and Cancel or Back restores the browsing state from it; both then dismiss
 * the dialog. The button's dismiss listener refreshes its text and fires the change listener only
 * when the committed day differs from the last one reported. fillDays rebuilds the grid whenever
 * the dialog starts or the viewed month changes.
 */
package aca.libs.ui;

import aca.libs.Sys;
import aca.libs.Util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The button is its own click listener, so any tap opens the dialog; init creates one dialog per
 * button and every opening reuses it.
 */
public class AfvDatePicker extends Button implements View.OnClickListener {

	/**
	 * Size in dip for the day text and the header label; onCreate also derives the grid width from
	 * it.
	 */
	private static final float TEXT_SIZE = 20.0f;

	/**
	 * Day last reported to the change listener, held without time of day; updateText compares the
	 * dialog's committed date with it to decide whether to fire.
	 */
	private Calendar _calLastSel;
	private OnDateChangedListener _onDateChangedListener;
	private DateDialog _dlgDate;

	public interface OnDateChangedListener {

		void onChanged(Calendar calDate);
	}

	/**
	 * Internal callback from the dialog header: the argument is 0 for the left arrow, 1 for the
	 * right arrow and 3 for a long press on the month label.
	 */
	private interface OnClickListener {

		void onClick(int witch);
	}

	public AfvDatePicker(Context coontext) {
		this(coontext, (AttributeSet) null);
	}

	public AfvDatePicker(Context context, Calendar minDate, Calendar maxDate) {
		this(context, null, minDate, maxDate);
	}

	public AfvDatePicker(Context context, AttributeSet attrs) {
		this(context, attrs, null, null);
	}

	/**
	 * Every constructor ends here; a null bound means no limit on that side.
	 */
	public AfvDatePicker(Context context, AttributeSet attrs, Calendar minDate, Calendar maxDate) {
		super(context, attrs);
		init(minDate, maxDate);
	}

	@Override
	public void onClick(View v) {
		// Opening does not reset the dialog, so it shows whatever state the previous Ok or Cancel
		// left.
		_dlgDate.show();
	}

	public void setOnDateChangedListener(OnDateChangedListener listener) {
		_onDateChangedListener = listener;
	}

	/**
	 * The time fields are already zero, because _calLastSel is always built from year, month and
	 * day only. The stored instance itself is returned, so a caller that changes it changes the
	 * reference day until the next updateText replaces it.
	 */
	public Calendar getDate() {
		_calLastSel.set(Calendar.HOUR, 0);
		_calLastSel.set(Calendar.MINUTE, 0);
		_calLastSel.set(Calendar.SECOND, 0);
		_calLastSel.set(Calendar.MILLISECOND, 0);
		return _calLastSel;
	}

	/**
	 * The dialog may refuse a date outside its bounds, showing a toast and keeping its old date.
	 * The boolean it returns is ignored here, so the text is refreshed either way and the listener
	 * fires only if the committed day actually changed.
	 */
	public void setDate(Calendar cal) {
		_dlgDate.setDate(cal);
		updateText();
	}

	public void setDate(Date dt) {
		// The Date is converted through epoch milliseconds into a calendar in the default time
		// zone, so the day used is that instant's local day.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dt.getTime());
		setDate(cal);
	}

	private void init(Calendar minDate, Calendar maxDate) {
		setBackgroundResource(android.R.drawable.btn_dropdown);
		// In the layout editor no dialog is built; only a placeholder text is set.
		if (!isInEditMode()) {
			setOnClickListener(this);
			_dlgDate = new DateDialog(getContext(), minDate, maxDate);

			Calendar cal = _dlgDate.getDate();
			// Seeded from the dialog's starting date, so the first updateText below finds no
			// change and does not fire the listener.
			_calLastSel = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

			// Ok, Cancel and Back all end in a dismissal, which makes this the one place where the
			// text and the listener are brought up to date.
			_dlgDate.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					updateText();
				}
			});
			updateText();
		} else {
			setText("01/01/1970");
		}
	}

	private void updateText() {
		// Shows the committed day as a two-digit day, a two-digit month and the full year; one is
		// added because Calendar.MONTH counts from zero, so MONTH 2 prints as 03.
		setText(String.format("%02d/%02d/%d", _dlgDate.getDate().get(Calendar.DAY_OF_MONTH), _dlgDate.getDate().get(Calendar.MONTH) + 1, _dlgDate.getDate()
				.get(Calendar.YEAR)));

		Calendar cal = _dlgDate.getDate();
		Calendar cal2 = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		// Only year, month and day are compared, so a change in time alone never counts as a new
		// date; both branches replace _calLastSel with a time-free copy.
		if (cal.get(Calendar.DAY_OF_MONTH) == _calLastSel.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.MONTH) == _calLastSel.get(Calendar.MONTH)
				&& cal.get(Calendar.YEAR) == _calLastSel.get(Calendar.YEAR)) {
			_calLastSel = cal2;
		} else {
			_calLastSel = cal2;
			if (_onDateChangedListener != null) {
				// The listener receives the dialog's committed calendar instance, not the copy.
				_onDateChangedListener.onChanged(cal);
			}
		}
	}

	/**
	 * The dialog has a header with arrows and a month-year label, a legend row, six week rows, and
	 * Ok and Cancel buttons. _calLastCal holds the committed date, _calCurrCal holds the month
	 * being browsed, and _sel records the day, month and year the user last tapped.
	 */
	private static class DateDialog extends Dialog {

		/**
		 * One table row of seven cells. Each cell is a RelativeLayout whose only child, at index
		 * 0, is a TextView; the grid's click handler relies on that child position.
		 */
		private class WeekCells {

			private TableRow _trParent;
			private final RelativeLayout[] _rlTextParent;
			private final TextView[] _tvText;

			public WeekCells(Context ctx) {
				TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

				_trParent = new TableRow(ctx);
				_trParent.setOrientation(TableRow.HORIZONTAL);
				_trParent.setLayoutParams(params);

				_rlTextParent = new RelativeLayout[7];
				_tvText = new TextView[7];

				// Each cell receives layout params when it is added, which lets onCreate later set
				// its width through getLayoutParams.
				for (int i = 0; i < 7; i++) {
					TableRow.LayoutParams lp1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					_tvText[i] = new TextView(ctx);
					_rlTextParent[i] = new RelativeLayout(ctx);

					_tvText[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
					_rlTextParent[i].addView(_tvText[i], lp2);
					_trParent.addView(_rlTextParent[i], lp1);
				}
			}

			public TextView[] getTextViews() {
				return _tvText;
			}

			public RelativeLayout[] getLayouts() {
				return _rlTextParent;
			}

			public TableRow getTableRow() {
				return _trParent;
			}
		}

		/**
		 * Header bar. Its arrows move the calendar given to setCalendar one month back or forward
		 * and then tell the dialog through the callbacks; a long press on the label asks the
		 * dialog to open the platform date picker.
		 */
		public class Details extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

			/**
			 * Indexed directly by Calendar.MONTH, from zero to eleven.
			 */
			private final String[] _strMothNames = { "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro",
					"Novembro", "Dezembro" };
			private final Button _btnLeft, _btnRight;
			private final TextView _tvCalendarInfo;
			private Calendar _calParentCal;
			private AfvDatePicker.OnClickListener _onLeftBtnClickListener, _onRightBtnClickListener, _onTextViewLongClickListener;

			public Details(Context ctx) {
				super(ctx);

				_btnLeft = new Button(ctx);
				_btnRight = new Button(ctx);
				_tvCalendarInfo = new TextView(ctx);
				_btnLeft.setText("<");
				_btnRight.setText(">");

				LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				LayoutParams lp2 = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				LayoutParams lp3 = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp3.addRule(RelativeLayout.CENTER_IN_PARENT);

				_btnLeft.setLayoutParams(lp1);
				_btnRight.setLayoutParams(lp2);
				_tvCalendarInfo.setLayoutParams(lp3);

				_tvCalendarInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);

				addView(_btnLeft);
				addView(_btnRight);
				addView(_tvCalendarInfo);
				setBackgroundColor(Color.WHITE);

				_btnLeft.setOnClickListener(this);
				_btnRight.setOnClickListener(this);
				_tvCalendarInfo.setLongClickable(true);
				_tvCalendarInfo.setOnLongClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// Going back stops at the calendar's earliest supported year and month. When a
				// minimum is set, it also stops at the minimum's month: if Util.dateCompare of the
				// viewed month's first day against the minimum gives zero or less, nothing moves.
				// Once onStart has bound it, _calParentCal is the same object as _calCurrCal, so
				// the check and the move see the same month.
				if (v == _btnLeft) {
					if (_calParentCal.getActualMinimum(Calendar.YEAR) == _calParentCal.get(Calendar.YEAR)
							&& _calParentCal.getActualMinimum(Calendar.MONTH) == _calParentCal.get(Calendar.MONTH)) {
						return;
					}

					if (_minDate != null) {
						Calendar minCurrentMonth = new GregorianCalendar(_calCurrCal.get(Calendar.YEAR), _calCurrCal.get(Calendar.MONTH),
								_calCurrCal.getActualMinimum(Calendar.DAY_OF_MONTH));
						if (Util.dateCompare(minCurrentMonth, _minDate) <= 0) {
							return;
						}
					}

					// The month moves before the callback runs, so the dialog reads the new month
					// when it refills the grid.
					_calParentCal.add(Calendar.MONTH, -1);
					if (_onLeftBtnClickListener != null) {
						_onLeftBtnClickListener.onClick(0);
					}
				} else if (v == _btnRight) {
					// Mirrors the left arrow: the move is blocked at the latest supported month,
					// and when the viewed month's last day compares at or after the maximum.
					if (_calParentCal.getActualMaximum(Calendar.YEAR) == _calParentCal.get(Calendar.YEAR)
							&& _calParentCal.getActualMaximum(Calendar.MONTH) == _calParentCal.get(Calendar.MONTH)) {
						return;
					}

					if (_maxDate != null) {
						Calendar maxCurrentMonth = new GregorianCalendar(_calCurrCal.get(Calendar.YEAR), _calCurrCal.get(Calendar.MONTH),
								_calCurrCal.getActualMaximum(Calendar.DAY_OF_MONTH));
						if (Util.dateCompare(maxCurrentMonth, _maxDate) >= 0) {
							return;
						}
					}

					_calParentCal.add(Calendar.MONTH, 1);
					if (_onRightBtnClickListener != null) {
						_onRightBtnClickListener.onClick(1);
					}
				}
				// Reached only after a move, or when the view is neither arrow; a blocked move
				// returns early and leaves the label unchanged.
				updateInfos();
			}

			@Override
			public boolean onLongClick(View v) {
				if (_onTextViewLongClickListener != null) {
					_onTextViewLongClickListener.onClick(3);
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}

			/**
			 * Stores the reference, not a copy, so arrow presses change the caller's calendar.
			 */
			public void setCalendar(Calendar cal) {
				_calParentCal = cal;
			}

			public void updateInfos() {
				_tvCalendarInfo.setText(_strMothNames[_calParentCal.get(Calendar.MONTH)] + " de " + _calParentCal.get(Calendar.YEAR));
			}

			public void setOnLeftButtonClickListener(AfvDatePicker.OnClickListener listener) {
				_onLeftBtnClickListener = listener;
			}

			public void setOnRightButtonClickListener(AfvDatePicker.OnClickListener listener) {
				_onRightBtnClickListener = listener;
			}

			public void setOnTextViewLongClickListener(AfvDatePicker.OnClickListener listener) {
				_onTextViewLongClickListener = listener;
			}
		}

		/**
		 * Tracks the tapped cell and the day, month and year it stands for. The month starts at
		 * -1, so no real month matches until onStart fills it in.
		 */
		protected class Selection {

			private RelativeLayout _rlCurrSel;
			private int _iMonth = -1, _iYear, _iDay;

			public Selection() {
			}

			public RelativeLayout getCurrSel() {
				return _rlCurrSel;
			}

			public int getSelectedMonth() {
				return _iMonth;
			}

			public int getSelectedYear() {
				return _iYear;
			}

			public int getSelectedDay() {
				return _iDay;
			}

			public void setSelectedMonth(int i) {
				_iMonth = i;
			}

			public void setSelectedYear(int i) {
				_iYear = i;
			}

			public void setSelectedDay(int i) {
				_iDay = i;
			}

			/**
			 * Clears the previous cell's background before painting the new one, so at most one
			 * cell is highlighted through this object.
			 */
			public void setCurrSel(RelativeLayout rl) {
				if (getCurrSel() != null) {
					getCurrSel().setBackgroundDrawable(null);
				}
				formatLayoutToCurrentSelected(rl);
				_rlCurrSel = rl;
			}
		}

		private final LinearLayout _llParent;
		private final Details _details;
		private final TableLayout _tlCalendarParent;
		private final WeekCells _weeksLegend;
		private final WeekCells _trsDays[];
		private final Selection _sel;
		private final Button _btnOk, _btnCancel;
		/**
		 * Optional bounds; null means no limit on that side.
		 */
		private final Calendar _maxDate, _minDate;

		/**
		 * getDate returns _calLastCal, the committed date; the grid shows the month of
		 * _calCurrCal, the browsing date. setDate replaces both instances, and onStart rebinds the
		 * header to the new browsing instance.
		 */
		private Calendar _calLastCal, _calCurrCal;

		public static final float _fTextSize = TEXT_SIZE;
		/**
		 * Column headers, in order from the column that fillDays uses for DAY_OF_WEEK 1, which is
		 * Sunday.
		 */
		private final String[] _strLegends = { "D", "S", "T", "Q", "Q", "S", "S" };

		public DateDialog(Context context, Calendar minDate, Calendar maxDate) {
			super(context);

			_llParent = new LinearLayout(context);
			_details = new Details(context);
			_tlCalendarParent = new TableLayout(context);
			_weeksLegend = new WeekCells(context);
			_trsDays = new WeekCells[6];
			_sel = new Selection();
			_btnOk = new Button(context);
			_btnCancel = new Button(context);

			_minDate = minDate;
			_maxDate = maxDate;

			// Two separate instances with the same starting value, so browsing does not disturb
			// the committed date; getStartedDate reads the bound fields assigned just above.
			_calLastCal = getStartedDate(minDate, maxDate);
			_calCurrCal = getStartedDate(minDate, maxDate);

			// Fades the grid in over 100 ms when its children are laid out.
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setInterpolator(new LinearInterpolator());
			alpha.setDuration(100);

			LayoutAnimationController control = new LayoutAnimationController(alpha);
			_tlCalendarParent.setLayoutAnimation(control);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Has to come before setContentView, which is called at the end of this method.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			float fScale = Sys.getMainContext().getResources().getDisplayMetrics().density;
			// Grid width: seven columns, each twice the text size in pixels. At density 2.0, (20 *
			// 2 + 0.5) * 2 = 81 px per column, and 567 px in all.
			float fMaxWidth = (((_fTextSize * fScale + 0.5f) * 2) * 7);

			// The seven passes fill the legend labels. Only the first six passes also create a
			// week row and fix each of its cells at one seventh of the grid width.
			for (int i = 0; i < 7; i++) {
				_weeksLegend.getTextViews()[i].setText(_strLegends[i]);
				if (i < _trsDays.length) {
					_trsDays[i] = new WeekCells(getContext());
					for (int j = 0; j < _trsDays[i].getLayouts().length; j++) {
						_trsDays[i].getLayouts()[j].getLayoutParams().width = (int) (fMaxWidth / 7f);
					}
				}
			}

			_tlCalendarParent.addView(_weeksLegend.getTableRow());
			// Six rows fit any month: a start offset of at most six plus thirty-one days is 37
			// cells, fewer than 42.
			for (int i = 0; i < 6; i++) {
				_tlCalendarParent.addView(_trsDays[i].getTableRow(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			android.widget.LinearLayout.LayoutParams lp0, lp1, lp2;
			// lp0 limits the dialog content to the computed grid width.
			lp0 = new LinearLayout.LayoutParams((int) fMaxWidth, LinearLayout.LayoutParams.FILL_PARENT);
			lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			_llParent.setOrientation(LinearLayout.VERTICAL);
			_llParent.addView(_details, lp1);
			_llParent.addView(_tlCalendarParent, lp2);

			_weeksLegend.getTableRow().setBackgroundColor(0xffbbddff);

			for (TextView tv : _weeksLegend.getTextViews()) {
				tv.setTextColor(ColorStateList.valueOf(Color.BLACK));
			}

			_tlCalendarParent.setBackgroundColor(Color.WHITE);
			for (int i = 0; i < 6; i++) {
				TextView[] tvs = _trsDays[i].getTextViews();
				final RelativeLayout rl[] = _trsDays[i].getLayouts();

				for (int j = 0; j < tvs.length; j++) {
					formatTextViewToNormal(tvs[j]);
					rl[j].setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Empty cells cannot be selected: the padding before day 1, the cells
							// after the last day and days outside the bounds have no text.
							// Otherwise the tapped day is combined with the browsed month and
							// year; nothing is committed until Ok.
							RelativeLayout rl = (RelativeLayout) v;
							TextView tv = (TextView) rl.getChildAt(0);
							if (tv == null || tv.getText() == null || tv.getText().length() <= 0) {
								return;
							}
							_sel.setCurrSel((RelativeLayout) v);
							_sel.setSelectedMonth(_calCurrCal.get(Calendar.MONTH));
							_sel.setSelectedYear(_calCurrCal.get(Calendar.YEAR));
							_sel.setSelectedDay(Util.parseInt(tv.getText().toString()));
						}
					});
				}
			}

			TableRow trButtons;
			trButtons = new TableRow(getContext());
			TableLayout tlButtons = new TableLayout(getContext());
			LinearLayout.LayoutParams lp11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			TableLayout.LayoutParams lp21 = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
			tlButtons.addView(trButtons, lp21);
			_llParent.addView(tlButtons, lp11);

			LinearLayout llButtonsParent = new LinearLayout(getContext());
			android.widget.TableRow.LayoutParams lp12 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);
			// Each button takes half the grid width less 30 px; with the 567 px example, (int)
			// 283.5 - 30 = 253 px.
			LinearLayout.LayoutParams lp22 = new LinearLayout.LayoutParams((int) (fMaxWidth / 2f) - 30, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams((int) (fMaxWidth / 2f) - 30, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp22.setMargins(0, 5, 5, 0);
			lp3.setMargins(0, 5, 5, 0);

			_btnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
			_btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
			_btnOk.setText("Ok");
			_btnCancel.setText("Cancelar");

			llButtonsParent.setGravity(Gravity.CENTER);
			llButtonsParent.addView(_btnOk, lp22);
			llButtonsParent.addView(_btnCancel, lp3);
			trButtons.addView(llButtonsParent, lp12);
			tlButtons.setColumnStretchable(0, true);

			_btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onOk();
				}
			});
			_btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onCancel();
				}
			});

			setContentView(_llParent, lp0);
		}

		@Override
		protected void onStart() {
			// Runs on every showing: binds the header to the current browsing calendar, seeds the
			// selection from it and redraws the grid, so reopening after setDate picks up the new
			// instances.
			_details.setCalendar(_calCurrCal);
			_details.updateInfos();
			_sel.setSelectedMonth(_calCurrCal.get(Calendar.MONTH));
			_sel.setSelectedYear(_calCurrCal.get(Calendar.YEAR));
			_sel.setSelectedDay(_calCurrCal.get(Calendar.DAY_OF_MONTH));

			// One callback serves all three header events; the code passed in tells them apart.
			AfvDatePicker.OnClickListener listener = new AfvDatePicker.OnClickListener() {

				@Override
				public void onClick(int witch) {
					// For the arrows the month has already moved. The selected day is kept, and
					// fillDays clamps it if the new month is shorter.
					if (witch == 0 || witch == 1) {
						_sel.setSelectedMonth(_calCurrCal.get(Calendar.MONTH));
						_sel.setSelectedYear(_calCurrCal.get(Calendar.YEAR));
						fillDays();
					} else {
						// Long press: the platform picker starts at the browsed date and writes a
						// chosen date straight into the browsing calendar.
						DatePickerDialog dlg = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

							public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								_calCurrCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								_calCurrCal.set(Calendar.MONTH, monthOfYear);
								_calCurrCal.set(Calendar.YEAR, year);
							}
						}, _calCurrCal.get(Calendar.YEAR), _calCurrCal.get(Calendar.MONTH), _calCurrCal.get(Calendar.DAY_OF_MONTH));

						// Runs whether a date was set or the picker was cancelled, syncing the
						// selection and redrawing; a date chosen here still needs Ok to be
						// committed.
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								_sel.setSelectedDay(_calCurrCal.get(Calendar.DAY_OF_MONTH));
								_sel.setSelectedMonth(_calCurrCal.get(Calendar.MONTH));
								_sel.setSelectedYear(_calCurrCal.get(Calendar.YEAR));
								_details.updateInfos();
								fillDays();
							}
						});

						// The bounds reach the platform picker as epoch milliseconds.
						android.widget.DatePicker datePicker = dlg.getDatePicker();
						if (datePicker != null) {
							if (_minDate != null) {
								datePicker.setMinDate(_minDate.getTimeInMillis());
							}
							if (_maxDate != null) {
								datePicker.setMaxDate(_maxDate.getTimeInMillis());
							}
						}

						dlg.show();
					}
				}
			};
			_details.setOnLeftButtonClickListener(listener);
			_details.setOnRightButtonClickListener(listener);
			_details.setOnTextViewLongClickListener(listener);
			fillDays();

			super.onStart();
		}

		@Override
		public void onBackPressed() {
			// Treated as Cancel: the browsing state is reset to the committed date before the
			// platform handles Back.
			onCancel();
			super.onBackPressed();
		}

		/**
		 * Returns the committed instance itself.
		 */
		public Calendar getDate() {
			return _calLastCal;
		}

		/**
		 * A date before the minimum or after the maximum is rejected with a toast and false,
		 * leaving both calendars untouched. An accepted date is stored as two new time-free
		 * calendars.
		 */
		public boolean setDate(Calendar cal) {
			if (_minDate != null && Util.dateCompare(cal, _minDate) < 0) {
				Util.showToastText(String.format("Data Mínima %s", Util.dateToStr(_minDate.getTime(), "dd/MM/yyyy")));
				return false;
			}

			if (_maxDate != null && Util.dateCompare(cal, _maxDate) > 0) {
				Util.showToastText(String.format("Data Máxima %s", Util.dateToStr(_maxDate.getTime(), "dd/MM/yyyy")));
				return false;
			}

			_calLastCal = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			_calCurrCal = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

			return true;
		}

		/**
		 * Starts from now and moves to the minimum if now is earlier, or to the maximum if now is
		 * later; the result keeps the time of day of now or of the bound.
		 */
		private Calendar getStartedDate(Calendar minDate, Calendar maxDate) {
			Calendar started = new GregorianCalendar();

			if (minDate != null && Util.dateCompare(started, _minDate) < 0) {
				started.setTimeInMillis(_minDate.getTimeInMillis());
			}

			if (maxDate != null && Util.dateCompare(started, _maxDate) > 0) {
				started.setTimeInMillis(_maxDate.getTimeInMillis());
			}

			return started;
		}

		/**
		 * Resets the selection and the browsing calendar to the committed date, so the next
		 * opening shows it again; the dismissal triggers the button's refresh, which finds no
		 * change.
		 */
		private void onCancel() {
			_sel.setSelectedMonth(_calLastCal.get(Calendar.MONTH));
			_sel.setSelectedYear(_calLastCal.get(Calendar.YEAR));
			_sel.setSelectedDay(_calLastCal.get(Calendar.DAY_OF_MONTH));
			_calCurrCal.setTimeInMillis(_calLastCal.getTimeInMillis());
			dismiss();
		}

		/**
		 * Commits: the tapped day, month and year are written into the browsing calendar, and its
		 * milliseconds are then copied into the committed one. The committed instance is kept, not
		 * replaced.
		 */
		private void onOk() {
			_calCurrCal.set(Calendar.DAY_OF_MONTH, _sel.getSelectedDay());
			_calCurrCal.set(Calendar.MONTH, _sel.getSelectedMonth());
			_calCurrCal.set(Calendar.YEAR, _sel.getSelectedYear());
			_calLastCal.setTimeInMillis(_calCurrCal.getTimeInMillis());
			dismiss();
		}

		/**
		 * Redraws all six week rows for the month of _calCurrCal. Every cell is cleared, then days
		 * 1 to the month's length are written in order, starting in the weekday column of day 1.
		 * Days outside the bounds stay blank and disabled, today's day is styled, the committed
		 * day is shaded and the selected day's cell becomes the current selection.
		 */
		private void fillDays() {

			try {
				Calendar calToday = new GregorianCalendar();
				Calendar calFirstDay = new GregorianCalendar(_calCurrCal.get(Calendar.YEAR), _calCurrCal.get(Calendar.MONTH), 1);

				// minDay is set only when the viewed month starts on or before the minimum; days
				// before the minimum's day of month are then left out. maxDay works the same way,
				// using the month's last day against the maximum.
				int minDay = -1;
				if (_minDate != null) {
					Calendar minCurrentMonth = new GregorianCalendar(_calCurrCal.get(Calendar.YEAR), _calCurrCal.get(Calendar.MONTH),
							_calCurrCal.getActualMinimum(Calendar.DAY_OF_MONTH));
					if (Util.dateCompare(minCurrentMonth, _minDate) <= 0) {
						minDay = _minDate.get(Calendar.DAY_OF_MONTH);
					}
				}

				int maxDay = -1;
				if (_maxDate != null) {
					Calendar maxCurrentMonth = new GregorianCalendar(_calCurrCal.get(Calendar.YEAR), _calCurrCal.get(Calendar.MONTH),
							_calCurrCal.getActualMaximum(Calendar.DAY_OF_MONTH));
					if (Util.dateCompare(maxCurrentMonth, _maxDate) >= 0) {
						maxDay = _maxDate.get(Calendar.DAY_OF_MONTH);
					}
				}

				// Zero-based column of day 1. DAY_OF_WEEK counts from 1 for Sunday, so a month
				// that starts on a Wednesday (4) begins in column 3.
				int iStartAt = calFirstDay.get(Calendar.DAY_OF_WEEK) - 1;
				int iLastDay = _calCurrCal.getActualMaximum(Calendar.DAY_OF_MONTH), iDay = 1;
				boolean bTodayMonth = _calCurrCal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH)
						&& _calCurrCal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR);
				RelativeLayout[] rls;

				// Clamps the selected day to the month's length, so 31 becomes 30 in a 30-day
				// month and Ok cannot write a day the month lacks.
				if (_sel.getSelectedDay() > calFirstDay.getActualMaximum(Calendar.DAY_OF_MONTH)) {
					_sel.setSelectedDay(calFirstDay.getActualMaximum(Calendar.DAY_OF_MONTH));
				}

				/*
				 * Cor nos dias
				 * 
				 * 
				 * 7 - LEGENDA SEMANA 6 - SEMANAS
				 */
				for (int i = 0; i < _trsDays.length; i++) {

					TextView[] tvs = _trsDays[i].getTextViews();
					rls = _trsDays[i].getLayouts();

					for (int j = 0; j < 7; j++) {
						tvs[j].setText("");
						rls[j].setBackgroundDrawable(null);
						formatTextViewToNormal(tvs[j]);
					}

					// SE FOR A PRIMEIRA SEMANA DO MÊS
					if (i == 0) {
						// Only the columns from iStartAt to the end are filled; with iStartAt at
						// 3, that is four cells for days 1 to 4.
						int iMax = 7 - iStartAt;
						for (int j = 0; j < iMax; j++) {
							if ((minDay != -1 && iDay < minDay) || (maxDay != -1 && iDay > maxDay)) {
								// Invalid days still advance iDay and the column, so later days
								// stay in their weekday columns.
								formatTextViewToInvalidDay(tvs[iStartAt]);
							} else {
								tvs[iStartAt].setText(iDay + "");
								if (bTodayMonth && iDay == calToday.get(Calendar.DAY_OF_MONTH)) {
									formatTextViewToTodaySelected(tvs[iStartAt]);
								}
								if (_sel.getSelectedMonth() == _calLastCal.get(Calendar.MONTH) && _sel.getSelectedYear() == _calLastCal.get(Calendar.YEAR)
										&& iDay == _calLastCal.get(Calendar.DAY_OF_MONTH)) {

									final TextView tv = tvs[iStartAt];
									final RelativeLayout rl = rls[iStartAt];
									// Shading the committed day in the first row waits until the
									// main queue is idle, when the cell has been measured and its
									// width can be copied to the text. Returning false removes the
									// handler after one run.
									Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {

										public boolean queueIdle() {
											formatTextViewToLastSelected(tv);
											if (rl.getMeasuredWidth() != 0) {
												tv.getLayoutParams().width = rl.getMeasuredWidth();
											}
											return false;
										}
									});
								}
								// Highlights the cell whose day, month and year match the
								// selection; setCurrSel clears the previous highlight.
								if (iDay == _sel.getSelectedDay() && _calCurrCal.get(Calendar.MONTH) == _sel.getSelectedMonth()
										&& _calCurrCal.get(Calendar.YEAR) == _sel.getSelectedYear()) {
									_sel.setCurrSel(rls[iStartAt]);
								}
							}
							iStartAt++;
							iDay++;
						}
					}
					// DEMAIS SEMANAS DO MÊS
					else {
						// Stops at the month's last day, so the remaining cells and rows stay
						// blank.
						for (int j = 0; j < 7 && iDay <= iLastDay; j++, iDay++) {
							if ((minDay != -1 && iDay < minDay) || (maxDay != -1 && iDay > maxDay)) {
								formatTextViewToInvalidDay(tvs[j]);
							} else {
								tvs[j].setText(iDay + "");
								if (bTodayMonth && iDay == calToday.get(Calendar.DAY_OF_MONTH)) {
									formatTextViewToTodaySelected(tvs[j]);
								}
								if (_sel.getSelectedMonth() == _calLastCal.get(Calendar.MONTH) && _sel.getSelectedYear() == _calLastCal.get(Calendar.YEAR)
										&& iDay == _calLastCal.get(Calendar.DAY_OF_MONTH)) {
									formatTextViewToLastSelected(tvs[j]);
									// Later rows copy the cell width fixed in onCreate instead of
									// waiting for a measurement.
									tvs[j].getLayoutParams().width = rls[j].getLayoutParams().width;
								}
								if (iDay == _sel.getSelectedDay() && _calCurrCal.get(Calendar.MONTH) == _sel.getSelectedMonth()
										&& _calCurrCal.get(Calendar.YEAR) == _sel.getSelectedYear()) {
									_sel.setCurrSel(rls[j]);
								}
							}
						}
					}
				}
			} catch (RuntimeException ex) {
				// A failure is logged, and the grid stays as far as it got.
				Sys.addLog(ex);
			} catch (Exception ex) {
				Sys.addLog(ex);
			}
		}

		/**
		 * Resets the background, text colour and weight; fillDays applies it to every cell before
		 * each redraw.
		 */
		public static void formatTextViewToNormal(TextView tv) {
			tv.setBackgroundDrawable(null);
			tv.setTextColor(ColorStateList.valueOf(Color.DKGRAY));
			tv.setTypeface(null, Typeface.NORMAL);
		}

		public static void formatTextViewToLastSelected(TextView tv) {
			tv.setBackgroundColor(0x44000000);
		}

		public static void formatTextViewToTodaySelected(TextView tv) {
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextColor(ColorStateList.valueOf(Color.BLUE));
		}

		public static void formatLayoutToCurrentSelected(RelativeLayout rl) {
			rl.setBackgroundColor(0xffaaffdd);
		}

		/**
		 * Leaves the cell without text, which the cell click handler treats as not selectable.
		 */
		public static void formatTextViewToInvalidDay(TextView tv) {
			tv.setText(null);
			tv.setEnabled(false);
			tv.setFocusable(false);
		}
	}
}

/*
 * Static helpers in groups: SQL text and number parsing, dates as SQLite text, file moves and
 * unzips that report to a wait-cursor listener, screen metrics and keyboard, the common dialogs,
 * and a synchronisation check. Most UI and preference helpers take their context from
 * Sys.getMainContext, so they need the main context to be set. The dialogs, toasts and preference
 * reads depend on it without a fallback; only getDisplayMetrics has one. Dates move through the
 * SQL_DATE_TIME pattern both ways. The last-communication moment is stored as epoch milliseconds
 * in private preferences and compared by calendar day.
 */
package aca.libs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import aca.libs.listeners.AfvWaitCursorListener;
import aca.libs.stringutils.StringUtils;
import aca.libs.ui.AfvInputDlg;

/**
 * General helpers of the library: SQL text, dates, numbers, files, screen sizes and the common
 * dialogs, all over Sys' main context.
 */
public class Util {

	/**
	 * The text layout SQLite's DATETIME() produces; strToDate and dateToStr both use it.
	 */
	private static final String SQL_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String SQL_DATE = "yyyy-MM-dd";
	private static final String PROVIDER_PACKAGE = "br.com.acaciaconsultoria.app.android.provider";
	private static final String PREFS_COM_CFG = "aca.libs.comcfg";
	/**
	 * Stores epoch milliseconds; a missing entry reads as 0.
	 */
	private static final String KEY_LAST_COMMUNICATION = "ULTIMA_COMUNICACAO";

	public enum ValidadeSync { valid, synchronize, dateInvalid }

	//region SQL, text and numbers

	/** SQL text literal: quoted, embedded quotes doubled; null gives NULL. */
	public static String aspas(String value) {
		// For example, it's becomes 'it''s', so the quote cannot end the literal early.
		return (value == null) ? "NULL" : "'" + value.replace("'", "''") + "'";
	}

	public static String trimScript(String script) {
		return StringUtils.normalizeSpace(script);
	}

	public static int parseInt(String value) {
		// NumberUtils answers 0 when the text is null or not an integer, e.g. "12a" gives 0.
		return NumberUtils.toInt(StringUtils.trim(value));
	}

	public static long parseLong(String value) {
		return NumberUtils.toLong(StringUtils.trim(value));
	}

	public static double parseDouble(String value) {
		// Double parsing expects a dot, so "1,5" is not a number and gives 0.0.
		return NumberUtils.toDouble(StringUtils.trim(value));
	}

	public static String numberToMoney(double value, int scale) {
		return formatNumber(value, scale, true);
	}

	public static String numberToPercent(double value, int scale) {
		return formatNumber(value, scale, false);
	}

	/**
	 * Uses the default locale with exactly scale decimals: 1234.5 at scale 2 gives "1,234.50" in
	 * an English locale with grouping, and "1234.50" without it.
	 */
	private static String formatNumber(double value, int scale, boolean grouping) {
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setGroupingUsed(grouping);
		format.setMinimumFractionDigits(scale);
		format.setMaximumFractionDigits(scale);
		return format.format(value);
	}

	public static byte[] listByteToArray(List<byte[]> list) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] bytes : list)
			out.write(bytes, 0, bytes.length);
		return out.toByteArray();
	}

	/** Drops every table of the global database but SQLite's and Android's own. */
	public static void dropAllTables() {
		List<String> tables = new ArrayList<>();
		// The names are collected first and the cursor is closed before any DROP runs, so the
		// catalog is not changed while it is being read.
		Cursor cursor = Dta.sqlExec("SELECT NAME FROM SQLITE_MASTER WHERE TYPE = 'table' AND NAME NOT LIKE 'sqlite_%' AND NAME <> 'android_metadata'");
		if (cursor == null)
			return;
		while (cursor.moveToNext())
			tables.add(cursor.getString(0));
		cursor.close();
		for (String table : tables)
			Dta.sqlRun("DROP TABLE IF EXISTS \"" + table + "\"");
	}
	//endregion

	//region Dates

	public static String dateToStr(Date date) {
		return dateToStr(date, SQL_DATE_TIME);
	}

	public static String dateToStr(Date date, String pattern) {
		// A null date gives "".
		return (date == null) ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** Reads SQLite's DATETIME() text; null when blank or not a date. */
	public static Date strToDate(String value) {
		try {
			// The default SimpleDateFormat is lenient, so out-of-range fields such as month 13
			// roll over instead of failing.
			return StringUtils.isBlank(value) ? null : new SimpleDateFormat(SQL_DATE_TIME, Locale.getDefault()).parse(value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Rewrites a date read in inFormat as SQLite text (with the time when the format has one); a
	 * blank format or a value that does not parse passes through unchanged.
	 */
	public static String strToSQLiteDateFormat(String inFormat, String value) {
		if (StringUtils.isAnyBlank(inFormat, value))
			return value;
		try {
			SimpleDateFormat in = new SimpleDateFormat(inFormat, Locale.getDefault());
			// Strict parsing here makes a day such as 32 throw, so the value comes back unchanged.
			in.setLenient(false);
			// The "H" test picks the output: "dd/MM/yyyy HH:mm" keeps the time, while "dd/MM/yyyy"
			// gives the date only; a 12-hour "hh" pattern has no "H" and also loses its time.
			return dateToStr(in.parse(value), inFormat.contains("H") ? SQL_DATE_TIME : SQL_DATE);
		} catch (Exception e) {
			return value;
		}
	}

	/** Compares the calendar days only. */
	public static int dateCompare(Calendar first, Calendar second) {
		// Both sides are truncated to the day, so two times on the same day compare as 0.
		return DateUtils.truncatedCompareTo(first, second, Calendar.DATE);
	}

	public static long getTimeNow() {
		return System.currentTimeMillis();
	}

	public static Date getCurrentDate() {
		return new Date();
	}
	//endregion

	//region Files

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/** Regular files whose name fully matches the regular expression, ignoring case. */
	public static class FileFilter implements java.io.FileFilter {
		private final Pattern _pattern;

		public FileFilter(String regexMask) {
			// matches() needs the whole name to fit, so ".*\\.zip" accepts "A.ZIP" but not
			// "a.zip.bak".
			_pattern = Pattern.compile(regexMask, Pattern.CASE_INSENSITIVE);
		}

		@Override
		public boolean accept(File file) {
			return file.isFile() && _pattern.matcher(file.getName()).matches();
		}
	}

	public static void moverTodosArquivosDirOrigemParaDirDestino(String src, String dst, AfvWaitCursorListener listener) {
		try {
			// onComplete sits in finally, so the listener hears it after success and after onError
			// alike.
			listener.onStart("Movendo arquivos...");
			FileSystem.moveAllFiles(src, dst);
		} catch (Throwable e) {
			listener.onError(e);
		} finally {
			listener.onComplete();
		}
	}

	/** Unzips each zip of the folder into it, then deletes the zip. */
	public static void descompactarArquivosZipDoDiretorio(String dir, AfvWaitCursorListener listener) {
		try {
			listener.onStart("Descompactando arquivos...");
			File[] zips = FileSystem.listFiles(dir, ".*\\.zip");
			if (zips != null) {
				for (File zip : zips) {
					// A zip is deleted only when unzipFiles reports success, so a zip that fails
					// stays for another try.
					if (FileSystem.unzipFiles(zip.getAbsolutePath(), dir))
						FileSystem.deleteFile(zip);
				}
			}
		} catch (Throwable e) {
			listener.onError(e);
		} finally {
			listener.onComplete();
		}
	}
	//endregion

	//region Screen

	public static DisplayMetrics getDisplayMetrics() {
		Context context = Sys.getMainContext();
		// Without a main context, the system's display metrics are used.
		return (context != null) ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
	}

	public static int convertToTruePixel(int dp) {
		return dpToPx(dp);
	}

	public static int dpToPx(float dp) {
		// For example, 16 dp at density 2.0 gives 32 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics()));
	}

	public static int pxToDip(int px) {
		// The reverse of dpToPx, rounded: 33 px at density 2.0 is 16.5, which becomes 17 dp.
		return Math.round(px / getDisplayMetrics().density);
	}

	public static int getDisplayWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight() {
		return getDisplayMetrics().heightPixels;
	}

	public static boolean isEnableAndFocusable(View view) {
		return view != null && view.isEnabled() && view.isFocusable();
	}

	public static void fecharTeclado() {
		Context context = Sys.getMainContext();
		// Only an Activity has a focused view to take the window token from; any other context
		// does nothing.
		if (context instanceof Activity)
			fecharTeclado(((Activity) context).getCurrentFocus());
	}

	public static void fecharTeclado(View view) {
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding needs the window token of a view in the window that holds the keyboard.
		if (imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static TextView CreateTextView(Context context, int width, int height, int gravity) {
		TextView textView = new TextView(context);
		// LinearLayout parameters suit a LinearLayout parent.
		textView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		textView.setGravity(gravity);
		return textView;
	}
	//endregion

	//region Dialogs

	public static void showToastText(String text) {
		showToastText(text, false);
	}

	public static void showToastText(String text, boolean longDuration) {
		// Needs Sys' main context; there is no fallback here.
		Toast.makeText(Sys.getMainContext(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void showAlertDialog(String message, String title, DialogInterface.OnClickListener ok) {
		new AfvAlertDialogBuilder(Sys.getMainContext())
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Ok", ok)
				.show();
	}

	public static void showConfirmationDialog(String message, String title, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		new AfvAlertDialogBuilder(Sys.getMainContext())
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Sim", yes)
				.setNegativeButton("Não", no)
				.show();
	}

	/** Password box; the listener reads AfvInputDlg.getText(), null after Cancel. */
	public static void showPswInputDialog(String prompt, DialogInterface.OnDismissListener listener) {
		AfvInputDlg dialog = new AfvInputDlg();
		dialog.setTitle(prompt);
		dialog.setEnablePassword(true);
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	/** Opens the companion app that owns the provider the exchange queries. */
	public static void showProvider(Context context) {
		// Null when that package is not installed, and then nothing is opened.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(PROVIDER_PACKAGE);
		if (intent != null)
			context.startActivity(intent);
	}

	/** Labels and the chosen index of a single-choice list. */
	public static class SelecaoDlgMgr {
		/**
		 * Single-selection mode keeps at most one chosen index.
		 */
		private final AfvSelMgr _selMgr = new AfvSelMgr(AfvSelMgr.SINGLESEL);

		public void putLabel(String label) {
			_selMgr.putLabel(label);
		}

		public String[] getLabels() {
			return _selMgr.getLabels();
		}

		public void setSelectedIndex(int index) {
			_selMgr.setSel(index);
		}

		public int getSelectedIndex() {
			int[] sel = _selMgr.getSel();
			// -1 means nothing is chosen.
			return (sel == null || sel.length == 0) ? -1 : sel[0];
		}
	}
	//endregion

	//region Device, permissions and synchronisation

	public static boolean isPermissionManifest(Context context, String permission) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			// Checks only what the manifest declares, not whether the user granted it.
			return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
		} catch (Exception e) {
			return false;
		}
	}

	/** The password of the day has no algorithm here: every password is refused. */
	public static boolean validarSenhaDoDia(String password, int sellerCode) {
		return false;
	}

	private static SharedPreferences getComCfg() {
		return Sys.getMainContext().getSharedPreferences(PREFS_COM_CFG, Context.MODE_PRIVATE);
	}

	/** Same day as the last communication: valid; a later stored day (clock moved back): dateInvalid. */
	public static ValidadeSync getValidateSync() {
		// Never stored (0) means a synchronisation is due.
		long last = getComCfg().getLong(KEY_LAST_COMMUNICATION, 0);
		if (last == 0)
			return ValidadeSync.synchronize;
		int compare = DateUtils.truncatedCompareTo(new Date(last), getCurrentDate(), Calendar.DATE);
		// Compared by day: a stored earlier day gives < 0, so synchronize; the same day gives
		// valid; a stored later day gives dateInvalid.
		return (compare == 0) ? ValidadeSync.valid : (compare > 0) ? ValidadeSync.dateInvalid : ValidadeSync.synchronize;
	}

	public static void setComCfg() {
		setComCfg(getCurrentDate());
	}

	public static void setComCfg(Date lastCommunication) {
		// A null date is ignored; apply() writes the preference asynchronously.
		if (lastCommunication != null)
			getComCfg().edit().putLong(KEY_LAST_COMMUNICATION, lastCommunication.getTime()).apply();
	}
	//endregion
}

/*
 * Drives the selection widgets through their pop-up dialogs as a user would. Each test builds a
 * widget, fills it from a cursor or by hand, and taps it to open an AlertDialog. It then clicks
 * items or buttons through Robolectric shadows and checks the widget text, the selected ids and
 * what its listener received. The main looper is run after each tap so that showing, filtering and
 * dismissing happen before the assertions.
 */
package aca.libs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import aca.libs.Sys;
import aca.libs.SysDb;

/** Pickers: AfvSpinner, AfvRadioGroup, AfvCheckGroup and SelecionaVendedorDlg, driven by taps. */
@RunWith(RobolectricTestRunner.class)
public class InputSelectionTest {

	/**
	 * A started activity, recreated before each test, that hosts the widgets and is handed to Sys
	 * as the main context.
	 */
	private Activity act;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		Sys.setMainContext(act);
	}

	/**
	 * Three rows with ids 10, 20 and 30 in column 0 and labels in column 1; column 2 holds a
	 * colour only for Cherry. The tests pass these column indices to the fill methods and expect
	 * the ids back as strings such as "30".
	 */
	private static MatrixCursor fruits() {
		MatrixCursor cr = new MatrixCursor(new String[]{"_id", "nome", "cor"});
		cr.addRow(new Object[]{10, "Apple", null});
		cr.addRow(new Object[]{20, "Banana", null});
		cr.addRow(new Object[]{30, "Cherry", "#ff0000"});
		return cr;
	}

	/**
	 * Runs every task queued on the paused main looper, so posted work such as showing a dialog or
	 * delivering a click takes effect before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the widget and runs the looper so its picker appears, then returns the newest
	 * AlertDialog, which the tests take to be that picker.
	 */
	private AlertDialog tap(View v) {
		v.performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void spinnerFilledFromCursorPicksTheTappedItem() {
		AfvSpinner spn = new AfvSpinner(act);
		MatrixCursor cr = fruits();
		// Columns 0, 1 and 2 give id, label and colour; filling closes the cursor and shows the
		// first row's label.
		spn.fillList(cr, 0, 1, 2, true);
		assertTrue(cr.isClosed());
		assertEquals("Apple", spn.getText().toString());
		final int[] changed = {-1};
		spn.setOnSelChangedListener((ctrl, index) -> changed[0] = index);

		AlertDialog dlg = tap(spn);
		// Item 2 is Cherry, the only row with a colour, so the listener index, the label, the id
		// "30" and the opaque red text colour 0xffff0000 all come from that row, and the pick
		// closes the dialog.
		shadowOf(dlg).clickOnItem(2);
		idle();

		assertEquals(2, changed[0]);
		assertEquals("Cherry", spn.getText().toString());
		assertEquals("30", spn.getSelId());
		assertEquals(0xffff0000, spn.getCurrentTextColor());
		assertFalse(dlg.isShowing());
	}

	@Test
	public void spinnerSearchFiltersTheListAndMapsTheTapBack() {
		AfvSpinner spn = new AfvSpinner(act);
		spn.fillList(fruits(), 0, 1, true);
		spn.setEnabledSearch(true);

		AlertDialog dlg = tap(spn);
		EditText search = find(dlg.getWindow().getDecorView(), EditText.class, null);
		search.setText("Cher");
		// The filtered list may shrink only after later looper tasks, so the looper is run
		// repeatedly until one row is left or five seconds pass.
		long end = System.currentTimeMillis() + 5000;
		while (dlg.getListView().getCount() != 1 && System.currentTimeMillis() < end) {
			idle();
			Thread.yield();
		}
		assertEquals(1, dlg.getListView().getCount());
		// Position 0 of the filtered list must map back to index 2 of the full list.
		shadowOf(dlg).clickOnItem(0);
		idle();

		assertEquals(2, spn.getSel());
		assertEquals("Cherry", spn.getText().toString());
		assertEquals("30", spn.getSelId());
	}

	@Test
	public void spinnerMultiChoiceConfirmsTheCheckedItems() {
		AfvSpinner spn = new AfvSpinner(act);
		spn.setMultChoiceEnabled();
		spn.putLabel("A", 1);
		spn.putLabel("B", 2);
		spn.putLabel("C", 3);
		final List<Integer> confirmed = new ArrayList<>();
		spn.setOnConfirmClickListener(new AfvSpinner.OnMultiChoiceConfirmSel() {
			@Override
			public void onConfirm(AfvSpinner ctrl, Integer[] sels, String[] selLabel) {
				confirmed.addAll(Arrays.asList(sels));
			}
		});

		AlertDialog dlg = tap(spn);
		// Checking A and C and then pressing the positive button confirms indices 0 and 2. The
		// widget shows the first label followed by ", ..." and returns ids 1 and 3.
		shadowOf(dlg).clickOnItem(0);
		shadowOf(dlg).clickOnItem(2);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(Arrays.asList(0, 2), confirmed);
		assertEquals("A, ...", spn.getText().toString());
		assertArrayEquals(new Object[]{1, 3}, spn.getSelIds());
	}

	@Test
	public void radioGroupByHandConfirmsTheChosenIdNotAnArray() {
		AfvRadioGroup rg = new AfvRadioGroup(act);
		rg.setDefaultText("Escolha");
		rg.addRadio("X", 1);
		rg.addRadio("Y", 2);
		final Object[] got = new Object[2];
		rg.setOnConfirmSelChoiceListener((radio, selIndex, selId) -> {
			got[0] = selIndex;
			got[1] = selId;
		});

		AlertDialog dlg = tap(rg);
		// Item 1 is Y with id 2; after the positive button the group shows Y and counts as
		// checked.
		shadowOf(dlg).clickOnItem(1);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(1, got[0]);
		assertEquals(2, got[1]);
		assertEquals("Y", rg.getText().toString());
		assertTrue(rg.isChecked());
		assertFalse(dlg.isShowing());
	}

	@Test
	public void radioGroupFillsFromACursorWithOrWithoutIdColumn() {
		AfvRadioGroup rg = new AfvRadioGroup(act);
		// With only a label column given, items have no id, so getItemId(0) is null.
		rg.addRadios(fruits(), 1, true);
		assertEquals(3, rg.getCount());
		assertNull(rg.getItemId(0));

		// Refilling with id column 0 leaves the count at 3, so the new rows replace the old ones
		// rather than being appended.
		rg.addRadios(fruits(), 0, 1, true);
		assertEquals(3, rg.getCount());
		final Object[] got = new Object[1];
		rg.setOnConfirmSelChoiceListener((radio, selIndex, selId) -> got[0] = selId);
		AlertDialog dlg = tap(rg);
		shadowOf(dlg).clickOnItem(1);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("20", got[0]);
		assertEquals("Banana", rg.getSelLabel());
	}

	@Test
	public void checkGroupFromCursorConfirmsChecksAndLongPressTogglesAll() {
		AfvCheckGroup cg = new AfvCheckGroup(act);
		cg.addChecks(fruits(), 1, true);
		assertEquals(3, cg.getCount());
		cg.addChecks(fruits(), 0, 1, true);
		final List<Object> confirmed = new ArrayList<>();
		// The list is reset on each call and selIds may be null, so it holds only the latest
		// confirmation.
		cg.setOnConfirmSelChoiceListener((checkGroup, selPos, selIds) -> {
			confirmed.clear();
			if (selIds != null) confirmed.addAll(Arrays.asList(selIds));
		});

		AlertDialog dlg = tap(cg);
		shadowOf(dlg).clickOnItem(0);
		shadowOf(dlg).clickOnItem(2);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertArrayEquals(new int[]{0, 2}, cg.getSels());
		assertEquals(Arrays.asList("10", "30"), confirmed);
		assertTrue(cg.isChecked());

		// A long press with items checked clears them all and leaves getSels null. A second long
		// press checks every item and confirms all three ids through the same listener.
		cg.performLongClick();
		assertFalse(cg.isChecked());
		assertNull(cg.getSels());
		cg.performLongClick();
		assertTrue(cg.isChecked());
		assertEquals(Arrays.asList("10", "20", "30"), confirmed);
	}

	private static Button button(Dialog d, String text) {
		return find(d.getWindow().getDecorView(), Button.class, text);
	}

	/** First view of class c under v (with the given text when text is not null). */
	static <T extends View> T find(View v, Class<T> c, String text) {
		// Depth-first, testing the view itself before its children in order. When text is given,
		// the matching view is cast to TextView for the compare, so c must then be a TextView
		// type.
		if (c.isInstance(v) && (text == null || text.equals(((android.widget.TextView) v).getText().toString())))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c, text);
				if (t != null) return t;
			}
		return null;
	}

	@Test
	public void sellerDialogReturnsTheChosenSellerOrNull() {
		final List<String> got = new ArrayList<>();
		// The spinner shows each seller as code, " - " and name, and the callback receives the
		// chosen code.
		SysDb.Vendedor[] vnds = {new SysDb.Vendedor("001", "Ana"), new SysDb.Vendedor("002", "Beto")};
		SelecionaVendedorDlg dlg = new SelecionaVendedorDlg(vnds, got::add);
		dlg.show();
		idle();
		AfvSpinner spn = find(dlg.getWindow().getDecorView(), AfvSpinner.class, null);
		assertEquals("001 - Ana", spn.getText().toString());
		shadowOf(tap(spn)).clickOnItem(1);
		idle();
		button(dlg, "Ok").performClick();
		idle();
		assertEquals(Arrays.asList("002"), got);
		assertFalse(dlg.isShowing());

		// Shown again, the dialog sends null through the same callback when Cancelar is pressed,
		// making that the second entry.
		dlg.show();
		idle();
		button(dlg, "Cancelar").performClick();
		assertNull(got.get(1));

		// With no seller, Ok gives no seller code either.
		SelecionaVendedorDlg empty = new SelecionaVendedorDlg(new SysDb.Vendedor[0], got::add);
		empty.show();
		idle();
		button(empty, "Ok").performClick();
		// Three calls in all: "002", then null from Cancelar, then null here.
		assertEquals(3, got.size());
		assertNull(got.get(2));
	}
}

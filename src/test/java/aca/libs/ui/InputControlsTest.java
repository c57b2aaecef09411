/*
 * Drives the library's input widgets on a bare Activity whose content is a vertical LinearLayout:
 * the date picker, the embedded and popup numeric keypads, AfvScrollView and AfvIdleMessages. Keys
 * and calendar cells are found by their text with InputSelectionTest.find. The main looper is
 * drained after each click so posted work runs before the assertions.
 */
package aca.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import aca.libs.Sys;

/** Date picker, keypads, and the scroll and idle helpers. */
@RunWith(RobolectricTestRunner.class)
public class InputControlsTest {

	private Activity act;
	private LinearLayout root;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		Sys.setMainContext(act);
		root = new LinearLayout(act);
		root.setOrientation(LinearLayout.VERTICAL);
		act.setContentView(root);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View parent, String text) {
		InputSelectionTest.find(parent, TextView.class, text).performClick();
		idle();
	}

	/**
	 * Each field gets a generated id, which lets another field name it as its next focus.
	 */
	private EditText field(int inputType) {
		EditText e = new EditText(act);
		e.setId(View.generateViewId());
		e.setInputType(inputType);
		root.addView(e);
		return e;
	}

	@Test
	public void datePickerPicksADayWithinItsLimits() {
		// Months count from 0: the limits are 10 Jan 2024 and 20 Feb 2024 15:00. The text shows
		// the max date, 20/02/2024.
		AfvDatePicker dp = new AfvDatePicker(act, new GregorianCalendar(2024, 0, 10), new GregorianCalendar(2024, 1, 20, 15, 0));
		final List<Calendar> changed = new ArrayList<>();
		dp.setOnDateChangedListener(changed::add);
		assertEquals("20/02/2024", dp.getText().toString());

		dp.performClick();
		idle();
		Dialog dlg = ShadowDialog.getLatestDialog();
		View grid = dlg.getWindow().getDecorView();
		// February's grid has no 21 because that day is past the max.
		assertNull("day after max", InputSelectionTest.find(grid, TextView.class, "21"));
		click(grid, ">");
		// ">" from the max month keeps February on screen.
		assertTrue("max month kept", InputSelectionTest.find(grid, TextView.class, "Fevereiro de 2024") != null);
		click(grid, "<");
		// January's grid has no 5 because that day is before the min of the 10th. A second "<"
		// stays in January, where day 15 is picked.
		assertNull("day before min", InputSelectionTest.find(grid, TextView.class, "5"));
		click(grid, "<");
		((View) InputSelectionTest.find(grid, TextView.class, "15").getParent()).performClick();
		click(grid, "Ok");

		assertFalse(dlg.isShowing());
		assertEquals("15/01/2024", dp.getText().toString());
		assertEquals(1, changed.size());
		// Ok fired the listener once, with January (month 0).
		assertEquals(0, changed.get(0).get(Calendar.MONTH));

		dp.setDate(new GregorianCalendar(2023, 11, 1));
		// A date outside the limits is refused with a toast naming the limit, and the text keeps
		// 15/01/2024.
		assertEquals("Data Mínima 10/01/2024", ShadowToast.getTextOfLatestToast());
		dp.setDate(new GregorianCalendar(2024, 1, 21));
		assertEquals("Data Máxima 20/02/2024", ShadowToast.getTextOfLatestToast());
		assertEquals("15/01/2024", dp.getText().toString());

		// Cancel keeps the date.
		dp.performClick();
		idle();
		((View) InputSelectionTest.find(grid, TextView.class, "16").getParent()).performClick();
		click(grid, "Cancelar");
		assertEquals("15/01/2024", dp.getText().toString());
	}

	@Test
	public void keyboardTypesIntoTheFieldAndOkMovesOn() {
		// Signed decimal field. The keys 1 . 5 . 2 give "1.52" because the second point is
		// ignored; "+/-" makes it "-1.52" and "<=" drops the 2, leaving "-1.5".
		final EditText dec = field(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		final EditText next = field(InputType.TYPE_CLASS_NUMBER);
		final EditText[] dest = {dec};
		AfvKeyboard kb = new AfvKeyboard(act);
		root.addView(kb);
		kb.setKeyboardDestDataListener(new AfvKeyboard.AfvKeyboardDestDataListener() {
			public View getNextDestinationView() { return next; }
			public View getDestinationView() { return dest[0]; }
		});
		idle();
		for (String k : new String[]{"1", ".", "5", ".", "2", "+/-", "<="})
			click(kb, k);
		assertEquals("-1.5", dec.getText().toString());
		// Ok moves focus to the view returned by getNextDestinationView.
		click(kb, "Ok");
		assertTrue(next.isFocused());

		dest[0] = next;
		// On a plain number field the point and the sign are ignored, so "7 . 8 +/-" gives "78".
		for (String k : new String[]{"7", ".", "8", "+/-"})
			click(kb, k);
		assertEquals("78", next.getText().toString());
	}

	/**
	 * The popup is private, so it is read by reflection.
	 */
	private static PopupWindow popup(AfvPopupKeyboard kb) throws Exception {
		Field f = AfvPopupKeyboard.class.getDeclaredField("_popup");
		f.setAccessible(true);
		return (PopupWindow) f.get(kb);
	}

	@Test
	public void popupKeyboardTypesClearsAndMovesToTheNextField() throws Exception {
		EditText price = field(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		EditText qty = field(InputType.TYPE_CLASS_NUMBER);
		price.setNextFocusDownId(qty.getId());
		AfvPopupKeyboard kb = new AfvPopupKeyboard.Builder(act).setOnOkClickListener(k -> true).create();
		kb.show(price);
		idle();
		PopupWindow pw = popup(kb);
		assertTrue(pw.isShowing());
		View keys = pw.getContentView();
		// As on the embedded keypad, the second point is ignored and the keys give "1.52".
		for (int id : new int[]{AfvPopupKeyboard.BTN_1, AfvPopupKeyboard.BTN_POINT, AfvPopupKeyboard.BTN_5,
				AfvPopupKeyboard.BTN_POINT, AfvPopupKeyboard.BTN_2})
			keys.findViewById(id).performClick();
		assertEquals("1.52", price.getText().toString());
		// A long press on backspace clears the whole field, not one character.
		keys.findViewById(AfvPopupKeyboard.BTN_BACKSPACE).performLongClick();
		assertEquals("", price.getText().toString());

		// Ok follows price's nextFocusDown id to qty, which becomes the anchor and takes focus,
		// and the popup stays open.
		keys.findViewById(AfvPopupKeyboard.BTN_OK).performClick();
		idle();
		assertSame(qty, kb.getAnchor());
		assertTrue(qty.isFocused());
		assertTrue(popup(kb).isShowing());

		// A pad of the app's own replaces the built-in one.
		LinearLayout own = new LinearLayout(act);
		Button seven = new Button(act);
		seven.setId(View.generateViewId());
		own.addView(seven);
		kb.dismiss();
		// Maps the app's own button to BTN_7, so clicking it types "7" into qty.
		kb.setContentView(own, new int[]{seven.getId()}, new int[]{AfvPopupKeyboard.BTN_7});
		kb.show(qty);
		idle();
		assertSame(own, popup(kb).getContentView());
		seven.performClick();
		assertEquals("7", qty.getText().toString());
	}

	@Test
	public void scrollViewSkipsOneScrollAfterAFocusChange() {
		AfvScrollView sv = new AfvScrollView(act, null);
		LinearLayout tall = new LinearLayout(act);
		EditText edt = new EditText(act);
		// A 5000 px child in a 300 px view leaves room to scroll.
		tall.addView(edt, new LinearLayout.LayoutParams(100, 5000));
		sv.addView(tall);
		root.addView(sv, new LinearLayout.LayoutParams(100, 300));
		idle();
		// A plain ACTION_DOWN is not intercepted.
		assertFalse(sv.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		// After a focus change the first scrollTo is skipped and leaves Y at 0; the next one
		// reaches 100.
		sv.requestChildFocus(tall, edt);
		sv.scrollTo(0, 100);
		assertEquals(0, sv.getScrollY());
		sv.scrollTo(0, 100);
		assertEquals(100, sv.getScrollY());
	}

	@Test
	public void idleMessagesReachTheirHandlerOnceWhenTheQueueIdles() {
		final List<String> got = new ArrayList<>();
		// Records which of the two methods received each message.
		AfvIdleMessageHandler h = new AfvIdleMessageHandler() {
			public void idleHandler(Message msg) { got.add("app " + msg.what); }
			public void internalIdleHandler(Message msg) { got.add("internal " + msg.what); }
		};
		// Message 1 is added with false and reaches idleHandler; message 2 is added with true and
		// reaches internalIdleHandler. The empty posts make the queue go idle, and the second
		// round adds nothing, so each message is handled once.
		Looper.myQueue().addIdleHandler(new AfvIdleMessages(Message.obtain(null, 1), h, false));
		Looper.myQueue().addIdleHandler(new AfvIdleMessages(Message.obtain(null, 2), h, true));
		new Handler(Looper.getMainLooper()).post(() -> { });
		idle();
		new Handler(Looper.getMainLooper()).post(() -> { });
		idle();
		assertEquals(List.of("app 1", "internal 2"), got);
	}
}

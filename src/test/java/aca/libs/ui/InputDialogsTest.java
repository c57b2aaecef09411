/*
 * Tests the library's message, input and alert dialogs, the dialog chain, AfvDialog and
 * WaitCursor2. Blocking calls such as MessageBox.show and InputBox.doModal run on a single worker
 * thread. answer waits for the dialog they open, then types and clicks on the dialog's thread by
 * posting to its decor view, and takes the worker's result within 8 s. setUp closes any dialog
 * left by an earlier test with AfvAlertDialogBuilder.closeAllDialogs and drains the main looper.
 * The other tests build dialogs on the main thread and click them directly.
 */
package aca.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import aca.libs.AfvAlertDialogBuilder;
import aca.libs.AfvGps;
import aca.libs.Sys;
import aca.libs.Util;

/** Message and input boxes, the dialog registry and chain, AfvDialog, WaitCursor2 and Util's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class InputDialogsTest {

	private Activity act;
	/**
	 * A single thread, so blocking dialogs run one at a time, away from the test thread that
	 * clicks them.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		act.setTitle("Pedidos");
		Sys.setMainContext(act);
		AfvAlertDialogBuilder.closeAllDialogs();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a showing dialog, newer than previous, that has the given button text. */
	private static Dialog awaitDialog(Dialog previous, String button) throws InterruptedException {
		// Polls every 20 ms for up to 8 s. A dialog matches only if it differs from previous, is
		// showing and has a Button with the text, so an old dialog is never taken.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d != previous && d.isShowing()
					&& InputSelectionTest.find(d.getWindow().getDecorView(), Button.class, button) != null)
				return d;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog with " + button);
	}

	private static Button button(Dialog d, String text) {
		return InputSelectionTest.find(d.getWindow().getDecorView(), Button.class, text);
	}

	private <T> T answer(Callable<T> blocking, String button, String typed) throws Exception {
		// The dialog showing before the call, so that awaitDialog waits for the one the call
		// opens.
		Dialog before = ShadowDialog.getLatestDialog();
		Future<T> f = worker.submit(blocking);
		Dialog d = awaitDialog(before, button);
		// Typed and clicked on the dialog's own thread.
		d.getWindow().getDecorView().post(() -> {
			if (typed != null)
				InputSelectionTest.find(d.getWindow().getDecorView(), EditText.class, null).setText(typed);
			button(d, button).performClick();
		});
		// A result that takes longer than 8 s throws instead of hanging the test.
		T ret = f.get(8, TimeUnit.SECONDS);
		assertFalse(d.isShowing());
		return ret;
	}

	@Test
	public void messageBoxBlocksUntilAButtonAndReturnsIt() throws Exception {
		// With mbYesNoCancel, "Cancelar" returns idCancel. With mbYesNo, "Não" returns idNo. The
		// one-argument show has "Ok" and returns idOk.
		assertEquals(MessageBox.mbRetId.idCancel, answer(() -> MessageBox.show("Salvar?", "Pedido",
				MessageBox.mbOptions.mbYesNoCancel), "Cancelar", null));
		assertEquals(MessageBox.mbRetId.idNo, answer(() -> MessageBox.show("Salvar?",
				MessageBox.mbOptions.mbYesNo), "Não", null));
		assertEquals(MessageBox.mbRetId.idOk, answer(() -> MessageBox.show("Pronto"), "Ok", null));

		// closeAllDialogs closes a waiting box too, and its caller goes on.
		Dialog before = ShadowDialog.getLatestDialog();
		Future<MessageBox.mbRetId> f = worker.submit(() -> MessageBox.show("Sair?", MessageBox.mbOptions.mbYesNo));
		Dialog d = awaitDialog(before, "Sim");
		// The box is listed just after it shows.
		for (long end = System.currentTimeMillis() + 8000; d.isShowing() && System.currentTimeMillis() < end; Thread.sleep(20))
			AfvAlertDialogBuilder.closeAllDialogs();
		// A box closed by closeAllDialogs returns idNo to its waiting caller.
		assertEquals(MessageBox.mbRetId.idNo, f.get(8, TimeUnit.SECONDS));
		assertFalse(d.isShowing());
	}

	@Test
	public void inputBoxReturnsTheTextOrNullOnCancel() throws Exception {
		// The button texts here are "OK" and "Cancel". Cancel returns null even when text has been
		// typed.
		assertEquals("Fulano", answer(() -> InputBox.doModal("Nome"), "OK", "Fulano"));
		assertEquals("sem titulo", answer(() -> InputBox.doModal(), "OK", "sem titulo"));
		// The second argument is true, and the result on Cancel is still null.
		assertNull(answer(() -> InputBox.doModal("Senha", true), "Cancel", "x"));
	}

	@Test
	public void inputDlgGivesTheTypedTextOnOkAndNullOnCancel() {
		final List<String> got = new ArrayList<>();
		// The default text fills the field. OK passes the typed text to the dismiss listener, and
		// Cancel on a second show passes null.
		AfvInputDlg dlg = new AfvInputDlg();
		dlg.setDefaultText("abc");
		dlg.setOnDismissListener(d -> got.add(((AfvInputDlg) d).getText()));
		dlg.show();
		idle();
		EditText edt = InputSelectionTest.find(dlg.getWindow().getDecorView(), EditText.class, null);
		assertEquals("abc", edt.getText().toString());
		edt.setText("typed");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		dlg.show();
		idle();
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("typed", got.get(0));
		assertNull(got.get(1));
	}

	@Test
	public void utilDialogsAskAndAnswer() {
		final List<String> got = new ArrayList<>();
		Util.showAlertDialog("Tudo certo", "Aviso", (d, w) -> got.add("ok"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Aviso", shadowOf(alert).getTitle().toString());
		assertEquals("Tudo certo", shadowOf(alert).getMessage().toString());
		// The positive button runs the listener given to showAlertDialog.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		Util.showConfirmationDialog("Apagar?", "Tabelas", (d, w) -> got.add("sim"), (d, w) -> got.add("nao"));
		AlertDialog conf = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button runs the second listener, "nao", and closes the dialog.
		conf.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(conf.isShowing());

		Util.showPswInputDialog("Senha do dia", d -> got.add(((AfvInputDlg) d).getText()));
		idle();
		AfvInputDlg psw = (AfvInputDlg) ShadowDialog.getLatestDialog();
		assertEquals("Senha do dia", shadowOf(psw).getTitle().toString());
		EditText edt = InputSelectionTest.find(psw.getWindow().getDecorView(), EditText.class, null);
		// The password dialog's field has the password text variation.
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, edt.getInputType() & InputType.TYPE_MASK_VARIATION);
		edt.setText("1234");
		psw.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		Util.showToastText("Salvo");
		assertEquals("Salvo", ShadowToast.getTextOfLatestToast());
		// The three listeners ran in click order.
		assertEquals(List.of("ok", "nao", "1234"), got);
	}

	@Test
	public void alertBoxShowsTitleAndMessage() {
		AfvAlertBox.show("Titulo", "Mensagem");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Titulo", shadowOf(d).getTitle().toString());
		assertEquals("Mensagem", shadowOf(d).getMessage().toString());
	}

	@Test
	public void chainShowsTheNextDialogAndCloseAllDoesNot() {
		final List<String> dismissed = new ArrayList<>();
		AfvAlertDialogBuilder one = new AfvAlertDialogBuilder(act);
		one.setTitle("one").setOnDismissListener(d -> dismissed.add("one"));
		AfvAlertDialogBuilder two = new AfvAlertDialogBuilder(act);
		two.setTitle("two");
		// Links one to two: dismissing one shows two and still runs one's own dismiss listener.
		AfvAlertDialogBuilder.setNextDialog(one, two);
		AlertDialog first = one.show();
		first.dismiss();
		idle();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("two", shadowOf(second).getTitle().toString());
		assertTrue(second.isShowing());
		assertEquals(List.of("one"), dismissed);

		AfvAlertDialogBuilder three = new AfvAlertDialogBuilder(act);
		three.setTitle("three").setOnDismissListener(d -> dismissed.add("three"));
		AfvAlertDialogBuilder four = new AfvAlertDialogBuilder(act);
		four.setTitle("four");
		AfvAlertDialogBuilder.setNextDialog(three, four);
		AlertDialog third = three.show();
		// closeAllDialogs closes two and three without opening four, so three stays the latest
		// dialog. three's dismiss listener still runs.
		AfvAlertDialogBuilder.closeAllDialogs();
		idle();
		assertFalse(second.isShowing());
		assertFalse(third.isShowing());
		assertSame(third, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(List.of("one", "three"), dismissed);
	}

	@Test
	public void afvDialogWithAndWithoutActionBar() {
		final TextView content = new TextView(act);
		AfvDialog plain = new AfvDialog(act) {
			{ setContentView(new TextView(act)); }
		};
		plain.show();
		idle();
		// A dialog built without a param has no action bar.
		assertNull(plain.getActionBar());
		plain.dismiss();

		// addActionBarOnDialog gives a bar with the title and the up arrow, and lays the content
		// out below the bar.
		AfvDialog.AfvDialogParam param = new AfvDialog.AfvDialogParam.Builder().addActionBarOnDialog().setTitle("Titulo").build();
		AfvDialog withBar = new AfvDialog(act, 0, param) {
			{ setContentView(content); }
		};
		// Registers the dialog as the GPS listener so the test can see that the up-arrow dismissal
		// clears it.
		AfvGps.setGpsListener(withBar);
		withBar.show();
		idle();
		ActionBar bar = withBar.getActionBar();
		assertNotNull(bar);
		assertEquals("Titulo", bar.getTitle().toString());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		int[] xy = new int[2];
		content.getLocationInWindow(xy);
		assertTrue(bar.getHeight() > 0);
		assertTrue("content under the bar", xy[1] >= bar.getHeight());

		// The up arrow acts as Back, and dismissing leaves the GPS listener.
		withBar.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
		idle();
		assertFalse(withBar.isShowing());
		assertNull(AfvGps.getGpsListener());
	}

	@Test
	public void waitCursorShowsAnOverlayUntilTheLastEnd() throws InterruptedException {
		// Grants the overlay permission before WaitCursor2 starts.
		ShadowSettings.setCanDrawOverlays(true);
		WaitCursor2.startup(act);
		Dialog before = ShadowDialog.getLatestDialog();
		// Two begin calls nest: the first end keeps the dialog showing and only the second hides
		// it.
		WaitCursor2.begin("Processando");
		WaitCursor2.begin();
		// Waits up to 8 s for a dialog newer than before to be showing.
		long end = System.currentTimeMillis() + 8000;
		while ((ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing())
				&& System.currentTimeMillis() < end)
			Thread.sleep(20);
		ProgressDialog dlg = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(2038, dlg.getWindow().getAttributes().type);
		WaitCursor2.end(true);
		assertTrue(dlg.isShowing());
		WaitCursor2.end(true);
		assertFalse(dlg.isShowing());
	}
}

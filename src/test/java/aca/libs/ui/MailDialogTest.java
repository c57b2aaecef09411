/*
 * Tests AfvPopSmtpDlg against a GreenMail server running on free local ports. setUp resets Sys's
 * _iStarted flag by reflection so that StartUp runs again, this time with a new database file. The
 * Listener supplies configurations by index and queued outgoing messages one at a time. It records
 * sent, received and finished events and releases a latch on finish. statusWhenDone waits for that
 * latch, then runs the main looper until the Start button is enabled again, and returns the status
 * text that each test checks.
 */
package aca.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aca.libs.AfvEmailObject;
import aca.libs.Sys;
import aca.libs.listeners.AfvPopSmtpDialogListener;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import aca.libs.MailExchangeTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AfvPopSmtpDlg as an app opens it: pick a configuration, Iniciar, read the status. */
@RunWith(RobolectricTestRunner.class)
public class MailDialogTest {
    GreenMail greenMail;
    int smtpPort;
    int popPort;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // SMTP and POP get separate free ports, and the server is started on both before the
        // activity is built.
        smtpPort = MailExchangeTest.freePort();
        popPort = MailExchangeTest.freePort();
        greenMail = MailExchangeTest.startGreenMail(smtpPort, popPort);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Field started = Sys.class.getDeclaredField("_iStarted");
        started.setAccessible(true);
        // With the flag back at 0, StartUp below starts again instead of reusing the previous
        // test's state.
        started.setInt(null, 0);
        Sys.StartUp(activity, "/dados", "/envia", "/gerencial",
                new File(activity.getApplicationInfo().dataDir, "afv/dlg" + System.nanoTime() + ".db").getPath());
    }

    @After
    public void tearDown() throws Exception {
        greenMail.stop();
        Field started = Sys.class.getDeclaredField("_iStarted");
        started.setAccessible(true);
        started.setInt(null, 0); // the next test starts its own database
    }

    AfvCommActivity.PopSmtpConfigurations config(String name, String host, int pop, int smtp) {
        String folder = new File(activity.getApplicationInfo().dataDir, "anexos").getPath();
        // POP and SMTP use the same host and credentials, all boolean options are false, and both
        // folder arguments point at the same "anexos" directory.
        return new AfvCommActivity.PopSmtpConfigurations(name, host, pop, "vendedor", "senha", false, false,
                host, smtp, "vendedor", "senha", false, false, false, false, folder, folder, "");
    }

    class Listener implements AfvPopSmtpDialogListener {
        final List<AfvCommActivity.PopSmtpConfigurations> configs = new ArrayList<>();
        final List<AfvEmailObject> outbox = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * When set, onTransactionFinished throws this after releasing the latch, so the waiting
         * test never hangs.
         */
        RuntimeException failOnFinish = null;

        public void onSmptMessageSent(AfvEmailObject m) { events.add("sent " + m.getAssunto()); }
        public void onTransactionFinished(boolean ok) {
            events.add("finished " + ok);
            // The latch is released before any throw, so statusWhenDone is woken even when the
            // listener fails.
            finished.countDown();
            if (failOnFinish != null) throw failOnFinish;
        }
        public boolean onMessageReceived(AfvEmailObject m) { events.add("received " + m.getAssunto()); return true; }
        /**
         * Each call takes the next queued message. An empty outbox returns null.
         */
        public AfvEmailObject onNewSmtpMessageRequested() { return outbox.isEmpty() ? null : outbox.remove(0); }
        /**
         * An index past the list returns null.
         */
        public AfvCommActivity.PopSmtpConfigurations createMailSpnLabel(int i) { return i < configs.size() ? configs.get(i) : null; }
    }

    static Object field(Object o, String name) throws Exception {
        // The field is looked up on AfvCommDlg, so only fields declared in that class can be read
        // this way.
        Field f = AfvCommDlg.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs the main looper until the worker has given the controls back. */
    static String statusWhenDone(AfvPopSmtpDlg dlg, Listener l) throws Exception {
        // Gives the worker up to 60 seconds to finish.
        assertTrue(l.finished.await(60, TimeUnit.SECONDS));
        Button start = (Button) field(dlg, "_btnStart");
        // Polls up to 300 times at 20 ms each, about 6 seconds, and runs the main looper each
        // round so posted UI updates can re-enable the button.
        for (int i = 0; i < 300 && !start.isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(start.isEnabled());
        return ((TextView) field(dlg, "_tvStatus")).getText().toString();
    }

    @Test
    public void pickAConfigurationAndExchangeMail() throws Exception {
        // The message is put in the mailbox before the dialog opens, so POP has exactly one
        // message to fetch.
        GreenMailUtil.sendTextEmail("vendedor@afv.test", "gerente@afv.test", "Metas", "Metas do mes",
                new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        Listener l = new Listener();
        // "Filial" at index 0 points at fresh ports where nothing listens, and "Matriz" at index 1
        // points at the GreenMail server.
        l.configs.add(config("Filial", "127.0.0.1", MailExchangeTest.freePort(), MailExchangeTest.freePort()));
        l.configs.add(config("Matriz", "127.0.0.1", popPort, smtpPort));
        l.outbox.add(new AfvEmailObject(1, new AfvEmailObject.DadosUsuario("Vendedor", "vendedor@afv.test"),
                Arrays.asList(new AfvEmailObject.DadosUsuario("Central", "central@central.test")), null,
                "Pedido 5", Calendar.getInstance(), "<b>Pedido 5</b>", "", null));
        AfvPopSmtpDlg dlg = new AfvPopSmtpDlg(activity);
        dlg.setListener(l);
        dlg.show();

        ((Button) field(dlg, "_spnPhoneNumbers")).performClick();
        // Chooses item 1, "Matriz", the configuration that reaches the server.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((Button) field(dlg, "_btnStart")).performClick();

        String status = statusWhenDone(dlg, l);
        // The queued message goes out first, then the one waiting message is received, and
        // finishing comes last.
        assertEquals(Arrays.asList("sent Pedido 5", "received Metas", "finished true"), l.events);
        assertTrue(status, status.contains("Mensagem enviada."));
        assertTrue(status, status.contains("1 mensagens recebidas. Todas as mensagem foram recebidas."));
        assertTrue(status, status.endsWith("Transação finalizada.\n\n"));
        // The outgoing message reached the server addressed to central.test.
        assertEquals(1, greenMail.getReceivedMessagesForDomain("central.test").length);
    }

    @Test
    public void aFailureEscapingTheWorkerIsShownAsAnError() throws Exception {
        Listener l = new Listener();
        // An empty host and port 0 point at no server.
        l.configs.add(config("Sem servidor", "", 0, 0));
        l.failOnFinish = new IllegalStateException("falha do app");
        AfvPopSmtpDlg dlg = new AfvPopSmtpDlg(activity);
        dlg.setListener(l);
        dlg.show(); // one configuration: it starts at once

        String status = statusWhenDone(dlg, l);
        // The exception thrown by the listener appears in the status after "Erro:", with its class
        // name and message.
        assertTrue(status, status.contains("Erro:\njava.lang.IllegalStateException: falha do app"));
    }
}

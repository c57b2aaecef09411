package aca.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** AfvPopSmtpMgr against GreenMail on loopback: the outbox over SMTP, the inbox over POP3. */
@RunWith(RobolectricTestRunner.class)
public class MailExchangeTest {
    /**
     * A short byte array used as the inline image's content; the POP3 test compares its Base64
     * with the data URI in the received HTML.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};

    GreenMail greenMail;
    GreenMailUser vendedor;
    int smtpPort;
    int popPort;
    File dir;

    public static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed on return so GreenMail
        // can bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** SMTP and POP3 on loopback, with the seller's mailbox. */
    public static GreenMail startGreenMail(int smtpPort, int popPort) {
        GreenMail greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(popPort, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
        greenMail.start();
        // Creates the mailbox whose login and password manager passes for both POP3 and SMTP.
        greenMail.setUser("vendedor@afv.test", "vendedor", "senha");
        return greenMail;
    }

    @Before
    public void startServer() throws Exception {
        // Fresh ports, server and temporary folder for each test, so mail left by one test is not
        // seen by the next.
        smtpPort = freePort();
        popPort = freePort();
        greenMail = startGreenMail(smtpPort, popPort);
        vendedor = greenMail.getUserManager().getUserByEmail("vendedor@afv.test");
        dir = Files.createTempDirectory("mail").toFile();
    }

    @After
    public void stopServer() {
        greenMail.stop();
    }

    /** A mail in the seller's inbox: HTML with an inline image (multipart/related) and an attachment. */
    void deliver(String from, String subject) throws Exception {
        // Builds multipart/mixed holding a multipart/related (HTML plus an image) and a text
        // attachment named precos.txt. The HTML's cid:logo1 matches the image's Content-ID
        // <logo1>, which lets the receiver replace it with a data URI.
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(from, "Gerente"));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress("vendedor@afv.test", "Vendedor"));
        m.setSubject(subject, "UTF-8");
        MimeBodyPart html = new MimeBodyPart();
        html.setText("<p>Tabela de preços</p><img src=\"cid:logo1\">", "UTF-8", "html");
        MimeBodyPart image = new MimeBodyPart();
        image.setContent(PNG, "image/png");
        image.setContentID("<logo1>");
        image.setDisposition(Part.INLINE);
        MimeMultipart related = new MimeMultipart("related", html, image);
        MimeBodyPart relatedPart = new MimeBodyPart();
        relatedPart.setContent(related);
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("linha 1", "UTF-8");
        attachment.setFileName("precos.txt");
        attachment.setDisposition(Part.ATTACHMENT);
        m.setContent(new MimeMultipart("mixed", relatedPart, attachment));
        // saveChanges updates the MIME headers from the content set above before GreenMail stores
        // the message.
        m.saveChanges();
        vendedor.deliver(m);
    }

    int inboxCount() throws Exception {
        // Reads the count straight from GreenMail's mailbox store, independent of any POP3
        // session, so it shows what the manager deleted.
        return greenMail.getManagers().getImapHostManager().getInbox(vendedor).getMessageCount();
    }

    AfvEmailObject outgoing(String subject, String... anexos) {
        // Code 1, the seller as sender, one To and one CC address, an HTML body, an empty plain
        // body and the given attachment paths.
        return new AfvEmailObject(1, new AfvEmailObject.DadosUsuario("Vendedor", "vendedor@afv.test"),
                Arrays.asList(new AfvEmailObject.DadosUsuario("Central", "central@central.test")),
                Arrays.asList(new AfvEmailObject.DadosUsuario("Cópia", "copia@copia.test")),
                subject, Calendar.getInstance(), "<html><body><b>Pedido 42</b> enviado</body></html>", "",
                Arrays.asList(anexos));
    }

    /** Records the listener calls; sends the outbox one message at a time. */
    static class Listener implements AfvPopSmtpMgr.Pop3TransactionListener, AfvPopSmtpMgr.SmtpTransactionListener {
        final List<AfvEmailObject> outbox = new ArrayList<>();
        final List<AfvEmailObject> received = new ArrayList<>();
        final List<AfvEmailObject> delivered = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        public void pop3OnConnectionOpened() {}
        public void pop3OnConnectionDisconnected() {}
        public void pop3OnLogged() {}
        /**
         * Returning true accepts each message; the first test shows accepted mail is then removed
         * from the server.
         */
        public boolean pop3OnMessageProcessing(AfvEmailObject msg) { received.add(msg); return true; }
        public void pop3OnMessageNotProcessing(String subject, String errorLog) { errors.add(subject); }
        public void pop3OnMessageStatusException(String message) { errors.add(message); }
        public void smtpOnConnectionOpened() {}
        public void smtpOnConnectionDisconnected() {}
        public void smtpOnMessageNotDelivered(AfvEmailObject m, String errorLog) { errors.add(errorLog); }
        public void smtpOnMessageDelivered(AfvEmailObject m) { delivered.add(m); }
        public void smtpOnLogged() {}
        public void smtpOnMessageStatusException(String message) { errors.add(message); }
        /**
         * Returns null once the outbox is empty; the wrong-password test shows the outbox
         * untouched when the run ends early.
         */
        public AfvEmailObject smtpCreateMessage() { return outbox.isEmpty() ? null : outbox.remove(0); }
    }

    AfvPopSmtpMgr manager(String popHost, String smtpHost, Listener l) throws Exception {
        // The same Listener serves as both POP3 and SMTP listener. A blank host string makes the
        // manager skip that side, as the last test shows.
        AfvPopSmtpMgr mgr = new AfvPopSmtpMgr(popHost, popPort, smtpHost, smtpPort, l, l);
        mgr.setUsuarioPop("vendedor");
        mgr.setSenhaPop("senha");
        mgr.setUsuarioSmtp("vendedor");
        mgr.setSenhaSmtp("senha");
        mgr.setDiretorioSalvaAnexosEmailPop(new File(dir, "anexos").getPath());
        mgr.setDiretorioSalvarEmailsCaixaMestrePop(new File(dir, "mestre").getPath());
        // Mail from this address is stored with code -99, and its attachments go to the mestre
        // folder instead of anexos.
        mgr.setEmailDestinoCaixaMestrePop("mestre@afv.test");
        return mgr;
    }

    static String decode(String base64) {
        // Received bodies reach the listener as Base64 of UTF-8 text.
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    @Test
    public void startTransactionsSendsTheOutboxAndFetchesTheInbox() throws Exception {
        deliver("gerente@afv.test", "Preços de junho");
        // The second mail comes from the box-master address set in manager.
        deliver("mestre@afv.test", "Caixa mestre");
        File pedido = new File(dir, "pedido.csv");
        Files.write(pedido.toPath(), "42;3".getBytes(StandardCharsets.UTF_8));
        Listener l = new Listener();
        l.outbox.add(outgoing("Pedido 42", pedido.getPath()));

        assertTrue(manager("127.0.0.1", "127.0.0.1", l).startTransactions());
        assertEquals(Collections.emptyList(), l.errors);

        // SMTP: HTML body, To and CC, the attachment
        assertEquals(1, l.delivered.size());
        // getReceivedMessagesForDomain filters by recipient address, so this is the copy GreenMail
        // kept for the To recipient.
        MimeMessage sent = greenMail.getReceivedMessagesForDomain("central@central.test")[0];
        assertEquals("Pedido 42", sent.getSubject());
        assertEquals("copia@copia.test", ((InternetAddress) sent.getRecipients(Message.RecipientType.CC)[0]).getAddress());
        Multipart mixed = (Multipart) sent.getContent();
        assertTrue(mixed.getBodyPart(0).isMimeType("text/html"));
        assertTrue(mixed.getBodyPart(0).getContent().toString().contains("<b>Pedido 42</b>"));
        assertEquals("pedido.csv", mixed.getBodyPart(1).getFileName());
        assertEquals("42;3", new String(mixed.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // one copy for the To address, one for the CC address
        assertEquals(2, greenMail.getReceivedMessages().length);

        // POP3: bodies in Base64, the inline image as a data URI, attachments saved, box-master rule
        assertEquals(2, l.received.size());
        // Messages reach the listener in delivery order, so index 0 is the first deliver call.
        AfvEmailObject precos = l.received.get(0);
        assertEquals("Preços de junho", precos.getAssunto());
        assertEquals(0, precos.getCodigoEmail());
        assertEquals("gerente@afv.test", precos.getRemetente().getEmail());
        assertEquals("Vendedor", precos.getDestinatario().get(0).getNome());
        String html = decode(precos.getCorpoEmailHTML());
        // The cid reference was replaced by a data URI holding the image's Base64.
        assertTrue(html, html.contains("<img src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(PNG) + "\">"));
        // The attachment is saved under its own file name in the anexos folder, and its path is
        // listed on the object.
        File anexo = new File(new File(dir, "anexos"), "precos.txt");
        assertEquals(Arrays.asList(anexo.getPath()), precos.getAnexos());
        assertArrayEquals("linha 1".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(anexo.toPath()));
        AfvEmailObject mestre = l.received.get(1);
        assertEquals(-99, mestre.getCodigoEmail());
        // The same attachment, for the box-master mail, is saved under mestre instead.
        assertEquals(Arrays.asList(new File(new File(dir, "mestre"), "precos.txt").getPath()), mestre.getAnexos());
        // processed mail is deleted from the server
        assertEquals(0, inboxCount());
    }

    @Test
    public void onlyEmlFilesAreWrittenWhenAskedAndTheDebugCopyKeepsEachMessage() throws Exception {
        deliver("gerente@afv.test", "Um");
        deliver("gerente@afv.test", "Dois");
        Listener l = new Listener();
        l.outbox.add(outgoing("Pedido 7"));
        AfvPopSmtpMgr mgr = manager("127.0.0.1", "127.0.0.1", l);
        File eml = new File(dir, "eml");
        eml.mkdirs();
        mgr.setDiretorioSalvaEmlTeste(eml.getPath());
        // With only-EML mode on, the outgoing message is written to the EML folder rather than
        // sent, yet it is still reported through smtpOnMessageDelivered. Debug mode adds a copy of
        // each received message to the same folder.
        mgr.setSomenteGerarArquivosEml(true);
        mgr.setDebug(true);

        assertTrue(mgr.startTransactions());
        assertEquals(0, greenMail.getReceivedMessagesForDomain("central@central.test").length);
        assertEquals(1, l.delivered.size());
        List<String> subjects = new ArrayList<>();
        for (File f : eml.listFiles()) {
            try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                // MimeMessage with a null session parses the saved file just for its headers.
                subjects.add(new MimeMessage(null, in).getSubject());
            }
        }
        // listFiles gives no defined order, so the subjects are sorted before comparing.
        Collections.sort(subjects);
        assertEquals(Arrays.asList("Dois", "Pedido 7", "Um"), subjects);
    }

    @Test
    public void aBlankHostSkipsItsSideAndAWrongPasswordFails() throws Exception {
        deliver("gerente@afv.test", "Um");
        Listener l = new Listener();
        l.outbox.add(outgoing("Pedido 8"));
        // An empty SMTP host plus a wrong POP3 password: the run returns false, and the outbox is
        // never asked for a message.
        AfvPopSmtpMgr mgr = manager("127.0.0.1", "", l);
        mgr.setSenhaPop("errada");

        assertFalse(mgr.startTransactions());
        assertEquals(1, l.outbox.size());
        assertEquals(1, l.errors.size());
        // The single error is the login failure reported by the POP3 side.
        assertTrue(l.errors.get(0), l.errors.get(0).startsWith("O Login/Senha é inválido"));
        assertEquals(0, l.received.size());
        // The mail stays on the server because the login failed.
        assertEquals(1, inboxCount());

        // POP3 skipped, the outbox goes out
        Listener l2 = new Listener();
        l2.outbox.add(outgoing("Pedido 9"));
        // A host of one space also counts as blank, so POP3 is skipped and only the outbox goes
        // out; the inbox still holds its message.
        assertTrue(manager(" ", "127.0.0.1", l2).startTransactions());
        assertEquals(1, l2.delivered.size());
        assertEquals(1, inboxCount());
    }
}

/*
 * Keeps the POP3 and SMTP settings and opens jakarta mail stores and transports from them.
 * CheckMail, CopyMail and DeleteEmail work only on the inbox that Pop3BeginSession opened.
 * DeleteEmail finds a message by the POP3 number that CopyMail stored in each CkEmail.
 */
package com.chilkatsoft;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

/**
 * STAND-IN for Chilkat's mail manager, with only the members the library calls: POP3 and SMTP
 * sessions handed to jakarta mail (pop3/pop3s stores, smtp/smtps transports). No lock: the
 * library never unlocks mail. The session logs are jakarta mail's debug output.
 */
public class CkMailMan {
	/**
	 * All connect and read waits use this fixed 30 seconds. The stub has none of the
	 * ConnectTimeout or ReadTimeout setters that Chilkat's mail manager offers.
	 */
	private static final int TIMEOUT_MS = 30000;

	private String mailHost = "";
	private int mailPort = 110;
	private String popUser = "";
	private String popPassword = "";
	private boolean popSsl = false;
	private boolean popStls = false;
	private boolean immediateDelete = false;

	private String smtpHost = "";
	private int smtpPort = 25;
	private String smtpUser = "";
	private String smtpPassword = "";
	private boolean smtpSsl = false;
	private boolean startTls = false;
	private String smtpAuthMethod = "";

	private String lastError = "";
	private final ByteArrayOutputStream popLog = new ByteArrayOutputStream();
	private final ByteArrayOutputStream smtpLog = new ByteArrayOutputStream();
	private Store store = null;
	private Folder inbox = null;
	private Session smtpSession = null;
	private Transport transport = null;

	public String lastErrorText() {
		return lastError;
	}

	private boolean fail(Exception e) {
		lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
		return false;
	}

	/** Opens a socket, reads the greeting, says QUIT: true when the greeting starts with okPrefix. */
	private boolean greets(String host, int port, boolean ssl, String okPrefix, OutputStream log) {
		try (Socket s = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket()) {
			s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
			s.setSoTimeout(TIMEOUT_MS);
			String greeting = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			log.write(("S: " + greeting + "\r\n").getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().write("QUIT\r\n".getBytes(StandardCharsets.US_ASCII));
			if (greeting != null && greeting.startsWith(okPrefix))
				return true;
			lastError = "Unexpected greeting from " + host + ":" + port + ": " + greeting;
			return false;
		} catch (Exception e) {
			return fail(e);
		}
	}

	private static Session session(Properties props, OutputStream log) {
		props.put("mail.debug.auth", "false");
		Session session = Session.getInstance(props);
		session.setDebugOut(new PrintStream(log, true));
		session.setDebug(true);
		return session;
	}

	// ---- POP3

	public void put_MailHost(String host) {
		mailHost = host;
	}

	public void put_MailPort(int port) {
		mailPort = port;
	}

	public void put_PopUsername(String user) {
		popUser = user;
	}

	public void put_PopPassword(String password) {
		popPassword = password;
	}

	public void put_PopSsl(boolean ssl) {
		popSsl = ssl;
	}

	public void put_Pop3Stls(boolean stls) {
		popStls = stls;
	}

	/** Kept; deletions are committed when the session ends either way (POP3 has no other commit). */
	public void put_ImmediateDelete(boolean immediate) {
		immediateDelete = immediate;
	}

	public void ClearPop3SessionLog() {
		popLog.reset();
	}

	public String pop3SessionLog() {
		return popLog.toString(StandardCharsets.UTF_8);
	}

	public boolean VerifyPopConnection() {
		return greets(mailHost, mailPort, popSsl, "+OK", popLog);
	}

	private Store popStore() throws Exception {
		String protocol = popSsl ? "pop3s" : "pop3";
		Properties props = new Properties();
		props.put("mail." + protocol + ".connectiontimeout", String.valueOf(TIMEOUT_MS));
		props.put("mail." + protocol + ".timeout", String.valueOf(TIMEOUT_MS));
		if (popStls) {
			props.put("mail.pop3.starttls.enable", "true");
			props.put("mail.pop3.starttls.required", "true");
		}
		Store s = session(props, popLog).getStore(protocol);
		s.connect(mailHost, mailPort, popUser, popPassword);
		return s;
	}

	public boolean VerifyPopLogin() {
		try {
			popStore().close();
			return true;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Logs in and opens the inbox; the session stays open until Pop3EndSession. */
	public boolean Pop3BeginSession() {
		try {
			Pop3EndSession();
			store = popStore();
			inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			return true;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public int CheckMail() {
		try {
			if (inbox == null)
				throw new IllegalStateException("No POP3 session");
			return inbox.getMessageCount();
		} catch (Exception e) {
			fail(e);
			return -1;
		}
	}

	/** Copies every message of the session (none deleted); null on failure. */
	public CkEmailBundle CopyMail() {
		try {
			if (inbox == null)
				throw new IllegalStateException("No POP3 session");
			CkEmailBundle bundle = new CkEmailBundle();
			Session detached = Session.getInstance(new Properties());
			for (int n = 1; n <= inbox.getMessageCount(); n++) {
				ByteArrayOutputStream raw = new ByteArrayOutputStream();
				inbox.getMessage(n).writeTo(raw);
				bundle.emails.add(new CkEmail(new MimeMessage(detached, new ByteArrayInputStream(raw.toByteArray())), n));
			}
			return bundle;
		} catch (Exception e) {
			fail(e);
			return null;
		}
	}

	/** Marks the message for deletion; the server removes it when the session ends. */
	public boolean DeleteEmail(CkEmail email) {
		try {
			if (inbox == null || email == null || email.popNumber < 1)
				throw new IllegalStateException("No POP3 session or not a fetched message");
			inbox.getMessage(email.popNumber).setFlag(Flags.Flag.DELETED, true);
			return true;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Quits, committing deletions; true when no session is open. */
	public boolean Pop3EndSession() {
		try {
			if (inbox != null && inbox.isOpen())
				inbox.close(true);
			if (store != null)
				store.close();
			return true;
		} catch (Exception e) {
			return fail(e);
		} finally {
			inbox = null;
			store = null;
		}
	}

	// ---- SMTP

	public void put_SmtpHost(String host) {
		smtpHost = host;
	}

	public void put_SmtpPort(int port) {
		smtpPort = port;
	}

	public void put_SmtpUsername(String user) {
		smtpUser = user;
	}

	public void put_SmtpPassword(String password) {
		smtpPassword = password;
	}

	public void put_SmtpSsl(boolean ssl) {
		smtpSsl = ssl;
	}

	public void put_StartTLS(boolean tls) {
		startTls = tls;
	}

	/** "" logs in when a user is set, "LOGIN" uses only AUTH LOGIN, "NONE" never logs in. */
	public void put_SmtpAuthMethod(String method) {
		smtpAuthMethod = method == null ? "" : method;
	}

	public void ClearSmtpSessionLog() {
		smtpLog.reset();
	}

	public String smtpSessionLog() {
		return smtpLog.toString(StandardCharsets.UTF_8);
	}

	public boolean VerifySmtpConnection() {
		return greets(smtpHost, smtpPort, smtpSsl, "220", smtpLog);
	}

	private Transport smtpTransport() throws Exception {
		String protocol = smtpSsl ? "smtps" : "smtp";
		boolean auth = !"NONE".equalsIgnoreCase(smtpAuthMethod) && smtpUser != null && !smtpUser.isEmpty();
		Properties props = new Properties();
		props.put("mail." + protocol + ".connectiontimeout", String.valueOf(TIMEOUT_MS));
		props.put("mail." + protocol + ".timeout", String.valueOf(TIMEOUT_MS));
		props.put("mail." + protocol + ".auth", String.valueOf(auth));
		if ("LOGIN".equalsIgnoreCase(smtpAuthMethod))
			props.put("mail." + protocol + ".auth.mechanisms", "LOGIN");
		if (startTls) {
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		smtpSession = session(props, smtpLog);
		Transport t = smtpSession.getTransport(protocol);
		if (auth)
			t.connect(smtpHost, smtpPort, smtpUser, smtpPassword);
		else
			t.connect(smtpHost, smtpPort, null, null);
		return t;
	}

	public boolean VerifySmtpLogin() {
		try {
			smtpTransport().close();
			return true;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Connects and logs in; the connection stays open until CloseSmtpConnection. */
	public boolean OpenSmtpConnection() {
		try {
			CloseSmtpConnection();
			transport = smtpTransport();
			return true;
		} catch (Exception e) {
			return fail(e);
		}
	}

	public boolean get_IsSmtpConnected() {
		return transport != null && transport.isConnected();
	}

	/** Sends to the To and CC addresses, opening the connection first when none is open. */
	public boolean SendEmail(CkEmail email) {
		try {
			if (!get_IsSmtpConnected() && !OpenSmtpConnection())
				return false;
			MimeMessage message = email.toMime(smtpSession);
			transport.sendMessage(message, message.getAllRecipients());
			return true;
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** Quits; true when no connection is open. */
	public boolean CloseSmtpConnection() {
		try {
			if (transport != null)
				transport.close();
			return true;
		} catch (Exception e) {
			return fail(e);
		} finally {
			transport = null;
		}
	}
}

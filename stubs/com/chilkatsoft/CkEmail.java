/*
 * Holds an email's fields in two ways. The public setters fill subject, body, sender, date, To/CC
 * and attachment files, and toMime turns these into a jakarta MimeMessage whose body is HTML when
 * a tag search finds a tag, and plain text otherwise. The package-private constructor instead
 * copies the headers from a parsed MimeMessage and walks its parts with read, keeping the first
 * HTML and plain bodies and sorting the other leaves into related items and attachments. SaveEml
 * writes the fetched message when there is one, otherwise a newly built one; the setters turn null
 * strings into empty ones.
 */
package com.chilkatsoft;

import jakarta.activation.FileTypeMap;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * STAND-IN for Chilkat's mail object, with only the members the library calls. A new one is
 * built field by field and turned into a jakarta MimeMessage to send or save; one that
 * CkMailMan.CopyMail answers is read from the MIME message fetched over POP3 (bodies, To/CC,
 * related items of a multipart/related, attachments) and remembers its POP3 message number.
 */
public class CkEmail {
	private static final Pattern HTML_TAG = Pattern.compile("<\\s*/?\\s*[a-zA-Z!][^>]*>");

	private String subject = "";
	private String body = "";
	private String fromName = "";
	private String fromAddress = "";
	private Date date = null;
	private final List<InternetAddress> to = new ArrayList<>();
	private final List<InternetAddress> cc = new ArrayList<>();
	private final List<File> files = new ArrayList<>();

	// read from a fetched message
	private MimeMessage source = null;
	int popNumber = 0;
	private String html = null;
	private String plain = null;
	private final List<Part> related = new ArrayList<>();
	private final List<Part> attachments = new ArrayList<>();

	public CkEmail() {
	}

	CkEmail(MimeMessage message, int popNumber) throws Exception {
		this.source = message;
		this.popNumber = popNumber;
		subject = message.getSubject() == null ? "" : message.getSubject();
		jakarta.mail.Address[] from = message.getFrom();
		if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
			fromName = nameOf((InternetAddress) from[0]);
			fromAddress = ((InternetAddress) from[0]).getAddress();
		}
		date = message.getSentDate();
		addAll(to, message.getRecipients(Message.RecipientType.TO));
		addAll(cc, message.getRecipients(Message.RecipientType.CC));
		read(message, false);
	}

	private static void addAll(List<InternetAddress> list, jakarta.mail.Address[] addresses) {
		if (addresses != null)
			for (jakarta.mail.Address a : addresses)
				if (a instanceof InternetAddress)
					list.add((InternetAddress) a);
	}

	private static String nameOf(InternetAddress a) {
		return a.getPersonal() == null ? "" : a.getPersonal();
	}

	/** Sorts the leaves: non-root parts of a multipart/related are related items. */
	private void read(Part part, boolean isRelated) throws Exception {
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			boolean rel = part.isMimeType("multipart/related");
			for (int i = 0; i < mp.getCount(); i++)
				read(mp.getBodyPart(i), rel && i > 0);
			return;
		}
		String fileName = part.getFileName();
		if (isRelated && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))
			related.add(part);
		else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || fileName != null)
			attachments.add(part);
		else if (part.isMimeType("text/html") && html == null)
			html = part.getContent().toString();
		else if (part.isMimeType("text/plain") && plain == null)
			plain = part.getContent().toString();
	}

	private static byte[] bytesOf(Part part) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = part.getInputStream()) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	// ---- building

	public void put_Subject(String text) {
		subject = text == null ? "" : text;
	}

	public void put_Body(String text) {
		body = text == null ? "" : text;
	}

	public void put_FromName(String text) {
		fromName = text == null ? "" : text;
	}

	public void put_FromAddress(String text) {
		fromAddress = text == null ? "" : text;
	}

	public void put_LocalDate(SYSTEMTIME st) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(st.year, st.month - 1, st.day, st.hour, st.minute, st.second);
		c.set(Calendar.MILLISECOND, st.millisecond);
		date = c.getTime();
	}

	public boolean AddTo(String name, String address) {
		return add(to, name, address);
	}

	public boolean AddCC(String name, String address) {
		return add(cc, name, address);
	}

	private static boolean add(List<InternetAddress> list, String name, String address) {
		try {
			InternetAddress a = new InternetAddress(address, true);
			a.setPersonal(name == null || name.isEmpty() ? null : name, "UTF-8");
			list.add(a);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Answers the attachment's content type, or null when the file can't be read. */
	public String addFileAttachment(String path) {
		File file = new File(path);
		if (!file.isFile() || !file.canRead())
			return null;
		files.add(file);
		return FileTypeMap.getDefaultFileTypeMap().getContentType(file);
	}

	/** The message as MIME: the body as UTF-8 HTML when it holds tags, else plain text. */
	MimeMessage toMime(Session session) throws Exception {
		MimeMessage m = new MimeMessage(session);
		m.setSubject(subject, "UTF-8");
		if (!fromAddress.isEmpty())
			m.setFrom(new InternetAddress(fromAddress, fromName.isEmpty() ? null : fromName, "UTF-8"));
		m.setSentDate(date == null ? new Date() : date);
		m.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[0]));
		m.setRecipients(Message.RecipientType.CC, cc.toArray(new InternetAddress[0]));
		String subtype = HTML_TAG.matcher(body).find() ? "html" : "plain";
		if (files.isEmpty()) {
			m.setText(body, "UTF-8", subtype);
		} else {
			MimeMultipart mixed = new MimeMultipart("mixed");
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body, "UTF-8", subtype);
			mixed.addBodyPart(text);
			for (File f : files) {
				MimeBodyPart att = new MimeBodyPart();
				att.attachFile(f);
				att.setFileName(MimeUtility.encodeText(f.getName(), "UTF-8", null));
				mixed.addBodyPart(att);
			}
			m.setContent(mixed);
		}
		m.saveChanges();
		return m;
	}

	/** Writes the message, as fetched or as built, to a file. */
	public boolean SaveEml(String filePath) {
		try (OutputStream out = new FileOutputStream(filePath)) {
			(source != null ? source : toMime(Session.getInstance(new Properties()))).writeTo(out);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ---- reading

	public void get_Subject(CkString out) {
		out.setString(subject);
	}

	public void get_FromName(CkString out) {
		out.setString(fromName);
	}

	public void get_FromAddress(CkString out) {
		out.setString(fromAddress);
	}

	public void get_LocalDate(SYSTEMTIME out) {
		Calendar c = Calendar.getInstance();
		if (date != null)
			c.setTime(date);
		out.year = c.get(Calendar.YEAR);
		out.month = c.get(Calendar.MONTH) + 1;
		out.day = c.get(Calendar.DAY_OF_MONTH);
		out.hour = c.get(Calendar.HOUR_OF_DAY);
		out.minute = c.get(Calendar.MINUTE);
		out.second = c.get(Calendar.SECOND);
		out.millisecond = c.get(Calendar.MILLISECOND);
	}

	public boolean HasHtmlBody() {
		return html != null;
	}

	public boolean HasPlainTextBody() {
		return plain != null;
	}

	public boolean GetHtmlBody(CkString out) {
		out.setString(html);
		return html != null;
	}

	public boolean GetPlainTextBody(CkString out) {
		out.setString(plain);
		return plain != null;
	}

	public int get_NumTo() {
		return to.size();
	}

	public int get_NumCC() {
		return cc.size();
	}

	public String getToName(int i) {
		return nameOf(to.get(i));
	}

	public String getToAddr(int i) {
		return to.get(i).getAddress();
	}

	public String getCcName(int i) {
		return nameOf(cc.get(i));
	}

	public String getCcAddr(int i) {
		return cc.get(i).getAddress();
	}

	public int get_NumRelatedItems() {
		return related.size();
	}

	public boolean GetRelatedData(int i, CkByteData out) {
		try {
			out.setData(bytesOf(related.get(i)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The Content-ID without its angle brackets. */
	public String getRelatedContentID(int i) {
		try {
			String[] id = related.get(i).getHeader("Content-ID");
			return id == null ? "" : id[0].trim().replaceAll("^<|>$", "");
		} catch (Exception e) {
			return "";
		}
	}

	public String getRelatedContentType(int i) {
		try {
			return new ContentType(related.get(i).getContentType()).getBaseType().toLowerCase();
		} catch (Exception e) {
			return "application/octet-stream";
		}
	}

	public int get_NumAttachments() {
		return attachments.size();
	}

	public String getAttachmentFilename(int i) {
		try {
			String name = attachments.get(i).getFileName();
			return name == null ? "" : MimeUtility.decodeText(name);
		} catch (Exception e) {
			return "";
		}
	}

	/** Saves attachment i under its own name in the folder (made when missing). */
	public boolean SaveAttachedFile(int i, String folder) {
		File dir = new File(folder);
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, getAttachmentFilename(i)))) {
			out.write(bytesOf(attachments.get(i)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}

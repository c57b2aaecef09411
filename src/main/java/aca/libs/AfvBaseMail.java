/*
 * Holds a mail server's host and port, fixed at construction, together with the POP3 and SMTP
 * switches and the folder and address strings that subclasses read while they run their mail
 * manager sessions. The string setters store "" for null, so every string getter answers non-null
 * text. Its two helpers convert between java.util.Calendar and the mail library's SYSTEMTIME,
 * shifting the month between Calendar's zero-based count and SYSTEMTIME's one-based count. The
 * third helper builds a fresh .eml path in the eml folder.
 */
package aca.libs;

import com.chilkatsoft.CkMailMan;
import com.chilkatsoft.SYSTEMTIME;

import java.io.File;
import java.util.Calendar;

/**
 * Base of AfvPop3Receiver and AfvSmtpSender: the server, the POP3 and SMTP settings and folders
 * they read, over the mail manager's sessions.
 */
public class AfvBaseMail extends CkMailMan
{
    /**
     * Host and port have no setters, so a different server needs a new instance.
     */
    private final String _host;
    private final int _port;
    private boolean _debug = false;

    private boolean _popSsl = false;
    private boolean _popTLS = false;
    private boolean _deleteOnDisconect = false;
    /**
     * The folder and address strings start as "" rather than null, matching what their setters
     * store for a null argument.
     */
    private String _folderSaveAttachment = "";
    private String _folderSaveEmlBoxMaster = "";
    private String _emailDestinoBoxMaster = "";
    private String _folderForSaveEml = "";

    /**
     * SMTP switches that subclasses read when sending; they start false.
     */
    private boolean _smtpSsl = false;
    private boolean _smtpStartTLS = false;
    private boolean _smtpAuthMethod = false;
    private boolean _onlyGenerateEMLFiles = false;

    public AfvBaseMail(String host, int port) throws Exception
    {
        _host = host;
        _port = port;
    }

    public String getServerHost() { return _host; }
    public int getServerPort() { return _port; }

    public boolean isDebug() { return _debug; }
    public void setDebug(boolean debug) { _debug = debug; }

    public boolean isPopSsl() { return _popSsl; }
    public void setPopSsl(boolean ssl) { _popSsl = ssl; }
    public boolean isPopTLS() { return _popTLS; }
    public void setPopTLS(boolean tls) { _popTLS = tls; }
    public boolean isDeleteOnDisconect() { return _deleteOnDisconect; }

    public String getFolderSaveAttachment() { return _folderSaveAttachment; }
    public void setFolderForSaveAttachment(String folder) { _folderSaveAttachment = folder == null ? "" : folder; }
    public String getFolderSaveEmlBoxMaster() { return _folderSaveEmlBoxMaster; }
    public void setFolderForSaveEmlCxMaster(String folder) { _folderSaveEmlBoxMaster = folder == null ? "" : folder; }
    public String getEmailDestinoBoxMaster() { return _emailDestinoBoxMaster; }
    public void setEmailDestineBoxMaster(String email) { _emailDestinoBoxMaster = email == null ? "" : email; }
    public String getFolderForSaveEml() { return _folderForSaveEml; }
    public void setFolderForSaveEml(String folder) { _folderForSaveEml = folder == null ? "" : folder; }

    public boolean isSmtpSsl() { return _smtpSsl; }
    public void setSmtpSsl(boolean ssl) { _smtpSsl = ssl; }
    public boolean isSmtpStartTLS() { return _smtpStartTLS; }
    public void setSmtpStartTLS(boolean tls) { _smtpStartTLS = tls; }
    public boolean isSmtpAuthMethod() { return _smtpAuthMethod; }
    public void setSmtpAuthMethod(boolean auth) { _smtpAuthMethod = auth; }
    public boolean isOnlyGenerateEMLFiles() { return _onlyGenerateEMLFiles; }
    public void setOnlyGenerateEMLFiles(boolean only) { _onlyGenerateEMLFiles = only; }

    /**
     * A new .eml file name in the eml folder on each call, so every saved message gets its own file.
     */
    public String getNomeArquivoEmlTemporario()
    {
        // File joins folder and name with the platform separator; System.nanoTime gives each call
        // a different number in the name, e.g. a folder "/sdcard/mail" yields
        // "/sdcard/mail/email_<nanos>.eml".
        return new File(_folderForSaveEml, "email_" + System.nanoTime() + ".eml").getPath();
    }

    public SYSTEMTIME convertEmailToSYSTEMTIME(Calendar data)
    {
        // A null Calendar converts the current moment instead.
        Calendar c = data == null ? Calendar.getInstance() : data;
        SYSTEMTIME st = new SYSTEMTIME();
        st.year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0 and SYSTEMTIME from 1, so March (2) is stored as 3.
        st.month = c.get(Calendar.MONTH) + 1;
        st.day = c.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY is the 24-hour field, so 3 pm is stored as 15 and no AM/PM field is needed.
        st.hour = c.get(Calendar.HOUR_OF_DAY);
        st.minute = c.get(Calendar.MINUTE);
        st.second = c.get(Calendar.SECOND);
        st.millisecond = c.get(Calendar.MILLISECOND);
        return st;
    }

    public Calendar convertSYSTEMTIMEtoCalendar(SYSTEMTIME st)
    {
        Calendar c = Calendar.getInstance();
        // clear() wipes the current-time fields that getInstance filled in, so only the values set
        // below remain.
        c.clear();
        // Undoes the month shift made in convertEmailToSYSTEMTIME: a stored 3 becomes Calendar
        // month 2 (March).
        c.set(st.year, st.month - 1, st.day, st.hour, st.minute, st.second);
        c.set(Calendar.MILLISECOND, st.millisecond);
        return c;
    }
}

/*
 * Carries out the FTP calls with commons-net on one client at a time, keeping the last error, the
 * connect failure code and the latest directory listing; every public call first asks CkUnlock
 * whether the component is open.
 */
package com.chilkatsoft;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * STAND-IN for the commercial Chilkat FTP component, with only the members the library calls,
 * doing the work with commons-net (FTPClient, FTPSClient for AuthTls/Ssl). Locked by CkUnlock:
 * while locked every call fails and lastErrorText says so.
 */
public class CkFtp2 {
	private FTPClient client = null;
	private String hostname = "", username = "", password = "", listPattern = "*";
	private int port = 21, connectTimeout = 0, failReason = 0;
	private boolean passive = true, passiveUseHostAddr = false, authTls = false, ssl = false;
	private volatile String lastError = "";
	private FTPFile[] dirCache = null;
	private final List<FTPFile> listed = new ArrayList<>();
	private volatile boolean asyncFinished = true, asyncSuccess = false, asyncDownload = false, abort = false;
	private volatile long asyncBytes = 0, asyncStart = 0;

	public boolean UnlockComponent(String unlockCode) {
		return check();
	}

	public boolean IsUnlocked() {
		return CkUnlock.isUnlocked();
	}

	public String lastErrorText() {
		return lastError;
	}

	public void put_Hostname(String host) { hostname = (host == null) ? "" : host; }
	public void put_Port(int p) { port = p; }
	public void put_Username(String user) { username = user; }
	public void put_Password(String pass) { password = pass; }
	public void put_ConnectTimeout(int seconds) { connectTimeout = seconds; }
	public void put_AuthTls(boolean on) { authTls = on; }
	public void put_Ssl(boolean on) { ssl = on; }
	public void put_Passive(boolean on) { passive = on; }
	public void put_PassiveUseHostAddr(boolean on) { passiveUseHostAddr = on; }
	/**
	 * The bodies of these four members are empty, so the options change nothing and there is no
	 * session log to clear. In Chilkat, AutoFix adjusts Ssl and AuthTls from the port when
	 * connecting, AutoXcrc verifies transfers with the XCRC command, and VerboseLogging adds
	 * detail to lastErrorText.
	 */
	public void put_AutoFix(boolean on) { }
	public void put_AutoXcrc(boolean on) { }
	public void put_VerboseLogging(boolean on) { }
	public void ClearSessionLog() { }

	public int get_ConnectFailReason() {
		return failReason;
	}

	/** Connects and logs in. */
	public boolean Connect() {
		return ConnectOnly() && LoginAfterConnectOnly();
	}

	public boolean ConnectOnly() {
		if (!check())
			return false;
		failReason = 0;
		if (hostname.trim().isEmpty())
			return failConnect(1, "No hostname");
		closeClient();
		client = (ssl || authTls) ? new FTPSClient(ssl) : new FTPClient();
		client.setConnectTimeout(connectTimeout * 1000);
		try {
			client.connect(hostname, port);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				String reply = client.getReplyString();
				closeClient();
				return failConnect(200, reply);
			}
			return true;
		} catch (UnknownHostException e) {
			return failConnect(2, e.toString());
		} catch (SocketTimeoutException e) {
			return failConnect(6, e.toString());
		} catch (ConnectException e) {
			return failConnect(7, e.toString());
		} catch (SSLException e) {
			return failConnect(102, e.toString());
		} catch (IOException e) {
			return failConnect(5, e.toString());
		}
	}

	public boolean LoginAfterConnectOnly() {
		FTPClient c = ready();
		if (c == null)
			return false;
		try {
			if (!c.login(username, password))
				return failConnect(301, c.getReplyString());
			if (c instanceof FTPSClient) {
				((FTPSClient) c).execPBSZ(0);
				((FTPSClient) c).execPROT("P");
			}
			return c.setFileType(FTP.BINARY_FILE_TYPE) || fail(c.getReplyString());
		} catch (IOException e) {
			return failConnect(5, e.toString());
		}
	}

	public boolean get_IsConnected() {
		return check() && client != null && client.isConnected();
	}

	public void get_ClientIpAddress(CkString out) {
		if (get_IsConnected())
			out.setString(client.getLocalAddress().getHostAddress());
	}

	public boolean Disconnect() {
		if (!check())
			return false;
		if (client != null && client.isConnected()) {
			try {
				client.logout();
			} catch (IOException e) {
				// the link is closed below anyway
			}
		}
		closeClient();
		return true;
	}

	public boolean ChangeRemoteDir(String dir) {
		FTPClient c = ready();
		dirCache = null;
		try {
			return c != null && (c.changeWorkingDirectory(dir) || fail(c.getReplyString()));
		} catch (IOException e) {
			return fail(e.toString());
		}
	}

	public boolean CreateRemoteDir(String dir) {
		FTPClient c = ready();
		dirCache = null;
		try {
			return c != null && (c.makeDirectory(dir) || fail(c.getReplyString()));
		} catch (IOException e) {
			return fail(e.toString());
		}
	}

	public boolean DeleteRemoteFile(String path) {
		FTPClient c = ready();
		dirCache = null;
		try {
			return c != null && (c.deleteFile(path) || fail(c.getReplyString()));
		} catch (IOException e) {
			return fail(e.toString());
		}
	}

	public boolean RenameRemoteFile(String from, String to) {
		FTPClient c = ready();
		dirCache = null;
		try {
			return c != null && (c.rename(from, to) || fail(c.getReplyString()));
		} catch (IOException e) {
			return fail(e.toString());
		}
	}

	public void ClearDirCache() {
		dirCache = null;
	}

	/** A glob (* and ?), case-sensitive; it stays until changed. */
	public void put_ListPattern(String glob) {
		listPattern = (glob == null || glob.isEmpty()) ? "*" : glob;
	}

	/** Entries of the current remote directory matching the pattern; -1 on failure. */
	public int get_NumFilesAndDirs() {
		FTPClient c = ready();
		if (c == null)
			return -1;
		try {
			if (dirCache == null)
				dirCache = c.listFiles();
		} catch (IOException e) {
			fail(e.toString());
			return -1;
		}
		Pattern glob = Pattern.compile(("\\Q" + listPattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
		listed.clear();
		for (FTPFile f : dirCache)
			if (f != null && glob.matcher(f.getName()).matches())
				listed.add(f);
		return listed.size();
	}

	public boolean GetIsDirectory(int index) {
		return check() && index >= 0 && index < listed.size() && listed.get(index).isDirectory();
	}

	public String getFilename(int index) {
		return (check() && index >= 0 && index < listed.size()) ? listed.get(index).getName() : null;
	}

	/** Size in bytes, -1 when unknown. */
	public int GetSizeByName(String remote) {
		FTPClient c = ready();
		try {
			String size = (c == null) ? null : c.getSize(remote);
			return (size == null) ? -1 : Integer.parseInt(size.trim());
		} catch (IOException | NumberFormatException e) {
			return -1;
		}
	}

	public boolean GetFile(String remote, String local) {
		return transfer(true, remote, local);
	}

	public boolean PutFile(String local, String remote) {
		return transfer(false, remote, local);
	}

	public boolean AsyncGetFileStart(String remote, String local) {
		return startAsync(true, remote, local);
	}

	public boolean AsyncPutFileStart(String local, String remote) {
		return startAsync(false, remote, local);
	}

	public boolean get_AsyncFinished() { return asyncFinished; }
	public boolean get_AsyncSuccess() { return asyncSuccess; }
	public long get_AsyncBytesReceived() { return asyncDownload ? asyncBytes : 0; }
	public long get_AsyncBytesSent() { return asyncDownload ? 0 : asyncBytes; }
	public int get_DownloadTransferRate() { return asyncDownload ? rate() : 0; }
	public int get_UploadTransferRate() { return asyncDownload ? 0 : rate(); }

	public void AsyncAbort() {
		if (!asyncFinished)
			abort = true;
	}

	public void SleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private boolean startAsync(final boolean download, final String remote, final String local) {
		if (!check())
			return false;
		if (!asyncFinished)
			return fail("An asynchronous transfer is already running");
		asyncFinished = false;
		asyncSuccess = false;
		abort = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				asyncSuccess = transfer(download, remote, local);
				abort = false;
				asyncFinished = true;
			}
		}, "CkFtp2-async").start();
		return true;
	}

	/** Binary copy between the local file and the remote name, counting bytes for progress. */
	private synchronized boolean transfer(boolean download, String remote, String local) {
		FTPClient c = ready();
		if (c == null)
			return false;
		dirCache = null;
		asyncDownload = download;
		asyncBytes = 0;
		asyncStart = System.currentTimeMillis();
		InputStream in = null;
		OutputStream out = null;
		boolean pending = false, completed = false;
		try {
			if (download) {
				in = c.retrieveFileStream(remote);
				pending = (in != null);
				if (pending)
					out = new FileOutputStream(local);
			} else {
				in = new FileInputStream(local);
				out = c.storeFileStream(remote);
				pending = (out != null);
			}
			if (!pending)
				return fail(c.getReplyString());
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				if (abort)
					throw new IOException("Transfer aborted");
				out.write(buffer, 0, n);
				asyncBytes += n;
			}
			in.close();
			in = null;
			out.close();
			out = null;
			completed = true;
			return c.completePendingCommand() || fail(c.getReplyString());
		} catch (IOException e) {
			return fail(e.toString());
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (pending && !completed) {
				try {
					c.completePendingCommand();
				} catch (IOException e) {
					// the transfer has already failed
				}
			}
		}
	}

	private int rate() {
		long ms = Math.max(1, System.currentTimeMillis() - asyncStart);
		return (int) Math.min(Integer.MAX_VALUE, asyncBytes * 1000 / ms);
	}

	/** The connected client with the current data-connection mode applied, or null (lastErrorText set). */
	private FTPClient ready() {
		if (!check())
			return null;
		final FTPClient c = client;
		if (c == null || !c.isConnected()) {
			fail("Not connected");
			return null;
		}
		if (passive)
			c.enterLocalPassiveMode();
		else
			c.enterLocalActiveMode();
		c.setPassiveNatWorkaroundStrategy(!passiveUseHostAddr ? null : new FTPClient.HostnameResolver() {
			@Override
			public String resolve(String host) {
				return c.getRemoteAddress().getHostAddress();
			}
		});
		return c;
	}

	private void closeClient() {
		try {
			if (client != null && client.isConnected())
				client.disconnect();
		} catch (IOException e) {
			// nothing left to close
		}
		client = null;
		dirCache = null;
	}

	private static void closeQuietly(java.io.Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			// already failed or closed
		}
	}

	private boolean failConnect(int reason, String text) {
		failReason = reason;
		return fail(text);
	}

	private boolean fail(String text) {
		lastError = (text == null) ? "" : text.trim();
		return false;
	}

	private boolean check() {
		if (CkUnlock.isUnlocked())
			return true;
		lastError = CkUnlock.NOT_UNLOCKED;
		return false;
	}
}

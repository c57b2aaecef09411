/*
 * Tests both FtpManager implementations that AfvFtpFactory returns, the plain FtpMgr and the
 * Chilkat-based FtpMgrNew, each through a full session against FtpTestServer. Progress is posted
 * to a Handler on the main looper that collects the message codes in whats, so tests idle the
 * looper before checking them. The server's recorded commands show which data-connection mode each
 * transfer used. Transfers that could block run on a worker thread with a timeout. The Chilkat
 * library's locked or unlocked state comes from CkUnlock and is reset in tearDown.
 */
package aca.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.chilkatsoft.CkUnlock;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FtpMgrTest {
	private FtpTestServer server;
	private File local;
	private final List<Integer> whats = new ArrayList<>();
	private Handler handler;

	@Before
	public void setUp() throws Exception {
		server = new FtpTestServer(true);
		local = Files.createTempDirectory("ftplocal").toFile();
		// Records only the what codes, which is enough to check that sending, receiving and
		// clearing messages were posted.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				whats.add(msg.what);
			}
		};
	}

	@After
	public void tearDown() {
		CkUnlock.unlockForTests(false);
		server.stop();
	}

	@Test
	public void oldFtpSessionPassiveListsMovesAndReportsProgress() throws Exception {
		// OLD_FTP needs no unlock and yields the plain FtpMgr.
		FtpManager ftp = AfvFtpFactory.create(AfvFtpFactory.EFtpTipo.OLD_FTP, handler);
		assertTrue(ftp instanceof FtpMgr);
		ftp.connect("127.0.0.1", server.port);
		ftp.login("user", "pass");
		ftp.setPassiveMode(true);
		ftp.changeDir("in");
		// The directory starts empty, and the PASV in the log shows passive mode took effect for
		// the listing.
		assertTrue(ftp.listAllFiles().isEmpty());
		assertTrue(server.commands.contains("PASV"));
		ftp.putFile(localFile("a.zip", "zip data"), "a.zip");
		ftp.putFile(localFile("b.TXT", "text"), "b.TXT");
		idle();
		assertTrue(whats.contains(FtpManager.MSG_SENDING));
		// listOnlyZipFiles picks only the .zip file, while listFilesByExtension matches the TXT
		// file when asked for txt.
		assertEquals(Arrays.asList("a.zip", "b.TXT"), sorted(ftp.listAllFiles()));
		assertEquals(Arrays.asList("a.zip"), ftp.listOnlyZipFiles());
		assertEquals(Arrays.asList("b.TXT"), ftp.listFilesByExtension("txt"));
		File got = new File(local, "got.zip");
		ftp.getFile(got.getPath(), "a.zip");
		idle();
		assertEquals("zip data", FtpTestServer.read(got));
		// A download posts receiving progress and then a clear message.
		assertTrue(whats.contains(FtpManager.MSG_RECEIVING) && whats.contains(FtpManager.MSG_CLEAR_VALUES));
		ftp.rename("a.zip", "c.zip");
		ftp.deleteFile("b.TXT");
		ftp.disconnectAndLogout();
		// After the rename and the delete only c.zip remains, and no PORT was ever sent because
		// passive mode was set before the first transfer.
		assertEquals(Arrays.asList("c.zip"), Arrays.asList(new File(server.home, "in").list()));
		assertFalse(server.commands.contains("PORT"));
	}

	@Test
	public void oldFtpActiveModeAfterPassiveTransfersAndRefusedPortFails() throws Exception {
		server.file("a.txt", "remote");
		final FtpMgr ftp = new FtpMgr();
		ftp.connect("127.0.0.1", server.port);
		ftp.login("user", "pass");
		final File got = new File(local, "a.txt");
		final String up = localFile("up.txt", "up");
		// Runs on a worker with a timeout, so a data connection that never opens fails the test
		// instead of hanging it.
		List<String> names = within(new Callable<List<String>>() {
			@Override
			public List<String> call() throws Exception {
				ftp.getFile(got.getPath(), "a.txt");
				ftp.setPassiveMode(false);
				ftp.putFile(up, "up.txt");
				return ftp.listAllFiles();
			}
		});
		assertEquals(Arrays.asList("a.txt", "up.txt"), sorted(names));
		assertEquals("remote", FtpTestServer.read(got));
		assertEquals("up", FtpTestServer.read(new File(server.home, "up.txt")));
		List<String> c = server.commands;
		// Checks the command sent just before each transfer: the get went by PASV without any mode
		// being set, and after switching to active mode the STOR and the final LIST went by PORT.
		assertEquals("PASV", c.get(c.indexOf("RETR") - 1));
		assertEquals("PORT", c.get(c.indexOf("STOR") - 1));
		assertEquals("PORT", c.get(c.lastIndexOf("LIST") - 1));
		ftp.disconnect();

		// A server with active mode disabled refuses PORT.
		FtpTestServer noActive = new FtpTestServer(false);
		try {
			noActive.file("b.txt", "remote");
			final FtpMgr refused = new FtpMgr();
			refused.connect("127.0.0.1", noActive.port);
			refused.login("user", "pass");
			refused.setPassiveMode(false);
			// Both the get and the put must raise the refusal as an exception from the worker, and
			// the failed upload must leave no file on the server.
			for (final boolean get : new boolean[] { true, false }) {
				try {
					within(new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							if (get)
								refused.getFile(new File(local, "b.txt").getPath(), "b.txt");
							else
								refused.putFile(up, "up.txt");
							return null;
						}
					});
					fail("a refused PORT must not pass as a transfer");
				} catch (java.util.concurrent.ExecutionException expected) {
				}
			}
			assertFalse(new File(noActive.home, "up.txt").exists());
			refused.disconnect();
		} finally {
			noActive.stop();
		}
	}

	@Test
	public void chilkatFtpLockedThenSessionWithTypedErrors() throws Exception {
		try {
			// Before unlocking, FTP creation fails with a Chilkat exception whose cause says the
			// library is not unlocked; SFTP is rejected with a cause that names SFTP.
			AfvFtpFactory.create(AfvFtpFactory.EFtpTipo.FTP, handler);
			fail("locked");
		} catch (AfvFtpFactoryException.AfvFtpChilkatException e) {
			assertTrue(e.getCause().getMessage().contains("not unlocked"));
		}
		try {
			AfvFtpFactory.create(AfvFtpFactory.EFtpTipo.SFTP, handler);
			fail("SFTP");
		} catch (AfvFtpFactoryException.AfvFtpException e) {
			assertTrue(e.getCause().getMessage().contains("SFTP"));
		}
		CkUnlock.unlockForTests(true);
		// Once unlocked, the FTP type yields FtpMgrNew, and the same session steps work as with
		// the plain client.
		FtpManager ftp = AfvFtpFactory.create(AfvFtpFactory.EFtpTipo.FTP, handler);
		assertTrue(ftp instanceof FtpMgrNew);
		ftp.connect("127.0.0.1", server.port);
		ftp.login("user", "pass");
		ftp.setPassiveMode(true);
		ftp.changeDir("out");
		ftp.putFile(localFile("a.zip", "zip data"), "a.zip");
		ftp.putFile(localFile("b.txt", "text"), "b.txt");
		assertEquals(Arrays.asList("a.zip"), ftp.listOnlyZipFiles());
		assertEquals(Arrays.asList("a.zip", "b.txt"), sorted(ftp.listAllFiles()));
		File got = new File(local, "got.zip");
		ftp.getFile(got.getPath(), "a.zip");
		idle();
		assertEquals("zip data", FtpTestServer.read(got));
		assertTrue(whats.contains(FtpManager.MSG_CLEAR_VALUES));
		ftp.rename("a.zip", "c.zip");
		ftp.deleteFile("b.txt");
		assertEquals(Arrays.asList("c.zip"), Arrays.asList(new File(server.home, "out").list()));
		// Errors are typed: deleting a missing file throws a file exception, and downloading one
		// throws a receive exception.
		try {
			ftp.deleteFile("missing.txt");
			fail("delete");
		} catch (AfvFtpFactoryException.AfvFtpFileException expected) {
		}
		try {
			ftp.getFile(new File(local, "missing.txt").getPath(), "missing.txt");
			fail("get");
		} catch (AfvFtpFactoryException.AfvFtpReceiveException expected) {
		}
		ftp.disconnect();

		// A null handler is accepted, and connect succeeds; a wrong password then fails at login
		// with a connect exception.
		FtpManager bad = AfvFtpFactory.create(AfvFtpFactory.EFtpTipo.FTP, null);
		bad.connect("127.0.0.1", server.port);
		try {
			bad.login("user", "wrong");
			fail("login");
		} catch (AfvFtpFactoryException.AfvFtpConnectException expected) {
		}
		bad.disconnect();
	}

	/**
	 * Writes the text as UTF-8 into the temp folder and returns the path, ready for putFile.
	 */
	private String localFile(String name, String text) throws Exception {
		File f = new File(local, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	/**
	 * Sorts a copy so listings compare regardless of the order the server returns them in.
	 */
	private static List<String> sorted(List<String> names) {
		List<String> copy = new ArrayList<>(names);
		Collections.sort(copy);
		return copy;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits at most thirty seconds. A timeout or an exception thrown by the job surfaces here as
	 * an exception, and shutdownNow interrupts a job that is still running.
	 */
	private static <T> T within(Callable<T> job) throws Exception {
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			return worker.submit(job).get(30, TimeUnit.SECONDS);
		} finally {
			worker.shutdownNow();
		}
	}
}

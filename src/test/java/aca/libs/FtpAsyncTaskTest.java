/*
 * Drives AfvFtpAsyncTask and AfvDownloadImageAsyncTask against a local FtpTestServer and records
 * what their listeners report. Files are routed by prefix: a name that starts with a registered
 * prefix lands in that prefix's folder, and any other name lands in the configured default
 * directory. Tests unlock the Chilkat library through CkUnlock.unlockForTests, and tearDown locks
 * it again. await pumps the main looper until each task finishes, because AsyncTask delivers its
 * results on the main thread.
 */
package aca.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aca.libs.listeners.AfvDownloadImageListener;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.chilkatsoft.CkUnlock;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FtpAsyncTaskTest {
	private FtpTestServer server;
	private File local;
	private Context context;
	/**
	 * sent is replaced on each callback while received accumulates. finish collects the success
	 * flag, the message, the error count and then each failed file name in one flat list, so a
	 * whole outcome is checked with a single comparison.
	 */
	private final List<String> sent = new ArrayList<>(), received = new ArrayList<>();
	private final List<Object> finish = new ArrayList<>();

	private final AfvFtpListener ftpListener = new AfvFtpListener() {
		@Override
		public void onFilesSend(ArrayList<String> listInput) {
			sent.clear(); // each call carries every upload so far
			sent.addAll(listInput);
		}

		@Override
		public boolean onFilesReceived(ArrayList<String> listOutput) {
			received.addAll(listOutput);
			return true;
		}

		@Override
		public void onFinish(boolean isSuccess, String message, ArrayList<AfvFtpAsyncTask.AfvFileError> listFileError) {
			finish.addAll(Arrays.asList(isSuccess, message, listFileError.size()));
			for (AfvFtpAsyncTask.AfvFileError e : listFileError)
				finish.add(e.getFile());
		}
	};

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server with active mode allowed, plus a fresh temp folder for
		// local files.
		server = new FtpTestServer(true);
		local = Files.createTempDirectory("ftplocal").toFile();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Relocks the library so the next test starts locked, which the locked-task test depends
		// on.
		CkUnlock.unlockForTests(false);
		server.stop();
	}

	@Test
	public void ftpTaskDownloadsAndUploadsWithNotification() throws Exception {
		server.file("remote/CLI_1.txt", "cliente");
		server.file("remote/other.txt", "outro");
		File up = new File(local, "up.txt");
		Files.write(up.toPath(), "subiu".getBytes("UTF-8"));
		File cli = new File(local, "cli"), def = new File(local, "def");
		cli.mkdir();
		def.mkdir();
		// Unlocked before the task is built; the locked case in the next test shows the task then
		// fails at connecting.
		CkUnlock.unlockForTests(true);
		AfvFtpAsyncTask task = new AfvFtpAsyncTask(context, config(new AfvFtpConfig(), def, true), ftpListener);
		// CLI_1.txt matches the CLI_ prefix and goes to cli; other.txt matches no prefix and falls
		// back to def, the default directory.
		task.addPrefixDirectory("CLI_", cli.getPath());
		// true marks a download named relative to the remote folder; the upload entry names a full
		// local path and the remote folder it goes to.
		task.execute(new AfvFtpAsyncTask.AfvFile("CLI_1.txt", "/remote", true),
				new AfvFtpAsyncTask.AfvFile("other.txt", "/remote", true),
				new AfvFtpAsyncTask.AfvFile(up.getPath(), "/upload", false));
		await(task);
		assertEquals("cliente", FtpTestServer.read(new File(cli, "CLI_1.txt")));
		assertEquals("outro", FtpTestServer.read(new File(def, "other.txt")));
		assertEquals("subiu", FtpTestServer.read(new File(server.home, "upload/up.txt")));
		// Names are reported wrapped in single quotes, and the upload callback carries the full
		// local path.
		assertEquals(Arrays.asList("'CLI_1.txt'", "'other.txt'"), received);
		assertEquals(Collections.singletonList("'" + up.getPath() + "'"), sent);
		// Success comes with an empty message and no file errors.
		assertEquals(Arrays.<Object>asList(true, "", 0), finish);
		// With notifications on, the task posts its finished notification under id 1.
		Notification n = shadowOf(notifications()).getNotification(1);
		assertEquals("Finalizado", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Finalizado com sucesso", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void ftpTaskLockedOrFailedDownloadReportsErrorsWithoutNotification() throws Exception {
		server.file("remote/ok.txt", "ok");
		// With the library locked, the task fails at connecting before any transfer, reports no
		// per-file errors and writes nothing locally.
		AfvFtpAsyncTask locked = new AfvFtpAsyncTask(context, config(new AfvFtpConfig(), local, false), ftpListener);
		await(locked.execute(new AfvFtpAsyncTask.AfvFile("ok.txt", "/remote", true)));
		assertEquals(Arrays.<Object>asList(false, "Problema ao conectar no servidor\n", 0), finish);
		assertFalse(new File(local, "ok.txt").exists());

		finish.clear();
		CkUnlock.unlockForTests(true);
		AfvFtpAsyncTask task = new AfvFtpAsyncTask(context, config(new AfvFtpConfig(), local, false), ftpListener);
		// With one good and one missing file, the good one is still downloaded, and the task ends
		// with a failure message and one error naming the missing file.
		await(task.execute(new AfvFtpAsyncTask.AfvFile("ok.txt", "/remote", true),
				new AfvFtpAsyncTask.AfvFile("missing.txt", "/remote", true)));
		assertEquals("ok", FtpTestServer.read(new File(local, "ok.txt")));
		assertEquals(Arrays.<Object>asList(false, "Problema no recebimento de alguns arquivos\n", 1, "missing.txt"), finish);
		// Notifications were off in this config, so no notification is posted.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void imageTaskDownloadsIntoPrefixFolders() throws Exception {
		server.file("img/P_1.jpg", "foto1");
		server.file("img/2.jpg", "foto2");
		File p = new File(local, "p"), def = new File(local, "def");
		p.mkdir();
		def.mkdir();
		// The cast is needed because config returns the base type; the image config also takes the
		// remote folder, since the image task is given bare names.
		AfvDownloadImageConfig cfg = (AfvDownloadImageConfig) config(new AfvDownloadImageConfig(), def, true);
		cfg.setPath("/img");
		CkUnlock.unlockForTests(true);
		AfvDownloadImageAsyncTask task = new AfvDownloadImageAsyncTask(context, cfg, new AfvDownloadImageListener() {
			@Override
			public boolean onFilesReceived(ArrayList<String> files) {
				received.addAll(files);
				return true;
			}

			@Override
			public void onFinish(boolean canceled, boolean error, ArrayList<AfvDownloadImageAsyncTask.AfvDownloadImageError> errors) {
				finish.addAll(Arrays.asList(canceled, error, errors.size()));
			}
		});
		task.addPrefixDirectory("P_", p.getPath());
		// Both images come from /img. The P_ prefix sends the first one to p and the other goes to
		// def. onFinish reports not canceled, no error and no failed files.
		await(task.execute("P_1.jpg", "2.jpg"));
		assertEquals("foto1", FtpTestServer.read(new File(p, "P_1.jpg")));
		assertEquals("foto2", FtpTestServer.read(new File(def, "2.jpg")));
		assertEquals(Arrays.asList("'P_1.jpg'", "'2.jpg'"), received);
		assertEquals(Arrays.<Object>asList(false, false, 0), finish);
	}

	/**
	 * Fills in the settings both task kinds share: the test server with passive mode, its login,
	 * the default download folder and whether to notify.
	 */
	private AfvFtpConfig config(AfvFtpConfig cfg, File dir, boolean notification) {
		cfg.setHost("127.0.0.1");
		cfg.setPort(server.port);
		cfg.setUser("user");
		cfg.setPassword("pass");
		cfg.setPassiveMode(true);
		cfg.setDefaultDirectory(dir.getPath());
		cfg.setNotification(notification);
		return cfg;
	}

	private NotificationManager notifications() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Polls for up to thirty seconds, idling the main looper each round so the task's main-thread
	 * callbacks and notifications run, then fails if the task never finished.
	 */
	private static void await(AsyncTask<?, ?, ?> task) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}
}

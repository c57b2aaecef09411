/*
 * Starts an in-process FTP server for the tests, rooted in a fresh temp folder, and records the
 * name of every command it receives. It runs from construction until stop. Active mode can be
 * switched off so tests can check a refused PORT. file and read write and read test files as
 * UTF-8.
 */
package aca.libs;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Apache FtpServer on 127.0.0.1 (free port, passive ports on 127.0.0.1), user "user"/"pass", recording the commands it gets. */
final class FtpTestServer {
	final int port;
	final File home;
	/**
	 * Copy-on-write because the ftplet adds from server threads while tests read the list.
	 */
	final List<String> commands = new CopyOnWriteArrayList<>();
	private final FtpServer server;

	FtpTestServer(boolean activeEnabled) throws Exception {
		home = Files.createTempDirectory("ftphome").toFile();
		// Binding port 0 lets the system pick a free port, which the listener reuses once the
		// probe is closed.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setPassiveExternalAddress("127.0.0.1");
		// Port 0 lets each passive transfer get a system-chosen port.
		data.setPassivePorts("0");
		data.setActiveEnabled(activeEnabled);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pass");
		user.setHomeDirectory(home.getAbsolutePath());
		// Write permission lets the user upload and change files, which the rename, delete and
		// upload tests need.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		factory.setFtplets(new java.util.HashMap<>(Collections.singletonMap("log", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				// Records only the command word, so tests can look up PASV or PORT without their
				// arguments.
				commands.add(request.getCommand());
				return FtpletResult.DEFAULT;
			}
		})));
		server = factory.createServer();
		server.start();
	}

	File file(String path, String text) throws Exception {
		File f = new File(home, path);
		// Creates parent folders so nested paths such as remote/CLI_1.txt can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	void stop() {
		server.stop();
	}
}

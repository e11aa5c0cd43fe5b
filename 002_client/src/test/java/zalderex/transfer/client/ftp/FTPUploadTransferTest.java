package zalderex.transfer.client.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalderex.transfer.client.RecordingListener;
import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

class FTPUploadTransferTest {
	@TempDir
	Path dir;
	/**
	 * Null until start runs, so stop skips the shutdown for a test that never started a server.
	 */
	private FtpServer server;
	private int port;

	@AfterEach
	void stop() {
		if (server != null) {
			server.stop();
		}
	}

	/** Starts a server on 127.0.0.1 for user/secret with home dir/home holding the folder in/. */
	private Path start(File keyStore) throws Exception {
		// The home is the parent of the new in/ folder; uploads land in in/ because the url path
		// is /in/.
		Path home = Files.createDirectories(dir.resolve("home/in")).getParent();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; it is read back once the server is running.
		lf.setPort(0);
		DataConnectionConfigurationFactory dcf = new DataConnectionConfigurationFactory();
		// Passive data connections are offered on loopback too, so the client's data channel
		// reaches this server.
		dcf.setPassiveAddress("127.0.0.1");
		lf.setDataConnectionConfiguration(dcf.createDataConnectionConfiguration());
		if (keyStore != null) {
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keyStore);
			ssl.setKeystorePassword("secret");
			lf.setSslConfiguration(ssl.createSslConfiguration());
			// Implicit SSL off means the session starts in plain text and is upgraded, which is
			// the explicit TLS that mode ftps uses.
			lf.setImplicitSsl(false);
		}
		FtpServerFactory sf = new FtpServerFactory();
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		// Write permission lets the upload create files and folders under the home.
		user.setAuthorities(List.of(new WritePermission()));
		sf.getUserManager().save(user);
		server = sf.createServer();
		server.start();
		port = sf.getListener("default").getPort();
		return home;
	}

	/** An upload controller from Conf, not threaded unless the pairs say otherwise. */
	private TransferController controller(RecordingListener l, List<String> sources, String... pairs) {
		Conf conf = new Conf(Conf.INTERNAL + "resources");
		Properties p = conf.getProperties();
		p.setProperty("mode", "ftp");
		p.setProperty("url", "ftp://127.0.0.1:" + port + "/in/");
		p.setProperty("username", "user");
		p.setProperty("password", "secret");
		// Not threaded, begin runs the upload on the calling thread, so the listener's events are
		// complete when begin returns.
		p.setProperty("threaded", "false");
		for (int i = 0; i < pairs.length; i += 2) {
			p.setProperty(pairs[i], pairs[i + 1]);
		}
		// A null class name leaves the choice to Conf, which must yield FTPUploadTransfer for mode
		// ftp.
		TransferController c = conf.getTransferController(null);
		assertInstanceOf(FTPUploadTransfer.class, c);
		c.setSource(sources);
		c.addTransferListener(l);
		return c;
	}

	private File write(String path, byte[] data) throws Exception {
		Path f = dir.resolve(path);
		Files.createDirectories(f.getParent());
		return Files.write(f, data).toFile();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void uploadsFileAndFolderToDepth() throws Exception {
		Path home = start(null);
		byte[] bin = new byte[100_000];
		new Random(1).nextBytes(bin);
		File a = write("src/a.txt", bytes("alpha"));
		write("src/folder/b.txt", bytes("beta"));
		write("src/folder/sub/c.bin", bin);
		write("src/folder/sub/deeper/d.txt", bytes("too deep"));
		RecordingListener l = new RecordingListener();
		// folderdepth 1 takes folder/b.txt and folder/sub/c.bin but not sub/deeper/d.txt, so 3
		// files are sent in all, counting a.txt.
		TransferController c = controller(l, List.of(a.getPath(), dir.resolve("src/folder").toString()), "folderdepth", "1");
		c.begin();
		assertNull(l.failure);
		assertEquals("done 3", l.events.get(l.events.size() - 1));
		assertEquals(3, l.events.stream().filter(e -> e.equals("completed CRC_STATUS_NULL")).count());
		// 5 + 4 + 100000 = 100009 bytes read; nothing is read for the file beyond the depth.
		assertEquals(5 + 4 + bin.length, l.read);
		assertArrayEquals(bytes("alpha"), Files.readAllBytes(home.resolve("in/a.txt")));
		assertArrayEquals(bytes("beta"), Files.readAllBytes(home.resolve("in/folder/b.txt")));
		assertArrayEquals(bin, Files.readAllBytes(home.resolve("in/folder/sub/c.bin")));
		assertFalse(Files.exists(home.resolve("in/folder/sub/deeper")));
		// The finished controller reports status 2, the same value the cancel test waits for.
		assertEquals(2, ((AbstractTransferController) c).getStatus());
	}

	@Test
	void wrongPasswordFailsAfterRetry() throws Exception {
		start(null);
		RecordingListener l = new RecordingListener();
		// retry 1 with a delay of 0 makes two login attempts, counted on the server, yet only one
		// failed event reaches the listener.
		controller(l, List.of(write("src/a.txt", bytes("alpha")).getPath()), "password", "wrong", "retry", "1", "retrydelay", "0").begin();
		// the server counts a failed login after it has answered it
		FtpStatistics stats = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
		// Polls for at most 2 s (100 × 20 ms).
		for (int i = 0; i < 100 && stats.getTotalFailedLoginNumber() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(2, stats.getTotalFailedLoginNumber());
		assertEquals(1, l.events.stream().filter(e -> e.startsWith("failed")).count());
		assertEquals("server error", l.failure.getMessage());
		// The extended message carries the server's reply, here starting with code 530.
		assertTrue(l.failure.getExtMessage().startsWith("530"), l.failure.getExtMessage());
		assertFalse(l.events.stream().anyMatch(e -> e.startsWith("done")));
	}

	@Test
	void overwriteFalseKeepsRemoteFile() throws Exception {
		Path home = start(null);
		Files.write(home.resolve("in/a.txt"), bytes("old"));
		RecordingListener l = new RecordingListener();
		// The remote a.txt already holds "old"; overwrite false fails the transfer with the file
		// name as extended message and leaves the content untouched.
		controller(l, List.of(write("src/a.txt", bytes("new")).getPath()), "overwrite", "false").begin();
		assertEquals("overwrite not allowed", l.failure.getMessage());
		assertEquals("a.txt", l.failure.getExtMessage());
		assertArrayEquals(bytes("old"), Files.readAllBytes(home.resolve("in/a.txt")));
	}

	@Test
	void encodingNamesTheRemoteFile() throws Exception {
		Path home = start(null);
		RecordingListener l = new RecordingListener();
		// The remote name is sent in UTF-8, so the server stores in/été.txt under the same name.
		controller(l, List.of(write("src/été.txt", bytes("summer")).getPath()), "encoding", "UTF-8").begin();
		assertNull(l.failure, () -> l.failure.getExtMessage());
		assertArrayEquals(bytes("summer"), Files.readAllBytes(home.resolve("in/été.txt")));
	}

	@Test
	void uploadsOverExplicitTls() throws Exception {
		File ks = dir.resolve("server.p12").toFile();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		Path home = start(ks);
		File a = write("src/a.txt", bytes("secret data"));
		RecordingListener untrusted = new RecordingListener();
		// The self-signed certificate fails path validation under the default trust settings, so
		// the failure message names PKIX.
		controller(untrusted, List.of(a.getPath()), "mode", "ftps").begin();
		assertTrue(untrusted.failure.getMessage().contains("PKIX"), untrusted.failure.getMessage());
		// The client trusts the JVM's default trust store, which the test points at its key store.
		String[] keys = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
		String[] values = { ks.getPath(), "secret", "PKCS12" };
		String[] saved = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// setProperty returns the previous value, kept so the finally block can restore it.
			saved[i] = System.setProperty(keys[i], values[i]);
		}
		try {
			RecordingListener l = new RecordingListener();
			controller(l, List.of(a.getPath()), "mode", "ftps").begin();
			assertNull(l.failure, () -> l.failure.getMessage() + " " + l.failure.getExtMessage());
			assertTrue(l.events.contains("done 1"));
			assertArrayEquals(bytes("secret data"), Files.readAllBytes(home.resolve("in/a.txt")));
		} finally {
			for (int i = 0; i < keys.length; i++) {
				// A property that was unset before is cleared, since System.setProperty rejects a
				// null value.
				if (saved[i] == null) {
					System.clearProperty(keys[i]);
				} else {
					System.setProperty(keys[i], saved[i]);
				}
			}
		}
	}

	@Test
	void cancelStopsLargeUpload() throws Exception {
		Path home = start(null);
		// 30 << 20 = 31457280 bytes (30 MiB), enough that the upload is still running when cancel
		// arrives.
		byte[] big = new byte[30 << 20];
		File f = write("src/big.bin", big);
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		// Holds the upload thread after 1 MB until the test has cancelled.
		RecordingListener l = new RecordingListener() {
			public void dataRead(long n) {
				super.dataRead(n);
				// Only the first call past 1 MiB waits: once the test counts down cancelled, await
				// returns at once for every later call.
				if (read > (1 << 20)) {
					reading.countDown();
					try {
						cancelled.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		TransferController c = controller(l, List.of(f.getPath()), "threaded", "true");
		c.begin();
		assertTrue(reading.await(30, TimeUnit.SECONDS));
		// cancel is issued before the latch is released, so the blocked upload thread finds the
		// cancel as soon as it resumes.
		c.cancel();
		cancelled.countDown();
		AbstractTransferController ac = (AbstractTransferController) c;
		// Waits at most 30 s for the controller to reach status 2.
		for (long end = System.currentTimeMillis() + 30_000; ac.getStatus() != 2 && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertEquals(2, ac.getStatus());
		assertTrue(l.events.contains("cancelled"));
		assertNull(l.failure);
		assertFalse(l.events.stream().anyMatch(e -> e.startsWith("done") || e.startsWith("completed")));
		File remote = home.resolve("in/big.bin").toFile();
		// The remote file may be missing or partial, but never full length.
		assertTrue(!remote.exists() || remote.length() < big.length, "remote length " + remote.length());
	}
}

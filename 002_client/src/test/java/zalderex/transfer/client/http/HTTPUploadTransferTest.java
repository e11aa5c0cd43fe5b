/*
 * Drives the commons-httpclient HTTPUploadTransfer end to end against a local FileTransferServer
 * that each test starts on a free port, serving a temporary root that holds an "in" folder. Each
 * test builds a controller from a fresh Conf with overridden properties, attaches the test's
 * RecordingListener, passes absolute source paths and calls begin(). With threaded=false the tests
 * assert right after begin() returns, comparing stored bytes, the server's recorded requests and
 * the listener's events. Teardown stops the server and clears the JVM-wide default Authenticator
 * that one test installs.
 */
package zalderex.transfer.client.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalderex.stubs.FileTransferServer;
import zalderex.transfer.client.RecordingListener;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.mdesign.AuthenticationModel;
import zalderex.transfer.client.util.Conf;

/**
 * The commons-httpclient upload, Conf's default mode, against the server stand-in.
 */
class HTTPUploadTransferTest {
	/**
	 * JUnit supplies a fresh directory per test; local source files sit directly in it, and the
	 * server's storage sits under root().
	 */
	@TempDir
	File dir;
	/**
	 * Assigned only by start(); every test must call start() because stop() and url() dereference
	 * it.
	 */
	FileTransferServer server;
	/**
	 * One listener serves every controller a test builds, so events from consecutive uploads
	 * accumulate unless a test clears them.
	 */
	RecordingListener listener = new RecordingListener();

	@AfterEach
	void stop() {
		server.stop();
		// The default Authenticator is JVM-wide, so resetting it keeps one test's credentials out
		// of the next.
		Authenticator.setDefault(null);
	}

	File root() {
		return new File(dir, "root");
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getPort() + path;
	}

	/**
	 * Port 0 lets the server choose a free port, read back through getPort(). A password is set
	 * only when a user is given, and "in" is created first so uploads have a target folder.
	 */
	void start(String user, long quota, boolean https) throws Exception {
		new File(root(), "in").mkdirs();
		server = new FileTransferServer(0, root(), user, user == null ? null : "secret", quota, https);
		server.start();
	}

	File file(String name, int size) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable, and two files of equal size get
		// identical bytes.
		new java.util.Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * The props are flat key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 * Because they are applied after threaded=false, a caller can switch threading back on. A null
	 * name asks Conf for its default controller.
	 */
	HTTPUploadTransfer controller(String url, String... props) {
		Conf conf = new Conf(Conf.INTERNAL + "resources");
		conf.getProperties().setProperty("url", url);
		conf.getProperties().setProperty("threaded", "false");
		for (int i = 0; i < props.length; i += 2) {
			conf.getProperties().setProperty(props[i], props[i + 1]);
		}
		HTTPUploadTransfer c = (HTTPUploadTransfer) conf.getTransferController(null);
		c.addTransferListener(listener);
		return c;
	}

	void upload(HTTPUploadTransfer c, File... files) {
		ArrayList sources = new ArrayList();
		for (File f : files) {
			sources.add(f.getAbsolutePath());
		}
		c.setSource(sources);
		c.begin();
	}

	void assertStored(File local, String remote) throws Exception {
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(root(), remote).toPath()));
	}

	@Test
	void uploadsFileAndFolderWithCustomParts() throws Exception {
		start(null, 0, false);
		File a = file("a.bin", 100000);
		File b = file("folder/b.txt", 10);
		file("folder/sub/deep.txt", 10);
		// param1/value1 add the form field project=x1, and paramfile names the file part. Of the
		// folder, only its direct file b.txt is sent; sub/deep.txt is not. listener.read is 100000
		// + 10 = 100010.
		upload(controller(url("/in/"), "param1", "project", "value1", "x1", "paramfile", "upfile"), a, b.getParentFile());
		assertStored(a, "in/a.bin");
		assertStored(b, "in/b.txt");
		assertFalse(new File(root(), "in/deep.txt").exists());
		assertEquals("x1", server.requests.get(0).params.get("project"));
		assertEquals(Arrays.asList("triggered 1", "started 100000", "completed", "started 10", "completed", "done 2"),
				listener.events);
		assertEquals(100010, listener.read);
		assertEquals(1, listener.serverStatus[0]);
	}

	@Test
	void overwriteFalseRefusesNameTheServerHolds() throws Exception {
		start(null, 0, false);
		Files.write(new File(root(), "in/a.txt").toPath(), new byte[3]);
		File b = file("b.txt", 10);
		// The server already holds a.txt, so the run stops at it: the log ends at the failure and
		// b.txt never gets a started event.
		upload(controller(url("/in/"), "overwrite", "false"), file("a.txt", 10), b);
		assertEquals(Arrays.asList("triggered 1", "failed overwrite not allowed a.txt"), listener.events);
		assertEquals(3, new File(root(), "in/a.txt").length());
		// Cleared because the listener is shared with the next upload.
		listener.events.clear();
		upload(controller(url("/in/"), "overwrite", "false"), b);
		assertStored(b, "in/b.txt");
	}

	@Test
	void headInfoAndMkcol() throws Exception {
		start(null, 0, false);
		Files.write(new File(root(), "in/h.txt").toPath(), new byte[42]);
		HTTPUploadTransfer c = controller(url("/in/"));
		// headInfo reports the status code under STATUSCODEKEY and, for the named file, its size:
		// 42, the bytes written above.
		Map info = c.headInfo(url("/in/"), Map.of("filename", "h.txt", "checksum", "crc"), false);
		assertEquals("200", info.get(HTTPTransfer.STATUSCODEKEY));
		assertEquals("42", info.get("size"));
		assertEquals("404", c.headInfo(url("/in/none/"), null, false).get(HTTPTransfer.STATUSCODEKEY));
		// With the last argument true the missing folder is created, giving 201 and a real
		// directory.
		assertEquals("201", c.headInfo(url("/in/made/"), null, true).get(HTTPTransfer.STATUSCODEKEY));
		assertTrue(new File(root(), "in/made").isDirectory());
		server.stop();
		// With quota 10 and 20 bytes already stored, the quota is exceeded before the request. c
		// is reused because headInfo takes the URL as an argument, and url() reads the restarted
		// server's port.
		start(null, 10, false);
		Files.write(new File(root(), "in/full.bin").toPath(), new byte[20]);
		ClientException e = assertThrows(ClientException.class, () -> c.headInfo(url("/in/quota/"), null, true));
		assertEquals("server error", e.getMessage());
		assertTrue(e.getExtMessage().endsWith("=Max+Quota+Reached"), e.getExtMessage());
	}

	@Test
	void credentialsAutoAuthenticationAndProxy() throws Exception {
		start("joe", 0, false);
		File a = file("a.txt", 10);
		upload(controller(url("/in/"), "username", "joe", "password", "secret"), a);
		assertStored(a, "in/a.txt");
		// authentication=auto sets no credentials in Conf, so joe/secret come from this default
		// Authenticator, which stop() clears.
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("joe", "secret".toCharArray());
			}
		});
		File b = file("b.txt", 10);
		upload(controller(url("/in/"), "authentication", "auto"), b);
		assertStored(b, "in/b.txt");
		// Only the client's host configuration is read; no request goes through the proxy address.
		HTTPUploadTransfer c = controller(url("/in/"), "param1", "httpproxyhost", "value1", "127.0.0.9", "param2",
				"httpproxyport", "value2", "3128");
		assertEquals("127.0.0.9", c.getClient().getHostConfiguration().getProxyHost());
		assertEquals(3128, c.getClient().getHostConfiguration().getProxyPort());
		// A challenge that names only the NTLM scheme is taken as NTLM.
		AuthenticationModel model = new AuthenticationModel();
		c.parseAuthenticateHeader(new org.apache.commons.httpclient.Header("Proxy-Authenticate", "NTLM"), model);
		assertTrue(model.isNTLM());
	}

	@Test
	void profileAndSsoCookiesAreSent() throws Exception {
		start(null, 0, false);
		// The cookie name/value pair and the sso_cookies string with two cookies must all appear
		// in the last request's Cookie header.
		upload(controller(url("/in/"), "param1", "cookiename1", "value1", "session", "param2", "cookievalue1", "value2",
				"s1", "param3", "sso_cookies", "value3", "sso=t1; other=t2"), file("a.txt", 10));
		String cookies = server.requests.get(server.requests.size() - 1).header("Cookie");
		assertTrue(cookies.contains("session=s1") && cookies.contains("sso=t1") && cookies.contains("other=t2"), cookies);
	}

	@Test
	void concurrencySharesOnePooledClient() throws Exception {
		start(null, 0, false);
		// Without the concurrency key each controller gets its own client.
		assertNotSame(controller(url("/in/")).getClient(), controller(url("/in/")).getClient());
		try {
			// After concurrency=3 even a controller built without the key gets the same pooled
			// client, so the setting persists in the HttpClientFactory singleton and the finally
			// block resets it for later tests.
			HTTPUploadTransfer c = controller(url("/in/"), "concurrency", "3");
			assertSame(c.getClient(), controller(url("/in/")).getClient());
			assertEquals(3, ((org.apache.commons.httpclient.MultiThreadedHttpConnectionManager) c.getClient()
					.getHttpConnectionManager()).getMaxConnectionsPerHost());
		} finally {
			HttpClientFactory.getInstance().setConcurrency("0");
		}
	}

	@Test
	void weakSslAcceptsSelfSignedServer() throws Exception {
		start(null, 0, true);
		String https = "https://127.0.0.1:" + server.getPort() + "/in/";
		File a = file("a.txt", 10);
		try {
			// The server's certificate is self-signed, so without weakssl the upload fails.
			upload(controller(https), a);
			assertNotNull(listener.failure);
			// weakssl only needs to be present; its value here is "dummy".
			upload(controller(https, "param1", "weakssl", "value1", "dummy"), a);
			assertStored(a, "in/a.txt");
		} finally {
			// commons-httpclient keeps registered protocols in a static registry, so the https
			// handler set up for weakssl would otherwise carry into other tests.
			Protocol.unregisterProtocol("https");
		}
	}

	@Test
	void cancelDuringLargeUpload() throws Exception {
		start(null, 0, false);
		// 30,000,000 bytes keeps the upload running well after the first 1,000,000 bytes are read.
		File big = file("big.bin", 30000000);
		// threaded=true makes begin() return at once, so the test polls listener.read and
		// getStatus().
		HTTPUploadTransfer c = controller(url("/in/"), "threaded", "true");
		upload(c, big);
		while (listener.read < 1000000) {
			Thread.sleep(5);
		}
		c.cancel();
		while (c.getStatus() != 2) {
			Thread.sleep(5);
		}
		// A cancel is reported as an event rather than a failure, and no partial file is left in
		// "in".
		assertTrue(listener.events.contains("cancelled"));
		assertNull(listener.failure);
		assertFalse(new File(root(), "in/big.bin").exists());
	}
}

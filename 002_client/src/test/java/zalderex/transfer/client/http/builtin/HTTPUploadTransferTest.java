/*
 * Runs the builtin HTTPUploadTransfer through multipart POST, PUT with MKCOL, checksums, retries,
 * authentication, cookies and cancellation against a local FileTransferServer that each test
 * starts with its own user and quota. controller() puts each option straight into the Conf
 * properties if it is listed in CONF, or else into the next paramN/valueN pair, so tests write
 * every option as a plain key/value. Results are checked through stored files, the server's
 * "METHOD path status" log and the listener shared by all of a test's controllers. Teardown clears
 * the JVM-wide default Authenticator and CookieHandler.
 */
package zalderex.transfer.client.http.builtin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalderex.stubs.FileTransferServer;
import zalderex.transfer.client.RecordingListener;
import zalderex.transfer.client.mdesign.AuthenticationModel;
import zalderex.transfer.client.util.Conf;

/**
 * The builtin (HttpURLConnection) upload against the server stand-in.
 */
class HTTPUploadTransferTest {
	/** Keys Conf reads itself; every other key goes in as a custom paramN/valueN pair, as a page passes it. */
	static final Set<String> CONF = Set.of("threaded", "folderdepth", "paramfile", "checksum", "retry", "retrydelay", "username",
			"password", "preemptiveauth", "authentication");
	@TempDir
	File dir;
	FileTransferServer server;
	/**
	 * Shared by every controller in a test, so failure and serverStatus hold the latest run's
	 * values unless reset.
	 */
	RecordingListener listener = new RecordingListener();

	@AfterEach
	void stop() {
		server.stop();
		Authenticator.setDefault(null);
		CookieHandler.setDefault(null);
	}

	File root() { return new File(dir, "root"); }

	String url(String path) { return "http://127.0.0.1:" + server.getPort() + path; }

	void start(String user, long quota) throws Exception {
		new File(root(), "in").mkdirs();
		// A quota of 10 bytes makes the server refuse any larger upload; 0 is used where uploads
		// must succeed.
		server = new FileTransferServer(0, root(), user, user == null ? null : "secret", quota, false);
		server.start();
	}

	File file(String name, int size) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	HTTPUploadTransfer controller(String url, String... props) {
		Conf conf = new Conf(Conf.INTERNAL + "resources");
		conf.getProperties().setProperty("url", url);
		conf.getProperties().setProperty("threaded", "false");
		// n counts only custom pairs: ("folderdepth","1","project","x1") sets folderdepth=1,
		// param1=project, value1=x1.
		for (int i = 0, n = 1; i < props.length; i += 2) {
			if (CONF.contains(props[i])) conf.getProperties().setProperty(props[i], props[i + 1]);
			else {
				conf.getProperties().setProperty("param" + n, props[i]);
				conf.getProperties().setProperty("value" + n++, props[i + 1]);
			}
		}
		HTTPUploadTransfer c = (HTTPUploadTransfer) conf.getTransferController("zalderex.transfer.client.http.builtin.HTTPUploadTransfer");
		c.addTransferListener(listener);
		return c;
	}

	void upload(HTTPUploadTransfer c, File... files) {
		ArrayList sources = new ArrayList();
		for (File f : files) sources.add(f.getAbsolutePath());
		c.setSource(sources);
		c.begin();
	}

	void assertStored(File local, String remote) throws Exception {
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(root(), remote).toPath()));
	}

	/** "METHOD path status" of every request the server got. */
	List<String> requests() {
		synchronized (server.requests) {
			// Copied under the list's lock, one string per request in arrival order, e.g. "PUT
			// /in/a.zz 200".
			return server.requests.stream().map(r -> r.method + " " + r.path + " " + r.status).collect(Collectors.toList());
		}
	}

	long posts() { return requests().stream().filter(r -> r.startsWith("POST")).count(); }

	@Test
	void uploadsFileAndFolderWithCustomParts() throws Exception {
		start(null, 0);
		File a = file("a.zz", 100000), b = file("folder/b.txt", 10), deep = file("folder/sub/deep.txt", 20);
		file("folder/sub/deeper/x.txt", 5);
		new File(dir, "folder/empty").mkdirs();
		// folderdepth 1 takes sub/deep.txt but not sub/deeper/x.txt; emptydirectory recreates
		// folder/empty; relativefilename sends "a.zz" as a field; mimetypes types .zz files as
		// application/x-zz.
		upload(controller(url("/in/"), "folderdepth", "1", "paramfile", "upfile", "project", "x1", "relativefilename", "true",
				"emptydirectory", "true", "mimetypes", "application/x-zz:.zz"), a, b.getParentFile());
		assertStored(a, "in/a.zz");
		assertStored(b, "in/folder/b.txt");
		assertStored(deep, "in/folder/sub/deep.txt");
		assertFalse(new File(root(), "in/folder/sub/deeper").exists());
		assertTrue(new File(root(), "in/folder/empty").isDirectory());
		FileTransferServer.Request first = server.requests.get(0);
		assertEquals("x1", first.params.get("project"));
		assertEquals("a.zz", first.params.get("relativefilename"));
		assertTrue(first.fileTypes.get("upfile").startsWith("application/x-zz"), first.fileTypes.toString());
		assertEquals(4, posts());
		// the folder is walked in listFiles order
		assertEquals(List.of("completed", "completed", "completed", "done 3", "started 10", "started 100000", "started 20", "triggered 1"),
				listener.events.stream().sorted().collect(Collectors.toList()));
		assertEquals(100030, listener.read);
		assertEquals(1, listener.serverStatus[0]);
	}

	@Test
	void checksumHeadersAreCheckedByTheServer() throws Exception {
		start(null, 0);
		File a = file("a.bin", 5000);
		byte[] data = Files.readAllBytes(a.toPath());
		CRC32 crc = new CRC32();
		crc.update(data);
		// The MD5 is rendered as 32 lowercase hex digits, zero-padded via the unsigned BigInteger;
		// the CRC header is the decimal getValue().
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		upload(controller(url("/in/"), "checksum", "crc"), a);
		assertEquals(1, listener.serverStatus[0]);
		// Reset so the next assertion reflects only the md5 run.
		listener.serverStatus = null;
		upload(controller(url("/in/"), "checksum", "md5"), a);
		assertEquals(1, listener.serverStatus[0]);
		assertEquals(String.valueOf(crc.getValue()), server.requests.get(0).header("checksum"));
		assertEquals(md5, server.requests.get(1).header("checksum"));
		assertNull(listener.failure);
	}

	@Test
	void refusalReasonReachesTransferFailed() throws Exception {
		start(null, 10);
		File a = file("a.bin", 100);
		upload(controller(url("/in/")), a);
		assertEquals("server error", listener.failure.getMessage());
		// Without errorheader the extended message is the response status line; with it, the value
		// of the named header.
		assertEquals("HTTP/1.1 403 Forbidden", listener.failure.getExtMessage());
		upload(controller(url("/in/"), "errorheader", "EftHttpError"), a);
		assertEquals("Max+Quota+Reached", listener.failure.getExtMessage());
		assertFalse(new File(root(), "in/a.bin").exists());
		assertFalse(listener.events.stream().anyMatch(e -> e.startsWith("completed")), listener.events.toString());
	}

	@Test
	void retriesAFailingUploadUnlessTheErrorHeaderStopsIt() throws Exception {
		start(null, 10);
		File a = file("a.bin", 100);
		long t0 = System.currentTimeMillis();
		// retry 2 gives three POSTs, each with its own started event, and two waits of retrydelay
		// 1 s, hence at least 2000 ms.
		upload(controller(url("/in/"), "retry", "2", "retrydelay", "1"), a);
		assertTrue(System.currentTimeMillis() - t0 >= 2000);
		assertEquals(3, posts());
		assertEquals(List.of("triggered 1", "started 100", "started 100", "started 100"), listener.events.subList(0, 4));
		assertEquals("server error", listener.failure.getMessage());
		server.requests.clear();
		// retryonerrorheader=false stops after the first attempt once the refusal carries the
		// error header.
		upload(controller(url("/in/"), "retry", "2", "errorheader", "EftHttpError", "retryonerrorheader", "false"), a);
		assertEquals(1, posts());
		assertEquals("Max+Quota+Reached", listener.failure.getExtMessage());
	}

	@Test
	void putWithMkcolCreatesTheRemoteFoldersFirst() throws Exception {
		start(null, 0);
		File a = file("a.zz", 1000), b = file("folder/sub/b.txt", 10);
		// httpmethod=put sends each file to the URL plus its relative path; with mkcol the missing
		// folder is probed with HEAD and, on 404, created with MKCOL before the PUT.
		upload(controller(url("/in/"), "httpmethod", "put", "mkcol", "true", "folderdepth", "-1", "mimetypes", "application/x-zz:.zz"),
				a, new File(dir, "folder"));
		assertStored(a, "in/a.zz");
		assertStored(b, "in/folder/sub/b.txt");
		assertEquals(List.of("PUT /in/a.zz 200", "HEAD /in/folder/sub/ 404", "MKCOL /in/folder/sub/ 201", "PUT /in/folder/sub/b.txt 200"),
				requests());
		// The PUT's Content-Type comes from the mimetypes mapping.
		assertEquals("application/x-zz", server.requests.get(0).header("Content-Type"));
		assertEquals(List.of("triggered 1", "started 1000", "completed", "started 10", "completed", "done 2"), listener.events);
		assertEquals(1, listener.serverStatus[0]);
	}

	@Test
	void credentialsPreemptiveAndAutoAuthentication() throws Exception {
		start("joe", 0);
		File a = file("a.txt", 10), b = file("b.txt", 11), c = file("c.txt", 12);
		upload(controller(url("/in/"), "username", "joe", "password", "secret"), a);
		assertStored(a, "in/a.txt");
		// Without preemptive auth the first POST draws a 401 and is repeated with a Basic
		// Authorization header.
		assertEquals(List.of("POST /in/ 401", "POST /in/ 200"), requests());
		assertTrue(server.requests.get(1).header("Authorization").startsWith("Basic "));
		server.requests.clear();
		// preemptiveauth sends the credentials on the first request, so the log shows one POST.
		upload(controller(url("/in/"), "username", "joe", "password", "secret", "preemptiveauth", "true"), b);
		assertStored(b, "in/b.txt");
		assertEquals(List.of("POST /in/ 200"), requests());
		server.requests.clear();
		// The JDK asks the Authenticator itself with the scheme lowercased; this one answers only the program's
		// own prompt (scheme as the server wrote it), so the probe's 401 goes through authenticate().
		List<String> asked = new ArrayList<>();
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				// Records each query as "host:port scheme prompt", so the assertion can check the
				// exact prompt the program passed.
				asked.add(getRequestingHost() + ":" + getRequestingPort() + " " + getRequestingScheme() + " " + getRequestingPrompt());
				return getRequestingScheme().equals("Basic") ? new PasswordAuthentication("joe", "secret".toCharArray()) : null;
			}
		});
		upload(controller(url("/in/"), "authentication", "auto"), c);
		assertStored(c, "in/c.txt");
		assertTrue(asked.contains("127.0.0.1:" + server.getPort() + " Basic files"), asked.toString());
		// The HEAD probe is answered twice with 401 before succeeding, and the POST then goes
		// through its own 401 and retry.
		assertEquals(List.of("HEAD /in/ 401", "HEAD /in/ 401", "HEAD /in/ 200", "POST /in/ 401", "POST /in/ 200"), requests());
		assertNull(listener.failure);
		// A challenge that names only the NTLM scheme is taken as NTLM.
		AuthenticationModel model = new AuthenticationModel();
		controller(url("/in/")).parseAuthenticateHeader(new Header("WWW-Authenticate", "NTLM"), model);
		assertTrue(model.isNTLM());
	}

	@Test
	void profileAndSsoCookiesReachTheServer() throws Exception {
		start(null, 0);
		CookieHandler.setDefault(new CookieManager());
		upload(controller(url("/in/"), "cookiename1", "session", "cookievalue1", "s1", "cookiepath1", "/in", "cookiename2", "elsewhere",
				"cookievalue2", "e2", "cookiepath2", "/out", "sso_cookies", "sso=t1; other=t2"), file("a.txt", 10));
		String cookies = server.requests.get(0).header("Cookie");
		assertTrue(cookies.contains("session=s1") && cookies.contains("sso=t1") && cookies.contains("other=t2"), cookies);
		assertFalse(cookies.contains("elsewhere"), cookies);
		assertNull(listener.failure);
	}

	@Test
	void cancelDuringLargeUpload() throws Exception {
		start(null, 0);
		HTTPUploadTransfer c = controller(url("/in/"), "threaded", "true");
		upload(c, file("big.bin", 30000000));
		while (listener.read < 1000000) Thread.sleep(5);
		c.cancel();
		while (c.getStatus() != 2) Thread.sleep(5);
		// the request must really end on the wire: the server then records it, with nothing stored
		for (long t0 = System.currentTimeMillis(); server.requests.isEmpty() && System.currentTimeMillis() - t0 < 10000;) Thread.sleep(5);
		assertEquals(List.of("POST /in/ 500"), requests());
		assertTrue(listener.events.contains("cancelled"));
		assertNull(listener.failure);
		assertFalse(new File(root(), "in/big.bin").exists());
	}
}

/*
 * Runs the applet through AppletHost against a FileTransferServer in a temporary folder, calling
 * its methods as space-separated command lines, the way the page's script would. Transfers run on
 * the queue's threads, so the helpers poll: finished waits until the id appears in queue 2, and
 * waitStatus waits for a given status code. The tests cover both transfer flavours, priority and
 * concurrency, cancel and remove, auto-requeue, the CRC and GZIP input streams and a page reload.
 */
package seltavio.eft.jclient;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import seltavio.eft.jclient.core.GZIPTriggeredInputStream;
import seltavio.eft.jclient.core.QueueManager;
import seltavio.eft.jclient.core.TransferStatus;
import zalderex.stubs.AppletHost;
import zalderex.stubs.FileTransferServer;

/**
 * The applet as the host runs it: queued uploads and downloads against the server stand-in.
 */
class EFTAppletTest {
	static final String COMMONS = "seltavio.eft.jclient.http.";

	@TempDir
	File dir;
	FileTransferServer server;
	Applet applet;

	@AfterEach
	void stop() {
		server.stop();
	}

	File root() {
		return new File(dir, "root");
	}

	Applet start(long quota, String... params) throws Exception {
		new File(root(), "in").mkdirs();
		// Port 0 lets the server take a free port, which getPort reports for the url parameter.
		server = new FileTransferServer(0, root(), null, null, quota, false);
		server.start();
		Map<String, String> p = new HashMap<>();
		p.put("url", "http://127.0.0.1:" + server.getPort() + "/in/");
		// params come in name, value pairs; url is put first, so a pair can override it.
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		return applet = AppletHost.load(p);
	}

	Object call(String line) throws Exception {
		return AppletHost.call(applet, line.split(" "));
	}

	File file(String name, int size) throws Exception {
		File f = new File(dir, name);
		byte[] data = new byte[size];
		// Seeding with the size makes a given size give the same bytes on every run.
		new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * A file large enough to be still uploading while the test queues, reads and cancels.
	 */
	File big() throws Exception {
		File f = new File(dir, "big.bin");
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			// setLength makes a 200,000,000-byte file without writing its bytes.
			r.setLength(200000000);
		}
		return f;
	}

	long upload(File f, int level) throws Exception {
		return (Long) call("upload " + f.getAbsolutePath() + " " + level);
	}

	/**
	 * Waits until the item has left the queues' active part, and returns its status.
	 */
	String finished(long id) throws Exception {
		// Up to 400 polls 50 ms apart, about 20 seconds; the status is returned even on timeout,
		// so a failing assertion shows it.
		for (int i = 0; i < 400 && !call("getQueueItems 2").toString().contains(String.valueOf(id)); i++) {
			Thread.sleep(50);
		}
		return (String) call("getStatus " + id);
	}

	String waitStatus(long id, int status) throws Exception {
		String s = "";
		// Up to 400 polls 10 ms apart; the status code is the text before the first bar.
		for (int i = 0; i < 400 && !(s = (String) call("getStatus " + id)).startsWith(status + "|"); i++) {
			Thread.sleep(10);
		}
		return s;
	}

	void assertStored(File local, String remote) throws Exception {
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(root(), remote).toPath()));
	}

	@Test
	void uploadsByTheQueueInBothFlavours() throws Exception {
		// null leaves modeprefix unset and so takes the builtin default; COMMONS takes the
		// commons-httpclient flavour.
		for (String prefix : new String[] { null, COMMONS }) {
			start(0, "modeprefix", prefix);
			File a = file("a" + prefix + ".bin", 5000);
			File b = file("b" + prefix + ".bin", 7000);
			long ia = upload(a, QueueManager.NORMAL);
			long ib = upload(b, QueueManager.NORMAL);
			// The field after the first bar matches the byte count of each file, 5000 and 7000.
			assertTrue(finished(ia).startsWith("1|5000|"), (String) call("getStatus " + ia));
			assertTrue(finished(ib).startsWith("1|7000|"));
			assertStored(a, "in/" + a.getName());
			assertStored(b, "in/" + b.getName());
			// Each round starts a new server, and @AfterEach stops only the last one, so this one
			// is stopped here.
			server.stop();
		}
	}

	@Test
	void downloadsByTheQueueInBothFlavours() throws Exception {
		for (String prefix : new String[] { null, COMMONS }) {
			start(0, "modeprefix", prefix, "inputstream", "seltavio.eft.jclient.core.GZIPTriggeredInputStream");
			File folder = new File(dir, "down" + prefix);
			folder.mkdirs();
			Files.write(new File(root(), "in/x.txt").toPath(), "xx".getBytes());
			Files.write(new File(root(), "in/y.txt").toPath(), "yyy".getBytes());
			// The name is appended to the url parameter, so x.txt is fetched from the server's in
			// folder.
			long ix = (Long) call("download x.txt " + folder + " 0");
			long iy = (Long) call("download y.txt " + folder + " 0");
			// 2 and 3 are the byte counts of xx and yyy.
			assertTrue(finished(ix).startsWith("1|2|"), (String) call("getStatus " + ix));
			assertTrue(finished(iy).startsWith("1|3|"));
			assertEquals("yyy", Files.readString(new File(folder, "y.txt").toPath()));
			server.stop();
		}
	}

	@Test
	void highItemGoesFirstAndConcurrencyOneRunsOneAtATime() throws Exception {
		start(0);
		// With one slot, the two small uploads must wait in queue 0 while big is running.
		call("setConcurrency 1");
		long big = upload(big(), QueueManager.NORMAL);
		waitStatus(big, TransferStatus.UPLOADING);
		long normal = upload(file("normal.bin", 10), QueueManager.NORMAL);
		long high = upload(file("high.bin", 10), QueueManager.HIGH);
		// The HIGH item, queued last, is listed first; queue 1 holds only the running upload.
		assertEquals(high + "," + normal, call("getQueueItems 0"));
		assertEquals(2, call("getQueueSize 0"));
		assertEquals(String.valueOf(big), call("getQueueItems 1"));
		finished(normal);
		StringBuilder order = new StringBuilder();
		for (FileTransferServer.Request r : server.requests) {
			order.append(r.files).append(' ');
		}
		// The server's request log gives the run order: big, then high ahead of normal.
		assertEquals("[in/big.bin] [in/high.bin] [in/normal.bin] ", order.toString());
	}

	@Test
	void cancelRemoveAndUnknownItems() throws Exception {
		start(0);
		long big = upload(big(), QueueManager.NORMAL);
		waitStatus(big, TransferStatus.UPLOADING);
		// Without bypass, the uploading item refuses the cancel, and the answer comes back as
		// message|extended message.
		assertEquals("CANNOTCANCELITEM|4", call("cancel " + big + " false"));
		assertEquals("", call("cancel " + big + " true"));
		assertTrue(finished(big).startsWith(TransferStatus.CANCELLED + "|"));
		// No partial upload is left on the server.
		assertFalse(new File(root(), "in/big.bin").exists());
		assertEquals("ITEMNOTFOUND|", call("cancel 42 false"));
		// getStatus returns the bare exception message, with no bar.
		assertEquals("ITEMNOTFOUND", call("getStatus 42"));
		call("remove " + big);
		assertEquals("ITEMNOTFOUND", call("getStatus " + big));
	}

	@Test
	void cancelledBuiltinDownloadLeavesNoFile() throws Exception {
		start(0);
		try (RandomAccessFile f = new RandomAccessFile(new File(root(), "in/big.bin"), "rw")) {
			// 300,000,000 bytes, so the download is still running when cancel arrives.
			f.setLength(300000000);
		}
		long id = (Long) call("download big.bin " + dir + " 0");
		waitStatus(id, TransferStatus.DOWNLOADING);
		assertEquals("", call("cancel " + id + " true"));
		File local = new File(dir, "big.bin");
		for (int i = 0; i < 400 && local.exists(); i++) {
			Thread.sleep(10);
		}
		// A further 100 ms before checking that the partial file has not come back.
		Thread.sleep(100);
		assertTrue(finished(id).startsWith(TransferStatus.CANCELLED + "|"), (String) call("getStatus " + id));
		assertFalse(local.exists());
	}

	@Test
	void autoRequeueRetriesRefusedAndCrcFailedItems() throws Exception {
		// With quota 10 and autorequeue 2, the 100-byte upload is refused on the first try and on
		// both requeues: three requests, and the status ends with 403 ForbiddenFailure:3.
		start(10, "autorequeue", "2");
		long id = upload(file("q.bin", 100), QueueManager.NORMAL);
		String status = finished(id);
		assertTrue(status.startsWith(TransferStatus.FAILED + "|") && status.endsWith("403 ForbiddenFailure:3"), status);
		assertEquals(3, server.requests.size());
		server.stop();
		// One requeue, crc checksum and the chunked GZIP stream: the item ends CRCFAILED after two
		// requests.
		start(0, "autorequeue", "1", "checksum", "crc", "streamingmode", "chunked", "param1", "streamingmode",
				"value1", "chunked", "inputstream", "seltavio.eft.jclient.core.GZIPTriggeredInputStream");
		status = finished(upload(file("c.bin", 100), QueueManager.NORMAL));
		assertTrue(status.startsWith(TransferStatus.CRCFAILED + "|") && status.endsWith("Failure:2"), status);
		assertEquals(2, server.requests.size());
	}

	@Test
	void crcAndGzipInputStreams() throws Exception {
		start(0, "inputstream", "seltavio.eft.jclient.core.CRCTriggeredInputStream");
		File a = file("a.bin", 3000);
		assertTrue(finished(upload(a, QueueManager.NORMAL)).startsWith("1|3000|"));
		assertStored(a, "in/a.bin");
		server.stop();
		start(0, "param1", "streamingmode", "value1", "chunked", "inputstream",
				"seltavio.eft.jclient.core.GZIPTriggeredInputStream");
		byte[] text = new byte[100000];
		Files.write(new File(dir, "t.txt").toPath(), text);
		assertTrue(finished(upload(new File(dir, "t.txt"), QueueManager.NORMAL)).startsWith("1|"));
		byte[] stored = Files.readAllBytes(new File(root(), "in/t.txt").toPath());
		// 100000 zero bytes compress, so the stored body is shorter, and gunzipping it gives back
		// the original.
		assertTrue(stored.length < text.length);
		assertArrayEquals(text, new GZIPInputStream(new ByteArrayInputStream(stored)).readAllBytes());
		// A reader that fills its buffer from an offset, a little at a time, gets the same stream.
		byte[] random = Files.readAllBytes(a.toPath());
		GZIPTriggeredInputStream in = new GZIPTriggeredInputStream(new ByteArrayInputStream(random), new ArrayList());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		// Each read asks for at most 50 bytes at offset 100 of the buffer.
		for (int n; (n = in.read(buf, 100, 50)) != -1;) {
			out.write(buf, 100, n);
		}
		assertArrayEquals(random, new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes());
	}

	@Test
	void reloadedPageKeepsOnePollingThread() throws Exception {
		start(0);
		Thread.sleep(100);
		applet.destroy();
		applet.init();
		// After destroy and init, and three polling periods, exactly one live thread is inside
		// QueueManager.run.
		Thread.sleep(3 * QueueManager.SLEEPTIME);
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s).anyMatch(
				f -> f.getClassName().equals(QueueManager.class.getName()) && f.getMethodName().equals("run"))).count());
	}
}

/*
 * Exercises the builtin HTTPUploadTransfer's optional behaviours against a FileTransferServer
 * started before each test with no user and no quota. controller() builds a Conf with the URL,
 * threaded=false and a tmp folder under the test directory, applies flat key/value overrides,
 * loads the builtin class by name and attaches a fresh RecordingListener. upload() then requires
 * that listener to have seen no failure. Assertions read stored bytes, sorted zip entries, and the
 * server's recorded requests, copied under the request list's lock. Teardown restores Conf.SAFE,
 * which one test turns off.
 */
package zalderex.transfer.client.http.builtin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalderex.stubs.FileTransferServer;
import zalderex.transfer.client.RecordingListener;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferFilter;
import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.util.Conf;

/**
 * The builtin upload's paths (chunks, resume, free names, compression, filters, hot folder,
 * custom input stream) against the server stand-in.
 */
class HTTPUploadTransferPathsTest {
	/**
	 * Passed to getTransferController so Conf loads this class instead of its default controller.
	 */
	static final String BUILTIN = "zalderex.transfer.client.http.builtin.HTTPUploadTransfer";
	@TempDir
	File dir;
	FileTransferServer server;
	RecordingListener listener;
	/**
	 * Holds the Conf from the latest controller() call so the hot-folder test can stop that Conf's
	 * folder monitor.
	 */
	Conf conf;

	@BeforeEach
	void start() throws Exception {
		new File(root(), "in").mkdirs();
		// tmpfolder points here; tests assert it is empty after compression and filters.
		new File(dir, "tmp").mkdirs();
		server = new FileTransferServer(0, root(), null, null, 0, false);
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop();
		// Sets back the static flag that deleteAfterUploadAndHotFolder clears.
		Conf.SAFE = true;
	}

	File root() { return new File(dir, "root"); }

	/**
	 * The seed is explicit, so equal size and seed give byte-identical files; the delete test
	 * relies on this for its reference copy.
	 */
	File file(String name, int size, long seed) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	File remote(String name) { return new File(root(), "in/" + name); }

	HTTPUploadTransfer controller(String... props) {
		conf = new Conf(Conf.INTERNAL + "resources");
		Properties p = conf.getProperties();
		p.setProperty("url", "http://127.0.0.1:" + server.getPort() + "/in/");
		p.setProperty("threaded", "false");
		p.setProperty("tmpfolder", new File(dir, "tmp").getPath());
		for (int i = 0; i < props.length; i += 2) p.setProperty(props[i], props[i + 1]);
		HTTPUploadTransfer c = (HTTPUploadTransfer) conf.getTransferController(BUILTIN);
		// A new listener per controller means each run's events, read count and failure start
		// empty, and upload() checks the latest one.
		c.addTransferListener(listener = new RecordingListener());
		return c;
	}

	HTTPUploadTransfer upload(HTTPUploadTransfer c, File... files) {
		ArrayList sources = new ArrayList();
		for (File f : files) sources.add(f.getAbsolutePath());
		c.setSource(sources);
		c.begin();
		// Runs that are expected to fail, such as the zipmaxsize case, call setSource and begin
		// directly instead.
		assertNull(listener.failure, () -> listener.events.toString());
		return c;
	}

	void assertStored(File local, String remote) throws IOException {
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(remote(remote).toPath()), remote);
	}

	List<String> posts() {
		List<String> l = new ArrayList<>();
		synchronized (server.requests) {
			// Each entry joins the stored paths one POST produced, in arrival order, e.g.
			// "in/c.bin.part4,in/c.bin".
			for (FileTransferServer.Request r : server.requests) if (r.method.equals("POST")) l.add(String.join(",", r.files));
		}
		return l;
	}

	FileTransferServer.Request lastPost() {
		synchronized (server.requests) {
			for (int i = server.requests.size() - 1; i >= 0; i--) if (server.requests.get(i).method.equals("POST")) return server.requests.get(i);
		}
		return null;
	}

	static List<String> entries(File zip) throws IOException {
		try (ZipFile z = new ZipFile(zip)) {
			List<String> l = new ArrayList<>();
			for (ZipEntry e : Collections.list(z.entries())) l.add(e.getName());
			Collections.sort(l);
			return l;
		}
	}

	static class Splits implements SplitListener {
		final List<String> events = new CopyOnWriteArrayList<>();
		long split;
		public void splitTriggered(File f, long length, long chunkSize, long chunks, String base) { events.add("triggered " + length + "/" + chunkSize + "/" + chunks + " " + base); }
		public void splitStarted(int chunk, long size) { events.add("started " + chunk + " " + size); }
		/**
		 * Sums the byte counts so the total can be compared with the file length.
		 */
		public void dataSplit(long n) { split += n; }
		public void splitCompleted(int chunk) { events.add("completed " + chunk); }
	}

	@Test
	void chunksAreJoinedByTheServer() throws Exception {
		File a = file("src.bin", 10000, 1);
		// Runs the same 10000-byte file through the default chunk mode, with chunkextension
		// part{0}, and through onfly and onflyrange, each under its own name so the stored files
		// do not collide.
		for (String mode : new String[] { null, "onfly", "onflyrange" }) {
			String name = (mode == null ? "c" : mode) + ".bin";
			int before = posts().size();
			File f = new File(dir, name);
			Files.copy(a.toPath(), f.toPath());
			HTTPUploadTransfer c = mode == null ? controller("chunksize", "3000", "param1", "chunkextension", "value1", "part{0}")
					: controller("chunksize", "3000", "chunkmode", mode);
			Splits splits = new Splits();
			c.getSplitListeners().add(splits);
			upload(c, f);
			assertStored(a, name);
			// chunksize 3000 splits 10000 bytes into ceil(10000/3000) = 4 chunks: three of 3000
			// and a last one of 1000.
			assertEquals(Arrays.asList("triggered 10000/3000/4 " + name, "started 1 3000", "completed 1", "started 2 3000", "completed 2",
					"started 3 3000", "completed 3", "started 4 1000", "completed 4"), splits.events, mode);
			assertEquals(10000, splits.split, mode);
			assertEquals(4, posts().size() - before, mode);
			assertEquals(10000, listener.read, mode);
		}
		// After the loop the last POST is onflyrange's fourth chunk, covering bytes 9000 to 9999
		// of 10000.
		assertEquals("bytes 9000-9999/10000", lastPost().header("Content-Range"));
		// In default mode each chunk is stored as c.bin.partN and the fourth POST also yields the
		// joined c.bin; the part files are gone afterwards.
		assertEquals(Arrays.asList("in/c.bin.part1", "in/c.bin.part2", "in/c.bin.part3", "in/c.bin.part4,in/c.bin"), posts().subList(0, 4));
		assertFalse(remote("c.bin.part1").exists());
	}

	@Test
	void resumeSendsOnlyTheRestWhenThePrefixMatches() throws Exception {
		File a = file("r.bin", 10000, 2);
		byte[] data = Files.readAllBytes(a.toPath());
		for (String resume : new String[] { "true", "md5", "crc" }) {
			// The server holds the first 4000 bytes, so each resume mode sends only the remaining
			// 6000, marked bytes 4000-9999/10000.
			Files.write(remote("r.bin").toPath(), Arrays.copyOf(data, 4000));
			upload(controller("resume", resume, "checksum", "crc"), a);
			assertStored(a, "r.bin");
			assertEquals("bytes 4000-9999/10000", lastPost().header("Content-Range"), resume);
			assertEquals(6000, listener.read, resume);
			assertEquals(1, listener.serverStatus[0], resume);
		}
		for (String resume : new String[] { "md5", "crc" }) {
			byte[] other = Arrays.copyOf(data, 4000);
			// Changing byte 10 makes the server's prefix differ, so md5 and crc resume resend all
			// 10000 bytes with no Content-Range.
			other[10]++;
			Files.write(remote("r.bin").toPath(), other);
			upload(controller("resume", resume), a);
			assertStored(a, "r.bin");
			assertNull(lastPost().header("Content-Range"), resume);
			assertEquals(10000, listener.read, resume);
		}
	}

	@Test
	void noOverwriteTakesTheNextFreeNameFromTheTemplate() throws Exception {
		File a = file("a.txt", 100, 3);
		Files.write(remote("a.txt").toPath(), new byte[1]);
		Files.write(remote("a_1.txt").toPath(), new byte[1]);
		// {0} is the base name, {1} the extension and {2} a counter whose choice gives "" at 0 and
		// "_n" from 1. With a.txt and a_1.txt taken, counter 2 gives a_2.txt.
		upload(controller("overwrite", "false", "template", "{0}{2,choice,0#|1#_{2}}{1}"), a);
		assertStored(a, "a_2.txt");
		assertEquals(1, remote("a.txt").length());
		// a template with a single alternative runs out of candidates: nothing is sent
		Files.write(remote("a_copy.txt").toPath(), new byte[1]);
		int before = posts().size();
		// This template yields only a.txt and a_copy.txt, both taken, so nothing is posted; with
		// the default template and a.txt present, the next run posts nothing either.
		upload(controller("overwrite", "false", "template", "{0}{2,choice,0#|1#_copy}{1}"), a);
		upload(controller("overwrite", "false"), a);
		assertEquals(before, posts().size());
		assertEquals(1, remote("a_copy.txt").length());
		// templatescope=path renames the folders of relativefilename too
		File x = file("f/sub/x.txt", 10, 4);
		// With templatescope=path, folderdepth -1 and relativefilename set, the template is
		// applied to every path element: f/sub/x.txt becomes up_f/up_sub/up_x.txt.
		upload(controller("template", "up_{0}{1}", "templatescope", "path", "folderdepth", "-1", "param1", "relativefilename", "value1",
				"true"), x.getParentFile().getParentFile());
		assertStored(x, "up_f/up_sub/up_x.txt");
	}

	static class Compressions implements CompressListener {
		final List<String> events = new CopyOnWriteArrayList<>();
		public void compressStarted(Object id, long size) { events.add("started " + size); }
		public void dataCompressed(long n) {}
		public void compressCompleted(Object id, long size) { events.add("completed"); }
		public void compressCancelled() { events.add("cancelled"); }
		public void compressFailed(ClientException e) { events.add("failed"); }
	}

	@Test
	void zipOnFlySendsTheZip() throws Exception {
		File a = file("z.txt", 5000, 5);
		Compressions comp = new Compressions();
		// ziponfly sends z.txt.zip holding one entry, reports one started and one completed event,
		// and removes its copy from tmp.
		HTTPUploadTransfer c = controller("ziponfly", "true");
		c.addCompressListener(comp);
		upload(c, a);
		assertEquals(Arrays.asList("z.txt"), entries(remote("z.txt.zip")));
		assertEquals(Arrays.asList("started 5000", "completed"), comp.events);
		assertFalse(new File(dir, "tmp/z.txt.zip").exists());
		File d = file("d/keep.txt", 100, 6);
		file("d/skip.log", 100, 7);
		// zipfolder sends the whole folder as d.zip with a folder entry; zipignorelist "log"
		// leaves out skip.log.
		upload(controller("ziponfly", "true", "zipfolder", "true", "zipignorelist", "log"), d.getParentFile());
		assertEquals(Arrays.asList("d/", "d/keep.txt"), entries(remote("d.zip")));
		// over zipmaxsize: nothing is sent
		int before = posts().size();
		// 5000 random bytes hardly compress, so a zip of them is far over zipmaxsize 100 and the
		// upload fails before any POST.
		c = controller("ziponfly", "true", "zipmaxsize", "100");
		c.setSource(new ArrayList(Arrays.asList(a.getAbsolutePath())));
		c.begin();
		assertEquals(before, posts().size());
		assertEquals("compressed max size exceeded", listener.failure.getMessage());
	}

	/** Appends a suffix of its "suffix" parameter to the file's name and a line to its content. */
	public static class TagFilter implements TransferFilter {
		/**
		 * Remembers the last output so clean() can delete it; the tests then require tmp to be
		 * empty.
		 */
		File out;
		public Object execute(Object input, Properties params) throws ClientException {
			File in = (File) input;
			out = new File(params.getProperty("tmpfolder"), in.getName() + params.getProperty("suffix"));
			try {
				Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The suffix is appended in the platform charset; the test compares it read back
				// as ISO-8859-1, which matches for ASCII suffixes.
				Files.write(out.toPath(), params.getProperty("suffix").getBytes(), java.nio.file.StandardOpenOption.APPEND);
			} catch (IOException e) {
				throw new ClientException(e);
			}
			return out;
		}
		public void clean() { if (out != null) out.delete(); }
	}

	@Test
	void preprocessingArchiverAndFilterChain() throws Exception {
		File a = file("p/a.txt", 10, 8), b = file("p/b.txt", 10, 9);
		// The archiver packs both files into one archive.zip sent in a single POST, leaving tmp
		// empty.
		upload(controller("preprocessingfilter", "archiver"), a, b);
		assertEquals(Arrays.asList("a.txt", "b.txt"), entries(remote("archive.zip")));
		assertEquals(Arrays.asList("in/archive.zip"), posts());
		assertEquals(0, new File(dir, "tmp").list().length);
		// each filter's output is sent: in series each one filters the previous output, else the file
		File f = file("t.txt", 10, 10), g = file("u.txt", 10, 11);
		// The keys prefixed with additionalfilterid "second" configure a second TagFilter. With
		// filterchain=series, t.txt becomes t.txt.one and then t.txt.one.two, and both outputs are
		// posted.
		String[] filters = { "filter", TagFilter.class.getName(), "filterparam1", "suffix", "filtervalue1", ".one", "additionalfilterid", "second",
				"secondfilter", TagFilter.class.getName(), "secondfilterparam1", "suffix", "secondfiltervalue1", ".two", "filterchain", "series" };
		upload(controller(filters), f, g);
		// subList starts at 1 to skip the archive POST made earlier in this test.
		assertEquals(Arrays.asList("in/t.txt.one", "in/t.txt.one.two", "in/u.txt.one", "in/u.txt.one.two"), posts().subList(1, 5));
		assertEquals(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1") + ".one.two",
				new String(Files.readAllBytes(remote("t.txt.one.two").toPath()), "ISO-8859-1"));
		assertEquals(0, new File(dir, "tmp").list().length);
		// Dropping the last pair removes filterchain, so each filter starts from the original
		// file: t.txt.one and t.txt.two.
		upload(controller(Arrays.copyOf(filters, filters.length - 2)), f);
		assertEquals(Arrays.asList("in/t.txt.one", "in/t.txt.two"), posts().subList(5, 7));
		assertEquals(0, new File(dir, "tmp").list().length);
	}

	@Test
	void deleteAfterUploadAndHotFolder() throws Exception {
		// deleteafterupload runs here with Conf.SAFE off; stop() sets it back to true.
		Conf.SAFE = false;
		File a = file("del.txt", 10, 11);
		// Same size and seed as del.txt, so it stands for the uploaded content once del.txt is
		// deleted.
		File copy = file("copy.txt", 10, 11);
		upload(controller("param1", "deleteafterupload", "value1", "true"), a);
		assertStored(copy, "del.txt");
		assertFalse(a.exists());
		File hot = new File(dir, "hot");
		hot.mkdirs();
		// dirmonitor polls the source folder every 100 ms, and deleteafterupload removes each file
		// once it is sent, so the loop below waits up to 10 s for the file to vanish.
		HTTPUploadTransfer c = controller("threaded", "true", "dirmonitor", "100", "param1", "deleteafterupload", "value1", "true");
		try {
			c.setSource(new ArrayList(Arrays.asList(hot.getAbsolutePath())));
			for (String name : new String[] { "h1.txt", "h2.txt" }) {
				File f = file(name, 1000, name.hashCode());
				// The file is written outside the folder and moved in atomically, so the monitor
				// never finds it half written.
				Files.copy(f.toPath(), new File(dir, "hot.tmp").toPath());
				Files.move(new File(dir, "hot.tmp").toPath(), new File(hot, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
				for (long end = System.currentTimeMillis() + 10000; new File(hot, name).exists() && System.currentTimeMillis() < end;) Thread.sleep(20);
				assertStored(f, name);
			}
			// Three POSTs: del.txt, then h1.txt and h2.txt.
			assertEquals(3, posts().size());
		} finally {
			// conf is still the one from the monitor's controller() call, since no later call
			// replaces it.
			conf.getFolderMonitor().stop();
		}
	}

	/** Reverses the bits of every byte it reads. */
	public static class InvertingStream extends TriggeredInputStream {
		public InvertingStream(InputStream in, List listeners) { super(in, listeners); }
		/**
		 * Complements every bit, e.g. 0x0F becomes 0xF0; the mask keeps the result in 0..255, and
		 * a negative end-of-stream value is returned unchanged.
		 */
		public int read() throws IOException { int b = super.read(); return b < 0 ? b : ~b & 0xff; }
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			// Only the n bytes just read are changed; at end of stream n is -1 and nothing is
			// touched.
			for (int i = 0; i < n; i++) b[off + i] = (byte) ~b[off + i];
			return n;
		}
	}

	@Test
	void inputStreamClassReadsTheFilePart() throws Exception {
		File a = file("i.bin", 3000, 12);
		upload(controller("inputstream", InvertingStream.class.getName()), a);
		byte[] sent = Files.readAllBytes(a.toPath()), got = Files.readAllBytes(remote("i.bin").toPath());
		for (int i = 0; i < sent.length; i++) sent[i] = (byte) ~sent[i];
		assertArrayEquals(sent, got);
		// The count is still 3000, so the custom stream still reports bytes read to the listener.
		assertEquals(3000, listener.read);
	}
}

/*
 * Unit tests of AbstractTransferController's checks and helpers on an HTTP upload controller built
 * from the internal resources; no test starts a transfer. They cover source-file requirements and
 * their refusal messages, rename templates, chunk counts, CRC32 and MD5 over a prefix, the
 * archiver pre-processing filter with its cleanup, and compression with an ignore list and a size
 * limit. Each test builds its own controller through controller(), and the files live in a fresh
 * temporary folder.
 */
package zalderex.transfer.client.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalderex.transfer.client.util.Conf;

class AbstractTransferControllerTest {
	@TempDir
	File dir;

	/**
	 * url is set before the pairs, so a pair can override it; props are read as name/value pairs,
	 * and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	static AbstractTransferController controller(String... props) {
		Conf conf = new Conf(Conf.INTERNAL + "resources");
		conf.getProperties().setProperty("url", "http://127.0.0.1:1/upload");
		for (int i = 0; i < props.length; i += 2) {
			conf.getProperties().setProperty(props[i], props[i + 1]);
		}
		return (AbstractTransferController) conf
				.getTransferController("zalderex.transfer.client.http.builtin.HTTPUploadTransfer");
	}

	/**
	 * Byte i is i*7 truncated to a byte (e.g. i=37 gives 259, stored as 3), so content varies and
	 * a prefix checksum differs from the whole-file one; parent folders are created for nested
	 * names.
	 */
	File file(String name, int size) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 7);
		}
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * Returns null when getAllowedSourceFiles accepts the whole source list, else the
	 * ClientException's message.
	 */
	static String refusal(AbstractTransferController c, File... files) {
		List sources = new ArrayList();
		for (File f : files) {
			sources.add(f.getAbsolutePath());
		}
		c.setSource(sources);
		try {
			c.getAllowedSourceFiles();
			return null;
		} catch (ClientException e) {
			return e.getMessage();
		}
	}

	@Test
	void requirementsRefuseWithTheirMessages() throws Exception {
		File txt = file("a.txt", 10);
		File exe = file("b.exe", 10);
		File hidden = file(".h.txt", 1);
		assertNull(refusal(controller("whitelist", "txt,pdf"), txt));
		// One disallowed file among allowed ones refuses the whole set; the whitelist is written
		// without dots and the blacklist with one, and both forms take effect.
		assertEquals("extension not allowed", refusal(controller("whitelist", "txt,pdf"), txt, exe));
		assertEquals("extension not allowed", refusal(controller("blacklist", ".exe"), exe));
		// Limits are in bytes: a 10-byte file exceeds maxsize 9 and misses minsize 11, and two
		// 10-byte files total 20, over fullmaxsize 15.
		assertEquals("max size exceeded", refusal(controller("maxsize", "9"), txt));
		assertEquals("min size no reached", refusal(controller("minsize", "11"), txt));
		assertEquals("full max size exceeded", refusal(controller("fullmaxsize", "15"), txt, exe));
		assertEquals("max files exceeded", refusal(controller("maxfiles", "1"), txt, exe));
		assertEquals("hidden file not allowed", refusal(controller("hiddenfile", "false"), hidden));
		assertEquals("directories not allowed", refusal(controller("policy", "filesonly"), dir));
		AbstractTransferController c = controller("whitelist", "txt");
		// isAllowed applies the extension lists to one file; a directory passes a whitelist that
		// names no folder.
		assertTrue(c.isAllowed(txt));
		assertFalse(c.isAllowed(exe));
		assertTrue(c.isAllowed(dir));
	}

	@Test
	void renameGivesFreeNamesThenNull() {
		AbstractTransferController c = controller();
		// As the asserts show, {0} is the base name, {1} the extension with its dot and {2} the
		// attempt number; choice 0# leaves the name unchanged, so "a.txt" at 2 gives "a_2.txt".
		String t = "{0}{2,choice,0#|1#_{2}}{1}";
		assertEquals("a.txt", c.rename("a.txt", t, 0));
		assertEquals("a_2.txt", c.rename("a.txt", t, 2));
		String once = "{0}{2,choice,0#|1#-copy}{1}";
		assertEquals("a-copy.txt", c.rename("a.txt", once, 1));
		// The result is null when the template gives the same name as for the previous number:
		// "-copy" repeats at 2, and "new_{0}{1}" never varies.
		assertNull(c.rename("a.txt", once, 2));
		assertNull(c.rename("a.txt", "new_{0}{1}", 1));
	}

	@Test
	void chunkArithmetic() throws Exception {
		File f = file("c.bin", 2500);
		AbstractTransferController c = controller("chunksize", "1000");
		// 2500 bytes in 1000-byte chunks split as 1000+1000+500, so 3 chunks and a last of 500; at
		// 500 the split is exact, so the last chunk is a full 500; chunk size 0 means one chunk
		// holding the whole file.
		assertEquals(3, c.getChunks(f));
		assertEquals(500, c.getLastChunkSize(f));
		c.setChunkSize(500);
		assertEquals(5, c.getChunks(f));
		assertEquals(500, c.getLastChunkSize(f));
		c.setChunkSize(0);
		assertEquals(1, c.getChunks(f));
		assertEquals(2500, c.getLastChunkSize(f));
	}

	@Test
	void checksumsOverPrefix() throws Exception {
		File f = file("d.bin", 5000);
		byte[] data = Files.readAllBytes(f.toPath());
		AbstractTransferController c = controller();
		CRC32 crc = new CRC32();
		crc.update(data, 0, 1234);
		// The second argument is how many leading bytes to checksum, and -1 means the whole file;
		// hexDump writes two uppercase digits per byte, so 0 becomes 00.
		assertEquals(crc.getValue(), c.getCRC32(f, 1234));
		crc.reset();
		crc.update(data);
		assertEquals(crc.getValue(), c.getCRC32(f, -1));
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
		md.update(data, 0, 4097);
		assertArrayEquals(md.digest(), c.getMD5(f, 4097));
		assertEquals("00FF10", c.hexDump(new byte[] { 0, (byte) 255, 16 }));
	}

	@Test
	void archiveFilterRunsAndCleans() throws Exception {
		File a = file("in/a.txt", 3);
		File b = file("in/sub/b.txt", 4);
		AbstractTransferController c = controller("preprocessingfilter", "archiver", "tmpfolder", dir.getAbsolutePath());
		// The archiver zips a file under its bare name and a folder under its own name as prefix,
		// so the folder in/sub gives "sub/b.txt".
		List zips = (List) c.executeFilter(new ArrayList(Arrays.asList(a.getAbsolutePath(), b.getParent())), "preprocessing");
		File zip = new File((String) zips.get(0));
		try (ZipFile zf = new ZipFile(zip)) {
			assertNotNull(zf.getEntry("a.txt"));
			assertNotNull(zf.getEntry("sub/b.txt"));
		}
		// With an empty stage name, executeFilter returns null.
		assertNull(c.executeFilter(a, ""));
		// a job running at the same time packs its own archive of the same name
		AbstractTransferController other = controller("preprocessingfilter", "archiver", "tmpfolder", dir.getAbsolutePath());
		File zip2 = new File((String) ((List) other.executeFilter(new ArrayList(Arrays.asList(a.getAbsolutePath())), "preprocessing")).get(0));
		// Both jobs produce an archive of the same name, yet cleaning c removes only its own
		// folder and leaves the other archive, so each job packs into a separate folder.
		assertEquals(zip.getName(), zip2.getName());
		c.cleanFilter("preprocessing");
		assertFalse(zip.getParentFile().exists());
		assertTrue(zip2.exists());
	}

	@Test
	void compressLeavesOutIgnoredNamesAndChecksZipMaxSize() throws Exception {
		file("f/keep.txt", 100);
		file("f/skip.tmp", 100);
		// zipignorelist leaves out names ending in .tmp; a zipmaxsize of 10 bytes is smaller than
		// the archive built here.
		AbstractTransferController c = controller("zipignorelist", ".tmp", "tmpfolder", dir.getAbsolutePath(), "zipmaxsize", "10");
		List<String> events = new ArrayList<>();
		c.addCompressListener(new CompressListener() {
			public void compressStarted(Object id, long size) { events.add("started " + size); }
			public void dataCompressed(long n) { }
			public void compressCompleted(Object id, long size) { events.add("completed"); }
			public void compressCancelled() { }
			public void compressFailed(ClientException e) { }
		});
		// With "true", entries carry the folder's name as a prefix, as asserted below.
		File zip = c.compress(new File(dir, "f"), "true");
		try (ZipFile zf = new ZipFile(zip)) {
			assertNotNull(zf.getEntry("f/keep.txt"));
			assertNull(zf.getEntry("f/skip.tmp"));
		}
		// compressStarted reports 200, the size of both files, even though skip.tmp is left out of
		// the archive.
		assertEquals(Arrays.asList("started 200", "completed"), events);
		// The limit check passes once the archive's length is within zipmaxsize, including when it
		// is exactly equal.
		assertFalse(c.checkZipMaxSize(zip));
		c.setZipMaxSize(zip.length());
		assertTrue(c.checkZipMaxSize(zip));
	}
}

/*
 * Tests Conf's work beyond the codecs, mostly through a transfer controller built from a class
 * name. It covers decoding of encoded properties, saving and reloading preferences, where
 * resources come from, how each ClientException becomes a message, the JVM logging and SOCKS
 * properties, JRE version checks, building a TransferUI by name, and the monitor threads. Several
 * tests change static fields of Conf, the default Locale, System.err or system properties. Each of
 * these is restored in a finally block so that later tests see the usual state.
 */
package zalderex.transfer.client.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TransferUI;

/**
 * Conf's own jobs beyond the codecs: encoded parameters, preferences, resources, error messages,
 * JVM settings and the monitors.
 */
class ConfJobsTest {
	/**
	 * Class name given to getTransferController; controller() casts its result.
	 */
	static final String UPLOAD = "zalderex.transfer.client.http.builtin.HTTPUploadTransfer";

	/**
	 * Public with the implicit no-arg constructor, so getTransferUI can create it from its name.
	 */
	public static class TestUI implements TransferUI {
	}

	/**
	 * The props are key/value pairs set over the internal bundle; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Conf conf(String... props) {
		Conf conf = new Conf(Conf.INTERNAL + "resources");
		for (int i = 0; i < props.length; i += 2) {
			conf.getProperties().setProperty(props[i], props[i + 1]);
		}
		return conf;
	}

	static AbstractTransferController controller(Conf conf) {
		return (AbstractTransferController) conf.getTransferController(UPLOAD);
	}

	static String b64(Conf c, String s) {
		return Conf.BASE64BEGIN + c.encodeBase64(s) + Conf.BASE64END;
	}

	/**
	 * Returns bare hex; the callers add the braces, which are the default PBE markers set back at
	 * the end of the first test.
	 */
	static String hex(Conf c, String s) throws Exception {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return HexFormat.of().formatHex(new PBE(c).cipher(null, b, 0, b.length));
	}

	@Test
	void encodedValuesReachTheControllerDecoded() throws Exception {
		Conf c = conf();
		String pbe = "{" + hex(c, "http://pbe.test/t1") + "}";
		// target holds a comma-separated list mixing a PBE item and a base64 item, and each item
		// is decoded on its own. getParameters pairs paramN with valueN, so param1=a with value1
		// gives a → "x y".
		c.getProperties().putAll(Map.of("url", b64(c, "http://b64.test/up"), "target", pbe + ", " + b64(c, "http://b64.test/t2"),
				"ext", "{" + hex(c, ".part") + "}", "param1", "a", "value1", b64(c, "x y"), "param2", "b", "value2", "{" + hex(c, "z") + "}"));
		AbstractTransferController atc = controller(c);
		assertEquals("http://b64.test/up", atc.getServerUrl().toString());
		assertEquals(List.of("http://pbe.test/t1", "http://b64.test/t2"), atc.getTarget());
		assertEquals(Map.of("a", "x y", "b", "z"), atc.getParameters(null));

		try {
			// pbedelimiter "<>" makes < and > the PBE markers; this changes the static PBEBEGIN
			// and PBEEND, so the finally block puts the braces back. With the new markers a
			// brace-wrapped value stays undecoded.
			atc = controller(conf("pbedelimiter", "<>", "url", "<" + hex(c, "http://angle.test/up") + ">", "param1", "a", "value1", pbe));
			assertEquals("http://angle.test/up", atc.getServerUrl().toString());
			assertEquals(pbe, atc.getParameters(null).get("a"));
		} finally {
			Conf.PBEBEGIN = "{";
			Conf.PBEEND = "}";
		}

		// With base64=false a bracketed value passes through as it is, while PBE values are still
		// decoded.
		atc = controller(conf("base64", "false", "url", "http://plain.test/up", "param1", "a", "value1", "[abc]", "param2", "b", "value2", pbe));
		assertEquals(Map.of("a", "[abc]", "b", "http://pbe.test/t1"), atc.getParameters(null));
	}

	@Test
	void preferencesAreSavedAndReadBack() throws Exception {
		// PREFERENCESFOLDER is static; a unique name under java.io.tmpdir keeps runs apart, and
		// the old name is restored in finally.
		String folder = Conf.PREFERENCESFOLDER;
		Conf.PREFERENCESFOLDER = "conftest-" + System.nanoTime();
		File file = new File(System.getProperty("java.io.tmpdir"), Conf.PREFERENCESFOLDER + "/" + Conf.PREFERENCESFILE);
		try {
			for (String mode : new String[] { "true", "pbe" }) {
				Conf c = conf("preferences", mode);
				c.getPreferences().setProperty("startdir", "/home/some one");
				c.savePreferences();
				String disk = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
				assertEquals(mode.equals("true"), disk.contains("startdir"), mode);
				Conf d = conf("preferences", mode);
				d.loadPreferences();
				assertEquals("/home/some one", d.getPreferences().getProperty("startdir"), mode);
			}
			// A bare key=value file, unlike one written by savePreferences, loads as no
			// preferences at all.
			Files.write(file.toPath(), "startdir=/x\n".getBytes(StandardCharsets.ISO_8859_1));
			Conf d = conf("preferences", "true");
			d.loadPreferences();
			assertTrue(d.getPreferences().isEmpty());
		} finally {
			// The file goes first, because the folder can only be deleted once it is empty.
			file.delete();
			file.getParentFile().delete();
			Conf.PREFERENCESFOLDER = folder;
		}
	}

	@Test
	void resourcesComeFromDocumentBaseClasspathAndLocale(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("page.properties"), "url=http://doc.test/up\nredirect.paramname=fname\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(dir.resolve("page.txt"), "url=http://txt.test/up\n".getBytes(StandardCharsets.ISO_8859_1));
		String redirect = Conf.REDIRECTPARAMNAME;
		Locale locale = Locale.getDefault();
		try {
			Conf c = conf("resources", "page");
			c.setDocumentbase(dir.toUri().toURL());
			assertEquals("http://doc.test/up", controller(c).getServerUrl().toString());
			assertEquals("fname", Conf.REDIRECTPARAMNAME);
			// This extension makes the document base lookup read page.txt instead, giving the
			// other url.
			c.getProperties().setProperty("localeresourcesextension", ".txt");
			assertEquals("http://txt.test/up", controller(c).getServerUrl().toString());

			assertEquals("hello", new Conf("conftest/locale").getResource("greeting"));
			Locale.setDefault(Locale.FRENCH);
			c = conf("resources", "conftest/locale", "localeresources", "true");
			c.setDocumentbase(dir.toUri().toURL());
			assertEquals("http://fr.test/up", controller(c).getServerUrl().toString());
			assertEquals("bonjour", c.getResource("greeting"));
		} finally {
			Locale.setDefault(locale);
			Conf.REDIRECTPARAMNAME = redirect;
		}
	}

	@Test
	void errorMessagesOfEveryClientException() {
		// Each limit shows up in its own message: maxsize 10, zipmaxsize 20, fullmaxsize 30,
		// minsize 5.
		Conf c = conf("maxsize", "10", "zipmaxsize", "20", "fullmaxsize", "30", "minsize", "5");
		Object[][] table = {
				{ new ClientException("server error", "500 Boom"), "Upload failed, server error: 500 Boom" },
				{ new ClientException("max size exceeded", "/a"), "Upload failed: the size exceeds the maximum of 10 bytes" },
				{ new ClientException("compressed max size exceeded", "a.zip"), "Upload failed: the size exceeds the maximum of 20 bytes" },
				{ new ClientException("full max size exceeded", "99"), "Upload failed: the size exceeds the maximum of 30 bytes" },
				{ new ClientException("min size no reached", "/a"), "Upload failed: the size is below the minimum of 5 bytes" },
				{ new ClientException("extension not allowed", "/a.exe"), "Upload failed: extension not allowed (/a.exe)" },
				{ new ClientException("hidden file not allowed", "/.a"), "Upload failed: hidden file not allowed (/.a)" },
				{ new ClientException("directories not allowed", "/d"), "Upload failed: only files are allowed, not folders (/d)" },
				{ new ClientException("max files exceeded", "7"), "Upload failed: too many files (7)" },
				{ new ClientException("overwrite not allowed", "a"), "Upload failed: the file already exists on the server (a)" },
				{ new ClientException("ITEMNOTFOUND"), "Upload failed: ITEMNOTFOUND" },
				{ new ClientException("CANNOTCANCELITEM"), "Upload failed: CANNOTCANCELITEM" },
				{ new ClientException("HTTP upload url is missing"), "Upload failed: HTTP upload url is missing" },
				{ new ClientException(new java.io.IOException("refused")), "Upload failed: refused" },
				{ new ClientException(new java.io.EOFException()), "Upload failed: java.io.EOFException" } };
		// The rows with only a cause show that a cause's message is used, and the cause's class
		// name when it has no message, as for EOFException.
		for (Object[] row : table) {
			assertEquals(row[1], c.getErrorMessage((ClientException) row[0]));
		}
	}

	@Test
	void jvmSettingsIdentifiersVersionsAndUI() {
		String[] keys = { "zalderex", "httpclient.wire.header", "org.apache.commons.httpclient" };
		String pre = "org.apache.commons.logging.simplelog.";
		// Every system property the test may change: defaultlog, the SOCKS host and port, and one
		// simplelog.log entry per logger name.
		List<String> all = new ArrayList<>(Arrays.asList(pre + "defaultlog", Conf.SOCKSPROXYHOST, Conf.SOCKSPROXYPORT));
		for (String k : keys) {
			all.add(pre + "log." + k);
		}
		// The clone lets the finally block restore exactly the keys in the list.
		java.util.Properties saved = (java.util.Properties) System.getProperties().clone();
		all.forEach(System::clearProperty);
		try {
			// "none" sets the zalderex logger to fatal and leaves the wire header logger unset.
			// "debug" sets all three loggers to debug but not defaultlog, while "trace" also sets
			// defaultlog to debug.
			conf("verbosemode", "none").initVerboseMode();
			assertEquals("fatal", System.getProperty(pre + "log.zalderex"));
			assertNull(System.getProperty(pre + "log.httpclient.wire.header"));
			conf("verbosemode", "debug").initVerboseMode();
			for (String k : keys) {
				assertEquals("debug", System.getProperty(pre + "log." + k), k);
			}
			assertNull(System.getProperty(pre + "defaultlog"));
			conf("verbosemode", "trace").initVerboseMode();
			assertEquals("debug", System.getProperty(pre + "defaultlog"));

			// Building the controller copies the SOCKS settings into JVM system properties.
			// identifierinit 5 starts the counter, so getNextIdentifier returns 5 and then 6.
			Conf c = conf("url", "http://127.0.0.1:1/up", "socksproxyhost", "socks.test", "socksproxyport", "1080", "identifierinit", "5");
			controller(c);
			assertEquals("socks.test", System.getProperty(Conf.SOCKSPROXYHOST));
			assertEquals("1080", System.getProperty(Conf.SOCKSPROXYPORT));
			assertEquals(5, c.getNextIdentifier());
			assertEquals(6, c.getNextIdentifier());
			// Empty SOCKS values clear both system properties.
			controller(conf("url", "http://127.0.0.1:1/up", "socksproxyhost", "", "socksproxyport", ""));
			assertNull(System.getProperty(Conf.SOCKSPROXYHOST));
			assertNull(System.getProperty(Conf.SOCKSPROXYPORT));
		} finally {
			for (String k : all) {
				if (saved.getProperty(k) == null) {
					System.clearProperty(k);
				} else {
					System.setProperty(k, saved.getProperty(k));
				}
			}
		}
		Conf c = conf();
		for (String v : new String[] { "1.5", "1.8", "1.8.0_292", "11", System.getProperty("java.version") }) {
			assertTrue(c.checkJREVersion(v), v);
		}
		// 99 and a patch level of 9999 on the running feature release are refused, as is null,
		// while the older and the running versions above are accepted.
		for (String v : new String[] { "99", Runtime.version().feature() + ".0.9999", null }) {
			assertFalse(c.checkJREVersion(v), v);
		}
		// An unknown class, or one that is no TransferUI, gives null.
		assertInstanceOf(TestUI.class, c.getTransferUI(TestUI.class.getName()));
		assertNull(c.getTransferUI("no.such.TransferUI"));
		assertNull(c.getTransferUI("java.lang.Object"));
	}

	/**
	 * A thread that runs the runnable class and is not in the old set.
	 */
	static Thread running(Class<?> runnable, java.util.Set<Thread> old) {
		// Scans every live thread's stack for a frame of runnable's run method; threads in old
		// existed before the test and are skipped.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement el : e.getValue()) {
				if (el.getClassName().equals(runnable.getName()) && el.getMethodName().equals("run") && !old.contains(e.getKey())) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	@Test
	void monitorsFollowTransfersAndFolders() throws Exception {
		// commons-logging.properties selects SimpleLog, which writes to System.err
		java.io.ByteArrayOutputStream logged = new java.io.ByteArrayOutputStream();
		// SimpleLog writes to System.err, so the stream is captured to read the monitor's output
		// and restored in finally.
		java.io.PrintStream err = System.err;
		System.setErr(new java.io.PrintStream(logged, true));
		// The snapshot is taken before the controller can start any monitor thread.
		java.util.Set<Thread> old = Thread.getAllStackTraces().keySet();
		try {
			Conf c = conf("url", "http://127.0.0.1:1/up", "monitor", "50");
			AbstractTransferController atc = controller(c);
			assertNotNull(c.getMonitor());
			Thread thread = null;
			// Polls up to 100 × 20 ms = 2 s for the Monitor thread to appear.
			for (int i = 0; i < 100 && (thread = running(zalderex.transfer.client.core.Monitor.class, old)) == null; i++) {
				Thread.sleep(20);
			}
			assertNotNull(thread);
			// Feeding the listeners directly, a start with total 100 and 40 bytes read must be
			// logged as "a.txt : 40/100".
			for (Object l : atc.getTransferListeners()) {
				((TransferListener) l).transferStarted("a.txt", 100);
				((TransferListener) l).dataRead(40);
			}
			for (int i = 0; i < 100 && !logged.toString().contains("a.txt : 40/100"); i++) {
				Thread.sleep(20);
			}
			assertTrue(logged.toString().contains("a.txt : 40/100"), logged::toString);
			// transferDone must end the Monitor thread, as the join and isAlive check show.
			for (Object l : atc.getTransferListeners()) {
				((TransferListener) l).transferDone(List.of());
			}
			thread.join(2000);
			assertFalse(thread.isAlive());
		} finally {
			System.setErr(err);
		}

		Class<?> fm = zalderex.transfer.client.core.FolderMonitor.class;
		assertNull(folderMonitorConf(true).getFolderMonitor());
		assertNotNull(folderMonitorConf(false).getFolderMonitor());
		// Even when a folder monitor is created, no FolderMonitor thread is running with
		// dirmonitor -100.
		assertNull(running(fm, old));
	}

	static Conf folderMonitorConf(boolean safe) {
		// SAFE is static, so it is put back even when building the controller throws.
		boolean was = Conf.SAFE;
		Conf.SAFE = safe;
		try {
			Conf c = conf("url", "http://127.0.0.1:1/up", "dirmonitor", "-100");
			controller(c);
			return c;
		} finally {
			Conf.SAFE = was;
		}
	}
}

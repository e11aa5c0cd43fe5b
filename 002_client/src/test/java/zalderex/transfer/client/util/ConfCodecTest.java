/*
 * Checks Conf's value codecs and its bundle lookup. Base64 text round-trips through encodeBase64
 * and decodeBase64 between the BASE64 markers. PBE output, hex-encoded between the PBE markers,
 * decodes with the passphrase of the internal bundle. A bundle in the document base is read from
 * there, while the internal bundle is still found on the classpath.
 */
package zalderex.transfer.client.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfCodecTest {
	private static final String TEXT = "http://host:8080/upload?name=d\u00e9j\u00e0 vu";

	@Test
	void decodeBase64DecodesDelimitedValue() {
		Conf conf = new Conf(null);
		String encoded = conf.encodeBase64(TEXT);
		// The encoded text ends without CRLF, so it can sit directly between the delimiters.
		assertFalse(encoded.endsWith("\r\n"));
		assertEquals(TEXT, conf.decodeBase64(Conf.BASE64BEGIN + encoded + Conf.BASE64END));
		// Doubled markers on both sides still yield the original text.
		assertEquals(TEXT, conf.decodeBase64(Conf.BASE64BEGIN + Conf.BASE64BEGIN + encoded + Conf.BASE64END + Conf.BASE64END));
	}

	@Test
	void decodePBEDeciphersDelimitedHexWithBundlePassphrase() throws Exception {
		Conf conf = new Conf("zalderex/resources");
		byte[] plain = TEXT.getBytes(StandardCharsets.UTF_8);
		// The PBE object takes its passphrase from this Conf, whose internal bundle supplies
		// pbe.passphrase (see the last test).
		String hex = HexFormat.of().formatHex(new PBE(conf).cipher(null, plain, 0, plain.length));
		assertEquals(TEXT, conf.decodePBE(Conf.PBEBEGIN + hex + Conf.PBEEND));
	}

	@Test
	void getResourceReadsBundleFromDocumentBase(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("custom.properties"), "url=http://example.test/up\n".getBytes(StandardCharsets.ISO_8859_1));
		Conf conf = new Conf(null);
		conf.setDocumentbase(dir.toUri().toURL());
		conf.loadResources("custom");
		assertEquals("http://example.test/up", conf.getResource("url"));
		// A bundle from the document base carries no passphrase of its own.
		assertNull(conf.getResource("pbe.passphrase"));
	}

	@Test
	void getResourceReadsInternalBundleFromClasspathDespiteDocumentBase(@TempDir Path dir) throws Exception {
		Conf conf = new Conf(null);
		conf.setDocumentbase(dir.toUri().toURL());
		// The internal bundle is taken from the classpath even though a document base is set.
		conf.loadResources("zalderex/resources");
		assertEquals("Upload failed: the size exceeds the maximum of 10 bytes",
				conf.getFormattedMessage(conf.getResource("taskoutput.upload.failed.maxsize.error"), new Object[] { "10" }));
		assertNotNull(conf.getResource("pbe.passphrase"));
	}
}

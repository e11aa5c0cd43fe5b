package zalderex.transfer.client.http.builtin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipartPostMethodTest {
	@Test
	void sendPartsWritesStringAndFilePartsWithTheirLength(@TempDir Path dir) throws Exception {
		File file = dir.resolve("a.txt").toFile();
		Files.write(file.toPath(), "file\r\ndata".getBytes(StandardCharsets.ISO_8859_1));
		Part[] parts = { new StringPart("field", "caf\u00e9", "UTF-8"),
				new CustomFilePart("upload", new CustomFilePartSource(file, null)) };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Part.sendParts(out, parts);
		String b = "--" + Part.getBoundary();
		String expected = b + "\r\n"
				+ "Content-Disposition: form-data; name=\"field\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n"
				+ "Content-Transfer-Encoding: 8bit\r\n\r\n"
				+ "caf\u00c3\u00a9\r\n"
				+ b + "\r\n"
				+ "Content-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
				+ "Content-Type: application/octet-stream; charset=ISO-8859-1\r\n"
				+ "Content-Transfer-Encoding: binary\r\n\r\n"
				+ "file\r\ndata\r\n"
				+ b + "--\r\n";
		assertEquals(expected, out.toString(StandardCharsets.ISO_8859_1));
		assertEquals(out.size(), Part.getLengthOfParts(parts));
	}
}

/*
 * Tests how multipart and PUT requests report their body size. The first test writes a UTF-8
 * string part and a file part through Part.sendParts into memory, compares the exact bytes, then
 * checks that getLengthOfParts predicts the same count. The second test makes a 3 GiB file and
 * points a streaming MultipartPostMethod and then a streaming PutMethod at one loopback server
 * socket. Each time the socket reads only the headers and returns the Content-Length line, which
 * must equal the computed length.
 */
package zalderex.transfer.client.http.builtin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipartPostMethodTest {
	@Test
	void sendPartsWritesStringAndFilePartsWithTheirLength(@TempDir Path dir) throws Exception {
		File file = dir.resolve("a.txt").toFile();
		// The content holds a CRLF, so the expected body shows that file bytes are copied as they
		// are, even when they look like a line break.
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
		// The length must match the bytes really written, because it is what a request announces
		// as its Content-Length.
		assertEquals(out.size(), Part.getLengthOfParts(parts));
	}

	@Test
	void fixedLengthStreamingAnnouncesABodyOver2GB(@TempDir Path dir) throws Exception {
		File file = dir.resolve("big.bin").toFile();
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			// 3L << 30 is 3 × 2^30 = 3221225472 bytes, above Integer.MAX_VALUE, so an int length
			// would overflow; setLength extends the file without writing its data.
			f.setLength(3L << 30);
		}
		// Port 0 picks a free port; both requests are accepted in turn by this one socket.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/in/";
			MultipartPostMethod post = new MultipartPostMethod(url);
			post.addPart(new CustomFilePart("upload", new CustomFilePartSource(file, null)));
			assertEquals("Content-Length: " + Part.getLengthOfParts(post.getParts()), announcedLength(server, post));
			PutMethod put = new PutMethod(url + "big.bin");
			put.setRequestBody(new FileInputStream(file));
			put.setBodyLength(file.length());
			assertEquals("Content-Length: " + file.length(), announcedLength(server, put));
		}
	}

	/**
	 * Runs the method in streaming mode against the server socket, and returns the Content-Length
	 * line of its request; the socket closes after the headers.
	 */
	String announcedLength(ServerSocket server, Method method) throws Exception {
		method.setStreamingMode(true);
		Thread client = new Thread(() -> {
			try {
				method.execute();
			} catch (Exception e) {
			}
		});
		client.start();
		// Makes accept throw after 10 s instead of hanging when the client never connects.
		server.setSoTimeout(10000);
		try (Socket s = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String line;
			// Stops at the Content-Length line or at the blank line ending the headers; in the
			// second case the empty line is returned and the assertion fails.
			while (!(line = in.readLine()).isEmpty() && !line.startsWith("Content-Length:")) {
			}
			return line;
		} finally {
			// Joining in finally waits until the client thread has ended, after the closed socket
			// broke its send, before the next request goes out.
			client.join();
		}
	}
}

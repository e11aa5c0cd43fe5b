/*
 * Stand-in for the real file-transfer server, for tests and local runs only. It does the
 * server's work for every request the client makes: multipart POST and PUT uploads (chunks,
 * on-fly slices and Content-Range included), HEAD with size and crc/md5 checksum, MKCOL, GET,
 * Basic authentication, a quota refused with EftHttpError, and the upload status body.
 *
 * It speaks HTTP/1.1 itself over a (SSL)ServerSocket instead of using the JDK's HttpServer,
 * because HttpServer rewrites response header names ("size" goes out as "Size") while the
 * client looks the HEAD answer up with the exact lowercase names "size" and "checksum".
 * Multipart bodies are parsed with commons-fileupload. PUT needs the parent folder to exist
 * (409 otherwise, the client sends MKCOL first); POST creates its target folders.
 */
package zalderex.stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.net.ssl.*;
import org.apache.commons.fileupload.*;
import org.apache.commons.fileupload.util.Streams;

public class FileTransferServer {
	/** One request as received; tests read these to check what arrived. */
	public static class Request {
		public final String method, path, query;
		public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		/** Multipart string parts, name to value. */
		public final Map<String, String> params = Collections.synchronizedMap(new LinkedHashMap<>());
		/** Multipart file parts, field name to the part's Content-Type. */
		public final Map<String, String> fileTypes = Collections.synchronizedMap(new LinkedHashMap<>());
		/** Files/folders stored by this request, relative to root with '/' separators. */
		public final List<String> files = Collections.synchronizedList(new ArrayList<>());
		/** The response status code. */
		public volatile int status = -1;

		Request(String method, String path, String query) {
			this.method = method;
			this.path = path;
			this.query = query;
		}

		/** First value of a request header, case-insensitive, or null. */
		public String header(String name) {
			List<String> v = headers.get(name);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		@Override
		public String toString() {
			return method + " " + path + (query != null ? "?" + query : "") + " -> " + status + " params=" + params + " files=" + files;
		}
	}

	private static class Response {
		final int code;
		final Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];
		File file;

		Response(int code) { this.code = code; }
	}

	/** An error answer, with the reason for the EftHttpError header when there is one. */
	private static class HttpError extends Exception {
		final int code;

		HttpError(int code, String eftError) {
			super(eftError);
			this.code = code;
		}
	}

	private record Part(String name, File data) {}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	private final int port;
	private final File root;
	private final String user, password;
	private final long quota;
	private final boolean https;
	private final Object lock = new Object();
	/** Chunks received per target file (folder + chunkbase), by chunkid. */
	private final Map<String, TreeMap<Integer, File>> chunks = new HashMap<>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private ServerSocket server;
	private ExecutorService pool;
	private File tmpDir;

	/** port 0 = a free port; user null = no authentication; quota <= 0 = none. */
	public FileTransferServer(int port, File root, String user, String password, long quota, boolean https) {
		this.port = port;
		this.root = root.getAbsoluteFile();
		this.user = user;
		this.password = password;
		this.quota = quota;
		this.https = https;
	}

	public synchronized void start() throws IOException {
		root.mkdirs();
		tmpDir = Files.createTempDirectory("ftserver").toFile();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		ServerSocket ss = server = https ? sslContext().getServerSocketFactory().createServerSocket(port, 50, lo) : new ServerSocket(port, 50, lo);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "FileTransferServer");
			t.setDaemon(true);
			return t;
		});
		pool.execute(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					sockets.add(s);
					pool.execute(() -> serve(s));
				}
			} catch (IOException | RejectedExecutionException e) {
				// stopped
			}
		});
	}

	public synchronized void stop() {
		close(server);
		sockets.forEach(FileTransferServer::close);
		if (pool != null) {
			pool.shutdownNow();
			try {
				// a closed ServerSocket only stops listening once its accept() has returned
				pool.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (tmpDir != null) deleteTree(tmpDir);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/** A self-signed certificate made by the JDK's keytool into a temporary PKCS12 store. */
	private SSLContext sslContext() throws IOException {
		File ks = new File(tmpDir, "server.p12");
		try {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
					"-validity", "365", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
					"-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(ks, "changeit".toCharArray()), "changeit".toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	// ---- HTTP/1.1 ----

	private void serve(Socket s) {
		try (s) {
			s.setSoTimeout(300000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			for (boolean close = false; !close;) {
				String line = readLine(in);
				while (line != null && line.isEmpty()) line = readLine(in);
				String[] rl = line == null ? new String[0] : line.split(" ");
				if (rl.length != 3) return;
				String target = rl[1].replaceFirst("^https?://[^/]*", "");
				int q = target.indexOf('?');
				Request r = new Request(rl[0].toUpperCase(), URLDecoder.decode(q < 0 ? target : target.substring(0, q), StandardCharsets.UTF_8),
						q < 0 ? null : target.substring(q + 1));
				for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
					int c = h.indexOf(':');
					if (c > 0) r.headers.computeIfAbsent(h.substring(0, c).trim(), k -> new ArrayList<>()).add(h.substring(c + 1).trim());
				}
				close = "close".equalsIgnoreCase(r.header("Connection")) || !"HTTP/1.1".equals(rl[2]);
				if ("100-continue".equalsIgnoreCase(r.header("Expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
				Body body = new Body(in, r);
				Response resp;
				try {
					resp = handle(r, body);
				} catch (HttpError e) {
					resp = new Response(e.code);
					if (e.getMessage() != null) resp.headers.put("EftHttpError", e.getMessage());
					if (e.code == 401) resp.headers.put("WWW-Authenticate", "Basic realm=\"files\"");
				} catch (Exception e) {
					// also a body broken off by the client; then nothing was stored and no answer gets through
					System.err.println("FileTransferServer: " + r.method + " " + r.path + ": " + e);
					resp = new Response(e instanceof FileUploadException ? 400 : 500);
					close = true;
				}
				try {
					body.transferTo(OutputStream.nullOutputStream());
				} catch (IOException e) {
					close = true;
				}
				r.status = resp.code;
				requests.add(r);
				System.err.println("FileTransferServer: " + r);
				write(out, r, resp, close);
			}
		} catch (IOException | RuntimeException e) {
			// connection closed or unreadable request
		} finally {
			sockets.remove(s);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') b.write(c);
		if (c == -1 && b.size() == 0) return null;
		String s = b.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** The request body (Content-Length or chunked); a body cut short throws EOFException. */
	private static class Body extends InputStream {
		private final InputStream in;
		private final boolean chunked;
		private long left;
		private boolean done, first = true;

		Body(InputStream in, Request r) {
			this.in = in;
			chunked = "chunked".equalsIgnoreCase(r.header("Transfer-Encoding"));
			String cl = r.header("Content-Length");
			left = chunked || cl == null ? 0 : Long.parseLong(cl.trim());
			done = !chunked && left == 0;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (done) return -1;
			if (chunked && left == 0) {
				String size = first ? readLine(in) : readLine(in) != null ? readLine(in) : null;
				first = false;
				if (size == null) throw new EOFException("connection closed before the body ended");
				if ((left = Long.parseLong(size.replaceFirst(";.*", "").trim(), 16)) == 0) {
					for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
						// skip the trailer
					}
					done = true;
					return -1;
				}
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0) throw new EOFException("connection closed before the body ended");
			left -= n;
			done = !chunked && left == 0;
			return n;
		}
	}

	private static void write(OutputStream out, Request r, Response resp, boolean close) throws IOException {
		boolean head = r.method.equals("HEAD");
		if (!head) resp.headers.put("Content-Length", String.valueOf(resp.file != null ? resp.file.length() : resp.body.length));
		if (close) resp.headers.put("Connection", "close");
		String reason = Map.of(200, "OK", 201, "Created", 400, "Bad Request", 401, "Unauthorized", 403, "Forbidden", 404, "Not Found",
				405, "Method Not Allowed", 409, "Conflict", 500, "Internal Server Error").getOrDefault(resp.code, "Status");
		StringBuilder sb = new StringBuilder("HTTP/1.1 " + resp.code + " " + reason + "\r\n");
		resp.headers.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
		out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!head && resp.file != null) Files.copy(resp.file.toPath(), out);
		else if (!head) out.write(resp.body);
		out.flush();
	}

	// ---- the file-transfer work ----

	private Response handle(Request r, Body body) throws Exception {
		String auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (user != null && !("Basic " + auth).equals(String.valueOf(r.header("Authorization")).trim())) throw new HttpError(401, null);
		File f = resolve(root, r.path);
		switch (r.method) {
			case "HEAD":
				String fn = r.header("filename"), rel = r.header("relativefilename");
				if (fn != null) f = resolve(f, rel != null ? rel : fn);
				if (!f.exists()) return new Response(404);
				Response resp = new Response(200);
				if (f.isFile()) {
					resp.headers.put("size", String.valueOf(f.length()));
					resp.headers.put("Content-Length", String.valueOf(f.length()));
					String c = r.header("checksum");
					if ("crc".equalsIgnoreCase(c)) resp.headers.put("checksum", crc32(f));
					else if ("md5".equalsIgnoreCase(c)) resp.headers.put("checksum", md5(f));
				}
				return resp;
			case "GET":
				if (!f.isFile()) return new Response(404);
				resp = new Response(200);
				resp.headers.put("Content-Type", "application/octet-stream");
				resp.file = f;
				return resp;
			case "MKCOL":
				if (f.exists()) return new Response(405);
				checkQuota(1); // a used-up quota refuses new folders too
				if (!f.mkdirs()) return new Response(409);
				r.files.add(relative(f));
				return new Response(201);
			case "PUT":
				if (f.isDirectory()) return new Response(405);
				if (!f.getParentFile().isDirectory()) return new Response(409);
				File tmp = receive(body);
				try {
					synchronized (lock) {
						long[] range = range(r);
						if (range == null) replace(r, f, tmp);
						else writeAt(r, f, tmp, range[0]);
						return status(range != null && range[1] + 1 < range[2] || matches(r, f));
					}
				} finally {
					tmp.delete();
				}
			case "POST":
				return post(r, body, f);
			default:
				return new Response(405);
		}
	}

	private Response post(Request r, Body body, File folder) throws Exception {
		String ct = r.header("Content-Type");
		if (ct == null || !ct.toLowerCase().startsWith("multipart/")) return new Response(400);
		List<Part> parts = new ArrayList<>();
		try {
			FileItemIterator it = new FileUpload().getItemIterator(new RequestContext() {
				public String getCharacterEncoding() { return "UTF-8"; }
				public String getContentType() { return ct; }
				public int getContentLength() { return -1; }
				public InputStream getInputStream() { return body; }
			});
			while (it.hasNext()) {
				FileItemStream item = it.next();
				try (InputStream in = item.openStream()) {
					Matcher cs = Pattern.compile("(?i)charset=\"?([^;\"\\s]+)").matcher(String.valueOf(item.getContentType()));
					if (item.isFormField()) r.params.put(item.getFieldName(), Streams.asString(in, cs.find() ? cs.group(1) : "UTF-8"));
					else if (item.getName() == null || item.getName().isEmpty()) in.transferTo(OutputStream.nullOutputStream());
					else {
						r.fileTypes.put(item.getFieldName(), String.valueOf(item.getContentType()));
						parts.add(new Part(item.getName(), receive(in)));
					}
				}
			}
			synchronized (lock) {
				return store(r, folder, parts);
			}
		} finally {
			parts.forEach(p -> p.data().delete());
		}
	}

	/** Stores the file parts of a complete multipart POST (see the class comment for the modes). */
	private Response store(Request r, File folder, List<Part> parts) throws HttpError, IOException {
		Map<String, String> p = r.params;
		String rel = p.get("relativefilename"), empty = p.get("emptydirectory"), base = p.get("chunkbase");
		if (empty != null && !empty.matches("(?i)true|false") && parts.stream().allMatch(x -> x.data().length() == 0)) {
			File d = resolve(folder, empty);
			d.mkdirs();
			r.files.add(relative(d));
			return status(true);
		}
		if (parts.isEmpty()) return new Response(400);
		boolean ok = true;
		for (Part part : parts) {
			String name = part.name().replaceFirst(".*[/\\\\]", "");
			File target = resolve(folder, rel != null && parts.size() == 1 ? rel : name), dir = target.getParentFile();
			long[] range = range(r);
			String id = p.get("chunkid"), amount = p.get("chunkamount"), offset = p.get("chunkonflyoffset"), size = p.get("chunkbasesize");
			if (range != null) {
				// resume or onflyrange slice
				writeAt(r, target, part.data(), range[0]);
				ok &= range[1] + 1 < range[2] || matches(r, target);
			} else if (p.get("chunkonfly") != null && base != null && offset != null) {
				// on-fly slice: written into chunkbase at its offset
				File t = resolve(dir, base);
				long off = Long.parseLong(offset.trim());
				writeAt(r, t, part.data(), off);
				boolean last = id != null && id.equals(amount) || size != null && off + part.data().length() >= Long.parseLong(size.trim());
				ok &= !last || matches(r, t);
			} else if (id != null && amount != null && base != null) {
				// file chunk: kept under its own name, joined into chunkbase once all have arrived
				File c = resolve(dir, name), t = resolve(dir, base);
				replace(r, c, part.data());
				boolean chunkOk = matches(r, c);
				int n = Integer.parseInt(amount.trim());
				TreeMap<Integer, File> got = chunks.computeIfAbsent(t.getPath(), k -> new TreeMap<>());
				got.put(Integer.parseInt(id.trim()), c);
				if (got.size() == n && got.firstKey() == 1 && got.lastKey() == n) {
					chunks.remove(t.getPath());
					File tmp = File.createTempFile("joined", ".part", tmpDir);
					try (OutputStream out = new FileOutputStream(tmp)) {
						for (File f : got.values()) Files.copy(f.toPath(), out);
					}
					got.values().forEach(File::delete);
					Files.move(tmp.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
					r.files.add(relative(t));
					chunkOk = chunkOk || matches(r, t);
				}
				ok &= chunkOk;
			} else {
				replace(r, target, part.data());
				ok &= matches(r, target);
			}
		}
		return status(ok);
	}

	/** Replaces target by the received data (a move, so no half file is ever visible). */
	private void replace(Request r, File target, File data) throws HttpError, IOException {
		checkQuota(data.length() - (target.isFile() ? target.length() : 0));
		target.getParentFile().mkdirs();
		Files.move(data.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		r.files.add(relative(target));
	}

	/** Writes the received data into target at offset, keeping the rest of the file. */
	private void writeAt(Request r, File target, File data, long offset) throws HttpError, IOException {
		long old = target.isFile() ? target.length() : 0;
		checkQuota(Math.max(old, offset + data.length()) - old);
		target.getParentFile().mkdirs();
		try (FileChannel out = FileChannel.open(target.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE);
				FileChannel in = FileChannel.open(data.toPath())) {
			out.position(offset);
			for (long n = 0; n < in.size();) n += in.transferTo(n, in.size() - n, out);
		}
		r.files.add(relative(target));
	}

	private void checkQuota(long delta) throws HttpError, IOException {
		if (quota <= 0 || delta <= 0) return;
		try (var s = Files.walk(root.toPath())) {
			if (s.filter(Files::isRegularFile).mapToLong(x -> x.toFile().length()).sum() + delta > quota) throw new HttpError(403, "Max+Quota+Reached");
		}
	}

	/** Reads a stream completely into a temp file; a broken stream leaves nothing behind. */
	private File receive(InputStream in) throws IOException {
		File tmp = File.createTempFile("upload", ".part", tmpDir);
		try {
			Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return tmp;
		} catch (IOException | RuntimeException e) {
			tmp.delete();
			throw e;
		}
	}

	/** "bytes START-END/TOTAL" as {start, end, total}, or null when absent. */
	private static long[] range(Request r) throws HttpError {
		String h = r.header("Content-Range");
		if (h == null) return null;
		Matcher m = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)").matcher(h.trim());
		if (!m.matches()) throw new HttpError(400, null);
		return new long[] { Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), Long.parseLong(m.group(3)) };
	}

	/** False when the request's checksum header (CRC32 decimal or MD5 hex) differs from f's. */
	private static boolean matches(Request r, File f) throws IOException {
		String c = r.header("checksum");
		if (c == null || c.isBlank()) return true;
		c = c.trim();
		if (c.matches("[0-9a-fA-F]{32}")) return c.equalsIgnoreCase(md5(f));
		return c.matches("\\d+") && c.replaceFirst("^0+(?=.)", "").equals(crc32(f));
	}

	/** The upload status body: 0x01 = success, 0x00 0x00 = checksum failed. */
	private static Response status(boolean ok) {
		Response resp = new Response(200);
		resp.headers.put("Content-Type", "application/octet-stream");
		resp.body = ok ? new byte[] { 1 } : new byte[] { 0, 0 };
		return resp;
	}

	static String crc32(File f) throws IOException {
		try (CheckedInputStream in = new CheckedInputStream(new FileInputStream(f), new CRC32())) {
			in.transferTo(OutputStream.nullOutputStream());
			return String.valueOf(in.getChecksum().getValue());
		}
	}

	static String md5(File f) throws IOException {
		try (DigestInputStream in = new DigestInputStream(new FileInputStream(f), MessageDigest.getInstance("MD5"))) {
			in.transferTo(OutputStream.nullOutputStream());
			return String.format("%032x", new BigInteger(1, in.getMessageDigest().digest()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** base + a relative path with '/' or '\' separators; ".." is refused. */
	private static File resolve(File base, String rel) throws HttpError {
		File f = base;
		for (String s : rel.split("[/\\\\]+")) {
			if (s.equals("..")) throw new HttpError(403, "Access+Denied");
			if (!s.isEmpty() && !s.equals(".")) f = new File(f, s);
		}
		return f;
	}

	private String relative(File f) {
		return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}

	private static void deleteTree(File f) {
		File[] l = f.listFiles();
		if (l != null) for (File c : l) deleteTree(c);
		f.delete();
	}

	/** port rootFolder [user password] [quotaBytes] [--https] */
	public static void main(String[] args) throws Exception {
		List<String> a = new ArrayList<>(Arrays.asList(args));
		boolean https = a.remove("--https");
		if (a.size() < 2 || a.size() > 5) {
			System.err.println("usage: FileTransferServer port rootFolder [user password] [quotaBytes] [--https]");
			System.exit(2);
		}
		String u = a.size() >= 4 ? a.get(2) : null, pw = a.size() >= 4 ? a.get(3) : null;
		long quota = a.size() == 3 || a.size() == 5 ? Long.parseLong(a.get(a.size() - 1)) : 0;
		FileTransferServer s = new FileTransferServer(Integer.parseInt(a.get(0)), new File(a.get(1)), u, pw, quota, https);
		s.start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("listening on " + (https ? "https" : "http") + "://127.0.0.1:" + s.getPort() + "/");
		System.out.flush();
		new CountDownLatch(1).await();
	}
}

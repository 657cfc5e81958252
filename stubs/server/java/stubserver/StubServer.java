package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Stand-in for the app's own backend server, which can't be had: a small HTTP server on 127.0.0.1
 * (JDK HttpServer) that keeps its state in memory, seeded from stubs/server/data. The app reaches
 * it through Config.REQUEST_URL ("http://127.0.0.1:PORT/interface/"); each area of the app adds
 * its endpoints in an Api class of its own, registered in the constructor below. Files it serves
 * (book texts, pictures, the APK) live under /files/.
 *
 * Start: mvn -q test-compile exec:java@server -Dexec.args="PORT" (0 = a free port).
 */
public class StubServer {

	/** One endpoint: returns a String (sent as JSON/text), a byte[] (sent as is) or a Map/List (JSON). */
	public interface Api {
		Object handle(Req req) throws Exception;
	}

	/** A request: query and form parameters (url-encoded or multipart) and uploaded files. */
	public static class Req {
		public String method;
		public String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		public String param(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}

		public int intParam(String key, int def) {
			try {
				return Integer.parseInt(param(key).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	private final HttpServer http;
	private final Map<String, Api> routes = new ConcurrentHashMap<String, Api>();
	/** Files served under /files/, by path. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public final File dataDir;
	public final Accounts accounts;
	/** The books (books/books.tsv), which the shelf, bookstore and feed parts share. */
	public final List<Map<String, String>> books;
	public final ConfigApi config;
	public FeedApi feed;
	public AdApi ads;
	public SettingsApi settings;
	public StartApi start;
	public ShelfApi shelf;

	public StubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newFixedThreadPool(4));
		accounts = new Accounts(this);
		books = Tsv.read(data("books/books.tsv"));
		config = new ConfigApi(this);
		// each area's endpoints register here, one line each
		new BrowserApi(this);
		new AccountApi(this);
		new ChatApi(this);
		feed = new FeedApi(this);
		ads = new AdApi(this);
		settings = new SettingsApi(this);
		start = new StartApi(this);
		shelf = new ShelfApi(this);
		new BookstoreApi(this);
		new ReaderApi(this);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The base the app uses as Config.REQUEST_URL. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/interface/";
	}

	/** The address of a file served under /files/. */
	public String fileUrl(String path) {
		return "http://127.0.0.1:" + port() + "/files/" + path;
	}

	/** Registers an endpoint under /interface/, e.g. "getpersoninfo.php" or "db2/writepaper.php". */
	public void route(String path, Api api) {
		routes.put(path, api);
	}

	public File data(String name) {
		return new File(dataDir, name);
	}

	/** Serves the seed file data/path at fileUrl(path), which it returns. */
	public String serve(String path) throws IOException {
		files.put(path, Files.readAllBytes(data(path).toPath()));
		return fileUrl(path);
	}

	/** The book's row, or null. */
	public Map<String, String> book(String id) {
		for (Map<String, String> b : books) {
			if (b.get("id").equals(id)) {
				return b;
			}
		}
		return null;
	}

	public void stop() {
		http.stop(0);
		((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
	}

	private void serve(HttpExchange ex) throws IOException {
		byte[] body;
		int status = 200;
		String type = "application/json; charset=utf-8";
		try {
			String path = ex.getRequestURI().getPath();
			Req req = new Req();
			req.method = ex.getRequestMethod();
			parseQuery(ex.getRequestURI().getRawQuery(), req.params);
			byte[] in = readAll(ex.getRequestBody());
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			if (ctype != null && ctype.startsWith("multipart/form-data")) {
				parseMultipart(in, ctype.substring(ctype.indexOf("boundary=") + 9), req);
			} else if (in.length > 0) {
				parseQuery(new String(in, StandardCharsets.UTF_8), req.params);
			}
			Object out = null;
			if (path.startsWith("/files/")) {
				out = files.get(path.substring(7));
				type = path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
			} else if (path.startsWith("/interface/")) {
				req.path = path.substring(11);
				Api api = routes.get(req.path);
				out = api == null ? null : api.handle(req);
			}
			if (out == null) {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			} else if (out instanceof byte[]) {
				body = (byte[]) out;
			} else {
				body = (out instanceof String ? (String) out : String.valueOf(JSONObject.wrap(out))).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	private static void parseQuery(String query, Map<String, String> into) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** multipart/form-data: text parts become params, parts with a filename become files. */
	private static void parseMultipart(byte[] in, String boundary, Req req) {
		String all = new String(in, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = part.substring(0, head);
			String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
			String name = between(headers, "name=\"", "\"");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=\"")) {
				req.files.put(name, bytes);
			} else if (name != null) {
				req.params.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static String between(String s, String from, String to) {
		int a = s.indexOf(from);
		if (a < 0) {
			return null;
		}
		a += from.length();
		return s.substring(a, s.indexOf(to, a));
	}

	/** A reply {"errCode":code} with the given extra fields. */
	public static Map<String, Object> reply(int errCode, Object... keyValues) {
		Map<String, Object> m = row("errCode", errCode);
		m.putAll(row(keyValues));
		return m;
	}

	/** A JSON object of the given keys and values. */
	public static Map<String, Object> row(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	/** Page n (from 1) of the list, size to a page; null past its end (an empty list has an empty page 1). */
	static <T> List<T> page(List<T> all, int n, int size) {
		int from = (n - 1) * size;
		return n < 1 || n > 1 && from >= all.size() ? null : all.subList(from, Math.min(from + size, all.size()));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer s = new StubServer(port, new File(args.length > 1 ? args[1] : "stubs/server/data"));
		System.out.println("stand-in server at " + s.baseUrl());
	}
}

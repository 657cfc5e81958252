package stubserver;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (StubServer).
 * The shelf's books, seeded from data/books/books.tsv and each book's text books/<id>.txt, whose
 * sections start at lines "第N章 …"; only the first `published` sections are out (all when empty;
 * publish() brings more; a book without text can't be downloaded). A book in parts serves each published section as a part file (GBK, as the reader opens
 * texts); a chapter book ("sq" id) serves them as chapters, 10 to a page of the chapter list, their
 * text XML-escaped. Also: update checks, online reading by pages, reading history per account, and
 * the app's error and empty-chapter reports.
 */
public class ShelfApi {

	static final int PAGE = 10;
	/** Characters per page of online reading. */
	static final int ONLINE_PAGE = 200;
	static final Charset GBK = Charset.forName("GBK");

	private static class Book {
		Map<String, String> row;
		final List<String> titles = new ArrayList<String>();
		final List<String> texts = new ArrayList<String>();
		int published;
	}

	private final StubServer server;
	private final Map<String, Book> books = new LinkedHashMap<String, Book>();
	/** account → bookid → when it was last read, oldest first. */
	private final Map<String, LinkedHashMap<String, String>> history = new HashMap<String, LinkedHashMap<String, String>>();
	/** What db2/submit_error.php and db2/empty_book.php received. */
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

	ShelfApi(StubServer server) throws java.io.IOException {
		this.server = server;
		for (Map<String, String> row : server.books) {
			Book b = new Book();
			b.row = row;
			File f = server.data("books/" + row.get("id") + ".txt");
			String text = f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
			for (String section : text.trim().split("\n(?=第\\d+章)")) {
				if (!section.isEmpty()) {
					b.titles.add(section.substring(0, section.indexOf('\n') < 0 ? section.length() : section.indexOf('\n')).trim());
					b.texts.add(section);
				}
			}
			if (!row.get("cover").isEmpty()) {
				server.serve("books/" + row.get("cover"));
			}
			books.put(row.get("id"), b);
			publish(row.get("id"), row.get("published").isEmpty() ? b.texts.size() : Integer.parseInt(row.get("published")));
		}
		server.route("book_download.php", req -> download(req.param("bookid")));
		server.route("book_update.php", req -> update(req.param("bookid"), req.intParam("txtnum", 0)));
		server.route("book_update_check_new.php", req -> updateCheck(req.param("jsondata")));
		server.route("get_chapters.php", req -> chapters(req.param("bookid"), req.intParam("page", 1)));
		server.route("get_chapter_info.php", req -> chapterInfo(req.param("bookid"), req.intParam("chapterid", 0)));
		server.route("get_pro_chapter_info.php", req -> progressInfo(req.param("bookid"), req.param("progress")));
		server.route("chapter_content.php", req -> content(req.param("bookid"), req.intParam("chapterid", 0)));
		server.route("online_read.php", req -> {
			Book b = book(req.param("bookid"));
			return page(b == null ? "" : String.join("\n", b.texts.subList(0, b.published)), req.intParam("page", 1));
		});
		server.route("share_online_read.php", req -> {
			String url = req.param("url");
			byte[] bytes = url.startsWith(server.fileUrl("")) ? server.files.get(url.substring(server.fileUrl("").length())) : null;
			return page(bytes == null ? "" : new String(bytes, GBK), req.intParam("page", 1));
		});
		server.route("save_read_history.php", req -> saveHistory(req.param("account"), req.param("bookid")));
		server.route("get_read_history.php", req -> history(req.param("account")));
		server.route("db2/submit_error.php", req -> report(req.params));
		server.route("db2/empty_book.php", req -> report(req.params));
	}

	/** Brings out the book's first n sections (the book grows: its update shows in the app). */
	public synchronized void publish(String id, int n) {
		Book b = books.get(id);
		b.published = Math.min(n, b.texts.size());
		if (!id.startsWith("sq")) {
			for (int i = 1; i <= b.published; i++) {
				server.files.put(partPath(id, i), b.texts.get(i - 1).getBytes(GBK));
			}
		}
	}

	private synchronized Book book(String id) {
		return books.get(id);
	}

	private static String partPath(String id, int n) {
		return "books/" + id + "_" + n + ".txt";
	}

	private synchronized Object download(String id) {
		Book b = books.get(id);
		if (b == null || b.published == 0) {
			return StubServer.reply(b == null ? 1 : 2);
		}
		return StubServer.reply(0, "bookid", id, "name", b.row.get("name"), "author", b.row.get("author"),
				"cover_url", b.row.get("cover").isEmpty() ? "" : server.fileUrl("books/" + b.row.get("cover")),
				"last_chapter", b.published > 0 ? b.titles.get(b.published - 1) : "", "txtnum", b.published,
				"data", parts(b, id.startsWith("sq") ? b.published : 0));
	}

	/** The published parts after the first `from`. */
	private List<Map<String, Object>> parts(Book b, int from) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (int i = from + 1; i <= b.published; i++) {
			out.add(StubServer.row("txt_order", "" + i, "url", server.fileUrl(partPath(b.row.get("id"), i))));
		}
		return out;
	}

	private synchronized Object update(String id, int txtnum) {
		Book b = books.get(id);
		if (b == null || id.startsWith("sq")) {
			return StubServer.reply(1);
		}
		List<Map<String, Object>> out = parts(b, txtnum);
		return out.isEmpty() ? StubServer.reply(5) : StubServer.reply(0, "data", out);
	}

	/** Chapter books report their chapter count; books in parts only when they have more parts. */
	private synchronized Object updateCheck(String jsondata) throws Exception {
		JSONArray data = new JSONObject(jsondata).getJSONArray("data");
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < data.length(); i++) {
			String id = data.getJSONObject(i).getString("bookid");
			Book b = books.get(id);
			if (b != null && b.published > 0 && (id.startsWith("sq") || b.published > data.getJSONObject(i).getInt("txtnum"))) {
				out.add(StubServer.row("bookid", id, "last_chapter", b.titles.get(b.published - 1), "chapter_num", b.published));
			}
		}
		return StubServer.reply(0, "data", out);
	}

	private Map<String, Object> chapter(Book b, int n) {
		String id = b.row.get("id");
		return StubServer.row("BookChapter", b.titles.get(n - 1),
				"ContentURL", server.baseUrl() + "chapter_content.php?bookid=" + id + "&chapterid=" + n,
				"ChapterId", "" + n, "NextChapterId", n < b.published ? "" + (n + 1) : "0", "PreChapterId", "" + (n - 1),
				"Percent", String.format(java.util.Locale.ROOT, "%.1f", (n - 1) * 100.0 / b.published));
	}

	private synchronized Object chapters(String id, int page) {
		Book b = books.get(id);
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (int n = 1; b != null && n <= b.published; n++) {
			all.add(chapter(b, n));
		}
		List<Map<String, Object>> out = StubServer.page(all, page, PAGE);
		return out == null || out.isEmpty() ? StubServer.reply(2)
				: StubServer.reply(0, "allTotal", (all.size() + PAGE - 1) / PAGE, "data", out);
	}

	private synchronized Object chapterInfo(String id, int n) {
		Book b = books.get(id);
		return b == null || n < 1 || n > b.published ? StubServer.reply(2) : StubServer.reply(0, "data", chapter(b, n));
	}

	/** The chapter that holds the given percent of the book. */
	private synchronized Object progressInfo(String id, String progress) {
		Book b = books.get(id);
		if (b == null || b.published == 0) {
			return StubServer.reply(2);
		}
		int n = (int) Math.floor(Double.parseDouble(progress) * b.published / 100) + 1;
		return StubServer.reply(0, "data", chapter(b, Math.max(1, Math.min(n, b.published))));
	}

	private synchronized Object content(String id, int n) {
		Book b = books.get(id);
		if (b == null || n < 1 || n > b.published) {
			return null;
		}
		return b.texts.get(n - 1).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** One page of a text for online reading, "/type_no" past its end. */
	private static String page(String text, int page) {
		int from = (page - 1) * ONLINE_PAGE;
		if (page < 1 || from >= text.length()) {
			return "/type_no";
		}
		return "/online_read" + text.substring(from, Math.min(from + ONLINE_PAGE, text.length()));
	}

	private synchronized Object saveHistory(String account, String id) {
		if (!books.containsKey(id)) {
			return StubServer.reply(1);
		}
		LinkedHashMap<String, String> read = history.computeIfAbsent(account, k -> new LinkedHashMap<String, String>());
		read.remove(id);
		read.put(id, StubServer.now());
		return StubServer.reply(0);
	}

	private synchronized Object history(String account) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, String> e : history.getOrDefault(account, new LinkedHashMap<String, String>()).entrySet()) {
			Book b = books.get(e.getKey());
			out.add(0, StubServer.row("bookid", e.getKey(), "name", b.row.get("name"), "author", b.row.get("author"), "time", e.getValue()));
		}
		return StubServer.reply(0, "data", out);
	}

	private Object report(Map<String, String> params) {
		synchronized (reports) {
			reports.add(new LinkedHashMap<String, String>(params));
		}
		return StubServer.reply(0);
	}
}

package stubserver;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the backend stand-in (StubServer).
 * The bookstore: categories (the books' category column), books of a category newest first or by
 * downloads in pages of 20, the recommend list with its banners, new books, the two ranks, search by
 * keywords (each in the name or the author), a book's detail with related books (same category),
 * find-book requests (a request shows as found once a book of that name is in the store), and the
 * books readers share: adding one charges its points to the account, once per account and book.
 * Books from data/books/books.tsv (the shelf's seed); the rest from data/bookstore/.
 */
public class BookstoreApi {

	static final int PAGE = 20;

	private final StubServer server;
	private final List<Map<String, String>> books;
	private final List<Map<String, String>> recommend;
	private final List<Map<String, String>> shared;
	/** Find-book requests, newest first. */
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	/** "account id" of each shared book an account has paid for. */
	private final Set<String> bought = new HashSet<String>();

	BookstoreApi(StubServer server) throws java.io.IOException {
		this.server = server;
		books = server.books;
		recommend = Tsv.read(server.data("bookstore/recommend.tsv"));
		recommend.sort(Comparator.comparingInt((Map<String, String> r) -> -Integer.parseInt(r.get("votes"))));
		for (Map<String, String> r : recommend) {
			if (!r.get("banner").isEmpty()) {
				server.serve("bookstore/" + r.get("banner"));
			}
		}
		shared = Tsv.read(server.data("bookstore/shared.tsv"));
		shared.sort(Comparator.comparing((Map<String, String> r) -> r.get("time")).reversed());
		for (Map<String, String> r : shared) {
			// texts are served as GBK, as the reader opens downloaded texts
			String text = new String(Files.readAllBytes(server.data("bookstore/" + r.get("file")).toPath()), StandardCharsets.UTF_8);
			server.files.put("share/" + r.get("file"), text.getBytes(Charset.forName("GBK")));
		}
		for (Map<String, String> r : Tsv.read(server.data("bookstore/findbook.tsv"))) {
			requests.add(0, r);
		}
		server.route("categories.php", req -> categories());
		server.route("category_books.php", req -> categoryBooks(req.param("category"), req.intParam("order", 0), req.intParam("page", 1)));
		server.route("recommend.php", req -> recommend());
		server.route("new_books.php", req -> StubServer.reply(0, "data", top(books, "added", PAGE)));
		server.route("rank.php", req -> StubServer.reply(0, "data", req.intParam("type", 0) == 1
				? recommended(PAGE) : top(books, "downloads", PAGE)));
		server.route("search_book.php", req -> search(req.param("key")));
		server.route("book_detail.php", req -> detail(req.param("bookid"), req.param("bookname")));
		server.route("findbook_list.php", req -> findBookList());
		server.route("findbook.php", req -> findBook(req.param("account"), req.param("bookname"), req.param("author"), req.param("content")));
		server.route("share_list.php", req -> shareList());
		server.route("share_add_book.php", req -> shareAdd(req.param("account"), req.param("id")));
	}

	private Map<String, Object> json(Map<String, String> b) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "id", "name", "author", "finish", "brief", "last_chapter" }) {
			m.put(k, b.get(k));
		}
		m.put("cover_url", b.get("cover").isEmpty() ? "" : server.fileUrl("books/" + b.get("cover")));
		return m;
	}

	/** The rows sorted by a column, highest first ("added" dates compare as text), at most n. */
	private List<Map<String, Object>> top(List<Map<String, String>> rows, String col, int n) {
		List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(rows);
		Comparator<Map<String, String>> c = "downloads".equals(col)
				? Comparator.comparingLong(b -> Long.parseLong(b.get(col))) : Comparator.comparing(b -> b.get(col));
		sorted.sort(c.reversed());
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, String> b : sorted.subList(0, Math.min(n, sorted.size()))) {
			out.add(json(b));
		}
		return out;
	}

	private List<Map<String, Object>> recommended(int n) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, String> r : recommend) {
			if (out.size() < n && server.book(r.get("bookid")) != null) {
				out.add(json(server.book(r.get("bookid"))));
			}
		}
		return out;
	}

	private Object categories() {
		Map<String, List<String>> byCat = new LinkedHashMap<String, List<String>>();
		for (Map<String, String> b : books) {
			byCat.computeIfAbsent(b.get("category"), k -> new ArrayList<String>()).add(b.get("name"));
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, List<String>> e : byCat.entrySet()) {
			List<String> names = e.getValue();
			out.add(StubServer.row("id", e.getKey(), "name", e.getKey(), "count", names.size(),
					"books", String.join("、", names.subList(0, Math.min(3, names.size())))));
		}
		return StubServer.reply(0, "data", out);
	}

	/** order 0 newest first, 1 by downloads; page from 1; a page past the end is errCode 2. */
	private Object categoryBooks(String category, int order, int page) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> b : books) {
			if (b.get("category").equals(category)) {
				rows.add(b);
			}
		}
		List<Map<String, Object>> out = StubServer.page(top(rows, order == 1 ? "downloads" : "added", rows.size()), page, PAGE);
		return out == null ? StubServer.reply(2, "errMsg", "没有更多了") : StubServer.reply(0, "data", out);
	}

	private Object recommend() {
		List<Map<String, Object>> banner = new ArrayList<Map<String, Object>>();
		for (Map<String, String> r : recommend) {
			if (!r.get("banner").isEmpty()) {
				banner.add(StubServer.row("bookid", r.get("bookid"), "imgurl", server.fileUrl("bookstore/" + r.get("banner"))));
			}
		}
		return StubServer.reply(0, "banner", banner, "data", recommended(10));
	}

	private Object search(String key) {
		String[] words = key.trim().split("\\s+");
		if (key.trim().isEmpty()) {
			return StubServer.reply(1, "errMsg", "no keyword");
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, String> b : books) {
			boolean all = true;
			for (String w : words) {
				all &= b.get("name").contains(w) || b.get("author").contains(w);
			}
			if (all) {
				out.add(json(b));
			}
		}
		return StubServer.reply(0, "data", out);
	}

	/** By id, else by name; related: other books of its category, most downloaded first, at most 4. */
	private Object detail(String id, String name) {
		Map<String, String> b = server.book(id);
		for (int i = 0; b == null && i < books.size(); i++) {
			if (books.get(i).get("name").equals(name)) {
				b = books.get(i);
			}
		}
		if (b == null) {
			return StubServer.reply(1, "errMsg", "no such book");
		}
		List<Map<String, String>> same = new ArrayList<Map<String, String>>();
		for (Map<String, String> o : books) {
			if (o != b && o.get("category").equals(b.get("category"))) {
				same.add(o);
			}
		}
		Map<String, Object> data = json(b);
		data.put("category_name", b.get("category"));
		return StubServer.reply(0, "data", data, "relate", top(same, "downloads", 4));
	}

	private String nickname(String account) {
		Map<String, String> p = server.accounts.get(account);
		return p == null ? "游客" : p.get("nickname");
	}

	private synchronized Object findBookList() {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, String> r : requests) {
			boolean found = false;
			for (Map<String, String> b : books) {
				found |= b.get("name").equals(r.get("bookname"));
			}
			out.add(StubServer.row("bookname", r.get("bookname"), "author", r.get("author"), "content", r.get("content"),
					"nickname", nickname(r.get("account")), "time", r.get("time"), "state", found ? 1 : 0));
		}
		return StubServer.reply(0, "data", out);
	}

	private synchronized Object findBook(String account, String bookname, String author, String content) {
		if (bookname.trim().isEmpty()) {
			return StubServer.reply(1, "errMsg", "no book name");
		}
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("account", account);
		r.put("bookname", bookname.trim());
		r.put("author", author);
		r.put("content", content);
		r.put("time", StubServer.now());
		requests.add(0, r);
		return StubServer.reply(0);
	}

	private synchronized Object shareList() {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, String> r : shared) {
			Map<String, Object> m = StubServer.row("id", r.get("id"), "name", r.get("name"), "author", r.get("author"),
					"brief", r.get("brief"), "coin", r.get("coin"), "num", r.get("num"), "time", r.get("time"),
					"url", server.fileUrl("share/" + r.get("file")));
			m.putAll(server.accounts.user(r.get("account")));
			out.add(m);
		}
		return StubServer.reply(0, "data", out);
	}

	/** Charges the shared book's points to the account (not again once paid): errCode 1 unknown account or book, 3 too few points. */
	private synchronized Object shareAdd(String account, String id) {
		Map<String, String> s = null;
		for (Map<String, String> r : shared) {
			s = r.get("id").equals(id) ? r : s;
		}
		if (server.accounts.get(account) == null || s == null) {
			return StubServer.reply(1, "errMsg", "no such account or book");
		}
		boolean paid = bought.contains(account + " " + id);
		int left = server.accounts.addPoints(account, paid ? 0 : -Integer.parseInt(s.get("coin")));
		if (left < 0) {
			return StubServer.reply(3, "errMsg", "积分不足");
		}
		bought.add(account + " " + id);
		s.put("num", String.valueOf(Integer.parseInt(s.get("num")) + 1));
		return StubServer.reply(0, "errMsg", String.valueOf(left));
	}
}

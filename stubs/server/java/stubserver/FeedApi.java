package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the backend stand-in (StubServer).
 * The feed ("新鲜事"): posts with likes, replies and pictures, paged "up" (newer than an id) and
 * "down" (older than an id), for everyone or one person; only an author deletes a post or reply;
 * a like or comment by someone else on a post leaves a circle message for its author. Also book
 * comments (with "share" they are posted to the feed too) and submitted texts. Seeded from
 * data/feed/posts.tsv and replies.tsv.
 */
public class FeedApi {

	static final int PAGE = 20;

	static class Post {
		int id;
		String account, date, content, from, img = "";
		int width, height;
		final List<String> likers = new ArrayList<String>();
		final List<Map<String, String>> replies = new ArrayList<Map<String, String>>();
	}

	private final StubServer server;
	/** Newest first. */
	private final TreeMap<Integer, Post> posts = new TreeMap<Integer, Post>(Collections.reverseOrder());
	private final List<Map<String, Object>> msgs = new ArrayList<Map<String, Object>>();
	private final Map<String, List<Map<String, Object>>> bookComments = new HashMap<String, List<Map<String, Object>>>();
	/** Submitted texts (db2/writepaper.php): account, content. */
	public final List<Map<String, String>> papers = new ArrayList<Map<String, String>>();
	private int lastId;

	FeedApi(StubServer server) throws java.io.IOException {
		this.server = server;
		for (Map<String, String> row : Tsv.read(server.data("feed/posts.tsv"))) {
			Post p = addPost(row.get("account"), row.get("content"), row.get("from"), "", 0, 0);
			p.date = row.get("date");
			if (!row.get("img").isEmpty()) {
				p.img = server.serve("feed/" + row.get("img"));
				p.width = Integer.parseInt(row.get("width"));
				p.height = Integer.parseInt(row.get("height"));
			}
			for (String liker : row.get("likers").split(",")) {
				if (!liker.isEmpty()) {
					p.likers.add(liker);
				}
			}
		}
		for (Map<String, String> row : Tsv.read(server.data("feed/replies.tsv"))) {
			addReply(posts.get(Integer.parseInt(row.get("post"))), row.get("account"), row.get("to"), row.get("content"));
		}
		server.route("newthings.php", req -> page(req.param("person"), req.intParam("id", 0), "down".equals(req.param("dir"))));
		server.route("newthing_info.php", req -> info(req.intParam("id", 0)));
		server.route("newthing_like.php", req -> like(req.intParam("id", 0), req.param("account"), "add".equals(req.param("mode"))));
		server.route("newthing_comment.php", req -> comment(req.intParam("id", 0), req.param("account"), req.param("to_account"), req.param("content")));
		server.route("newthing_del.php", req -> delPost(req.intParam("id", 0), req.param("account")));
		server.route("newthing_comment_del.php", req -> delReply(req.param("id"), req.param("account")));
		server.route("post_newthing.php", req -> publish(req.param("account"), req.param("content"), req.param("extra"),
				req.param("img_url"), req.intParam("width", 0), req.intParam("height", 0)));
		server.route("upload_pic.php", req -> upload(req.files.values()));
		server.route("circle_msg.php", req -> circleMsgs(req.param("account"), req.intParam("since", 0)));
		server.route("post_book_comment.php", req -> bookComment(req.param("bookid"), req.param("account"), req.param("content"), "1".equals(req.param("share"))));
		server.route("book_comment.php", req -> StubServer.reply(0, "data", comments(req.param("bookid"))));
		server.route("book_comment_up.php", req -> commentUp(req.param("bookid"), req.param("cid")));
		server.route("db2/writepaper.php", req -> paper(req.param("account"), req.param("content")));
	}

	/** The newest post as the feed shows it, or null. */
	public synchronized Map<String, Object> newestPost() {
		return posts.isEmpty() ? null : item(posts.firstEntry().getValue(), false);
	}

	private synchronized Object page(String person, int id, boolean down) {
		List<Object> data = new ArrayList<Object>();
		int matching = 0;
		for (Post p : posts.values()) {
			if ((person.isEmpty() || person.equals(p.account)) && (down ? p.id < id : p.id > id) && matching++ < PAGE) {
				data.add(item(p, false));
			}
		}
		boolean hasMore = matching > PAGE;
		// the newest page is the one the app caches
		return StubServer.reply(0, "hasMore", hasMore, "newCount", down ? data.size() : matching, "data", data,
				"cache", !down && (id == 0 || hasMore) ? 1 : 0);
	}

	private synchronized Object info(int id) {
		Post p = posts.get(id);
		return p == null ? StubServer.reply(1) : StubServer.reply(0, "data", item(p, false));
	}

	private synchronized Object like(int id, String account, boolean add) {
		Post p = posts.get(id);
		if (p == null || account.isEmpty()) {
			return StubServer.reply(1);
		}
		if (!add) {
			p.likers.remove(account);
		} else if (!p.likers.contains(account)) {
			p.likers.add(account);
			circleMsg(p, account, 1, "");
		}
		return StubServer.reply(0);
	}

	private synchronized Object comment(int id, String account, String to, String content) {
		Post p = posts.get(id);
		if (p == null || account.isEmpty() || content.isEmpty()) {
			return StubServer.reply(1);
		}
		circleMsg(p, account, 2, content);
		return StubServer.reply(0, "commentId", addReply(p, account, to, content).get("id"));
	}

	private synchronized Object delPost(int id, String account) {
		Post p = posts.get(id);
		if (p == null || !p.account.equals(account)) {
			return StubServer.reply(1);
		}
		posts.remove(id);
		return StubServer.reply(0);
	}

	private synchronized Object delReply(String id, String account) {
		for (Post p : posts.values()) {
			for (Iterator<Map<String, String>> it = p.replies.iterator(); it.hasNext();) {
				Map<String, String> r = it.next();
				if (r.get("id").equals(id)) {
					if (!r.get("account").equals(account)) {
						return StubServer.reply(1);
					}
					it.remove();
					return StubServer.reply(0);
				}
			}
		}
		return StubServer.reply(1);
	}

	private synchronized Object publish(String account, String content, String from, String img, int width, int height) {
		if (server.accounts.get(account) == null || (content.trim().isEmpty() && img.isEmpty())) {
			return StubServer.reply(1);
		}
		Post p = addPost(account, content, from, img, width, height);
		return StubServer.reply(0, "id", "" + p.id);
	}

	private synchronized Object upload(java.util.Collection<byte[]> files) {
		if (files.isEmpty()) {
			return StubServer.reply(1);
		}
		String path = "feed/upload" + (++lastId) + ".jpg";
		server.files.put(path, files.iterator().next());
		return StubServer.reply(0, "path", server.fileUrl(path));
	}

	/** The account's circle messages after the id since, oldest first. */
	private synchronized Object circleMsgs(String account, int since) {
		List<Object> data = new ArrayList<Object>();
		for (Map<String, Object> m : msgs) {
			if (m.get("owner").equals(account) && (Integer) m.get("id") > since) {
				Map<String, Object> out = new LinkedHashMap<String, Object>(m);
				Post p = posts.get((Integer) out.remove("post"));
				if (p != null) {
					out.put("feed", item(p, true));
				}
				data.add(out);
			}
		}
		return StubServer.reply(0, "data", data);
	}

	private synchronized Object bookComment(String bookid, String account, String content, boolean share) {
		if (bookid.isEmpty() || content.trim().isEmpty()) {
			return StubServer.reply(1);
		}
		Map<String, Object> c = server.accounts.user(account);
		c.put("id", "" + (++lastId));
		c.put("content", content);
		c.put("date", StubServer.now());
		c.put("up", 0);
		comments(bookid).add(0, c);
		if (share && server.accounts.get(account) != null) {
			Map<String, String> book = server.book(bookid);
			addPost(account, content, "评论了《" + (book == null ? bookid : book.get("name")) + "》", "", 0, 0);
		}
		return StubServer.reply(0);
	}

	private synchronized List<Map<String, Object>> comments(String bookid) {
		return bookComments.computeIfAbsent(bookid, k -> new ArrayList<Map<String, Object>>());
	}

	private synchronized Object commentUp(String bookid, String cid) {
		for (Map<String, Object> c : comments(bookid)) {
			if (c.get("id").equals(cid)) {
				c.put("up", (Integer) c.get("up") + 1);
				return StubServer.reply(0);
			}
		}
		return StubServer.reply(1);
	}

	private synchronized Object paper(String account, String content) {
		if (content.isEmpty()) {
			return StubServer.reply(1);
		}
		Map<String, String> paper = new LinkedHashMap<String, String>();
		paper.put("account", account);
		paper.put("content", content);
		papers.add(paper);
		return StubServer.reply(0);
	}

	private Post addPost(String account, String content, String from, String img, int width, int height) {
		Post p = new Post();
		p.id = ++lastId;
		p.account = account;
		p.date = StubServer.now();
		p.content = content;
		p.from = from;
		p.img = img;
		p.width = width;
		p.height = height;
		posts.put(p.id, p);
		return p;
	}

	private Map<String, String> addReply(Post p, String account, String to, String content) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("id", "" + (++lastId));
		r.put("account", account);
		r.put("to", to);
		r.put("content", content);
		p.replies.add(r);
		return r;
	}

	/** A message for the post's author when someone else likes (1) or comments on (2) it. */
	private void circleMsg(Post p, String account, int type, String content) {
		if (!p.account.equals(account)) {
			Map<String, Object> m = server.accounts.user(account);
			// here avatar is the picture itself: an index or an address
			m.put("avatar", m.get("avatar_url"));
			m.put("id", ++lastId);
			m.put("owner", p.account);
			m.put("time", StubServer.now());
			m.put("msgType", type);
			m.put("content", content);
			m.put("post", p.id);
			msgs.add(m);
		}
	}

	/** A post as the app parses it. */
	private Map<String, Object> item(Post p, boolean avatarIsPicture) {
		Map<String, Object> m = server.accounts.user(p.account);
		m.put("id", "" + p.id);
		m.put("date", p.date);
		m.put("content", p.content);
		m.put("comment_num", "" + p.replies.size());
		m.put("from", p.from);
		m.put("publisher", "0");
		m.put("img_url", p.img);
		m.put("width", p.width);
		m.put("height", p.height);
		if (avatarIsPicture) {
			// a message carries the post without its likes and replies, as the app parcels it
			m.put("avatar", m.get("avatar_url"));
			return m;
		}
		List<Object> likers = new ArrayList<Object>();
		for (String liker : p.likers) {
			likers.add(server.accounts.user(liker));
		}
		m.put("likers", likers);
		List<Object> replies = new ArrayList<Object>();
		for (Map<String, String> r : p.replies) {
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("id", r.get("id"));
			reply.put("content", r.get("content"));
			reply.put("sender", server.accounts.user(r.get("account")));
			if (!r.get("to").isEmpty()) {
				reply.put("receiver", server.accounts.user(r.get("to")));
			}
			replies.add(reply);
		}
		m.put("replies", replies);
		return m;
	}

}

package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the backend stand-in (StubServer).
 * Chat: send_msg.php (from, to, content) stores a message ({"errCode":0,"id","time"}; errCode 1 = no
 * such account); get_msg.php?account=&since= gives the messages to an account after that id, each
 * with the sender's nickname and avatar (an index into the built-in avatars, or a picture's
 * address); online_friends.php?account= lists the other accounts that fetched or sent messages in
 * the last ten minutes; search_friend.php?key= lists the accounts whose nickname or account holds
 * the key. A list's rows are public profiles.
 */
public class ChatApi {

	private static final long ONLINE_MS = 10 * 60 * 1000;
	private final StubServer server;
	private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	private final Map<String, Long> lastSeen = new ConcurrentHashMap<String, Long>();

	ChatApi(StubServer server) {
		this.server = server;
		server.route("send_msg.php", this::send);
		server.route("get_msg.php", this::get);
		server.route("online_friends.php", this::online);
		server.route("search_friend.php", this::search);
	}

	private synchronized Object send(StubServer.Req req) {
		if (server.accounts.get(req.param("from")) == null || server.accounts.get(req.param("to")) == null) {
			return StubServer.reply(1);
		}
		lastSeen.put(req.param("from"), System.currentTimeMillis());
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", messages.size() + 1);
		m.put("from", req.param("from"));
		m.put("to", req.param("to"));
		m.put("content", req.param("content"));
		m.put("time", StubServer.now());
		messages.add(m);
		return StubServer.reply(0, "id", m.get("id"), "time", m.get("time"));
	}

	private synchronized Object get(StubServer.Req req) {
		String account = req.param("account");
		lastSeen.put(account, System.currentTimeMillis());
		int since = req.intParam("since", 0);
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : messages) {
			if ((Integer) m.get("id") > since && account.equals(m.get("to"))) {
				Map<String, Object> row = new LinkedHashMap<String, Object>(m);
				Map<String, String> sender = server.accounts.get((String) m.get("from"));
				row.put("nickname", sender.get("nickname"));
				row.put("avatar", sender.get("avatar_url"));
				out.add(row);
			}
		}
		return StubServer.reply(0, "data", out);
	}

	private Object online(StubServer.Req req) {
		List<Object> out = new ArrayList<Object>();
		long now = System.currentTimeMillis();
		for (Map.Entry<String, Long> e : lastSeen.entrySet()) {
			if (now - e.getValue() < ONLINE_MS && !e.getKey().equals(req.param("account"))) {
				out.add(server.accounts.publicProfile(e.getKey()));
			}
		}
		return StubServer.reply(0, "data", out);
	}

	private Object search(StubServer.Req req) {
		String key = req.param("key").trim();
		List<Object> out = new ArrayList<Object>();
		for (Map<String, String> p : server.accounts.all()) {
			if (!key.isEmpty() && (p.get("nickname").contains(key) || p.get("account").contains(key))) {
				out.add(server.accounts.publicProfile(p.get("account")));
			}
		}
		return StubServer.reply(0, "data", out);
	}
}

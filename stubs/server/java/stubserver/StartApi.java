package stubserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Part of the backend stand-in (StubServer).
 * What the app asks at start: the splash picture and motto (get_flash_screen.php, newest row of
 * start/splash.tsv, picture served from start/), the find tips (get_find_data.php: the newest
 * post from the feed and the number of readers), login state (login_state.php: unknown account 3;
 * the first goldcoin=1 report of a day adds 2 points and answers 10), unlogin.php, install and
 * open reports (counted) and notifications newer than an id (get_notification.php?lastid=).
 */
public class StartApi {

	public final AtomicInteger installs = new AtomicInteger();
	public final AtomicInteger opens = new AtomicInteger();
	/** Accounts whose last report was a login. */
	public final Set<String> online = ConcurrentHashMap.newKeySet();
	private final Map<String, String> awardDay = new ConcurrentHashMap<String, String>();

	StartApi(StubServer server) throws IOException {
		List<Map<String, String>> splash = Tsv.read(server.data("start/splash.tsv"));
		List<Map<String, String>> notes = Tsv.read(server.data("start/notifications.tsv"));
		for (Map<String, String> row : splash) {
			server.serve("start/" + row.get("image"));
		}
		server.route("get_flash_screen.php", req -> {
			if (splash.isEmpty()) {
				return StubServer.reply(1);
			}
			Map<String, String> row = splash.get(splash.size() - 1);
			return StubServer.reply(0, "img_url", server.fileUrl("start/" + row.get("image")), "motto", row.get("motto"));
		});
		server.route("get_find_data.php", req -> {
			Map<String, Object> post = server.feed == null ? null : server.feed.newestPost();
			String tips = post == null ? "" : post.get("nickname") + "：" + post.get("content");
			return StubServer.reply(0, "maxId", post == null ? 0 : Integer.parseInt((String) post.get("id")),
					"new_things_tips", tips, "friend_tips", server.accounts.all().size() + "位书友在这里，快去认识吧");
		});
		server.route("login_state.php", req -> {
			String account = req.param("account");
			if (server.accounts.get(account) == null) {
				return StubServer.reply(3);
			}
			online.add(account);
			String today = StubServer.now().substring(0, 10);
			if (req.intParam("goldcoin", 0) != 1 || today.equals(awardDay.put(account, today))) {
				return StubServer.reply(0);
			}
			server.accounts.addPoints(account, 2);
			return StubServer.reply(10);
		});
		server.route("unlogin.php", req -> {
			online.remove(req.param("account"));
			return StubServer.reply(0);
		});
		server.route("report_install.php", req -> StubServer.reply(0, "count", installs.incrementAndGet()));
		server.route("report_open.php", req -> StubServer.reply(0, "count", opens.incrementAndGet()));
		server.route("get_notification.php", req -> {
			int last = req.intParam("lastid", 0);
			for (int i = notes.size() - 1; i >= 0; i--) {
				Map<String, String> n = notes.get(i);
				if (Integer.parseInt(n.get("id")) > last) {
					return StubServer.reply(0, "lastId", Integer.parseInt(n.get("id")), "content", n.get("content"),
							"type", Integer.parseInt(n.get("type")));
				}
			}
			return StubServer.reply(1);
		});
	}
}

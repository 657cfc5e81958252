package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the backend stand-in (StubServer).
 * Ad spaces (get_ad_which.php?space=: which ad network serves a space, from ads.tsv; 10 = none;
 * an unknown space answers errCode 1) and points for an ad click (add_goldcoin.php?account=: +1).
 */
public class AdApi {

	/** Space id → network code; tests may change it. */
	public final Map<String, Integer> which = new ConcurrentHashMap<String, Integer>();

	AdApi(StubServer server) {
		for (Map<String, String> row : Tsv.read(server.data("ads.tsv"))) {
			which.put(row.get("space"), Integer.parseInt(row.get("which")));
		}
		server.route("get_ad_which.php", req -> {
			Integer w = which.get(req.param("space"));
			return w == null ? StubServer.reply(1) : StubServer.reply(0, "which", w);
		});
		server.route("add_goldcoin.php", req -> {
			int points = server.accounts.addPoints(req.param("account"), 1);
			return points < 0 ? StubServer.reply(3) : StubServer.reply(0, "points", "" + points);
		});
	}
}

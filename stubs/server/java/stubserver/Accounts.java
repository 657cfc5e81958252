package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (StubServer).
 * The accounts the stand-in knows, each a profile: account, password, nickname, sexy (1 male,
 * 2 female), motto, avatar (1 = built-in, avatar_url then holds the index; 0 = uploaded picture,
 * avatar_url its address), avatar_url, fav_author, fav_novel, points. Seeded from accounts.tsv.
 */
public class Accounts {

	private final Map<String, Map<String, String>> byAccount = new LinkedHashMap<String, Map<String, String>>();

	Accounts(StubServer server) {
		for (Map<String, String> row : Tsv.read(server.data("accounts.tsv"))) {
			byAccount.put(row.get("account"), row);
		}
	}

	/** The profile of an account, or null. */
	public synchronized Map<String, String> get(String account) {
		return byAccount.get(account);
	}

	public synchronized void put(Map<String, String> profile) {
		byAccount.put(profile.get("account"), profile);
	}

	public synchronized List<Map<String, String>> all() {
		return new ArrayList<Map<String, String>>(byAccount.values());
	}

	/** Who wrote or did something, as posts and lists show a user (an unknown account by its name). */
	public synchronized Map<String, Object> user(String account) {
		Map<String, String> p = byAccount.get(account);
		return StubServer.row("account", account, "nickname", p == null ? account : p.get("nickname"), "avatar",
				p == null ? "1" : p.get("avatar"), "avatar_url", p == null ? "0" : p.get("avatar_url"));
	}

	/** Adds n points (n < 0 takes them); the new total, or below 0 (nothing changed) for an unknown account or too few. */
	public synchronized int addPoints(String account, int n) {
		Map<String, String> p = byAccount.get(account);
		int total = p == null ? -1 : Integer.parseInt(p.get("points")) + n;
		if (total >= 0) {
			p.put("points", "" + total);
		}
		return total;
	}

	/** The profile without its password, as replies show it. */
	public synchronized Map<String, Object> publicProfile(String account) {
		Map<String, String> p = byAccount.get(account);
		if (p == null) {
			return null;
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>(p);
		out.remove("password");
		return out;
	}
}

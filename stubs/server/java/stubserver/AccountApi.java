package stubserver;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the backend stand-in (StubServer).
 * Accounts: login.php (account, password), register.php (account, password, nickname),
 * getpersoninfo.php?account= ({"errCode":0,"data":[profile]}), update_personinfo.php (account and
 * the fields to change) and upload_avatar.php (multipart: account and one picture; replies its
 * address under /files/avatar/, which update_personinfo.php then sets with avatar 0).
 * errCode 1 = no such account, 2 = wrong password, 3 = account taken, 4 = missing field.
 */
public class AccountApi {

	private static final String[] EDITABLE = { "nickname", "sexy", "motto", "avatar", "avatar_url", "fav_author",
			"fav_novel" };

	private final StubServer server;

	AccountApi(StubServer server) {
		this.server = server;
		server.route("login.php", this::login);
		server.route("register.php", this::register);
		server.route("getpersoninfo.php", req -> profile(req.param("account")));
		server.route("update_personinfo.php", this::update);
		server.route("upload_avatar.php", this::upload);
	}

	private Object login(StubServer.Req req) {
		Map<String, String> p = server.accounts.get(req.param("account"));
		if (p == null) {
			return StubServer.reply(1);
		}
		if (!p.get("password").equals(req.param("password"))) {
			return StubServer.reply(2);
		}
		return profile(req.param("account"));
	}

	private synchronized Object register(StubServer.Req req) {
		String account = req.param("account").trim();
		if (account.isEmpty() || req.param("password").isEmpty()) {
			return StubServer.reply(4);
		}
		if (server.accounts.get(account) != null) {
			return StubServer.reply(3);
		}
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String key : Arrays.asList("account", "password", "nickname", "sexy", "motto", "avatar", "avatar_url",
				"fav_author", "fav_novel", "points")) {
			p.put(key, "");
		}
		p.put("account", account);
		p.put("password", req.param("password"));
		p.put("nickname", req.param("nickname").isEmpty() ? account : req.param("nickname"));
		p.put("sexy", "1");
		p.put("avatar", "1");
		p.put("avatar_url", "0");
		p.put("points", "0");
		server.accounts.put(p);
		return profile(account);
	}

	private Object profile(String account) {
		Map<String, Object> p = server.accounts.publicProfile(account);
		return p == null ? StubServer.reply(1) : StubServer.reply(0, "data", Collections.singletonList(p));
	}

	private Object update(StubServer.Req req) {
		Map<String, String> p = server.accounts.get(req.param("account"));
		if (p == null) {
			return StubServer.reply(1);
		}
		Map<String, String> changed = new LinkedHashMap<String, String>(p);
		for (String key : EDITABLE) {
			if (req.params.containsKey(key)) {
				changed.put(key, req.param(key));
			}
		}
		server.accounts.put(changed);
		return profile(req.param("account"));
	}

	private Object upload(StubServer.Req req) {
		if (server.accounts.get(req.param("account")) == null) {
			return StubServer.reply(1);
		}
		if (req.files.isEmpty()) {
			return StubServer.reply(4);
		}
		String path = "avatar/" + req.param("account") + "_" + System.currentTimeMillis();
		server.files.put(path, req.files.values().iterator().next());
		return StubServer.reply(0, "url", server.fileUrl(path));
	}
}

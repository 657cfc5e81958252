package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (StubServer).
 * Remote config (get_config.php: {"config_int":{…},"config_string":{…}} from config.tsv, where
 * "{base}" in a value stands for this server's /interface/ address) and crash reports
 * (db2/error_gather.php records a report; crashes() gives what was recorded).
 */
public class ConfigApi {

	private final StubServer server;
	private final Map<String, String> ints = new LinkedHashMap<String, String>();
	private final Map<String, String> strings = new LinkedHashMap<String, String>();
	private final List<Map<String, String>> crashes = new ArrayList<Map<String, String>>();

	ConfigApi(StubServer server) {
		this.server = server;
		for (Map<String, String> row : Tsv.read(server.data("config.tsv"))) {
			("int".equals(row.get("type")) ? ints : strings).put(row.get("key"), row.get("value"));
		}
		server.route("get_config.php", req -> config());
		server.route("db2/error_gather.php", req -> {
			synchronized (crashes) {
				crashes.add(new LinkedHashMap<String, String>(req.params));
			}
			return StubServer.reply(0);
		});
	}

	/** Sets a config value (an int when it parses as one). */
	public synchronized void set(String key, String value) {
		ints.remove(key);
		strings.remove(key);
		(value.matches("-?\\d+") ? ints : strings).put(key, value);
	}

	private synchronized Map<String, Object> config() {
		Map<String, Object> i = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, String> e : ints.entrySet()) {
			i.put(e.getKey(), Integer.parseInt(e.getValue()));
		}
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, String> e : strings.entrySet()) {
			s.put(e.getKey(), e.getValue().replace("{base}", server.baseUrl()));
		}
		return StubServer.reply(0, "config_int", i, "config_string", s);
	}

	/** The crash reports recorded so far. */
	public List<Map<String, String>> crashes() {
		synchronized (crashes) {
			return new ArrayList<Map<String, String>>(crashes);
		}
	}
}

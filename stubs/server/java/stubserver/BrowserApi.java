package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Part of the backend stand-in (StubServer). Web pages for the in-app browser: each file in data/browser/ is served at /files/web/NAME. */
public class BrowserApi {

	BrowserApi(StubServer server) throws IOException {
		File[] pages = server.data("browser").listFiles();
		for (int i = 0; pages != null && i < pages.length; i++) {
			server.files.put("web/" + pages[i].getName(), Files.readAllBytes(pages[i].toPath()));
		}
	}
}

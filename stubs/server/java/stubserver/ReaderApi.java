package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the backend stand-in (StubServer).
 * The reader's instructions text (get_instruction.php), read from reader/instruction.txt each time
 * it is asked for, so a test may change the file.
 */
public class ReaderApi {

	ReaderApi(final StubServer server) {
		server.route("get_instruction.php",
				req -> new String(Files.readAllBytes(server.data("reader/instruction.txt").toPath()), StandardCharsets.UTF_8));
	}
}

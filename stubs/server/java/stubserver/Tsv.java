package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Part of the backend stand-in (StubServer). Reads a seed table: a tab-separated file whose first line names the columns. */
public final class Tsv {

	private Tsv() {
	}

	public static List<Map<String, String>> read(File f) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try {
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			String[] head = lines.get(0).split("\t");
			for (String line : lines.subList(1, lines.size())) {
				if (line.trim().isEmpty()) {
					continue;
				}
				String[] cells = line.split("\t", -1);
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < head.length; i++) {
					row.put(head[i], i < cells.length ? cells[i] : "");
				}
				rows.add(row);
			}
		} catch (IOException e) {
			throw new IllegalStateException("seed file " + f, e);
		}
		return rows;
	}
}

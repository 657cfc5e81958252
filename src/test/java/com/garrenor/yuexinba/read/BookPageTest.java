/*
 * Writes a generated Chinese novel to app storage in GBK and UTF-8 and paginates it in a 320 by
 * 470 BookPage at font size 18 and line size 12. Walking forward must rebuild the text exactly,
 * and walking back must revisit each recorded start offset. Opening at the end, or seeking past
 * the file's length, must land on the last page's start.
 */
package com.garrenor.yuexinba.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Pagination edges of BookPage (Robolectric's plain Paint measures each character as 1 px). */
@RunWith(RobolectricTestRunner.class)
public class BookPageTest {

	private static File write(String name, String text, String charset) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(f.toPath(), text.getBytes(charset));
		return f;
	}

	private static BookPage open(File f) {
		// Both tests use this size and these settings, including the second page built by hand in
		// the end test; the two starts compared there are equal only if both pages paginate alike.
		BookPage page = new BookPage(320, 470);
		page.setM_fontSize(18);
		page.setM_lineSize(12);
		// Per the end test, passing true starts at offset 0, while false opens on the last page.
		assertTrue(page.openBook(f.getPath(), true));
		return page;
	}

	/** Chinese text, CRLF line ends, blank lines and paragraphs longer than a line (288 per line). */
	private static String text() {
		StringBuilder sb = new StringBuilder();
		for (int c = 1; c <= 10; c++) {
			// Every heading ends with CRLF CRLF, so each chapter also has an empty line that
			// paging must keep.
			sb.append("第").append(c).append("章 开始\r\n\r\n");
			for (int i = 0; i < 1000; i++) {
				// Characters cycle over 2000 code points from '一'; for chapter 1, i = 0 gives '一'
				// + 31, so each chapter's run differs.
				sb.append((char) ('一' + (c * 31 + i) % 2000));
			}
			sb.append("\r\n短的一段。\r\n");
		}
		return sb.toString();
	}

	@Test
	public void pagesCoverTheTextExactlyAndTurnBackToTheSameOffsets() throws Exception {
		for (String cs : new String[] { "GBK", "UTF-8" }) {
			BookPage page = open(write("p-" + cs + ".txt", text(), cs));
			// Both files go through the same open call, so UTF-8 is switched on afterwards and the
			// offset reset to 0 so the walk starts at byte 0.
			if (cs.equals("UTF-8")) {
				page.switchCharSet();
				page.setM_mbBufBegin(0);
			}
			ArrayList<Integer> begins = new ArrayList<Integer>();
			StringBuilder all = new StringBuilder();
			// islastPage turns true only once nextPage is called on the final page, so the final
			// page's text is appended before the loop ends.
			do {
				begins.add(page.getM_mbBufBegin());
				all.append(page.getPageText());
				page.nextPage();
			} while (!page.islastPage());
			// An exact match means no character, blank line or CRLF is lost or doubled at any page
			// break.
			assertEquals(cs, text(), all.toString());
			assertTrue(begins.size() > 3);
			// The page still sits on the last recorded start, so the first prePage should reach
			// index size - 2.
			for (int i = begins.size() - 2; i >= 0; i--) {
				page.prePage();
				assertFalse(page.isfirstPage());
				assertEquals(cs + " page " + i, (int) begins.get(i), page.getM_mbBufBegin());
			}
			// A prePage on page 0 must set isfirstPage and leave the offset at 0.
			page.prePage();
			assertTrue(page.isfirstPage());
			assertEquals(0, page.getM_mbBufBegin());
		}
	}

	@Test
	public void openAtTheEndAndPositionsPastTheEndShowTheLastPage() throws Exception {
		File f = write("end.txt", text(), "GBK");
		BookPage page = open(f);
		while (true) {
			page.nextPage();
			if (page.islastPage()) {
				break;
			}
		}
		int last = page.getM_mbBufBegin();
		BookPage back = new BookPage(320, 470);
		back.setM_fontSize(18);
		back.setM_lineSize(12);
		back.openBook(f.getPath(), false);
		assertEquals(last, back.getM_mbBufBegin());
		// An offset 100 bytes past the file's end is clamped to the last page's start.
		page.setM_mbBufBegin((int) f.length() + 100);
		assertEquals(last, page.getM_mbBufBegin());
	}
}

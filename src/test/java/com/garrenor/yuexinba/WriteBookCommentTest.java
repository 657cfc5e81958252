/*
 * Tests two text-posting pages: WriteBookComment, opened through SwitchPage over a host that shows
 * BookDetailCommentView, and WritePaper. Each test logs in and submits once with empty text, which
 * only shows a tip and stores nothing, then once with text. It then checks what the StubServer
 * stored and what the lists show.
 */
package com.garrenor.yuexinba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import testsupport.App;
import testsupport.Backend;

/** A book comment (listed, shared to the feed) and a submitted text. */
@RunWith(RobolectricTestRunner.class)
public class WriteBookCommentTest {
	/**
	 * Started in setUp and stopped in tearDown for each test.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Comment rows are the children of this LinearLayout, so its child count is the number of
	 * listed comments.
	 */
	private static LinearLayout rows(BookDetailCommentView view) {
		return (LinearLayout) view.getView().findViewById(R.id.comment_lv);
	}

	@Test
	public void commentIsStoredListedAndSharedToFeed() {
		App.login("reader1", "书虫小明");
		Activity host = App.host();
		BookDetailCommentView list = new BookDetailCommentView(host, "b1");
		host.setContentView(list.getView());
		SwitchPage.goWriteComment(host, "b1", "天龙八部");
		WriteBookComment page = App.follow(WriteBookComment.class);
		assertEquals("说说你对图书《天龙八部》的感想", ((EditText) page.findViewById(R.id.edit_content)).getHint().toString());
		page.findViewById(R.id.titlebar_btn_punlish).performClick();
		// idle(0) runs only the work already due, which is enough for the empty-text check to show
		// its tip.
		Backend.idle(0);
		assertFalse(page.isFinishing());
		assertTrue(App.tip().startsWith("亲，你还没输入评论内容呢"));

		((EditText) page.findViewById(R.id.edit_content)).setText("金庸最好看的一部");
		// The share toggle is set before publishing, so the comment also goes to the feed.
		page.findViewById(R.id.layout_share_to_newthings).performClick();
		page.findViewById(R.id.titlebar_btn_punlish).performClick();
		Backend.waitFor(page::isFinishing);
		Backend.waitFor(() -> rows(list).getChildCount() == 1);
		assertEquals("金庸最好看的一部", App.text(rows(list).getChildAt(0), R.id.content_tv));

		// A new view for the same book loads from scratch, which shows the comment was stored and
		// not only added to the first list.
		BookDetailCommentView again = new BookDetailCommentView(host, "b1");
		Backend.waitFor(() -> rows(again).getChildCount() == 1);
		assertEquals("金庸最好看的一部", server.feed.newestPost().get("content"));
		assertTrue(((String) server.feed.newestPost().get("from")).startsWith("评论了《"));
	}

	@Test
	public void paperIsStoredAndEmptyOneIsNot() {
		App.login("reader1", "书虫小明");
		WritePaper page = App.start(WritePaper.class);
		page.findViewById(R.id.btn_post).performClick();
		Backend.idle(0);
		assertTrue(server.feed.papers.isEmpty());
		assertTrue(App.tip().startsWith("亲，你还没有输入内容呢"));
		EditText text = (EditText) page.findViewById(R.id.content_et);
		text.setText("一篇小文");
		page.findViewById(R.id.btn_post).performClick();
		// Polls until the input box is emptied, which marks the post as finished.
		Backend.waitFor(() -> text.getText().length() == 0);
		assertEquals("一篇小文", server.feed.papers.get(0).get("content"));
		assertEquals("reader1", server.feed.papers.get(0).get("account"));
		assertTrue(App.tip().startsWith("投递成功了"));
	}
}

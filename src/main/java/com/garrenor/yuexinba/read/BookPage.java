/*
 * Lays out a txt file into screen pages, keeping every position as a byte offset into the whole
 * file held in memory. layout fills m_lines forward from m_mbBufBegin and records where the page
 * ends in m_mbBufEnd; pageUpBegin walks backwards paragraph by paragraph to find where the
 * previous page starts. Both rely on lineEnd, which measures characters one at a time with the
 * current charset, so any change to size, font, spacing or charset sets m_lines to null and the
 * next lines() call redoes the layout. drawPage then paints the lines plus the title, progress,
 * battery and clock.
 */
package com.garrenor.yuexinba.read;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.garrenor.lib.Mlog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 文本分页：把txt文件按屏幕大小、字号和行距排成页，位置都是文件中的字节位置；
 * 默认按GBK读，switchCharSet在GBK和UTF-8之间切换。drawPage把当前页连同标题、进度、电量和时间画到Canvas上。
 */
public class BookPage {
	private static final String TAG = "BookPage";

	/**
	 * The file bytes, their length, the current page's first byte and the byte just past its last
	 * line (set by layout).
	 */
	private ByteBuffer m_mbBuf = null;
	private int m_mbBufLen = 0;
	private int m_mbBufBegin = 0;
	private int m_mbBufEnd = 0;
	private String m_strCharsetName = "GBK";
	private Charset charset = Charset.forName(m_strCharsetName);
	/** 当前页的行，null表示需要重新排版 */
	private ArrayList<String> m_lines = null;
	private boolean m_isfirstPage = false;
	private boolean m_islastPage = false;

	private int mWidth;
	private int mHeight;
	private int m_fontSize = 24;
	private int m_lineSize = 12;
	private int m_textColor = Color.BLACK;
	private int extraColor = Color.BLACK;
	private Bitmap m_book_bg = null;
	private int marginWidth;
	private int extraSize;
	private float mVisibleWidth;
	private int mLineCount;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mExtraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int batteryLevel = 100;
	private String fileName = "";
	private String title = null;
	private boolean progressSelf = false;
	private String progressStr = null;
	/** 多卷书：本卷之前各卷的大小和全书大小(字节)，为0时按本文件算进度 */
	private int preSize = 0;
	private int fileLength = 0;

	public BookPage(int w, int h) {
		mPaint.setTextSize(m_fontSize);
		setScreenSize(w, h);
	}

	public void setScreenSize(int w, int h) {
		mWidth = w;
		mHeight = h;
		marginWidth = w / 20;
		// Size of the small header and footer text, at least 10 pixels even on narrow screens.
		extraSize = Math.max(w / 28, 10);
		mExtraPaint.setTextSize(extraSize);
		mVisibleWidth = w - 2 * marginWidth;
		// 上下各留两倍小字的高度给标题和页脚
		float visibleHeight = h - 4 * extraSize;
		// n lines need n*fontSize + (n-1)*lineSize, so one lineSize is added before dividing; with
		// w=480, h=800: extraSize=17, visibleHeight=732, (732+12)/36 gives 20 lines.
		mLineCount = Math.max(1, (int) ((visibleHeight + m_lineSize) / (m_fontSize + m_lineSize)));
		m_lines = null;
	}

	public void setM_fontSize(int size) {
		m_fontSize = size;
		mPaint.setTextSize(size);
		// Rerun the screen setup so the line count is recomputed for the new font and the current
		// layout is dropped.
		setScreenSize(mWidth, mHeight);
	}

	public void setM_lineSize(int size) {
		m_lineSize = size;
		setScreenSize(mWidth, mHeight);
	}

	public void setM_textColor(int color) {
		m_textColor = color;
	}

	public void setExtraColor(int color) {
		extraColor = color;
	}

	public void setM_book_bg(Bitmap bg) {
		m_book_bg = bg;
	}

	public void setBatterylevel(int level) {
		batteryLevel = level;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setProgressSelf(boolean self) {
		progressSelf = self;
	}

	public void setProgressStr(String str) {
		progressStr = str;
	}

	public void setPreSize(int size) {
		preSize = size;
	}

	public void setFileLength(int length) {
		fileLength = length;
	}

	/**
	 * next为false时停在最后一页；文件不存在或读不了返回false
	 */
	public boolean openBook(String path, boolean next) {
		if (path == null || !new File(path).isFile()) {
			return false;
		}
		try {
			// 读进内存而不映射：章节文件可能在阅读时被重新下载覆盖
			RandomAccessFile raf = new RandomAccessFile(path, "r");
			// The whole file is loaded at once, and the int cast limits files to the int range.
			byte[] data = new byte[(int) raf.length()];
			raf.readFully(data);
			raf.close();
			m_mbBuf = ByteBuffer.wrap(data);
			m_mbBufLen = data.length;
		} catch (IOException e) {
			Mlog.e(TAG, "open " + path + ": " + e);
			return false;
		}
		m_isfirstPage = false;
		m_islastPage = false;
		// When next is false, reading starts on the page that ends at the end of the file, which
		// is used when paging back into the previous file.
		m_mbBufBegin = next ? 0 : pageUpBegin(m_mbBufLen);
		m_lines = null;
		return true;
	}

	public int getM_mbBufBegin() {
		return m_mbBufBegin;
	}

	/**
	 * 落在pos所在行的开头；文件末尾或之后的位置停在最后一页
	 */
	public void setM_mbBufBegin(int pos) {
		// Snaps to a line start so the page breaks match forward layout; for example, pos=5000 in
		// a 4000-byte file opens the last page, and a negative pos counts as 0.
		m_mbBufBegin = pos >= m_mbBufLen ? pageUpBegin(m_mbBufLen) : lineStart(Math.max(0, pos));
		m_lines = null;
	}

	public boolean isfirstPage() {
		return m_isfirstPage;
	}

	public boolean islastPage() {
		return m_islastPage;
	}

	public void nextPage() throws IOException {
		lines();
		// On the last page nothing moves and only the flag is set, so callers check islastPage
		// after the call to know whether to open the next file.
		m_islastPage = m_mbBufEnd >= m_mbBufLen;
		if (!m_islastPage) {
			m_mbBufBegin = m_mbBufEnd;
			layout();
		}
	}

	public void prePage() throws IOException {
		lines();
		// Same pattern as nextPage: at offset 0 only m_isfirstPage changes.
		m_isfirstPage = m_mbBufBegin <= 0;
		if (!m_isfirstPage) {
			m_mbBufBegin = pageUpBegin(m_mbBufBegin);
			layout();
		}
	}

	public void switchCharSet() {
		m_strCharsetName = "GBK".equals(m_strCharsetName) ? "UTF-8" : "GBK";
		charset = Charset.forName(m_strCharsetName);
		m_lines = null;
	}

	/**
	 * 进度(百分比)：章节书用服务器给的，否则是本页开头在全书中的位置
	 */
	public float getShowProgress() {
		if (progressSelf) {
			try {
				return Float.parseFloat(progressStr);
			} catch (Exception e) {
				return 0;
			}
		}
		int total = fileLength > 0 ? fileLength : m_mbBufLen;
		// For example, preSize 1000, page start 500 and fileLength 3000 give 50%; when fileLength
		// is 0 the progress is within this file only.
		return total <= 0 ? 0 : (preSize + m_mbBufBegin) * 100f / total;
	}

	/** 跳到全书的百分比处 */
	public void setProgress(float percent) {
		int total = fileLength > 0 ? fileLength : m_mbBufLen;
		// Inverse of getShowProgress; a percent that falls in an earlier volume gives a negative
		// offset, which setM_mbBufBegin clamps to 0.
		setM_mbBufBegin((int) (total * percent / 100) - preSize);
	}

	/**
	 * 书签内容：从pos起的前30个字
	 */
	public String getMarkTextFromBegin(int pos) {
		StringBuilder sb = new StringBuilder();
		// Whole lines are appended until at least 30 characters are collected, then the result is
		// trimmed and cut to 30.
		for (int p = Math.max(0, pos); p < m_mbBufLen && sb.length() < 30;) {
			p = lineEnd(p, m_mbBufLen, sb);
		}
		String s = sb.toString().trim();
		return s.length() > 30 ? s.substring(0, 30) : s;
	}

	/** 当前页的文字(朗读用) */
	public String getPageText() {
		lines();
		return text(m_mbBufBegin, m_mbBufEnd);
	}

	/** 一页能放下的字数 */
	public int getMaxWordNum() {
		float w = mPaint.measureText("国");
		// Estimate using the width of one CJK character, with at least one character per line.
		return mLineCount * Math.max(1, (int) (w > 0 ? mVisibleWidth / w : mVisibleWidth));
	}

	public void drawPage(Canvas c) {
		if (c == null) {
			return;
		}
		lines();
		if (m_book_bg != null) {
			c.drawBitmap(m_book_bg, null, new Rect(0, 0, mWidth, mHeight), null);
		} else {
			c.drawColor(Color.WHITE);
		}
		mPaint.setColor(m_textColor);
		// Text starts below the header band; each line's baseline is fontSize below its top,
		// followed by a lineSize gap.
		float y = 2 * extraSize;
		for (String line : m_lines) {
			y += m_fontSize;
			c.drawText(line, marginWidth, y, mPaint);
			y += m_lineSize;
		}

		mExtraPaint.setColor(extraColor);
		String head = TextUtils.isEmpty(title) ? fileName : title;
		if (head != null) {
			c.drawText(head, marginWidth, extraSize * 1.3f, mExtraPaint);
		}
		// Footer baseline, sitting 0.7 of the small text size above the bottom edge.
		float fy = mHeight - extraSize * 0.7f;
		String progress = BookReadHelper.formatFloat(getShowProgress()) + "%";
		c.drawText(progress, mWidth - marginWidth - mExtraPaint.measureText(progress), fy, mExtraPaint);
		// 电池：外框、按电量填充、正极
		float bw = extraSize * 1.6f;
		float bh = extraSize * 0.8f;
		mExtraPaint.setStyle(Paint.Style.STROKE);
		c.drawRect(marginWidth, fy - bh, marginWidth + bw, fy, mExtraPaint);
		mExtraPaint.setStyle(Paint.Style.FILL);
		// The fill width scales with batteryLevel, so a level of 50 fills half of bw.
		c.drawRect(marginWidth, fy - bh, marginWidth + bw * batteryLevel / 100, fy, mExtraPaint);
		c.drawRect(marginWidth + bw, fy - bh * 0.7f, marginWidth + bw + bh / 4, fy - bh * 0.3f, mExtraPaint);
		String time = new SimpleDateFormat("HH:mm").format(new Date());
		c.drawText(time, marginWidth + bw + extraSize * 0.6f, fy, mExtraPaint);
	}

	public void destroy() {
		m_mbBuf = null;
		m_mbBufLen = 0;
		m_lines = null;
		m_book_bg = null;
	}

	private void lines() {
		if (m_lines == null) {
			layout();
		}
	}

	/** 从m_mbBufBegin排满一页 */
	private void layout() {
		m_lines = new ArrayList<String>();
		int p = m_mbBufBegin;
		// Stops after mLineCount lines or at the end of the file; p is then the start of the next
		// page and becomes m_mbBufEnd.
		while (m_lines.size() < mLineCount && p < m_mbBufLen) {
			StringBuilder sb = new StringBuilder();
			p = lineEnd(p, m_mbBufLen, sb);
			m_lines.add(sb.toString());
		}
		m_mbBufEnd = p;
	}

	/** 结束于from的那一页的开头：从各段开头排版，倒着取够一页的行 */
	private int pageUpBegin(int from) {
		// Each earlier paragraph is laid out from its own start so its line breaks match forward
		// layout, and lines are then taken from its end backwards; with 20 lines needed, a 5-line
		// paragraph followed by a 30-line one before it gives the 5 and then the last 15 of the
		// 30.
		int begin = from;
		int end = from;
		int need = mLineCount;
		while (need > 0 && end > 0) {
			int ps = paragraphStart(end - 1);
			ArrayList<Integer> starts = new ArrayList<Integer>();
			// The limit end cuts the paragraph at the point already covered, so lines after it are
			// not counted twice.
			for (int p = ps; p < end; p = lineEnd(p, end, null)) {
				starts.add(p);
			}
			for (int i = starts.size() - 1; i >= 0 && need > 0; i--, need--) {
				begin = starts.get(i);
			}
			end = ps;
		}
		return begin;
	}

	/** pos所在行的开头(从段首排版) */
	private int lineStart(int pos) {
		int p = paragraphStart(pos);
		int start = p;
		// Walks the lines of pos's paragraph and keeps the last start that is not past pos.
		while (p <= pos && p < m_mbBufLen) {
			start = p;
			p = lineEnd(p, m_mbBufLen, null);
		}
		return start;
	}

	private int paragraphStart(int pos) {
		// A paragraph starts just after a '\n' byte or at offset 0.
		while (pos > 0 && byteAt(pos - 1) != '\n') {
			pos--;
		}
		return pos;
	}

	/**
	 * 从p排一行(不超过limit)，行的文字加到sb，返回下一行的开头；段尾的换行算在这一行里
	 */
	private int lineEnd(int p, int limit, StringBuilder sb) {
		float w = 0;
		while (p < limit) {
			int c = byteAt(p);
			if (c == '\n') {
				return p + 1;
			}
			int n = unitLen(p);
			// A '\r' is measured as an empty string, adding no width and no text.
			String s = c == '\r' ? "" : text(p, p + n);
			float cw = mPaint.measureText(s);
			// The w > 0 test always places at least one character per line, even one wider than
			// the page, so layout keeps advancing.
			if (w > 0 && w + cw > mVisibleWidth) {
				break;
			}
			w += cw;
			p += n;
			if (sb != null) {
				sb.append(s);
			}
		}
		// After a width break, trailing '\r' bytes and one '\n' are consumed so the next line does
		// not start with an empty line break.
		while (p < limit && byteAt(p) == '\r') {
			p++;
		}
		return p < limit && byteAt(p) == '\n' ? p + 1 : p;
	}

	/** p处一个字占的字节数 */
	private int unitLen(int p) {
		int c = byteAt(p);
		int n = 1;
		if (!"GBK".equals(m_strCharsetName)) {
			// UTF-8 length from the lead byte; continuation bytes 0x80 to 0xbf count as 1. In GBK,
			// a byte from 0x81 to 0xfe starts a 2-byte character.
			n = c >= 0xf0 ? 4 : c >= 0xe0 ? 3 : c >= 0xc0 ? 2 : 1;
		} else if (c >= 0x81 && c <= 0xfe) {
			n = 2;
		}
		// Clamped so a truncated character at the end of the file never reads past the buffer.
		return Math.min(n, m_mbBufLen - p);
	}

	private int byteAt(int i) {
		// Masks the byte to 0 to 255 so comparisons with values such as 0x81 work on unsigned
		// values.
		return m_mbBuf.get(i) & 0xff;
	}

	private String text(int from, int to) {
		byte[] bytes = new byte[Math.max(0, to - from)];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = m_mbBuf.get(from + i);
		}
		return new String(bytes, charset);
	}
}

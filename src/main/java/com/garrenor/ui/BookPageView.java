package com.garrenor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

/**
 * 阅读页：显示当前页和下一页的图，按四种方式翻页：0 从按下的角折起，1 左右平移，2 上下平移，3 直接换页。
 * setBitmaps给出翻页前后的两页，setBitmap2表示翻完后显示第二页；拖动和动画中画翻页的过程。
 */
public class BookPageView extends View {

	private int mWidth;
	private int mHeight;
	private Bitmap mCurPageBitmap = null;
	private Bitmap mNextPageBitmap = null;
	private Bitmap mBackground = null;
	private int mAnimationType = 0;
	/** 平移方式是否向前翻(显示上一页) */
	private boolean mPre = false;
	private float mCornerX = 0;
	private float mCornerY = 0;
	private PointF mTouch = new PointF();
	/** 给了新的两页，可以开始翻 */
	private boolean mReady = false;
	/** 正在拖动或动画中 */
	private boolean mTurning = false;
	private boolean mShowNext = false;
	private boolean bugprotect = false;
	private Scroller mScroller;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BookPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		if (mScroller == null) {
			mScroller = new Scroller(getContext());
		}
	}

	public void setWidthHeight(int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	public void setBackg(Bitmap bg) {
		mBackground = bg;
	}

	public void setAnimationType(int type) {
		mAnimationType = type;
	}

	public void resetAnimationType(int type) {
		abortAnimation();
		mAnimationType = type;
	}

	public void setBugprotect(boolean protect) {
		bugprotect = protect;
	}

	public boolean isBugprotect() {
		return bugprotect;
	}

	public void setBitmaps(Bitmap cur, Bitmap next) {
		mCurPageBitmap = cur;
		mNextPageBitmap = next;
		mShowNext = false;
		mReady = true;
	}

	public void setBitmap2() {
		mShowNext = true;
	}

	/** 按下点所在的一侧决定折起的角：左边的角向前翻 */
	public void calcCornerXY(float x, float y) {
		mCornerX = x <= mWidth / 2 ? 0 : mWidth;
		mCornerY = y <= mHeight / 2 ? 0 : mHeight;
	}

	public float getmCornerX() {
		return mCornerX;
	}

	public void setAnimationType13pre(boolean pre) {
		mPre = pre;
		// 没有按下点的翻页(朗读、自动阅读)也让折角方式按方向翻
		mCornerX = pre ? 0 : mWidth;
	}

	public void setmTouch(float x, float y) {
		mTouch.set(x, y);
		if (mReady && mAnimationType != 3) {
			mTurning = true;
		}
	}

	public void abortAnimation() {
		if (mScroller != null && !mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		removeCallbacks(animator);
		endTurn();
	}

	public void startAnimation0(int duration) {
		startAnimation(mCornerX > 0 ? -mWidth : 2 * mWidth, mCornerY, duration);
	}

	public void startAnimation1(int duration) {
		startAnimation(mPre ? mWidth : 0, mTouch.y, duration);
	}

	public void startAnimation2(int duration) {
		startAnimation(mTouch.x, mPre ? mHeight : 0, duration);
	}

	public void destroy() {
		abortAnimation();
		mCurPageBitmap = null;
		mNextPageBitmap = null;
		mBackground = null;
	}

	private void startAnimation(float toX, float toY, int duration) {
		if (!mTurning) {
			return;
		}
		mScroller.startScroll((int) mTouch.x, (int) mTouch.y, (int) (toX - mTouch.x),
				(int) (toY - mTouch.y), duration);
		removeCallbacks(animator);
		post(animator);
	}

	private Runnable animator = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				mTouch.set(mScroller.getCurrX(), mScroller.getCurrY());
				postDelayed(this, 16);
			} else {
				endTurn();
			}
			invalidate();
		}
	};

	private void endTurn() {
		mTurning = false;
		mReady = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCurPageBitmap == null) {
			if (mBackground != null) {
				canvas.drawBitmap(mBackground, null, canvas.getClipBounds(), null);
			}
			return;
		}
		if (!mTurning || !bugprotect || mNextPageBitmap == null) {
			canvas.drawBitmap(mShowNext && mNextPageBitmap != null ? mNextPageBitmap : mCurPageBitmap, 0, 0, null);
			return;
		}
		if (mAnimationType == 0) {
			drawCurl(canvas);
		} else if (mAnimationType == 1) {
			float dx = Math.min(0, mTouch.x - mWidth);
			drawShift(canvas, dx, 0);
		} else {
			float dy = Math.min(0, mTouch.y - mHeight);
			drawShift(canvas, 0, dy);
		}
	}

	/** 平移：向后翻时当前页移走，向前翻时上一页移进来；移动的那页的边跟着手指 */
	private void drawShift(Canvas canvas, float dx, float dy) {
		Bitmap under = mPre ? mCurPageBitmap : mNextPageBitmap;
		Bitmap moving = mPre ? mNextPageBitmap : mCurPageBitmap;
		canvas.drawBitmap(under, 0, 0, null);
		canvas.drawBitmap(moving, dx, dy, null);
		mPaint.setColor(Color.DKGRAY);
		if (dy == 0) {
			canvas.drawRect(dx + mWidth, 0, dx + mWidth + 2, mHeight, mPaint);
		} else {
			canvas.drawRect(0, dy + mHeight, mWidth, dy + mHeight + 2, mPaint);
		}
	}

	/**
	 * 折页：角从mCorner移到mTouch，折线是两点连线的中垂线。折线靠手指一侧的当前页不动，
	 * 靠角一侧翻过去，背面(当前页的镜像，加灰)落在手指一侧，原处露出下一页。
	 */
	private void drawCurl(Canvas canvas) {
		float nx = mTouch.x - mCornerX;
		float ny = mTouch.y - mCornerY;
		float len = (float) Math.sqrt(nx * nx + ny * ny);
		if (len < 1) {
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
			return;
		}
		nx /= len;
		ny /= len;
		float mx = (mTouch.x + mCornerX) / 2;
		float my = (mTouch.y + mCornerY) / 2;
		float[] page = { 0, 0, mWidth, 0, mWidth, mHeight, 0, mHeight };

		canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
		canvas.save();
		canvas.clipPath(clip(page, nx, ny, mx, my));
		canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		canvas.restore();

		// 关于折线的镜像：P' = P - 2((P-M)·n)n
		float d = mx * nx + my * ny;
		Matrix mirror = new Matrix();
		mirror.setValues(new float[] { 1 - 2 * nx * nx, -2 * nx * ny, 2 * d * nx,
				-2 * nx * ny, 1 - 2 * ny * ny, 2 * d * ny, 0, 0, 1 });
		Path folded = clip(page, -nx, -ny, mx, my);
		folded.transform(mirror);
		canvas.save();
		canvas.clipPath(folded);
		canvas.concat(mirror);
		canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		canvas.restore();
		canvas.save();
		canvas.clipPath(folded);
		canvas.drawColor(0x88bbbbbb);
		canvas.restore();
	}

	/** 多边形在 (P-M)·n >= 0 一侧的部分 */
	private static Path clip(float[] poly, float nx, float ny, float mx, float my) {
		Path path = new Path();
		int n = poly.length / 2;
		boolean first = true;
		for (int i = 0; i < n; i++) {
			float ax = poly[2 * i], ay = poly[2 * i + 1];
			float bx = poly[(2 * i + 2) % poly.length], by = poly[(2 * i + 3) % poly.length];
			float da = (ax - mx) * nx + (ay - my) * ny;
			float db = (bx - mx) * nx + (by - my) * ny;
			if (da >= 0) {
				first = lineTo(path, first, ax, ay);
			}
			if (da * db < 0) {
				float t = da / (da - db);
				first = lineTo(path, first, ax + (bx - ax) * t, ay + (by - ay) * t);
			}
		}
		path.close();
		return path;
	}

	private static boolean lineTo(Path path, boolean first, float x, float y) {
		if (first) {
			path.moveTo(x, y);
		} else {
			path.lineTo(x, y);
		}
		return false;
	}
}

/*
 * Robolectric helpers that act on the app from outside a test: they write AppUtils' stored login
 * values, close or null the app's static singletons, build activities through setup, and read back
 * what Robolectric records for the application, such as started activity and service intents and
 * shown toasts, along with view texts, list rows and scroll callbacks. The intent helpers consume
 * what they read, so a test must take started pages in the order it checks them. runService waits
 * through Backend, whose looper stepping lets work posted by the app run.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.DataCache;
import com.garrenor.yuexinba.DBHelper;
import com.garrenor.yuexinba.DBHelper2;
import com.garrenor.yuexinba.DBHelper3;
import com.garrenor.yuexinba.R;
import com.garrenor.yuexinba.download.DownloadService;
import com.garrenor.yuexinba.login.LoginManager;
import com.garrenor.yuexinba.message.ChatMsgTask;
import com.garrenor.yuexinba.message.MessageDBHelper;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the tests do on the app's side: log in, reset its singletons, start and follow pages, read what they show. */
public final class App {

	private App() {
	}

	/** As a login leaves it (what the tests need of it). */
	public static void login(String account, String nickname) {
		AppUtils.setAccount(account);
		AppUtils.setNickName(nickname);
		AppUtils.setAvatarType(1);
		AppUtils.setAvatarUrl("3");
		AppUtils.setLoginState(1);
	}

	/** The app's singletons outlive a test's files (Robolectric keeps statics): close and drop them, so the next use opens this test's. */
	public static void reset() {
		// DBHelper, DBHelper2 and DBHelper3 are only closed here, not dropped; the other
		// singletons are cleared by setting their static field to null by reflection.
		DBHelper.getInstance().close();
		DBHelper2.getInstance().close();
		DBHelper3.getInstance().close();
		// ReflectionHelpers.setStaticField fails when the class has no static field of exactly
		// that name, so renaming instance or _instance in these classes breaks reset.
		for (Class<?> c : new Class<?>[] { MessageDBHelper.class, ChatMsgTask.class, LoginManager.class }) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		ReflectionHelpers.setStaticField(DataCache.class, "_instance", null);
	}

	public static <T extends Activity> T start(Class<T> cls) {
		// setup runs the activity through create, start and resume and makes it visible, so its
		// views are attached and laid out before the test touches them.
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** A plain activity to host views and start pages from. */
	public static Activity host() {
		return start(Activity.class);
	}

	/** The page the app started last, or null. */
	public static Intent next() {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// read only once; it gives null when no start is left to read.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The page the app started last, which must be of that class. */
	public static Intent started(Class<?> cls) {
		Intent intent = next();
		// When the app started nothing, intent is null and this throws NullPointerException rather
		// than failing the assertion.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the page the app started last, which must be of that class. */
	public static <T extends Activity> T follow(Class<T> cls) {
		// The recorded intent is handed to buildActivity, so the new activity reads the same
		// extras it would get from a real start.
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}

	/** Runs the download the app asked DownloadService for, as Android would. */
	public static void runService() {
		// until also advances the looper's clock, for a start posted with a delay; peek leaves the
		// intent in place so the get below takes it.
		Backend.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and start id 1; onStartCommand runs on the test
		// thread.
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	/** The text of the latest toast (a tip's or a plain one's), or "". */
	public static String tip() {
		// Only the last toast is read here; an earlier one is found with tipped.
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : text(t);
	}

	/** Whether a toast holding this text was shown. */
	public static boolean tipped(String text) {
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// contains, not equals: a part of the toast's text is enough.
			if (text(t).contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static String text(Toast t) {
		// A toast with a custom view holding toast_content_tv gives that view's text; otherwise
		// the text Robolectric's toast shadow keeps in its field "text" is read by reflection, and
		// String.valueOf turns a missing one into "null" instead of throwing.
		View tv = t.getView() == null ? null : t.getView().findViewById(R.id.toast_content_tv);
		return tv == null ? String.valueOf((Object) ReflectionHelpers.getField(shadowOf(t), "text"))
				: ((TextView) tv).getText().toString();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** What a list reports when its last row comes into view and the scroll settles. */
	public static void scrollToEnd(ListView lv) {
		int n = lv.getAdapter().getCount();
		// Example: with 10 rows this reports first visible 8, 2 visible and 10 in all, so first
		// plus visible equals the total as when the last row shows; with fewer than 2 rows the
		// first position comes out negative.
		shadowOf(lv).getOnScrollListener().onScroll(lv, n - 2, 2, n);
		// Listeners that act only once scrolling settles see the end through this second call.
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A finger's tap just inside a view's top left corner, through its window as a touch arrives. */
	public static void tap(Activity act, View v) {
		int[] at = new int[2];
		// Coordinates in the window are what the decor view's dispatch expects, so the touch is
		// routed down through the view's parents; the 5-pixel offset keeps it inside the view.
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		View root = act.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		// Both events share down time t and the up comes 50 ms later, well short of a long press,
		// so the view sees a tap.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
	}

	/** Adds "login" and "logout" to heard as LoginManager tells its listeners. */
	public static void listenToLogins(final List<String> heard) {
		// The listener is held by the LoginManager instance of this moment; reset drops that
		// instance, so call this after reset.
		LoginManager.getInstance().registerOnLoginStateChangeListster(new LoginManager.OnLoginStateChangeListster() {
			@Override
			public void onLogin() {
				heard.add("login");
			}

			@Override
			public void onLogout() {
				heard.add("logout");
			}
		});
	}

	/** The row the list's adapter makes for a position. */
	public static View row(ListView lv, int position) {
		// A null convertView makes the adapter build a fresh row instead of reusing one; the row
		// is not attached to the list.
		return lv.getAdapter().getView(position, null, lv);
	}
}

package com.selravan.kidsys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test helper for the app's screens under Robolectric: clears the state the app keeps in statics,
 * follows the intents one screen starts to the next screen, and waits for server replies (which
 * arrive on the main looper from the request threads) while advancing the looper clock.
 */
public final class AppFlow {

	private AppFlow() {
	}

	/** Forgets the session and the preferences file of an earlier test in this JVM. */
	public static void reset() {
		ConfigPrefs.prefs = null;
		GlobalState.userKey = null;
		GlobalState.userId = null;
		GlobalState.isLoggedIn = false;
		GlobalState.terminalList = null;
		GlobalState.currentTerminal = null;
		GlobalState.userTerminalInfoCache.clear();
		GlobalState.terminalConfigCache.clear();
	}

	public static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity the given one started; fails if there is none. */
	public static Intent next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
		}
		return intent;
	}

	/** The next service start with a "type" extra (MyApplication's own plain start is skipped); null if none. */
	public static Intent nextServiceCommand(Activity from) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedService();
		} while (intent != null && !intent.hasExtra("type"));
		return intent;
	}

	/** Starts the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the main looper until the condition holds, for up to 20 s. Its clock moves on only
	 * while the app waits for no background work, so a reply, however slow the machine, comes
	 * before the app's own timers (which count fake time) run out.
	 */
	public static void waitUntil(Callable<Boolean> condition) {
		poll(condition, true);
	}

	private static boolean poll(Callable<Boolean> condition, boolean runLooper) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					if (!runLooper) {
						return false;
					}
					throw new AssertionError("timed out waiting");
				}
				Thread.sleep(20);
				if (runLooper) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(busy() ? 0 : 100));
				}
			}
			return true;
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** True while the app's request pool, the AsyncTask pool or one of its own unnamed threads works. */
	private static boolean busy() throws Exception {
		Field f = NetworkHelper.class.getDeclaredField("executor");
		f.setAccessible(true);
		for (Object pool : new Object[] {f.get(null), AsyncTask.THREAD_POOL_EXECUTOR}) {
			ThreadPoolExecutor p = (ThreadPoolExecutor) pool;
			if (p.getActiveCount() > 0 || !p.getQueue().isEmpty()) {
				return true;
			}
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getName().matches("Thread-\\d+")) {
				return true;
			}
		}
		return false;
	}

	/** Not busy, twice 20 ms apart: a task between two steps of its pool is not missed. */
	private static boolean quiet() throws Exception {
		if (busy()) {
			return false;
		}
		Thread.sleep(20);
		return !busy();
	}

	/** Waits until the app's background work is done and every reply it posted has been handled. */
	public static void settle() {
		waitUntil(() -> quiet() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * Waits (up to 20 s, without running the looper) until the app's background work is done, so
	 * that no reply of this test reaches the next test's main looper: Robolectric empties the
	 * looper between tests, but a reply posted later would run a stale screen's handler there.
	 */
	public static void awaitBackground() {
		if (!poll(AppFlow::quiet, false)) {
			System.err.println("AppFlow: background work still running after 20 s");
		}
	}

	/** Waits until the activity starts another screen, and returns its intent. */
	public static Intent waitForNext(final Activity from) {
		final Intent[] found = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = shadowOf(from).getNextStartedActivity();
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Waits until a toast with the text of the given string resource has been shown. */
	public static void waitForToast(final Activity activity, int stringId) {
		final String text = activity.getString(stringId);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (android.widget.Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
					if (t.getView() != null && containsText(t.getView(), text)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Lifts a finger off the view: the dialogs here act on ACTION_UP rather than on clicks. */
	public static void touchUp(android.view.View view) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Taps the middle of the view through its window, as a finger would: what lies over it takes the tap. */
	public static void tap(android.view.View view) {
		shadowOf(Looper.getMainLooper()).idle();
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
			view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean containsText(android.view.View view, String text) {
		if (view instanceof android.widget.TextView) {
			return text.contentEquals(((android.widget.TextView) view).getText());
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (containsText(g.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}

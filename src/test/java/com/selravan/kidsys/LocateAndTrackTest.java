/*
 * Runs the main screen's locate-now and track playback under Robolectric against a WatchServer
 * with one user and two watches: tom has three fixes from today and ann has one older fix.
 * RealSleepClock swaps SystemClock.sleep for a real Thread.sleep. start waits until both watches'
 * info is cached and both markers are drawn. The tests tap the locate icon or the track panel,
 * wait for a server request (awaitRequest) or for a status text anywhere in the window (findText),
 * then check the markers, the camera and the seek bar on the Google or Baidu map, as chosen by
 * MapFragment.mapType.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selravan.kidsys.activity.MyMainActivity;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.fragment.MapFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import standin.WatchServer;

/**
 * Locate now and track playback from the main screen. The locate socket counts its time with
 * SystemClock.sleep, which Robolectric's clock skips, so these tests let it really sleep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocateAndTrackTest.RealSleepClock.class)
public class LocateAndTrackTest {

	/**
	 * Only sleep is replaced; every other clock call keeps ShadowPausedSystemClock's behaviour.
	 */
	@Implements(SystemClock.class)
	public static class RealSleepClock extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so a caller that checks it still sees the interrupt.
				Thread.currentThread().interrupt();
			}
		}

	}

	private WatchServer server;
	private String tom, ann;

	@Before
	public void setUp() {
		// the locating dots' animator re-posts itself every 10 ms, which under Robolectric's
		// clock never lets the main looper go idle
		com.nineoldandroids.animation.ValueAnimator.setFrameDelay(50);
		AppFlow.reset();
		server = TestServer.start();
		server.addUser(MainMapTest.USER, "secret");
		tom = server.bindWatch(MainMapTest.USER, "123456789012345");
		ann = server.bindWatch(MainMapTest.USER, "123456789012346");
		// Tom's fixes are stamped today at 00:01, 00:02 and 00:03, so a query for today's track
		// finds all three; ann's fix carries a fixed past date.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		server.addPosition(tom, 22.540, 114.050, today + "000100", 80);
		server.addPosition(tom, 22.545, 114.055, today + "000200", 79);
		server.addPosition(tom, 22.550, 114.060, today + "000300", 78);
		server.addPosition(ann, 22.600, 114.100, "20201214090000", 50);
		// The session is set directly, so the main screen loads this user's watches without going
		// through login.
		GlobalState.userKey = server.userKey(MainMapTest.USER);
		GlobalState.userId = server.userId(MainMapTest.USER);
	}

	@After
	public void tearDown() {
		// mapType is static and some tests set it to 1, so it is put back for the next test.
		MapFragment.mapType = 0;
		server.stop();
	}

	private static MyMainActivity start() {
		final MyMainActivity main = AppFlow.start(MyMainActivity.class);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions must hold: the info cache holds both watches and the current map
				// shows two markers.
				return GlobalState.userTerminalInfoCache.size() == 2 && MainMapTest.mapItems(main) == 2;
			}
		});
		return main;
	}

	private static void waitForStatus(final MyMainActivity main, final int stringId) {
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Searches the whole decor view, since the status text's view is not looked up by
				// id.
				return findText(main.getWindow().getDecorView(), main.getString(stringId));
			}
		});
	}

	static boolean findText(View v, String text) {
		// A shown TextView matches only on its exact text; a hidden one falls through and, having
		// no children, ends false.
		if (v instanceof TextView && v.isShown())
			return text.contentEquals(((TextView) v).getText());
		// Goes depth-first over the children and stops at the first match.
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (findText(((android.view.ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void locateNowDrawsTheNewFix() throws Exception {
		MyMainActivity main = start();
		main.findViewById(R.id.title_bar_right_iv).performClick();
		// Waits up to 20 seconds for the locationactive request and checks that it names the
		// selected watch (tom, bound first) and the user.
		JsonObject sent = server.awaitRequest("locationactive", 20000);
		assertEquals(tom, sent.get("terminalid").getAsString());
		assertEquals(GlobalState.userId, sent.get("userid").getAsString());
		waitForStatus(main, R.string.get_watch_location_success);
		// the new fix is the only marker left, the map on it
		assertEquals(1, MainMapTest.googleMap(main).getMarkers().size());
		// 22.55 is the latitude of tom's last fix.
		assertEquals(22.55, MainMapTest.googleMap(main).getCameraPosition().target.latitude, 0.01);
	}

	@Test
	public void locateNowDrawsTheNewFixOnBaidu() {
		MapFragment.mapType = 1;
		MyMainActivity main = start();
		main.findViewById(R.id.title_bar_right_iv).performClick();
		waitForStatus(main, R.string.get_watch_location_success);
		assertEquals(1, MainMapTest.mapItems(main));
		// The Baidu centre is checked with a looser tolerance (0.02) than the Google one.
		assertEquals(22.55, MainMapTest.baiduMap(main).getMapStatus().target.latitude, 0.02);
	}

	@Test
	public void locateNowWithoutAnyFixShowsFailure() {
		// With tom's fixes cleared, start2 is used, because start's wait for two markers would
		// never be met.
		server.terminal(tom).positions.clear();
		MyMainActivity main = start2();
		main.findViewById(R.id.title_bar_right_iv).performClick();
		waitForStatus(main, R.string.open_watch);
	}

	private static MyMainActivity start2() {
		final MyMainActivity main = AppFlow.start(MyMainActivity.class);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return GlobalState.userTerminalInfoCache.size() == 2;
			}
		});
		return main;
	}

	@Test
	public void trackOfTodayIsPlayedToTheEnd() throws Exception {
		final MyMainActivity main = start();
		main.findViewById(R.id.main_track_btn).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.track_panel).getVisibility());
		// the first tap on Show reaches it: the Wi-Fi card lies below the panel
		AppFlow.tap(main.findViewById(R.id.track_query_btn));
		JsonObject sent = server.awaitRequest("locus", 20000);
		assertNotNull(sent);
		final SeekBar bar = (SeekBar) main.findViewById(R.id.track_seekbar);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A max of 3 and a progress of 3 mean playback ran through all three of tom's
				// fixes.
				return bar.getMax() == 3 && bar.getProgress() == 3;
			}
		});
		// start, middle and end points
		assertTrue(MainMapTest.googleMap(main).getMarkers().size() >= 3);
	}

	@Test
	public void trackPlaysOnBaiduToo() {
		MapFragment.mapType = 1;
		final MyMainActivity main = start();
		main.findViewById(R.id.main_track_btn).performClick();
		main.findViewById(R.id.track_query_btn).performClick();
		final SeekBar bar = (SeekBar) main.findViewById(R.id.track_seekbar);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return bar.getMax() == 3 && bar.getProgress() == 3;
			}
		});
		// leaving track mode brings back both watches
		main.findViewById(R.id.main_track_btn).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.track_panel).getVisibility());
		// Track mode draws only tom's points, so seeing two markers again means both watches were
		// redrawn.
		AppFlow.waitUntil(() -> MainMapTest.mapItems(main) == 2);
	}

	@Test
	public void playAfterPauseGoesOnWhereItStopped() throws Exception {
		MyMainActivity main = start();
		main.findViewById(R.id.main_track_btn).performClick();
		main.findViewById(R.id.track_query_btn).performClick();
		SeekBar bar = (SeekBar) main.findViewById(R.id.track_seekbar);
		// Pauses after at least one step, then plays again; a single locus request shows that
		// resuming reused the loaded track instead of querying again.
		AppFlow.waitUntil(() -> bar.getProgress() >= 1);
		main.findViewById(R.id.track_play_iv).performClick();
		AppFlow.settle();
		main.findViewById(R.id.track_play_iv).performClick();
		AppFlow.waitUntil(() -> bar.getProgress() == 3);
		assertEquals(1, server.requests().stream().filter(r -> r.get("cmd").getAsString().equals("locus")).count());
	}

	@Test
	public void trackWithoutPointsSaysSo() {
		MyMainActivity main = start();
		main.findViewById(R.id.main_track_btn).performClick();
		main.findViewById(R.id.track_query_btn).performClick();
		SeekBar bar = (SeekBar) main.findViewById(R.id.track_seekbar);
		AppFlow.waitUntil(() -> bar.getProgress() >= 1);
		main.findViewById(R.id.track_play_iv).performClick();
		// Switches the current watch to ann by hand; ann's only fix is from another day, so
		// today's query finds nothing.
		for (com.selravan.kidsys.extra.net.TerminalListResult t : GlobalState.terminalList)
			if (t.terminalid.equals(ann))
				GlobalState.currentTerminal = t;
		main.findViewById(R.id.track_query_btn).performClick();
		AppFlow.waitForToast(main, R.string.no_locus);
		// Play has no track left to play: the earlier one is not resumed
		int progress = bar.getProgress();
		main.findViewById(R.id.track_play_iv).performClick();
		AppFlow.settle();
		// The progress is unchanged after settle, so Play did nothing.
		assertEquals(progress, bar.getProgress());
	}
}

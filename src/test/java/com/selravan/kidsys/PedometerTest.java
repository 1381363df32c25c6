/*
 * Robolectric tests that put hourly step counts on a WatchServer, open PedometerActivity for the
 * session's one watch and read the figures on its pager pages. Each test starts from the session
 * that PushTest.setUpSession builds. The watch's cached height and weight are 150 and 45 unless a
 * test sets them to zero. Views are found through page(), which climbs to the pager child that
 * holds a view. Loads that finish later are awaited with waitForText or AppFlow.waitUntil rather
 * than read at once. Step data can also be saved in CacheDao before opening, to check what the
 * screen shows before the server answers.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selravan.kidsys.activity.PedometerActivity;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.db.CacheDao;
import com.selravan.kidsys.extra.dialog.HeightWeightDialog;
import com.selravan.kidsys.extra.pedometer.ChartLayout;
import com.selravan.kidsys.extra.pedometer.MyViewPager;
import com.selravan.kidsys.extra.view.MyScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import standin.WatchServer;

/** Steps of the selected watch: today, the hourly chart, the week, and the child's height and weight. */
@RunWith(RobolectricTestRunner.class)
public class PedometerTest {
	private WatchServer server;
	private String tom;
	private Application app;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		app = RuntimeEnvironment.getApplication();
		server = TestServer.start();
		tom = PushTest.setUpSession(server, app);
		// A known height and weight make the calorie and distance figures fixed; the
		// missing-figures test sets both back to 0.
		GlobalState.userTerminalInfoCache.get(tom).height = 150;
		GlobalState.userTerminalInfoCache.get(tom).weight = 45;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Formats the local date daysAgo days before now as yyyy-MM-dd, which matches the day part of
	 * hour keys such as day(0) + " 08". The long constant keeps the product from overflowing int:
	 * 52 days is 4492800000 ms, which is more than int can hold.
	 */
	private static String day(int daysAgo) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
	}

	/**
	 * Starts the screen with both the terminal id and the user-terminal id that the server
	 * assigned to this user and watch.
	 */
	private PedometerActivity open() {
		Intent intent = new Intent(app, PedometerActivity.class);
		intent.putExtra("terminalid", tom);
		intent.putExtra("userterminalid", server.userTerminalId(PushTest.USER, tom));
		return AppFlow.start(PedometerActivity.class, intent);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The page of the pager that holds the view with that id. */
	private static View page(PedometerActivity screen, int id) {
		// Climbs from the view to the direct child of the MyViewPager, so the caller searches one
		// page only. The id must lie inside the pager; otherwise the climb runs off the top of the
		// view tree and fails with an exception.
		View v = screen.findViewById(id);
		while (!(v.getParent() instanceof MyViewPager)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/**
	 * Blocks in AppFlow.waitUntil until the text equals the expected string exactly, so a load
	 * that is still partial does not pass.
	 */
	private static void waitForText(final View root, final int id, final String text) {
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(root, id));
			}
		});
	}

	/**
	 * Counts every querystephourlist command the server has received so far, which tells the first
	 * load apart from the timed refresh.
	 */
	private int stepRequests() {
		int n = 0;
		for (JsonObject o : server.requests()) {
			if ("querystephourlist".equals(o.get("cmd").getAsString())) {
				n++;
			}
		}
		return n;
	}

	private static void tap(Dialog dialog, int id) {
		// Sends a single ACTION_UP at (1,1) to the dialog view; the tests drive the dialog buttons
		// with this up event alone, with no down event before it.
		long t = SystemClock.uptimeMillis();
		dialog.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * The hour values are running totals for the day. Hour 08 holds 1200 and hour 09 holds 3000,
	 * so today reads 3000 and the 09:00 bar reads 3000 - 1200 = 1800.
	 */
	@Test
	public void todaysStepsTheHourlyChartAndTheWeek() {
		server.setSteps(tom, day(0) + " 08", 1200);
		server.setSteps(tom, day(0) + " 09", 3000);
		server.setSteps(tom, day(1) + " 20", 8000);
		server.setSteps(tom, day(3) + " 18", 5000);

		PedometerActivity screen = open();
		View today = page(screen, R.id.step_count_tv);
		// With 45 kg and 150 cm the calorie formula gives 23.85 + 87 + 120 - 135 = 95.85, which
		// the screen shows truncated as 95.
		waitForText(today, R.id.step_count_tv, "3000");
		// 0.53 * 45 kg + 0.58 * 150 cm + 0.04 * 3000 - 135
		assertEquals("95", text(today, R.id.calorie_tv));
		assertEquals("1.7", text(today, R.id.distance_tv));
		assertEquals("3000", text(today, R.id.base_line1_tv));

		// touching the 09:00 bar reads out that hour's steps
		ChartLayout chart = (ChartLayout) today.findViewById(R.id.chart);
		// Child 9 of the chart is the 09:00 bar. Pressing at its centre shows the hour and its
		// steps; releasing clears the read-out to an empty string.
		Rect r = new Rect();
		((ViewGroup) chart).getChildAt(9).getGlobalVisibleRect(r);
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		assertEquals("09:00 - 10:00  1800" + screen.getString(R.string.steps), text(today, R.id.chart_item_step_count_tv));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		assertEquals("", text(today, R.id.chart_item_step_count_tv));

		// The week page sums 3000 + 8000 + 5000 = 16000. Its average 5333 is 16000 / 3 truncated,
		// one share for each of the three days with steps. Its scale line reads 9000 while the
		// largest day is 8000.
		View week = page(screen, R.id.total_count_tv);
		waitForText(week, R.id.total_count_tv, "16000");
		assertEquals("5333", text(week, R.id.average_count_tv));
		assertEquals("9000", text(week, R.id.base_line1_tv));

		// the answer is kept for the next opening, and asked again every minute
		assertEquals(2, CacheDao.queryStepHourList(app, server.userId(PushTest.USER), tom).hourlist.size());
		// By now today's two hours are in the cache and only one step query has gone out. Idling
		// the main looper for 60 simulated seconds triggers the timed refresh, which shows up as a
		// second querystephourlist request.
		assertEquals(1, stepRequests());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return stepRequests() == 2;
			}
		});
	}

	/**
	 * A cached answer for today is shown as soon as the screen opens, with no wait, while the
	 * server only has steps for two days back.
	 */
	@Test
	public void cachedStepsShowFirstAndStayWhenTheServerHasNone() {
		String cached = "{\"code\":0,\"desc\":\"\",\"result\":{\"hourlist\":[{\"time\":\"" + day(0)
				+ " 10\",\"stepcount\":4200}]}}";
		CacheDao.saveStepHourList(app, server.userId(PushTest.USER), tom, cached);
		server.setSteps(tom, day(2) + " 12", 6000);

		PedometerActivity screen = open();
		View today = page(screen, R.id.step_count_tv);
		assertEquals("4200", text(today, R.id.step_count_tv));
		// the server has nothing for today: its empty answer leaves the figures as they were
		waitForText(page(screen, R.id.total_count_tv), R.id.total_count_tv, "6000");
		// A non-null lastRequest confirms the query really went out before the 4200 is read a
		// second time.
		assertNotNull(server.lastRequest("querystephourlist"));
		assertEquals("4200", text(today, R.id.step_count_tv));
	}

	/** A cached day from seven weeks ago is not counted in this week's total. */
	@Test
	public void stepsFromSevenWeeksAgoAreNotThisWeeks() {
		// day(52) is just over seven weeks back. Reading only the cache and with no wait, the week
		// total counts yesterday's 6000 and leaves out the 7000.
		String cached = "{\"code\":0,\"desc\":\"\",\"result\":{\"daylist\":[{\"time\":\"" + day(52)
				+ "\",\"stepcount\":7000},{\"time\":\"" + day(1) + "\",\"stepcount\":6000}]}}";
		CacheDao.saveDayList(app, server.userId(PushTest.USER), tom, cached);

		PedometerActivity screen = open();
		assertEquals("6000", text(page(screen, R.id.total_count_tv), R.id.total_count_tv));
	}

	/**
	 * With height and weight at zero, the screen falls back to 140 cm and 40 kg and opens
	 * HeightWeightDialog. The height picked there is sent with updateuserterminainfo and then used
	 * in the figures.
	 */
	@Test
	public void missingHeightAndWeightAreAskedSavedAndUsed() throws Exception {
		GlobalState.userTerminalInfoCache.get(tom).height = 0;
		GlobalState.userTerminalInfoCache.get(tom).weight = 0;
		server.setSteps(tom, day(0) + " 09", 3000);

		PedometerActivity screen = open();
		View today = page(screen, R.id.step_count_tv);
		// 0.53 * 40 + 0.58 * 140 + 0.04 * 3000 - 135 = 21.2 + 81.2 + 120 - 135 = 87.4, which is
		// shown as 87.
		waitForText(today, R.id.step_count_tv, "3000");
		// unknown figures count as 140 cm and 40 kg until the parent gives them
		assertEquals("87", text(today, R.id.calorie_tv));

		// The dialog opened together with the screen, and its height page starts at the 140
		// default.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof HeightWeightDialog);
		assertEquals("140", ((TextView) dialog.findViewById(R.id.height_number_tv)).getText().toString());
		MyScrollView heightScale = (MyScrollView) dialog.findViewById(R.id.height_sv);
		// Offset 0 of the height scale is 200 cm and each 7 dp of scroll lowers it by 1 cm, so 120
		// cm sits at 7 dp * 80. Adding 0.5 rounds to the nearest pixel.
		float sevenDp = 7 * app.getResources().getDisplayMetrics().density;
		heightScale.scrollTo(0, (int) (sevenDp * (200 - 120) + 0.5f));
		assertEquals("120", ((TextView) dialog.findViewById(R.id.height_number_tv)).getText().toString());
		// The first tap moves from the height page to the weight page, whose title is checked. The
		// second tap confirms with the weight untouched, so 40 is sent.
		tap(dialog, R.id.right_btn);
		assertEquals(app.getString(R.string.weight), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		tap(dialog, R.id.right_btn);

		JsonObject sent = server.awaitRequest("updateuserterminainfo", 20000);
		assertEquals(120, sent.get("height").getAsInt());
		assertEquals(40, sent.get("weight").getAsInt());
		// After the success toast the calories use 120 cm and 40 kg: 21.2 + 69.6 + 120 - 135 =
		// 75.8, which is shown as 75.
		AppFlow.waitForToast(screen, R.string.info_update_success);
		// 0.53 * 40 + 0.58 * 120 + 0.04 * 3000 - 135
		assertEquals("75", text(today, R.id.calorie_tv));
	}
}

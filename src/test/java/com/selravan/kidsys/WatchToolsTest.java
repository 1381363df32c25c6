/*
 * Robolectric tests that drive the watch's tools menu and the screens it opens against a local
 * watch server, then check both the requests the server received and the app's cached state. Each
 * test registers a user and binds a watch in setUp, and loggedInAs fills GlobalState as a
 * logged-in session would. openTools starts the menu and waits for the watch's config to arrive,
 * and open follows a row's click into the screen it starts. Because GlobalState is static and
 * shared, a test that changes a flag restores it in finally.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selravan.kidsys.activity.CheckBillActivity;
import com.selravan.kidsys.activity.EndCallActivity;
import com.selravan.kidsys.activity.LocationModeActivity;
import com.selravan.kidsys.activity.NewTerminalSettingActivity;
import com.selravan.kidsys.activity.ServiceRenewActivity;
import com.selravan.kidsys.activity.SetWatchTimeActivity;
import com.selravan.kidsys.activity.WatchVolumeActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.TerminalListResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import standin.WatchServer;

/** The watch's tools menu and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class WatchToolsTest {
	/**
	 * The login name doubles as the key for the server's session, user id and user-terminal
	 * lookups in loggedInAs.
	 */
	private static final String USER = "13800000001";
	private static final String IMEI = "864212345678901";
	private WatchServer server;
	/**
	 * Terminal id the server assigns when the IMEI is bound; every request and cache entry in
	 * these tests is keyed by it.
	 */
	private String watch;

	/**
	 * Each test gets a fresh flow and server, and the watch's config carries the same mobile
	 * number as the cached info, so the SMS test's smsto target does not depend on which one the
	 * screen reads.
	 */
	@Before
	public void setUp() {
		AppFlow.reset();
		server = TestServer.start();
		server.addUser(USER, "secret");
		watch = server.bindWatch(USER, IMEI);
		server.config(watch).addProperty("mobile", "13912345678");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The session and watch list the main screen leaves behind for this user. */
	private void loggedInAs(String username, int isowner) {
		GlobalState.userKey = server.userKey(username);
		GlobalState.userId = server.userId(username);
		TerminalListResult t = new TerminalListResult();
		t.isowner = isowner;
		t.terminalid = watch;
		t.userterminalid = server.userTerminalId(username, watch);
		GlobalState.terminalList = new ArrayList<TerminalListResult>();
		GlobalState.terminalList.add(t);
		QueryUserTerminalInfoResult info = new QueryUserTerminalInfoResult();
		info.name = "Mia";
		info.mobile = "13912345678";
		info.expire = "2030-05-01";
		// The expiry put here is what the service screen formats in
		// theServiceScreenShowsTheExpiryDate.
		GlobalState.userTerminalInfoCache.put(watch, info);
	}

	private NewTerminalSettingActivity openTools() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewTerminalSettingActivity.class).putExtra("terminalid", watch);
		final NewTerminalSettingActivity tools = AppFlow.start(NewTerminalSettingActivity.class, intent);
		// Row visibility depends on the fetched config, so callers must not inspect rows until the
		// cache holds this watch's entry.
		AppFlow.waitUntil(() -> GlobalState.terminalConfigCache.get(watch) != null);
		return tools;
	}

	/** Opens the row's screen as the tools menu starts it. */
	private static Activity open(Activity tools, int row) {
		// The row's click starts another activity; next takes that intent and follow turns it into
		// the running screen.
		tools.findViewById(row).performClick();
		return AppFlow.follow(AppFlow.next(tools));
	}

	private static void confirmLatestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Tests that need two confirmations call this twice, each time pressing the newest
		// dialog's sure button.
		AppFlow.touchUp(dialog.findViewById(R.id.sureBtn));
	}

	@Test
	public void theToolsMenuShowsTheRowsTheWatchOffersAndFindsTheWatch() throws Exception {
		// A check_bill of 0 in the config is expected to hide the bill row while the other rows
		// stay visible.
		server.config(watch).addProperty("check_bill", 0);
		loggedInAs(USER, 1);
		NewTerminalSettingActivity tools = openTools();
		assertEquals(View.VISIBLE, tools.findViewById(R.id.set_volume_rl).getVisibility());
		assertEquals(View.VISIBLE, tools.findViewById(R.id.end_call_rl).getVisibility());
		assertEquals(View.GONE, tools.findViewById(R.id.check_bill_rl).getVisibility());
		assertEquals(watch, server.lastRequest("terminalconfig").get("terminalid").getAsString());

		tools.findViewById(R.id.search_terminal_rl).performClick();
		confirmLatestDialog();
		assertNotNull(server.awaitRequest("search", 20000));
	}

	@Test
	public void theAdminShutsTheWatchDownAtAChosenTime() throws Exception {
		loggedInAs(USER, 1);
		NewTerminalSettingActivity tools = openTools();
		tools.findViewById(R.id.shut_down_rl).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog pre-fills a suggested time, and the request must carry exactly that text.
		String time = ((TextView) dialog.findViewById(R.id.time_tv)).getText().toString();
		dialog.findViewById(R.id.sureBtn).performClick();
		JsonObject sent = server.awaitRequest("shutdown", 20000);
		assertEquals(time, sent.get("datetime").getAsString());
		// the suggested time is a day ahead
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		assertTrue(time, time.startsWith(tomorrow));
	}

	@Test
	public void theAdminResetsTheWatchAfterTwoConfirmations() throws Exception {
		loggedInAs(USER, 1);
		NewTerminalSettingActivity tools = openTools();
		// Reset asks twice; only after both confirmations does the reset request go out and the
		// menu close.
		tools.findViewById(R.id.clean_rl).performClick();
		confirmLatestDialog();
		confirmLatestDialog();
		assertNotNull(server.awaitRequest("reset", 20000));
		AppFlow.waitUntil(tools::isFinishing);
		assertTrue(GlobalState.terminalListChanged);
	}

	@Test
	public void othersMayNotShutDownOrResetTheWatch() throws Exception {
		// A second user bound to the same IMEI gets the same watch but logs in as a non-owner
		// (isowner 0).
		server.addUser("13700000002", "pw");
		server.bindWatch("13700000002", IMEI);
		loggedInAs("13700000002", 0);
		NewTerminalSettingActivity tools = openTools();
		tools.findViewById(R.id.shut_down_rl).performClick();
		AppFlow.waitForToast(tools, R.string.only_admin_can_shutdown);
		tools.findViewById(R.id.clean_rl).performClick();
		AppFlow.waitForToast(tools, R.string.only_admin_can_clearup);
		// Lets any pending work finish so the null checks prove that nothing was sent, not merely
		// that it was not sent yet.
		AppFlow.settle();
		assertNull(server.lastRequest("shutdown"));
		assertNull(server.lastRequest("reset"));
	}

	@Test
	public void loweringTheRingVolumeIsStoredOnTheWatch() {
		loggedInAs(USER, 1);
		// A stored ring_vol of 2 shows as progress 100, so the bar uses steps of 50 per level.
		server.config(watch).addProperty("ring_vol", 2);
		Activity volume = open(openTools(), R.id.set_volume_rl);
		SeekBar ring = (SeekBar) volume.findViewById(R.id.ring_progress);
		AppFlow.waitUntil(() -> ring.getProgress() == 100);
		AppFlow.settle(); // the screen's own settings reply is in, and its wait dialog gone
		// The activity is its own seek-bar listener, so the test simulates a drag by calling its
		// start and stop callbacks around setProgress.
		SeekBar.OnSeekBarChangeListener drag = (SeekBar.OnSeekBarChangeListener) volume;
		drag.onStartTrackingTouch(ring);
		ring.setProgress(20);
		drag.onStopTrackingTouch(ring);
		// The drag to 20 snaps to the nearest level: 20 is closer to 0 than to 50, so the bar
		// resets to 0 and level 0 is stored.
		assertEquals(0, ring.getProgress());
		AppFlow.waitUntil(() -> server.config(watch).get("ring_vol").getAsInt() == 0);
		AppFlow.waitUntil(() -> GlobalState.terminalConfigCache.get(watch).ring_vol == 0);
		// Changing the ring volume is expected to leave call_vol at 1 in the stored config.
		assertEquals(1, server.config(watch).get("call_vol").getAsInt());
	}

	/** The volume can be set although the watch's settings could not be fetched; a short drag up from 0 gives 1. */
	@Test
	public void theRingVolumeIsStoredWhenTheSettingsFailedToLoad() {
		loggedInAs(USER, 1);
		// With the service off, the screen's settings fetch comes back empty; the flag is switched
		// back on before dragging and again in finally so later tests see it on.
		GlobalState.serviceEnabled = false;
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchVolumeActivity.class).putExtra("terminalid", watch);
			Activity volume = AppFlow.start(WatchVolumeActivity.class, intent);
			AppFlow.settle(); // the settings came back empty
			GlobalState.serviceEnabled = true;
			SeekBar ring = (SeekBar) volume.findViewById(R.id.ring_progress);
			SeekBar.OnSeekBarChangeListener drag = (SeekBar.OnSeekBarChangeListener) volume;
			drag.onStartTrackingTouch(ring);
			ring.setProgress(20);
			drag.onStopTrackingTouch(ring);
			AppFlow.waitUntil(() -> server.config(watch).get("ring_vol").getAsInt() == 0);
			AppFlow.settle();
			drag.onStartTrackingTouch(ring);
			// 55 snaps to 50, which is level 1, so ring_vol becomes 1.
			ring.setProgress(55);
			drag.onStopTrackingTouch(ring);
			assertEquals(50, ring.getProgress());
			AppFlow.waitUntil(() -> server.config(watch).get("ring_vol").getAsInt() == 1);
			AppFlow.settle();
		} finally {
			GlobalState.serviceEnabled = true;
		}
	}

	@Test
	public void choosingManualModeIsStoredOnTheWatch() {
		loggedInAs(USER, 1);
		LocationModeActivity mode = (LocationModeActivity) open(openTools(), R.id.work_mode_rl);
		mode.findViewById(R.id.manually_rl).performClick();
		AppFlow.waitForToast(mode, R.string.work_mode_notify);
		// Manual mode is stored as "4@0" both on the server and in the local config cache.
		assertEquals("4@0", server.config(watch).get("workmode").getAsString());
		assertEquals("4@0", GlobalState.terminalConfigCache.get(watch).workmode);
	}

	@Test
	public void theWatchsClockIsSetToTheShownDateAndTime() throws Exception {
		loggedInAs(USER, 1);
		SetWatchTimeActivity clock = (SetWatchTimeActivity) open(openTools(), R.id.datetime_rl);
		// The date and time fields, joined by a space, must match the datetime string sent to the
		// watch.
		String shown = ((TextView) clock.findViewById(R.id.date_tv)).getText() + " "
				+ ((TextView) clock.findViewById(R.id.time_tv)).getText();
		clock.findViewById(R.id.submit_bt).performClick();
		AppFlow.waitForToast(clock, R.string.modify_success);
		assertEquals(shown, server.lastRequest("setdatetime").get("datetime").getAsString());
	}

	@Test
	public void endingACallOpensAnSmsToTheWatch() {
		loggedInAs(USER, 1);
		EndCallActivity endCall = (EndCallActivity) open(openTools(), R.id.end_call_rl);
		endCall.findViewById(R.id.end_call_btn).performClick();
		confirmLatestDialog();
		// After the confirmation, the next intent the screen starts is the SMS composer, prefilled
		// for the watch's number.
		Intent sms = AppFlow.next(endCall);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("smsto:13912345678", sms.getDataString());
		assertEquals(endCall.getString(R.string.end_call_sms), sms.getStringExtra("sms_body"));
	}

	@Test
	public void askingForTheBalanceSendsTheQueryOnce() throws Exception {
		loggedInAs(USER, 1);
		ConfigPrefs.putString2(RuntimeEnvironment.getApplication(), "username", USER);
		CheckBillActivity bill = (CheckBillActivity) open(openTools(), R.id.check_bill_rl);
		// a refused query can be asked again
		String userkey = GlobalState.userKey;
		// With a wrong key the server refuses the query; the screen must let the user ask again
		// rather than stay busy.
		GlobalState.userKey = "x";
		bill.findViewById(R.id.bill_lbt).performClick();
		AppFlow.settle();
		GlobalState.userKey = userkey;
		bill.findViewById(R.id.bill_lbt).performClick();
		AppFlow.settle();
		JsonObject sent = server.lastRequest("checkbill");
		// The data button sends traffic 1 for this watch.
		assertEquals(1, sent.get("traffic").getAsInt());
		assertEquals(watch, sent.get("terminalid").getAsString());
		// while it polls, asking again sends nothing
		bill.findViewById(R.id.bill_lbt).performClick();
		AppFlow.settle();
		// Two requests: the refused one and the accepted one; the click made while the screen is
		// polling adds none.
		assertEquals(2, count("checkbill"));
	}

	/**
	 * Counts the recorded server requests whose cmd field equals the given name.
	 */
	private int count(String cmd) {
		int count = 0;
		for (JsonObject o : server.requests()) {
			if (cmd.equals(o.get("cmd").getAsString())) count++;
		}
		return count;
	}

	@Test
	public void theBillTheWatchReportsIsListedUnderItsKind() {
		loggedInAs(USER, 1);
		CheckBillActivity bill = (CheckBillActivity) open(openTools(), R.id.check_bill_rl);
		ListView list = (ListView) bill.findViewById(R.id.checkbill_listview);
		bill.findViewById(R.id.bill_hbt).performClick();
		// The call-charges button starts polling with getbill; the data click that follows ends
		// that query.
		AppFlow.waitUntil(() -> server.lastRequest("getbill") != null);
		// asking for data before the call charges have come ends that query; it can be asked again
		bill.findViewById(R.id.bill_lbt).performClick();
		// Report kind 1 is the data bill, which is expected to appear as the second of the list's
		// two items.
		server.reportBill(watch, 1, "Data left 312 MB");
		AppFlow.waitUntil(() -> list.getCount() == 2 && "Data left 312 MB".equals(list.getItemAtPosition(1)));
		bill.findViewById(R.id.bill_hbt).performClick();
		server.reportBill(watch, 0, "Balance 25.60");
		AppFlow.waitUntil(() -> "Balance 25.60".equals(list.getItemAtPosition(1)));
		// a bill is listed once: asking again waits for the watch's next report
		int polls = count("getbill");
		bill.findViewById(R.id.bill_hbt).performClick();
		AppFlow.waitUntil(() -> count("getbill") > polls);
		AppFlow.settle();
		assertEquals(2, list.getCount());
	}

	@Test
	public void theServiceScreenShowsTheExpiryDate() {
		loggedInAs(USER, 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceRenewActivity.class).putExtra("terminalid", watch);
		Activity renew = AppFlow.start(ServiceRenewActivity.class, intent);
		String text = ((TextView) renew.findViewById(R.id.ServiceText)).getText().toString();
		// The cached name and expiry 2030-05-01 are formatted into the screen's Chinese date text.
		assertEquals("Mia的服务截至2030年05月01日", text);
	}
}

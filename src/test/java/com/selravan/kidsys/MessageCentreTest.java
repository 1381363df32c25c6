/*
 * Drives the watch's message screen (SecurityActivity) under Robolectric against a local
 * WatchServer. Each test queues watch events or follow requests at the server, opens the screen
 * for the bound watch, and lets MainService fetch them. It then checks the rows, the tab badges,
 * the detail intent, the confirm dialogs, and what is left in the content provider or at the
 * server. The service is only created, never run on its own, so after anything that starts it
 * (opening the screen, pulling the list) the test runs that work through
 * PushTest.runStartedServices before waiting. Rows are read straight from the list fragment's
 * adapter, so assertions see the adapter's data, not the laid-out views.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selravan.kidsys.activity.PushMsgDetailActivity;
import com.selravan.kidsys.activity.SecurityActivity;
import com.selravan.kidsys.activity.SecurityActivity.MessageItem;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.net.AddTerminalParams;
import com.selravan.kidsys.extra.push.MainService;
import com.selravan.kidsys.extra.push.MyContentProvider;
import com.selravan.kidsys.extra.push.PushDataQuery;
import com.selravan.kidsys.extra.view.PullRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Store;
import standin.WatchServer;

/** The message centre of a watch: its two tabs, badges, refresh, detail, follow requests, deleting. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {
	/**
	 * Second parent's account name: it is registered as a user, sends the follow request, and
	 * shows up at the start of the follow-request title.
	 */
	static final String OTHER = "13900000002";
	private WatchServer server;
	/**
	 * Terminal id returned by PushTest.setUpSession; it is sent as the "terminalid" extra and
	 * addresses the watch's data at the server.
	 */
	private String tom;
	private Application app;
	private MainService service;

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		app = RuntimeEnvironment.getApplication();
		server = TestServer.start();
		tom = PushTest.setUpSession(server, app);
		// Built with create() only, so its queued starts run only when a test hands it to
		// PushTest.runStartedServices.
		service = Robolectric.buildService(MainService.class).create().get();
	}

	@After
	public void tearDown() {
		// Stops the server that setUp started, so each test gets its own from TestServer.start.
		server.stop();
	}

	private SecurityActivity open() {
		Intent intent = new Intent(app, SecurityActivity.class);
		// The screen reads the watch to show from this extra.
		intent.putExtra("terminalid", tom);
		SecurityActivity screen = AppFlow.start(SecurityActivity.class, intent);
		// on opening, the screen asks the service to fetch the watch's news
		PushTest.runStartedServices(service);
		return screen;
	}

	/**
	 * Casts the fragment's root view, so this throws ClassCastException if the frame ever holds
	 * another view type.
	 */
	private static PullRefreshListView list(SecurityActivity screen) {
		return (PullRefreshListView) screen.getSupportFragmentManager()
				.findFragmentById(R.id.security_listview_frame).getView();
	}

	/** The message rows shown (date headers left out). */
	private static List<MessageItem> rows(SecurityActivity screen) {
		List<MessageItem> rows = new ArrayList<MessageItem>();
		ListView list = list(screen);
		// Before the first load the adapter is null; returning an empty list lets waitForRows poll
		// safely from the moment the screen opens.
		if (list.getAdapter() == null) {
			return rows;
		}
		// Adapter position 0 is never read; every item from 1 on is cast to MessageItem, so an
		// item of any other class would fail here.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			MessageItem item = (MessageItem) list.getAdapter().getItem(i);
			if (item.type != 8) {
				rows.add(item);
			}
		}
		return rows;
	}

	/**
	 * Waits for an exact count, so a list that overshoots n never satisfies it.
	 */
	private static void waitForRows(final SecurityActivity screen, final int n) {
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(screen).size() == n;
			}
		});
	}

	/**
	 * Returns an adapter position counted the same way performItemClick, getView and the
	 * long-click listener expect. Unlike rows(), it assumes the adapter is already set. The
	 * AssertionError fails the test when no row has that type.
	 */
	private static int position(SecurityActivity screen, int type) {
		ListView list = list(screen);
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if (((MessageItem) list.getAdapter().getItem(i)).type == type) {
				return i;
			}
		}
		throw new AssertionError("no row of type " + type);
	}

	private static String text(SecurityActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Asks only for _id, since only the row count matters, and closes the cursor before returning.
	 */
	private int count(Uri table) {
		Cursor c = app.getContentResolver().query(table, new String[] { "_id" }, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Sends one ACTION_UP at (1,1), with down and event times both set to now, to the dialog
	 * button's own touch handling instead of calling performClick.
	 */
	private static void tap(Dialog dialog, int id) {
		long t = SystemClock.uptimeMillis();
		dialog.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Another parent asks to follow Tom (the watch needs the admin's consent). */
	private void followRequest() {
		server.addUser(OTHER, "secret");
		// Set before the add request goes out, so the server reads this confirmstate while
		// handling that request.
		server.config(tom).addProperty("confirmstate", 0);
		// Synchronous call using OTHER's key and id. The IMEI is the same string the first test
		// puts in its ownerchange event.
		NetworkHelper.sendRequest(app, new AddTerminalParams("123456789012345", server.userKey(OTHER),
				server.userId(OTHER), "", "", "", "86"));
	}

	@Test
	public void watchNewsAndFamilyNewsFillTheTwoTabs() {
		server.pushWatchEvent(tom, "sosmsg", PushTest.sos());
		server.pushWatchEvent(tom, "islowbat", PushTest.event("islowbat", true));
		followRequest();
		// The server's threads read the store too, so the queue is changed under its lock.
		synchronized (server.store()) {
			JsonObject appointed = PushTest.event("imei", "123456789012345");
			appointed.addProperty("time", Store.now());
			// Appended directly to the ownerchange queue of PushTest.USER for this watch, without
			// going through pushWatchEvent.
			server.store().queue(server.store().userByName(PushTest.USER), tom).ownerchange.add(appointed);
		}

		final SecurityActivity screen = open();
		// Only the SOS and the low-battery alert land on the watch tab; the follow request and
		// ownerchange go to the family tab.
		waitForRows(screen, 2);
		List<String> titles = new ArrayList<String>();
		for (MessageItem m : rows(screen)) {
			titles.add(m.title);
		}
		assertTrue(titles.contains("Tom " + screen.getString(R.string.sos_notice_desc)));
		assertTrue(titles.contains(screen.getString(R.string.lowbattery)));
		// the family tab waits with a badge
		assertEquals(View.VISIBLE, screen.findViewById(R.id.security_userread_count_rl).getVisibility());
		// The badge counts the two family rows: the follow request and the ownerchange notice.
		assertEquals("2", text(screen, R.id.security_userread_count_tv));

		// Switching tabs shows the family rows at once, so no wait is needed here; doing so also
		// hides that tab's badge.
		screen.findViewById(R.id.security_userread_btn).performClick();
		titles.clear();
		for (MessageItem m : rows(screen)) {
			titles.add(m.title);
		}
		assertEquals(2, titles.size());
		assertTrue(titles.contains(OTHER + screen.getString(R.string.followed) + "Tom"));
		assertTrue(titles.contains(screen.getString(R.string.appointed_amin1) + "Tom" + screen.getString(R.string.appointed_admin2)));
		assertEquals(View.GONE, screen.findViewById(R.id.security_userread_count_rl).getVisibility());
		// shown once, read: nothing unread is left for the notifications
		assertEquals(0, PushDataQuery.countUnreadAuthPhone(app.getContentResolver(), server.userId(PushTest.USER), tom));

		// a new alert fetched by pulling the list shows on the other tab's badge
		server.pushWatchEvent(tom, "ischager", PushTest.event("ischager", true));
		// Pulling the list makes the screen ask the service again, and that work must be run by
		// hand.
		list(screen).refresh();
		PushTest.runStartedServices(service);
		// The family tab is still shown, so the new alert can only show up as the watch tab's
		// badge.
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.security_terminalread_count_rl).getVisibility() == View.VISIBLE;
			}
		});
		// Only the charger alert is new since the watch tab was last shown, hence "1".
		assertEquals("1", text(screen, R.id.security_terminalread_count_tv));

		// an SOS opens its detail on the map
		screen.findViewById(R.id.security_terminalread_btn).performClick();
		ListView list = list(screen);
		// Type 7 is the SOS row; its click starts the detail screen.
		list.performItemClick(null, position(screen, 7), 0);
		Intent detail = AppFlow.next(screen);
		assertEquals(PushMsgDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(7, detail.getIntExtra("type", 0));
		assertEquals(tom, detail.getStringExtra("terminalid"));
		// Both coordinates travel as ints taken from the SOS event built by PushTest.sos().
		assertEquals(22540000, detail.getIntExtra("origilat", 0));
		assertEquals(114050000, detail.getIntExtra("origilng", 0));
	}

	@Test
	public void acceptingAFollowRequestAddsTheParentToTheWatch() throws Exception {
		followRequest();
		final SecurityActivity screen = open();
		screen.findViewById(R.id.security_userread_btn).performClick();
		// The family tab holds just the follow request.
		waitForRows(screen, 1);

		ListView list = list(screen);
		// getView builds the row afresh; while the request is pending its accept button is
		// visible.
		View row = list.getAdapter().getView(position(screen, 2), null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ok_btn).getVisibility());
		row.findViewById(R.id.ok_btn).performClick();

		// Waits up to 20000 ms for the authphone request; ispass 1 is the accepting answer, and
		// phone names the requester.
		JsonObject sent = server.awaitRequest("authphone", 20000);
		assertEquals(1, sent.get("ispass").getAsInt());
		assertEquals(OTHER, sent.get("phone").getAsString());
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The row stays in place but its isAuth turns to 1 once the server's answer is
				// applied.
				return rows(screen).size() == 1 && rows(screen).get(0).isAuth == 1;
			}
		});
		assertNotNull(server.terminal(tom).memberByName(OTHER));
		// The earlier view is not re-bound, so a new one is built to see the accepted state.
		row = list.getAdapter().getView(position(screen, 2), null, list);
		assertEquals(View.GONE, row.findViewById(R.id.ok_btn).getVisibility());
	}

	@Test
	public void anExpiredFollowRequestIsDroppedWhenAnswered() {
		followRequest();
		SecurityActivity screen = open();
		screen.findViewById(R.id.security_userread_btn).performClick();
		waitForRows(screen, 1);
		synchronized (server.store()) {
			// Clearing pending at the server makes the request unknown there before the parent
			// answers it.
			server.store().pending.clear();
		}

		ListView list = list(screen);
		// Declining a request the server no longer holds removes the row, and no member is added.
		list.getAdapter().getView(position(screen, 2), null, list).findViewById(R.id.cancel_btn).performClick();
		waitForRows(screen, 0);
		assertNull(server.terminal(tom).memberByName(OTHER));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.no_message_tv).getVisibility());
	}

	@Test
	public void deletingOneMessageAndClearingTheTab() {
		server.pushWatchEvent(tom, "sosmsg", PushTest.sos());
		server.pushWatchEvent(tom, "islowbat", PushTest.event("islowbat", true));
		server.pushWatchEvent(tom, "ischager", PushTest.event("ischager", true));
		SecurityActivity screen = open();
		waitForRows(screen, 3);

		ListView list = list(screen);
		// Calls the long-click listener directly with a null view, at the SOS row's position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(screen, 7), 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.confirm_delete), ((TextView) confirm.findViewById(R.id.dialog_msg_tv)).getText().toString());
		tap(confirm, R.id.sureBtn);
		// Deleting takes effect right after the tap, with no wait, and removes the SOS from its
		// provider table as well.
		assertEquals(2, rows(screen).size());
		assertEquals(0, count(MyContentProvider.SOS_MSG_URI));

		// The title bar's right icon clears the whole tab that is shown, here the watch tab.
		screen.findViewById(R.id.title_bar_right_iv).performClick();
		confirm = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.confirm_clear_message), ((TextView) confirm.findViewById(R.id.dialog_msg_tv)).getText().toString());
		tap(confirm, R.id.sureBtn);
		assertEquals(0, rows(screen).size());
		// Both remaining alert kinds are removed from their own tables.
		assertEquals(0, count(MyContentProvider.IS_LOW_BAT_URI) + count(MyContentProvider.IS_CHARGER_URI));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.no_message_tv).getVisibility());
	}

	@Test
	public void deletingAFollowRequestWithdrawsItAtTheServer() throws Exception {
		followRequest();
		SecurityActivity screen = open();
		screen.findViewById(R.id.security_userread_btn).performClick();
		waitForRows(screen, 1);

		ListView list = list(screen);
		// Type 2 is the follow-request row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(screen, 2), 0);
		tap(ShadowDialog.getLatestDialog(), R.id.sureBtn);
		assertEquals(0, rows(screen).size());
		assertEquals(0, count(MyContentProvider.AUTH_PHONE_URI));
		// Deleting a follow request also sends deleteownerlog; the server then drops its pending
		// entry, which the wait below checks.
		assertNotNull(server.awaitRequest("deleteownerlog", 20000));
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (server.store()) {
					return server.store().pending.isEmpty();
				}
			}
		});
	}

	@Test
	public void theBadgeOfTheOtherTabStopsAt99() {
		// 100 alerts, one more than the badge can show in full.
		for (int i = 0; i < 100; i++) {
			server.pushWatchEvent(tom, "islowbat", PushTest.event("islowbat", true));
		}
		final SecurityActivity screen = open();
		// the family tab is on screen when the watch's news arrives
		screen.findViewById(R.id.security_userread_btn).performClick();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until all 100 are stored, so the badge is checked against the full count.
				return count(MyContentProvider.IS_LOW_BAT_URI) == 100;
			}
		});
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Any count above 99 is shown as "99+".
				return "99+".equals(text(screen, R.id.security_terminalread_count_tv));
			}
		});
		assertEquals(View.VISIBLE, screen.findViewById(R.id.security_terminalread_count_rl).getVisibility());
	}
}

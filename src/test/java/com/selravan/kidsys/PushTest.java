/*
 * Robolectric tests for MainService. The service is built directly and fed the start intents that
 * PushMsgReceiver queues, against a WatchServer holding one user with one bound watch.
 * setUpSession resets the singleton push and cache database helpers and the service's static
 * pendingRequests count. It also registers both content providers and fills ConfigPrefs and
 * GlobalState with the user's key, id and terminal list; PedometerTest reuses it. A test puts
 * watch events or store entries on the server, delivers an intent through payloadArrives, then
 * waits for push-store rows, notifications or listener calls. inBackground sets the process
 * importance the service sees, and the tests pair it with notifications being posted or absent.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.selravan.kidsys.activity.SplashActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.chat.ChatHelper;
import com.selravan.kidsys.extra.db.CacheContentProvider;
import com.selravan.kidsys.extra.db.CacheDbHelper;
import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.extra.net.TerminalReadResult;
import com.selravan.kidsys.extra.net.UserReadResult;
import com.selravan.kidsys.extra.push.MainService;
import com.selravan.kidsys.extra.push.MyContentProvider;
import com.selravan.kidsys.extra.push.PushCallback;
import com.selravan.kidsys.extra.push.PushDataListener;
import com.selravan.kidsys.extra.push.PushDataQuery;
import com.selravan.kidsys.extra.push.PushDbHelper;
import com.selravan.kidsys.extra.push.PushMsgReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Store;
import standin.WatchServer;

/** The background service: push registration, fetching the watch's news into the push store, notifications, binder. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	static final String USER = "13800000001";
	private WatchServer server;
	private String tom;
	private Application app;
	private MainService service;

	/** Fresh push and cache stores (their helpers are singletons kept across tests) and a logged-in user with one watch. */
	static String setUpSession(WatchServer server, Application app) throws Exception {
		// Each helper keeps a static instance. Clearing it by reflection makes the next access
		// build a new helper instead of reusing one from an earlier test. pendingRequests is set
		// to zero so the count a test waits on starts from nothing.
		for (Class<?> helper : new Class<?>[] { PushDbHelper.class, CacheDbHelper.class }) {
			Field f = helper.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Field pending = MainService.class.getDeclaredField("pendingRequests");
		pending.setAccessible(true);
		pending.setInt(null, 0);
		// Both providers are registered under their authorities so content-resolver calls from the
		// app and from these tests reach them. Earlier started-service intents are cleared so
		// runStartedServices only sees this test's.
		Robolectric.setupContentProvider(MyContentProvider.class, "push.com.selravan.kidsys.myrope");
		Robolectric.setupContentProvider(CacheContentProvider.class, "cache.com.selravan.kidsys.myrope");
		shadowOf(app).clearStartedServices();

		// On the server side there is a user with one watch, named in the watch's config. On the
		// client side the same key and id are stored in ConfigPrefs and GlobalState.
		server.addUser(USER, "secret");
		String tom = server.bindWatch(USER, "123456789012345");
		server.config(tom).addProperty("terminalname", "Tom");
		ConfigPrefs.putString2(app, "userkey", server.userKey(USER));
		ConfigPrefs.putString2(app, "userid", server.userId(USER));
		GlobalState.userKey = server.userKey(USER);
		GlobalState.userId = server.userId(USER);
		// The watch is cached with its name and listed as the only terminal, owned by this user
		// through isowner 1.
		QueryUserTerminalInfoResult info = new QueryUserTerminalInfoResult();
		info.name = "Tom";
		GlobalState.userTerminalInfoCache.put(tom, info);
		TerminalListResult t = new TerminalListResult();
		t.terminalid = tom;
		t.userterminalid = server.userTerminalId(USER, tom);
		t.isowner = 1;
		GlobalState.terminalList = new ArrayList<TerminalListResult>(Collections.singletonList(t));
		return tom;
	}

	/** Hands every MainService start the app asked for to the (one) running service. */
	static void runStartedServices(MainService service) {
		// Drains the application's started-service queue in order. Only intents for MainService
		// are passed on, with flags 0 and start id 1; any other start is dropped. Starts queued
		// while onStartCommand runs are handled too, because the loop reads the queue again until
		// it is empty.
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (MainService.class.getName().equals(i.getComponent().getClassName())) {
				service.onStartCommand(i, 0, 1);
			}
		}
	}

	/**
	 * Builds a JsonObject with one property and types the value by its runtime class. A Boolean or
	 * Number keeps its JSON type and anything else is cast to String, so any other class fails
	 * with ClassCastException.
	 */
	static JsonObject event(String key, Object value) {
		JsonObject o = new JsonObject();
		if (value instanceof Boolean) {
			o.addProperty(key, (Boolean) value);
		} else if (value instanceof Number) {
			o.addProperty(key, (Number) value);
		} else {
			o.addProperty(key, (String) value);
		}
		return o;
	}

	/**
	 * The body of an SOS event: a pushdesc text plus integer origilat and origilng fields.
	 */
	static JsonObject sos() {
		JsonObject sos = event("pushdesc", "SOS");
		sos.addProperty("origilat", 22540000);
		sos.addProperty("origilng", 114050000);
		return sos;
	}

	@Before
	public void setUp() throws Exception {
		AppFlow.reset();
		app = RuntimeEnvironment.getApplication();
		server = TestServer.start();
		tom = setUpSession(server, app);
		service = Robolectric.buildService(MainService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Replaces the running-process list with one entry for this package, marked cached when
	 * background is true and foreground otherwise, so any code that reads the process list sees
	 * that state.
	 */
	private void inBackground(boolean background) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
		p.processName = app.getPackageName();
		p.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(p));
	}

	/**
	 * Delivers an intent whose action extra is 10001 to PushMsgReceiver, then hands the service
	 * starts it queued to the service.
	 */
	private void payloadArrives() {
		Intent payload = new Intent();
		payload.putExtra("action", 10001);
		new PushMsgReceiver().onReceive(app, payload);
		runStartedServices(service);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * An intent with action 10002 that carries a client id must reach the server as
	 * updatepushnotificationforgetui. That request must carry the id in user_id, the session's
	 * userkey and status 1.
	 */
	@Test
	public void clientIdFromThePushSdkRegistersThisUser() throws Exception {
		Intent clientId = new Intent();
		clientId.putExtra("action", 10002);
		clientId.putExtra("clientid", "getui-client-1");
		new PushMsgReceiver().onReceive(app, clientId);
		runStartedServices(service);

		JsonObject sent = server.awaitRequest("updatepushnotificationforgetui", 20000);
		assertNotNull(sent);
		assertEquals("getui-client-1", sent.get("user_id").getAsString());
		assertEquals(server.userKey(USER), sent.get("userkey").getAsString());
		assertEquals(1, sent.get("status").getAsInt());
	}

	@Test
	public void pushedNewsIsStoredAndNotifiedWhileInBackground() {
		// Two watch events and one voice message are queued. The voice entry goes straight into
		// the user's server queue while holding the store's monitor, as every direct store edit in
		// these tests does.
		inBackground(true);
		server.pushWatchEvent(tom, "sosmsg", sos());
		server.pushWatchEvent(tom, "islowbat", event("islowbat", true));
		synchronized (server.store()) {
			Store.User user = server.store().userByName(USER);
			JsonObject voice = event("msgid", "voice-1");
			voice.addProperty("category", 0);
			voice.addProperty("time", System.currentTimeMillis());
			server.store().queue(user, tom).voice.add(voice);
		}

		// The three items lead to two notifications, which are awaited before the push-store
		// counts are checked: one unread SOS, one unread low battery and one unread chat.
		payloadArrives();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return notifications().size() == 2;
			}
		});

		String userId = server.userId(USER);
		assertEquals(1, PushDataQuery.countUnreadSos(app.getContentResolver(), userId, tom));
		assertEquals(1, PushDataQuery.countUnreadLowBat(app.getContentResolver(), userId, tom));
		assertEquals(1, ChatHelper.countUnread(app, userId, tom));

		// Every notification opens SplashActivity for this watch. The notification whose what
		// extra is 2014 reports a count of 2 and any other reports 1, with the watch name in
		// quotes between the two string resources.
		for (Notification n : notifications()) {
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(tom, open.getStringExtra("terminalid"));
			int count = open.getIntExtra("what", 0) == 2014 ? 2 : 1;
			assertEquals("\"Tom\"" + app.getString(R.string.received_message1) + count
					+ app.getString(R.string.received_message2), n.extras.getString(Notification.EXTRA_TEXT));
		}
		// Both what values must be present, so the two notifications are of different kinds and
		// not one kind posted twice.
		List<Integer> whats = new ArrayList<Integer>();
		for (Notification n : notifications()) {
			whats.add(shadowOf(n.contentIntent).getSavedIntent().getIntExtra("what", 0));
		}
		assertTrue(whats.contains(2014) && whats.contains(2015));
	}

	/** Two watches each with unread notices and chats: all four notifications stay in the tray. */
	@Test
	public void twoWatchesEachKeepTheirChatNotification() {
		// A second watch, with empty cached info, gets the same SOS and voice message. Once at
		// least three notifications appear the total must already be exactly four, so none of them
		// replaced another.
		inBackground(true);
		String amy = server.bindWatch(USER, "123456789012346");
		GlobalState.userTerminalInfoCache.put(amy, new QueryUserTerminalInfoResult());
		for (String watch : new String[] { tom, amy }) {
			server.pushWatchEvent(watch, "sosmsg", sos());
			synchronized (server.store()) {
				JsonObject voice = event("msgid", "voice-" + watch);
				voice.addProperty("category", 0);
				voice.addProperty("time", System.currentTimeMillis());
				server.store().queue(server.store().userByName(USER), watch).voice.add(voice);
			}
		}

		payloadArrives();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return notifications().size() >= 3;
			}
		});
		assertEquals(4, notifications().size());
	}

	@Test
	public void nothingIsNotifiedWhileTheAppIsOnScreen() {
		// With the app in the foreground, the charger event still reaches the push store as
		// unread.
		inBackground(false);
		server.pushWatchEvent(tom, "ischager", event("ischager", true));
		payloadArrives();
		final String userId = server.userId(USER);
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PushDataQuery.countUnreadChargers(app.getContentResolver(), userId, tom) == 1;
			}
		});
		// Waiting for the static pendingRequests count to reach 0 lets every fetch finish first.
		// Otherwise the empty tray could be checked before a late notification is posted.
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Field pending = MainService.class.getDeclaredField("pendingRequests");
				pending.setAccessible(true);
				return pending.getInt(null) == 0;
			}
		});
		assertTrue(notifications().isEmpty());
	}

	/**
	 * A listener added through the binder hears config refreshes and kick-outs while it is
	 * registered. Once it is removed, a kick-out is stored in the push store instead.
	 */
	@Test
	public void mainScreenBinderLoadsWatchConfigsAndHearsKickOuts() {
		final List<UserReadResult.KickUser> kicks = new ArrayList<UserReadResult.KickUser>();
		final boolean[] refreshed = new boolean[1];
		PushDataListener mainScreen = new PushDataListener() {
			public void onTerminalRead(TerminalReadResult result) {
			}

			public void onRefresh() {
				refreshed[0] = true;
			}

			public void onKickUser(UserReadResult.KickUser user) {
				kicks.add(user);
			}
		};
		// onBind returns the service's PushCallback. The config cache is cleared so the volume
		// read later must come from the refresh and not from earlier entries.
		PushCallback binder = (PushCallback) service.onBind(new Intent(app, MainService.class));
		binder.addListener(mainScreen);
		GlobalState.terminalConfigCache.clear();
		server.config(tom).addProperty("volume", 0);

		binder.refreshTerminalConfigs();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return refreshed[0];
			}
		});
		// The refreshed config is both cached in GlobalState and saved as JSON in ConfigPrefs
		// under TerminalConfigParams plus the user-terminal id.
		assertEquals(0, GlobalState.terminalConfigCache.get(tom).volume);
		assertTrue(ConfigPrefs.getString(app, "TerminalConfigParams" + server.userTerminalId(USER, tom), "").contains("\"volume\":0"));

		// the owner removed this user from the watch: the main screen hears it at once
		queueKick();
		// The kick is fetched when the payload arrives, and it reaches the listener with the
		// watch's terminal id and IMEI.
		payloadArrives();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return kicks.size() == 1;
			}
		});
		assertEquals(tom, kicks.get(0).terminalid);
		assertEquals("123456789012345", kicks.get(0).imei);

		// with no screen listening, the kick is kept for the main screen's next start
		binder.removeListener(mainScreen);
		// The listener's count staying at 1 after the kick has been stored shows the removed
		// listener was not called.
		queueKick();
		payloadArrives();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PushDataQuery.getKickUsers(app.getContentResolver(), server.userId(USER)).size() == 1;
			}
		});
		assertEquals(1, kicks.size());
	}

	/**
	 * Adds a kick-out record for the watch, stamped with Store.now(), to the user's server queue
	 * while holding the store's monitor.
	 */
	private void queueKick() {
		synchronized (server.store()) {
			JsonObject kick = event("terminalid", tom);
			kick.addProperty("imei", "123456789012345");
			kick.addProperty("time", Store.now());
			server.store().queue(server.store().userByName(USER), tom).kickuser.add(kick);
		}
	}
}

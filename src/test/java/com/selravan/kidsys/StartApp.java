package com.selravan.kidsys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.selravan.kidsys.activity.GuideActivity;
import com.selravan.kidsys.activity.NoDisplayActivity;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.login.LoginActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.WatchServer;

/**
 * Starts the app under Robolectric against the in-process stand-in server and walks from the
 * launcher to the main screen, printing each screen it reaches: first run (guide, login) and then
 * a second start (splash with the saved login). It does the host's part for the app's services:
 * what startService and bindService ask for runs.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** The app's running services by class name: each is created once, on its first start. */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/** Runs each service start the app asked for, and hands a new service's binder to bindService. */
	@SuppressWarnings("unchecked")
	private void serve() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Drains every service start queued so far, oldest first.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			String name = i.getComponent().getClassName();
			// A service is created only on its first start; later intents reach the same instance
			// through startCommand.
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create());
				// The binder comes from onBind with the first start's intent and is registered
				// right after create, so later bindService calls connect to this same instance.
				shadowOf(app).setComponentNameAndServiceForBindService(i.getComponent(), services.get(name).get().onBind(i));
			}
			// Every start uses flags 0 and startId 1.
			services.get(name).withIntent(i).startCommand(0, 1);
		}
	}

	private Activity reach(Intent intent) throws Exception {
		Activity activity = AppFlow.follow(intent);
		System.out.println("screen: " + activity.getClass().getSimpleName());
		// Run after each screen is reached, because a screen may start or bind services while it
		// is created.
		serve();
		return activity;
	}

	@Test
	public void start() throws Exception {
		AppFlow.reset();
		WatchServer server = TestServer.start();
		System.out.println("stand-in server on 127.0.0.1:" + server.getPort());
		// One user with one bound watch and one position, so the main screen has something to
		// show.
		server.addUser("13800000001", "secret");
		String watch = server.bindWatch("13800000001", "358000000000001");
		server.addPosition(watch, 22.5431, 114.0579, "20261214080000", 80);
		try {
			// the app's own start asked for MainService
			serve();
			System.out.println("-- first start");
			Activity launcher = AppFlow.start(NoDisplayActivity.class);
			System.out.println("screen: " + launcher.getClass().getSimpleName());
			GuideActivity guide = (GuideActivity) reach(AppFlow.next(launcher));
			GuideTest.finishGuide(guide);
			LoginActivity login = (LoginActivity) reach(AppFlow.next(guide));
			LoginTest.logIn(login, "13800000001", "secret");
			reach(AppFlow.waitForNext(login));
			// The watch list is filled off the main thread after the main screen opens.
			AppFlow.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return GlobalState.terminalList != null;
				}
			});
			System.out.println("watches on the main screen: " + GlobalState.terminalList.size());
			// the bound MainService loads each watch's settings (the Wi-Fi card reads them)
			AppFlow.waitUntil(() -> GlobalState.terminalConfigCache.containsKey(watch));
			System.out.println("watch settings loaded by MainService: wifi " + GlobalState.terminalConfigCache.get(watch).wifi);

			System.out.println("-- second start");
			launcher = AppFlow.start(NoDisplayActivity.class);
			System.out.println("screen: " + launcher.getClass().getSimpleName());
			Activity splash = reach(AppFlow.next(launcher));
			reach(AppFlow.waitForNext(splash));
		} finally {
			server.stop();
		}
	}
}

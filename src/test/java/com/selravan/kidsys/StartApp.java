package com.selravan.kidsys;

import android.app.Activity;
import android.content.Intent;

import com.selravan.kidsys.activity.GuideActivity;
import com.selravan.kidsys.activity.NoDisplayActivity;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.login.LoginActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WatchServer;

/**
 * Starts the app under Robolectric against the in-process stand-in server and walks from the
 * launcher to the main screen, printing each screen it reaches: first run (guide, login) and then
 * a second start (splash with the saved login).
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static Activity reach(Intent intent) {
		Activity activity = AppFlow.follow(intent);
		System.out.println("screen: " + activity.getClass().getSimpleName());
		return activity;
	}

	@Test
	public void start() {
		AppFlow.reset();
		WatchServer server = TestServer.start();
		System.out.println("stand-in server on 127.0.0.1:" + server.getPort());
		server.addUser("13800000001", "secret");
		String watch = server.bindWatch("13800000001", "358000000000001");
		server.addPosition(watch, 22.5431, 114.0579, "20261214080000", 80);
		try {
			System.out.println("-- first start");
			Activity launcher = AppFlow.start(NoDisplayActivity.class);
			System.out.println("screen: " + launcher.getClass().getSimpleName());
			GuideActivity guide = (GuideActivity) reach(AppFlow.next(launcher));
			GuideTest.finishGuide(guide);
			LoginActivity login = (LoginActivity) reach(AppFlow.next(guide));
			LoginTest.logIn(login, "13800000001", "secret");
			reach(AppFlow.waitForNext(login));
			AppFlow.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return GlobalState.terminalList != null;
				}
			});
			System.out.println("watches on the main screen: " + GlobalState.terminalList.size());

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

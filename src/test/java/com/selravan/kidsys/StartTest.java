/*
 * Covers the three routes out of the launcher. With a saved login that the server accepts, splash
 * leads to the main screen; a saved login the server refuses leads to login; a first run goes
 * through the guide to login. Each test gets a fresh server from TestServer and stops it after.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selravan.kidsys.activity.GuideActivity;
import com.selravan.kidsys.activity.MyMainActivity;
import com.selravan.kidsys.activity.NoDisplayActivity;
import com.selravan.kidsys.activity.SplashActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WatchServer;

/** The start: launcher → splash → main screen with a saved login; first run → guide → login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private WatchServer server;

	@Before
	public void setUp() {
		AppFlow.reset();
		server = TestServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void savedLoginGoesThroughSplashToTheMainScreen() {
		server.addUser("13800000001", "secret");
		Context ctx = RuntimeEnvironment.getApplication();
		// Turns off the guide, so the launcher goes to splash.
		ConfigPrefs.putBoolean2(ctx, "showguide", false);
		ConfigPrefs.putString2(ctx, "username", "13800000001");
		// The saved name and password are what splash logs in with.
		ConfigPrefs.putString2(ctx, "password", "secret");

		Activity launcher = AppFlow.start(NoDisplayActivity.class);
		Intent toSplash = AppFlow.next(launcher);
		assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());

		Activity splash = AppFlow.follow(toSplash);
		// Splash opens the next screen only after the server answers, so the test waits for it.
		Intent toMain = AppFlow.waitForNext(splash);
		assertEquals(MyMainActivity.class.getName(), toMain.getComponent().getClassName());
		// the session the server gave out is the one in use
		assertEquals(server.userKey("13800000001"), GlobalState.userKey);
		// Both the key and the id must match what the server issued for this user.
		assertEquals(server.userId("13800000001"), GlobalState.userId);
	}

	@Test
	public void savedLoginThatTheServerRefusesGoesToLogin() {
		server.addUser("13800000001", "secret");
		Context ctx = RuntimeEnvironment.getApplication();
		ConfigPrefs.putString2(ctx, "username", "13800000001");
		// This password differs from the server's "secret", so the server refuses the login.
		ConfigPrefs.putString2(ctx, "password", "changed");

		// Starts splash directly, so the launcher and the guide flag play no part.
		Activity splash = AppFlow.start(SplashActivity.class);
		Intent next = AppFlow.waitForNext(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		AppFlow.waitForToast(splash, R.string.login_again);
	}

	@Test
	public void firstRunGoesThroughTheGuideToLogin() {
		// Nothing is saved, so the launcher shows the guide.
		Activity launcher = AppFlow.start(NoDisplayActivity.class);
		Intent toGuide = AppFlow.next(launcher);
		assertEquals(GuideActivity.class.getName(), toGuide.getComponent().getClassName());

		GuideActivity guide = (GuideActivity) AppFlow.follow(toGuide);
		GuideTest.finishGuide(guide);
		Intent toLogin = AppFlow.next(guide);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// The default of true means this passes only if finishing the guide stored "showguide" as
		// false.
		assertFalse(ConfigPrefs.getBoolean(RuntimeEnvironment.getApplication(), "showguide", true));
	}
}

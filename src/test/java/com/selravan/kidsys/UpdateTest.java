/*
 * Checks the prompt for a new app version on the splash and guide screens. setUp gives the server
 * an app record for version "2.0" and the package bytes to serve for its url. Accepting the prompt
 * sends MainService a download command, and the service saves the file and starts the install
 * screen. Ignoring the version or running it already means no prompt.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selravan.kidsys.activity.GuideActivity;
import com.selravan.kidsys.activity.SplashActivity;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.StoragePaths;
import com.selravan.kidsys.extra.dialog.UpdateAppDialog;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.push.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.WatchServer;

/** New-version prompt on splash and guide, and the download it starts. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * 20000 bytes; only the first two are set in setUp and the rest stay zero. The downloaded
	 * file's length is checked against it.
	 */
	private static final byte[] APK = new byte[20000];
	private WatchServer server;

	@Before
	public void setUp() {
		AppFlow.reset();
		// the app asks for a new version only with external storage mounted (it saves the apk there)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = TestServer.start();
		APK[0] = 'P';
		APK[1] = 'K';
		server.store().appPackage = APK;
		JsonObject app = new JsonObject();
		app.addProperty("ver", "2.0");
		// Built from GlobalState.serverHost, which TestServer may set to a loopback address other
		// than 127.0.0.1.
		app.addProperty("url", "http://" + GlobalState.serverHost + ":" + server.getHttpPort() + "/kidsys.apk");
		app.addProperty("time", "2026-12-01");
		app.addProperty("size", String.valueOf(APK.length));
		app.addProperty("content", "<b>Faster maps</b>");
		server.store().newApp = app;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Sends a down and then an up touch at (1,1), each with the same time, in place of
	 * performClick.
	 */
	private static void tap(Dialog dialog, int id) {
		long t = SystemClock.uptimeMillis();
		dialog.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		dialog.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Polls until the newest dialog is an UpdateAppDialog, then returns that dialog.
	 */
	private static Dialog waitForPrompt() {
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof UpdateAppDialog;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void splashPromptDownloadsTheNewAppAndOffersToInstallIt() {
		Activity splash = AppFlow.start(SplashActivity.class);
		Dialog prompt = waitForPrompt();
		// The version label is the version_prefix string followed by the server's "2.0".
		assertEquals(splash.getString(R.string.version_prefix) + "2.0",
				((TextView) prompt.findViewById(R.id.app_version_tv)).getText().toString());

		tap(prompt, R.id.sureBtn);
		Intent download = AppFlow.nextServiceCommand(splash);
		assertEquals(MainService.class.getName(), download.getComponent().getClassName());
		// Accepting starts MainService with "type" 2016, the command that carries the download.
		assertEquals(2016, download.getIntExtra("type", 0));
		// with no saved login, splash goes on to the login screen once the prompt is closed
		assertEquals(LoginActivity.class.getName(), AppFlow.waitForNext(splash).getComponent().getClassName());

		// Nothing else runs the service in this test, so it is built with the download intent and
		// its command is run by hand.
		Robolectric.buildService(MainService.class, download).create().startCommand(0, 1);
		final File apk = new File(StoragePaths.tempDir + "/kidsys.apk");
		final Intent[] install = new Intent[1];
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Polls the application's started activities until the install intent appears.
				install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return install[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(apk.getAbsolutePath(), install[0].getData().getPath());
		assertTrue(apk.exists());
		// A length equal to the served 20000 bytes shows the whole package was written.
		assertEquals(APK.length, apk.length());
	}

	@Test
	public void splashDoesNotPromptAgainForAVersionTheUserChoseToIgnore() throws Exception {
		Activity splash = AppFlow.start(SplashActivity.class);
		Dialog prompt = waitForPrompt();
		((android.widget.CheckBox) prompt.findViewById(R.id.ignore_cb)).setChecked(true);
		tap(prompt, R.id.cancelBtn);
		AppFlow.waitForNext(splash);

		Activity again = AppFlow.start(SplashActivity.class);
		AppFlow.awaitBackground(); // the answer is queued on the main looper before the 1 s routing tick
		assertEquals(LoginActivity.class.getName(), AppFlow.waitForNext(again).getComponent().getClassName());
		// The latest dialog is still the first prompt, so the second start showed no new one.
		assertTrue(ShadowDialog.getLatestDialog() == prompt);
	}

	@Test
	public void noPromptForTheVersionTheAppRuns() {
		// With the server offering version "1", no dialog is shown at all.
		server.store().newApp.addProperty("ver", "1");
		Activity splash = AppFlow.start(SplashActivity.class);
		AppFlow.awaitBackground();
		assertEquals(LoginActivity.class.getName(), AppFlow.waitForNext(splash).getComponent().getClassName());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void guideShowsThePromptToo() throws Exception {
		GuideActivity guide = AppFlow.start(GuideActivity.class);
		Dialog prompt = waitForPrompt();
		tap(prompt, R.id.cancelBtn);
		assertTrue(!prompt.isShowing());
		// Cancelling sends MainService no command, so nothing is downloaded.
		assertEquals(null, AppFlow.nextServiceCommand(guide));
	}
}

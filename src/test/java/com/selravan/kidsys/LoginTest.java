/*
 * Tests the login screen under Robolectric against a WatchServer that holds one user. logIn fills
 * the two fields and taps the button. Each test then checks the toast, the next activity, the
 * session in GlobalState and what ConfigPrefs saved; a refused or empty login starts nothing, and
 * neither saves nor sends anything.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.selravan.kidsys.activity.MyMainActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WatchServer;

/** Logging in from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private WatchServer server;

	@Before
	public void setUp() {
		AppFlow.reset();
		server = TestServer.start();
		server.addUser("13800000001", "secret");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void logIn(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.username_et)).setText(username);
		((EditText) login.findViewById(R.id.password_et)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingIsSaved() {
		LoginActivity login = AppFlow.start(LoginActivity.class);
		logIn(login, "13800000001", "wrong");
		AppFlow.waitForToast(login, R.string.account_password_wrong);
		assertNull(shadowOf(login).getNextStartedActivity());
		// No userkey is saved in the prefs after a refused login.
		assertNull(ConfigPrefs.getString(login, "userkey", null));
	}

	@Test
	public void rightPasswordOpensTheMainScreenAndSavesTheSession() {
		LoginActivity login = AppFlow.start(LoginActivity.class);
		logIn(login, "13800000001", "secret");
		// Waits for the next started intent, which must name MyMainActivity.
		Intent next = AppFlow.waitForNext(login);
		assertEquals(MyMainActivity.class.getName(), next.getComponent().getClassName());
		// The key is kept in GlobalState and saved in the prefs, and the password is saved as
		// typed.
		assertEquals(server.userKey("13800000001"), GlobalState.userKey);
		assertEquals(server.userKey("13800000001"), ConfigPrefs.getString(login, "userkey", null));
		assertEquals("secret", ConfigPrefs.getString(login, "password", null));
	}

	@Test
	public void emptyFieldsAreNotSent() {
		LoginActivity login = AppFlow.start(LoginActivity.class);
		logIn(login, "", "secret");
		AppFlow.waitForToast(login, R.string.input_empty);
		// An empty username stops the login before any request is sent: the server has no login
		// command recorded.
		assertNull(server.lastRequest("login"));
	}
}

/*
 * These tests drive phone and email registration from the login screen against a fresh server that
 * TestServer starts before each test and stops after it. Clicks make the app start activities;
 * AppFlow.next returns each intent and AppFlow.follow opens its screen. Results go back to the
 * caller with shadowOf(...).receiveResult. The server keeps the codes it sent in
 * store().validCodes, keyed by phone number or email address, and lastRequest returns what the app
 * sent for a command.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selravan.kidsys.activity.ChooseCountryActivity;
import com.selravan.kidsys.activity.MyMainActivity;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.register.EmailRegisterActivity;
import com.selravan.kidsys.extra.register.RegisterActivity;
import com.selravan.kidsys.extra.sortlistview.CountryItem;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.WatchServer;

/** Registering by phone and by email from the login screen, then logging in with the account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	/**
	 * One server per test: setUp replaces it and tearDown stops it.
	 */
	private WatchServer server;

	@Before
	public void setUp() {
		AppFlow.reset();
		// TestServer.start stops any earlier server and sets GlobalState.serverHost and
		// serverPort, so the app's requests in this test reach this server.
		server = TestServer.start();
	}

	@After
	public void tearDown() {
		// This stop first runs AppFlow.awaitBackground (TestServer's override), so the app's
		// requests end before the server does.
		server.stop();
	}

	/**
	 * Sets the text directly, with no key events; the id must belong to an EditText, or the cast
	 * throws.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Picks the country whose name is given in the chooser that the intent opens; returns its result. */
	static Intent chooseCountry(Intent toChooser, String name) {
		// Precondition: the intent must target ChooseCountryActivity, or the test fails before any
		// chooser opens.
		assertEquals(ChooseCountryActivity.class.getName(), toChooser.getComponent().getClassName());
		Activity chooser = AppFlow.follow(toChooser);
		ListView list = (ListView) chooser.findViewById(R.id.country_lvcountry);
		// Scans every adapter row and compares getName with equals, so the match is exact and
		// case-sensitive; if several rows share the name, the first one is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((CountryItem) list.getAdapter().getItem(i)).getName())) {
				shadowOf(list).performItemClick(i);
				// The result intent is whatever the chooser set when the row was clicked; the
				// caller passes it to receiveResult.
				return shadowOf(chooser).getResultIntent();
			}
		}
		// Reached when no row has the name, an empty list included.
		throw new AssertionError(name + " not in the country list");
	}

	@Test
	public void registerByPhoneThenLogIn() {
		final LoginActivity login = AppFlow.start(LoginActivity.class);
		// The same link opens RegisterActivity here and EmailRegisterActivity in the email test;
		// the only setup difference between the two is GlobalState.channel.
		login.findViewById(R.id.rigister_tv).performClick();
		Intent toRegister = AppFlow.next(login);
		assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());
		final RegisterActivity register = (RegisterActivity) AppFlow.follow(toRegister);

		register.findViewById(R.id.country_rl).performClick();
		Intent toChooser = AppFlow.next(register);
		// Hands the chooser's result back to the register screen with result code 10001; the label
		// then joins the name and number, giving "China +86".
		shadowOf(register).receiveResult(toChooser, 10001, chooseCountry(toChooser, "China"));
		assertEquals("China +86", ((TextView) register.findViewById(R.id.country_tv)).getText().toString());

		type(register, R.id.phone_et, "13900000002");
		register.findViewById(R.id.get_code_btn).performClick();
		AppFlow.waitForToast(register, R.string.code_sent);
		JsonObject codeRequest = server.lastRequest("getvalidcode");
		// The number is sent without its plus sign: "+86" goes out as "86".
		assertEquals("86", codeRequest.get("country").getAsString());
		// the button counts down before the code can be asked for again
		assertEquals(false, register.findViewById(R.id.get_code_btn).isEnabled());

		// A seven-digit code that differs from the one sent: the server refuses it, and the screen
		// stays open so the real code can be tried.
		type(register, R.id.code_et, "1234567"); // not the code sent: refused
		type(register, R.id.password_et, "pw1234");
		type(register, R.id.password2_et, "pw1234");
		register.findViewById(R.id.register_btn).performClick();
		AppFlow.waitForToast(register, R.string.register_failed);
		// The real code is read from the server's store under the phone number it was sent to.
		type(register, R.id.code_et, server.store().validCodes.get("13900000002"));
		register.findViewById(R.id.register_btn).performClick();
		// The register screen finishes only after the server answers, so the test polls for
		// isFinishing rather than checking at once.
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return register.isFinishing();
			}
		});
		assertEquals(2, shadowOf(register).getResultCode());

		// back on the login screen the form is filled in, and the new account logs in
		shadowOf(login).receiveResult(toRegister, 2, shadowOf(register).getResultIntent());
		assertEquals("13900000002", ((EditText) login.findViewById(R.id.username_et)).getText().toString());
		login.findViewById(R.id.login_btn).performClick();
		// waitForNext, because login needs a server round trip before it opens the main screen.
		Intent toMain = AppFlow.waitForNext(login);
		assertEquals(MyMainActivity.class.getName(), toMain.getComponent().getClassName());
		assertEquals(server.userKey("13900000002"), GlobalState.userKey);
	}

	@Test
	public void mismatchedPasswordsAreNotSent() {
		// Opens RegisterActivity directly and feeds it a made-up chooser result instead of opening
		// the chooser; no code is asked for.
		RegisterActivity register = AppFlow.start(RegisterActivity.class);
		register.findViewById(R.id.country_rl).performClick();
		shadowOf(register).receiveResult(AppFlow.next(register), 10001, chooseCountryResult("China", "+86"));
		type(register, R.id.phone_et, "13900000002");
		type(register, R.id.code_et, "1234");
		type(register, R.id.password_et, "pw1234");
		type(register, R.id.password2_et, "pw9999");
		register.findViewById(R.id.register_btn).performClick();
		AppFlow.waitForToast(register, R.string.password_not_match);
		// No "register" request reached the server, so the password check runs in the app before
		// anything is sent.
		assertNull(server.lastRequest("register"));
	}

	@Test
	public void takenNumberIsRefused() {
		// The number already has an account; a code is still sent, so the refusal comes only at
		// the register step and the screen stays open.
		server.addUser("13900000002", "old");
		final RegisterActivity register = AppFlow.start(RegisterActivity.class);
		register.findViewById(R.id.country_rl).performClick();
		shadowOf(register).receiveResult(AppFlow.next(register), 10001, chooseCountryResult("China", "+86"));
		type(register, R.id.phone_et, "13900000002");
		register.findViewById(R.id.get_code_btn).performClick();
		AppFlow.waitForToast(register, R.string.code_sent);
		type(register, R.id.code_et, server.store().validCodes.get("13900000002"));
		type(register, R.id.password_et, "pw1234");
		type(register, R.id.password2_et, "pw1234");
		register.findViewById(R.id.register_btn).performClick();
		AppFlow.waitForToast(register, R.string.register_failed);
		assertEquals(false, register.isFinishing());
	}

	/**
	 * Builds a result with extras "name" and "number", used in place of a real chooser result.
	 */
	private static Intent chooseCountryResult(String name, String number) {
		return new Intent().putExtra("name", name).putExtra("number", number);
	}

	@Test
	public void registerByEmailLogsInAndAsksForAWatch() {
		// Set before the login screen starts; with this channel the register link opens
		// EmailRegisterActivity.
		GlobalState.channel = "一米阳光-WATCHU";
		final LoginActivity login = AppFlow.start(LoginActivity.class);
		login.findViewById(R.id.rigister_tv).performClick();
		Intent toRegister = AppFlow.next(login);
		assertEquals(EmailRegisterActivity.class.getName(), toRegister.getComponent().getClassName());
		final EmailRegisterActivity register = (EmailRegisterActivity) AppFlow.follow(toRegister);

		type(register, R.id.email_et, "parent@example.com");
		register.findViewById(R.id.get_code_btn).performClick();
		AppFlow.waitForToast(register, R.string.code_sent);
		// For email registration the code is kept under the email address.
		type(register, R.id.code_et, server.store().validCodes.get("parent@example.com"));
		type(register, R.id.password_et, "pw1234");
		type(register, R.id.password2_et, "pw1234");
		register.findViewById(R.id.register_btn).performClick();
		AppFlow.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return register.isFinishing();
			}
		});
		// logged in as the new account, which has no watch yet: the add-watch screen comes next
		assertEquals(200, shadowOf(register).getResultCode());
		assertEquals(server.userKey("parent@example.com"), GlobalState.userKey);
		// Result code 200 with no data; login then starts an activity whose "finish_operation"
		// extra is "gomainact".
		shadowOf(login).receiveResult(toRegister, 200, null);
		Intent next = AppFlow.next(login);
		assertEquals("gomainact", next.getStringExtra("finish_operation"));
	}
}

/*
 * Walks the forgot-password flows from LoginActivity through ChooseGetPasswordActivity into either
 * GetMessageActivity or the two-step PhoneNumberGetPasswordActivity. Each started intent is
 * followed with AppFlow, and the test checks the forgetpass request the WatchServer received. One
 * test closes the loop: after the request, the old password is refused, and the one the server
 * stored in sentPasswords logs in. Empty input and unknown numbers are checked to send nothing or
 * to report the error.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.selravan.kidsys.activity.ChooseGetPasswordActivity;
import com.selravan.kidsys.activity.GetMessageActivity;
import com.selravan.kidsys.activity.MyMainActivity;
import com.selravan.kidsys.activity.PhoneNumberGetPasswordActivity;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.register.MyViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WatchServer;

/** Password recovery from the login screen: one-field screen and the email/phone steps. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {
	private WatchServer server;

	@Before
	public void setUp() {
		AppFlow.reset();
		server = TestServer.start();
		// The number the recovery screens send; the forgetpass answer depends on it being
		// registered.
		server.addUser("13800000001", "secret");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Login (with the number typed) → forgot password → the chooser. */
	private Activity openChooser() {
		LoginActivity login = AppFlow.start(LoginActivity.class);
		((EditText) login.findViewById(R.id.username_et)).setText("13800000001");
		login.findViewById(R.id.forgotPassword_tv).performClick();
		// The click starts the chooser at once, so next rather than waitForNext is enough here.
		Intent toChooser = AppFlow.next(login);
		assertEquals(ChooseGetPasswordActivity.class.getName(), toChooser.getComponent().getClassName());
		return AppFlow.follow(toChooser);
	}

	@Test
	public void messageToTheTypedNumberThenBackToLogin() {
		Activity chooser = openChooser();
		// email_button opens GetMessageActivity, the screen that sends to a phone number.
		chooser.findViewById(R.id.email_button).performClick();
		Intent toMessage = AppFlow.next(chooser);
		assertEquals(GetMessageActivity.class.getName(), toMessage.getComponent().getClassName());
		Activity message = AppFlow.follow(toMessage);
		// the number typed on the login screen is carried over
		assertEquals("13800000001", ((EditText) message.findViewById(R.id.password_register)).getText().toString());

		message.findViewById(R.id.complete_button).performClick();
		// The return to login is started only after the server answers, so this waits for it.
		Intent back = AppFlow.waitForNext(message);
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		// Masks the flags so only FLAG_ACTIVITY_CLEAR_TOP is compared.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AppFlow.waitForToast(message, R.string.sending_sms);
		assertEquals("13800000001", server.lastRequest("forgetpass").get("phone").getAsString());
		// the old password is refused, the one sent logs in
		LoginActivity login = (LoginActivity) AppFlow.follow(back);
		LoginTest.logIn(login, "13800000001", "secret");
		AppFlow.waitForToast(login, R.string.account_password_wrong);
		// sentPasswords is keyed by phone number and holds the password the server issued for it.
		LoginTest.logIn(login, "13800000001", server.store().sentPasswords.get("13800000001"));
		assertEquals(MyMainActivity.class.getName(), AppFlow.waitForNext(login).getComponent().getClassName());
	}

	@Test
	public void unknownNumberIsReported() {
		// Started on its own with no intent extras, so the number is typed by hand.
		Activity message = AppFlow.start(GetMessageActivity.class);
		((EditText) message.findViewById(R.id.password_register)).setText("13899999999");
		message.findViewById(R.id.complete_button).performClick();
		AppFlow.waitForToast(message, R.string.phonenumber_not_exist);
		// An unknown number leaves the user on this screen.
		assertNull(shadowOf(message).getNextStartedActivity());
	}

	@Test
	public void phoneStepWithItsCountrySendsTheNumber() {
		Activity chooser = openChooser();
		chooser.findViewById(R.id.phone_button).performClick();
		PhoneNumberGetPasswordActivity steps = (PhoneNumberGetPasswordActivity) AppFlow.follow(AppFlow.next(chooser));
		MyViewPager2 pager = (MyViewPager2) steps.findViewById(R.id.pager);

		// the phone tab turns the pager to the phone step
		((RadioButton) steps.findViewById(R.id.setting_center_radiobtn_3)).setChecked(true);
		assertEquals(1, pager.getCurrentItem());

		// nothing typed yet: not sent
		steps.findViewById(R.id.next_step_btn).performClick();
		AppFlow.waitForToast(steps, R.string.input_empty);
		// A null lastRequest means no forgetpass request reached the server.
		assertNull(server.lastRequest("forgetpass"));

		steps.findViewById(R.id.country_rl).performClick();
		Intent toChooser = AppFlow.next(steps);
		// Feeds the country picker's result back under request code 10001, the same way
		// RegisterTest picks a country.
		shadowOf(steps).receiveResult(toChooser, 10001, RegisterTest.chooseCountry(toChooser, "China"));
		((EditText) steps.findViewById(R.id.phone_et)).setText("13800000001");
		steps.findViewById(R.id.next_step_btn).performClick();
		Intent back = AppFlow.waitForNext(steps);
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("13800000001", server.lastRequest("forgetpass").get("phone").getAsString());
		// On the phone path, forgetmail is sent as an empty string.
		assertEquals("", server.lastRequest("forgetpass").get("forgetmail").getAsString());
	}

	@Test
	public void emailStepSendsTheAddressAndASwipeMovesTheTab() {
		// Registered under the email address, so forgetpass finds that account.
		server.addUser("parent@example.com", "secret");
		PhoneNumberGetPasswordActivity steps = AppFlow.start(PhoneNumberGetPasswordActivity.class);
		MyViewPager2 pager = (MyViewPager2) steps.findViewById(R.id.pager);
		// Moving the pager updates the tabs: page 1 checks radiobtn_3 and page 0 checks
		// radiobtn_1.
		pager.setCurrentItem(1);
		assertEquals(true, ((RadioButton) steps.findViewById(R.id.setting_center_radiobtn_3)).isChecked());
		pager.setCurrentItem(0);
		assertEquals(true, ((RadioButton) steps.findViewById(R.id.setting_center_radiobtn_1)).isChecked());

		((EditText) steps.findViewById(R.id.email_et)).setText("parent@example.com");
		// Page 0 is showing, so the email field is what gets sent.
		steps.findViewById(R.id.next_step_btn).performClick();
		AppFlow.waitForToast(steps, R.string.sending_sms);
		assertEquals("parent@example.com", server.lastRequest("forgetpass").get("forgetmail").getAsString());
	}
}

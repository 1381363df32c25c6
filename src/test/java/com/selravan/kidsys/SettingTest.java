/*
 * Covers the settings screen. Each test starts SettingActivity through AppFlow and checks what its
 * clicks leave behind: values in ConfigPrefs and GlobalState, the activity and service intents
 * they start, and which screens finish.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selravan.kidsys.activity.ActivityManager2;
import com.selravan.kidsys.activity.AlterActivity;
import com.selravan.kidsys.activity.MapOfflineActivity;
import com.selravan.kidsys.activity.SettingActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.push.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings: notification mode, offline maps and about entries, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Before
	public void setUp() {
		AppFlow.reset();
	}

	@Test
	public void notificationModeIsSavedAndShownAgain() {
		SettingActivity settings = AppFlow.start(SettingActivity.class);
		// The details group shows only after this row is clicked, which is why the radio buttons
		// are reached through it.
		settings.findViewById(R.id.show_notify_detail_rl).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.notify_detail_group).getVisibility());
		((RadioButton) settings.findViewById(R.id.notify_radioBtn2)).setChecked(true);
		// Checking the button saves at once: "notify_setting" becomes 2, and the default of 1
		// would show the key was never written.
		assertEquals(2, ConfigPrefs.getInt(settings, "notify_setting", 1));

		// A second instance reads the saved mode back: button 2 is checked and the description
		// reads as the vibration string.
		SettingActivity again = AppFlow.start(SettingActivity.class);
		assertTrue(((RadioButton) again.findViewById(R.id.notify_radioBtn2)).isChecked());
		assertEquals(settings.getString(R.string.vibration),
				((TextView) again.findViewById(R.id.notify_desc_tv)).getText().toString());
	}

	@Test
	public void offlineMapsAndAboutOpenTheirScreens() {
		SettingActivity settings = AppFlow.start(SettingActivity.class);
		settings.findViewById(R.id.Offline_maps_layout).performClick();
		assertEquals(MapOfflineActivity.class.getName(), AppFlow.next(settings).getComponent().getClassName());
		settings.findViewById(R.id.about_layout).performClick();
		// About opens AlterActivity, and its left title-bar icon finishes it.
		Activity about = AppFlow.follow(AppFlow.next(settings));
		assertTrue(about instanceof AlterActivity);
		about.findViewById(R.id.title_bar_left_iv).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void logoutClearsTheSessionTellsTheServiceAndClosesTheScreens() {
		GlobalState.userKey = "key";
		GlobalState.userId = "id";
		SettingActivity settings = AppFlow.start(SettingActivity.class);
		ConfigPrefs.putString2(settings, "username", "13800000001");
		ConfigPrefs.putString2(settings, "userkey", "key");
		// An extra activity registered with ActivityManager2, so the test can see whether logout
		// closes registered screens as well.
		Activity registered = Robolectric.buildActivity(AlterActivity.class).setup().get();
		ActivityManager2.getInstance().addActivity(registered);

		settings.findViewById(R.id.exit_account).performClick();

		assertNull(GlobalState.userKey);
		assertNull(GlobalState.userId);
		// Logout clears the two keys differently: "username" becomes an empty string, while
		// "userkey" is gone and reads back as the null default.
		assertEquals("", ConfigPrefs.getString(settings, "username", null));
		assertNull(ConfigPrefs.getString(settings, "userkey", null));
		Intent service = AppFlow.nextServiceCommand(settings);
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		// MainService receives a start command whose "type" extra is 2; the default of 0 would
		// show the extra is missing.
		assertEquals(2, service.getIntExtra("type", 0));
		assertEquals(LoginActivity.class.getName(), AppFlow.next(settings).getComponent().getClassName());
		assertTrue(settings.isFinishing());
		assertTrue(registered.isFinishing());
	}
}

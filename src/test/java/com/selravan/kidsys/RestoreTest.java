/*
 * Checks that a screen recreated with saved state takes its session from the stored preferences
 * and goes straight to the main screen. No server is started, so GlobalState can only get these
 * values from the preferences.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.selravan.kidsys.activity.MyMainActivity;
import com.selravan.kidsys.activity.SettingActivity;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After the process is recreated, a screen restores the session saved at login and goes to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

	@Before
	public void setUp() {
		AppFlow.reset();
	}

	@Test
	public void restoredScreenTakesTheSavedSession() {
		Context app = RuntimeEnvironment.getApplication();
		// Writes the same four keys that the other tests show login saving.
		ConfigPrefs.putString2(app, "username", "13800000001");
		ConfigPrefs.putString2(app, "password", "secret");
		ConfigPrefs.putString2(app, "userkey", "the-key");
		ConfigPrefs.putString2(app, "userid", "1001");

		// Passing a non-null Bundle to create and to restoreInstanceState makes the activity take
		// its restore path, not a fresh start.
		Bundle state = new Bundle();
		SettingActivity restored = Robolectric.buildActivity(SettingActivity.class)
				.create(state).start().restoreInstanceState(state).get();
		assertEquals("the-key", GlobalState.userKey);
		assertEquals("1001", GlobalState.userId);
		// The restored screen starts MyMainActivity and finishes itself, so it is no longer on the
		// back stack.
		assertEquals(MyMainActivity.class.getName(), shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
		assertTrue(restored.isFinishing());
	}
}

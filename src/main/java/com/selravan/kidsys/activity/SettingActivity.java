/*
 * A settings screen with back navigation, an expandable notification-mode picker, links to the
 * offline-map and about screens, and logout. The chosen notification mode is stored as an int from
 * 1 to 4 under "notify_setting": 1 sound, 2 vibration, 3 both, 4 mute. initViews restores the
 * saved choice before it attaches the check listener, so restoring does not write the same value
 * back. Logout clears the session in GlobalState and in stored prefs, then sends MainService an
 * intent with type 2. It then opens LoginActivity and finishes the activities that
 * ActivityManager2 tracks.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.AnimationUtils;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.push.MainService;

public class SettingActivity extends AutoLoginActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private RadioGroup notifyGroup;
	private TextView notifyDesc;
	private ImageView notifyArrow;

	private void initViews() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		TextView titleTV = (TextView) findViewById(R.id.title_bar_title_tv);
		titleTV.setText(getString(R.string.system_settings));
		titleTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.exit_account).setOnClickListener(this);
		findViewById(R.id.Offline_maps_layout).setOnClickListener(this);
		findViewById(R.id.about_layout).setOnClickListener(this);
		notifyGroup = (RadioGroup) findViewById(R.id.notify_detail_group);
		notifyArrow = (ImageView) findViewById(R.id.notify_right_iv);
		notifyDesc = (TextView) findViewById(R.id.notify_desc_tv);
		findViewById(R.id.show_notify_detail_rl).setOnClickListener(this);
		refreshNotifySetting();
		notifyGroup.setOnCheckedChangeListener(this);
	}

	private void refreshNotifySetting() {
		// With nothing saved, the default of 1 selects sound.
		int type = ConfigPrefs.getInt(getApplicationContext(), "notify_setting", 1);
		// A stored value outside 1 to 4 leaves checkedId at 0 and the description text unchanged.
		int checkedId = 0;
		switch (type) {
		case 1:
			checkedId = R.id.notify_radioBtn1;
			notifyDesc.setText(getString(R.string.sound));
			break;
		case 2:
			checkedId = R.id.notify_radioBtn2;
			notifyDesc.setText(getString(R.string.vibration));
			break;
		case 3:
			checkedId = R.id.notify_radioBtn3;
			notifyDesc.setText(getString(R.string.sound_and_vibration));
			break;
		case 4:
			checkedId = R.id.notify_radioBtn4;
			notifyDesc.setText(getString(R.string.mute));
			break;
		default:
		}
		// The check listener is attached only after this call, so this selection is not saved
		// again.
		notifyGroup.check(checkedId);
	}

	private void goBack() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here and leads to finish; every other key goes to the
		// superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
			goBack();
			break;
		case R.id.show_notify_detail_rl:
			// Clicking the row toggles the radio group and animates the arrow: from 0 to 90 when
			// the group opens, from 90 to 0 when it closes, with 200 as the last argument in both
			// cases.
			if (notifyGroup.getVisibility() == View.VISIBLE) {
				notifyGroup.setVisibility(View.GONE);
				AnimationUtils.animateRotation(notifyArrow, 90, 0, 200);
			} else {
				notifyGroup.setVisibility(View.VISIBLE);
				AnimationUtils.animateRotation(notifyArrow, 0, 90, 200);
			}
			break;
		case R.id.Offline_maps_layout:
			startActivity(new Intent(SettingActivity.this, MapOfflineActivity.class));
			break;
		case R.id.about_layout:
			startActivity(new Intent(this, AlterActivity.class));
			break;
		case R.id.exit_account:
			// Logout empties the in-memory session first, then stores blank username and password
			// and null userkey and userid.
			GlobalState.isLoggedIn = false;
			GlobalState.userId = null;
			GlobalState.userKey = null;
			ConfigPrefs.putString2(getApplicationContext(), "username", "");
			ConfigPrefs.putString2(getApplicationContext(), "password", "");
			ConfigPrefs.putString2(getApplicationContext(), "userkey", null);
			ConfigPrefs.putString2(getApplicationContext(), "userid", null);
			GlobalState.userTerminalInfoCache.clear();
			GlobalState.terminalList = null;
			// MainService receives an intent whose "type" extra is 2 before the login screen
			// opens.
			Intent i = new Intent(this, MainService.class);
			i.putExtra("type", 2);
			startService(i);
			startActivity(new Intent(this, LoginActivity.class));
			// The activity finishes itself and then asks ActivityManager2 to finish every activity
			// it tracks, so LoginActivity is left as the visible screen.
			finish();
			ActivityManager2.getInstance().finishAll();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each selection is saved at once, using the same id-to-value mapping as
		// refreshNotifySetting, so the radio group and the saved setting stay in step.
		switch (checkedId) {
		case R.id.notify_radioBtn1:
			ConfigPrefs.putInt2(getApplicationContext(), "notify_setting", 1);
			notifyDesc.setText(getString(R.string.sound));
			break;
		case R.id.notify_radioBtn2:
			ConfigPrefs.putInt2(getApplicationContext(), "notify_setting", 2);
			notifyDesc.setText(getString(R.string.vibration));
			break;
		case R.id.notify_radioBtn3:
			ConfigPrefs.putInt2(getApplicationContext(), "notify_setting", 3);
			notifyDesc.setText(getString(R.string.sound_and_vibration));
			break;
		case R.id.notify_radioBtn4:
			ConfigPrefs.putInt2(getApplicationContext(), "notify_setting", 4);
			notifyDesc.setText(getString(R.string.mute));
			break;
		default:
		}
	}
}

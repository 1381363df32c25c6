/*
 * Both modes share one form. onCreate fills the wheels, name, switch and repeat label from the
 * intent, and AlarmRepetitionActivity answers request 2 with a new week mask. Save sends
 * buildSaveJson's text to TerminalQueryTask, whose reply reaches saveHandler with its code in
 * arg1. The week field feeds both the repeat label and the saved JSON.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.datepicker.NumericWheelAdapter;
import com.selravan.kidsys.extra.datepicker.WheelView;
import com.selravan.kidsys.parser.TerminalQueryTask;
import com.selravan.kidsys.view.WaitDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one alarm (alarmType 1) or adds one (alarmType 2): time wheels, repeat days (chosen in
 * AlarmRepetitionActivity), name and on/off. Saved as raw JSON through TerminalQueryTask;
 * success returns result 99 to the alarm list.
 */
public class AlarmSettingActivity extends AutoLoginActivity implements View.OnClickListener {
	private int alarmType;
	private String terminalId;
	private String alarmId;
	private int ringId;
	/**
	 * Repeat days as a bit mask, bit 0 for Sunday through bit 6 for Saturday, read by weekText and
	 * sent unchanged.
	 */
	private int week;
	private WheelView hourWheel;
	private WheelView minuteWheel;
	private EditText nameEdit;
	private TextView weekText;
	private CheckBox switchBox;
	private WaitDialog waitDialog;
	/**
	 * Set in onDestroy so that a save reply arriving afterwards does nothing.
	 */
	private boolean destroyed;

	Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (destroyed) {
				return;
			}
			waitDialog.dismiss();
			switch (msg.arg1) {
			case 0:
				ToastUtil.showShort(getApplicationContext(),
						getString(alarmType == 1 ? R.string.modify_success : R.string.add_success));
				setResult(99);
				finish();
				break;
			// 497 is shown as no connection; any other non-zero code is shown as a failed change,
			// even when adding.
			case 497:
				ToastUtil.showShort(getApplicationContext(), getString(R.string.app_no_connection));
				break;
			default:
				ToastUtil.showShort(getApplicationContext(), getString(R.string.modify_failed));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_setting);
		waitDialog = new WaitDialog(this, R.style.wait_dialog);
		Intent intent = getIntent();
		// Without an alarmType the screen adds a new alarm.
		alarmType = intent.getIntExtra("alarmType", 2);
		terminalId = intent.getStringExtra("terminalid");
		week = intent.getIntExtra("week", 0);
		alarmId = intent.getStringExtra("alarmid");
		ringId = intent.getIntExtra("ringid", 1);
		// "H:mm", the hour not padded.
		String[] time = intent.getStringExtra("time").split(":");

		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		TextView titleView = (TextView) findViewById(R.id.title_bar_title_tv);
		titleView.setText(getString(R.string.alarm));
		titleView.setOnClickListener(this);

		int textSize = DensityUtil.getTextSize();
		hourWheel = (WheelView) findViewById(R.id.wheelView_changeHour);
		hourWheel.setAdapter(new NumericWheelAdapter(0, 23));
		hourWheel.setCyclic(true);
		hourWheel.setLabel(getString(R.string.hour));
		// Both adapters start at 0, so the item index equals the value; "7:05" selects item 7 here
		// and item 5 on the minute wheel.
		hourWheel.setCurrentItem(Integer.parseInt(time[0]));
		hourWheel.setTextSize(textSize, 3);
		minuteWheel = (WheelView) findViewById(R.id.wheelView_changeMinute);
		minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		minuteWheel.setCyclic(true);
		minuteWheel.setLabel(getString(R.string.minute));
		minuteWheel.setCurrentItem(Integer.parseInt(time[1]));
		minuteWheel.setTextSize(textSize, 3);

		nameEdit = (EditText) findViewById(R.id.alarm_name_et);
		String name = intent.getStringExtra("name");
		if (name != null) {
			nameEdit.setText(name);
		}
		switchBox = (CheckBox) findViewById(R.id.alarm_switch_cb);
		// A new alarm always starts switched on; an existing one follows its isopen extra, which
		// counts as on when absent.
		switchBox.setChecked(alarmType == 2 || intent.getIntExtra("isopen", 1) == 1);
		weekText = (TextView) findViewById(R.id.alarm_repeat_tv);
		weekText.setText(weekText(week));
		findViewById(R.id.alarm_repeat_rl).setOnClickListener(this);
		findViewById(R.id.save_btn).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
		case R.id.title_bar_title_tv:
			finish();
			break;
		case R.id.alarm_repeat_rl:
			Intent intent = new Intent(this, AlarmRepetitionActivity.class);
			intent.putExtra("week", week);
			startActivityForResult(intent, 2);
			break;
		case R.id.save_btn:
			waitDialog.show();
			// The wait dialog stays up until saveHandler gets the reply.
			new TerminalQueryTask(saveHandler, "resultcode", this).execute(buildSaveJson());
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
			// Keeps the previous mask when the reply carries no week.
			week = data.getIntExtra("week", week);
			weekText.setText(weekText(week));
		}
	}

	/** updatealarm for an existing alarm, savealarm (the same keys without alarmid) for a new one. */
	String buildSaveJson() {
		int minute = minuteWheel.getCurrentItem();
		// The hour is unpadded and the minute padded to two digits, matching what onCreate parses:
		// hour 7 and minute 5 give "7:05", hour 12 and minute 30 give "12:30".
		String time = hourWheel.getCurrentItem() + (minute < 10 ? ":0" : ":") + minute;
		try {
			JSONObject json = new JSONObject();
			json.put("userkey", GlobalState.userKey);
			json.put("userid", GlobalState.userId);
			if (alarmType == 1) {
				json.put("alarmid", alarmId);
			}
			json.put("terminalid", terminalId);
			json.put("ringid", ringId);
			json.put("isopen", switchBox.isChecked() ? 1 : 0);
			json.put("time", time);
			json.put("week", week);
			json.put("cmd", alarmType == 1 ? "updatealarm" : "savealarm");
			json.put("name", nameEdit.getText().toString().trim());
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// In this case the caller passes a null string to TerminalQueryTask.
			return null;
		}
	}

	/** 127 every day, 62 workdays, 65 weekend, otherwise the day names from Sunday on. */
	private String weekText(int week) {
		// The three named masks are checked first: 127 has all seven bits, 62 bits 1 to 5 (Monday
		// to Friday), and 65 bits 0 and 6 (Sunday and Saturday).
		switch (week) {
		case 127:
			return getString(R.string.alarm_allweek);
		case 62:
			return getString(R.string.alarm_workday);
		case 65:
			return getString(R.string.alarm_weekend);
		}
		int[] names = { R.string.alarm_week_sunday, R.string.alarm_week_monday, R.string.alarm_week_tuesday,
				R.string.alarm_week_wednesday, R.string.alarm_week_thursday, R.string.alarm_week_firday,
				R.string.alarm_week_saturday };
		StringBuilder sb = new StringBuilder();
		// Any other mask lists its days in bit order; for example, 5 (bits 0 and 2) gives
		// Sunday、Tuesday, and 0 gives an empty label.
		for (int i = 0; i < 7; i++) {
			if ((week & (1 << i)) != 0) {
				if (sb.length() > 0) {
					sb.append("、");
				}
				sb.append(getString(names[i]));
			}
		}
		return sb.toString();
	}
}

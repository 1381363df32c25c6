/*
 * Lets the user edit one silence period for a terminal: a start time, an end time and a set of
 * weekdays, all held in a QuerySilenceResult passed in through the intent. initViews loads the
 * wheels and checkboxes from that record. The checkbox listeners then keep its week bit mask in
 * step with each box that changes. On save, onClick checks that the period ends later the same
 * day, writes the times back as zero-padded strings and sends an add or an update request. The
 * shared handler shows a toast and, on success, closes the screen with result 99.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.WeekdayUtils;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.datepicker.NumericWheelAdapter;
import com.selravan.kidsys.extra.datepicker.WheelView;
import com.selravan.kidsys.extra.net.QuerySilenceResult;
import com.selravan.kidsys.extra.net.SaveSilenceParams;
import com.selravan.kidsys.extra.net.UpdateSilenceParams;
import com.selravan.kidsys.view.WaitDialog;

public class SilenceSettingActivity extends AutoLoginActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private CheckBox allWeekCheckBox, mondayCheckBox, tuesdayCheckBox,
			wednesdayCheckBox, thursdayCheckBox, fridayCheckBox,
			saturdayCheckBox, sundayCheckBox;
	private WaitDialog waitDialog;
	private WheelView startHourWheel;
	private WheelView startMinuteWheel;
	private WheelView endHourWheel;
	private WheelView endMinuteWheel;
	/**
	 * The record being edited in place; the checkbox listeners and the save button write into it,
	 * so it always reflects the screen's current choices.
	 */
	private QuerySilenceResult silenceResult;
	private String terminalId;
	/**
	 * Receives the reply to both the add and the update request; msg.what only decides which
	 * success toast is shown.
	 */
	private ResultHandler handler = new ResultHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before any check, so the dialog closes on success, on failure and on no
			// connection alike.
			waitDialog.dismiss();
			String data = (String) msg.obj;
			if (null != data) {
				// A non-zero result code leaves the screen open with no message, so the user can
				// retry.
				if (NetworkHelper.getResultCode(data) == 0) {
					switch (msg.what) {
					case 1026:
						ToastUtil.showShort(getApplicationContext(),
								getString(R.string.add_success));
						break;
					case 1027:
						ToastUtil.showShort(getApplicationContext(),
								getString(R.string.modify_success));
						break;
					}
					// Result code 99 tells the calling screen that the silence list changed.
					SilenceSettingActivity.this.setResult(99);
					finish();
				}
			} else {
				ToastUtil.showShort(getApplicationContext(),
						getString(R.string.app_no_connection));
			}
		};
	};

	private void initViews() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		TextView titleTextView = (TextView) findViewById(R.id.title_bar_title_tv);
		titleTextView.setText(getString(R.string.set_silence));
		titleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView iconImageView = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		iconImageView.setVisibility(View.VISIBLE);
		iconImageView.setImageBitmap(TerminalIcons
				.loadIcon(this, TerminalUtils
						.userTerminalIdOf(terminalId), TerminalUtils
						.terminalGender(terminalId)));
		TextView nameTextView = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		nameTextView.setVisibility(View.VISIBLE);
		nameTextView.setText(TerminalUtils.terminalName(terminalId));
		int textSize = DensityUtil.getTimeWheelTextSize();
		// begintime and endtime must be "H:M" strings with numeric parts; the hour goes to the
		// first wheel and the minute to the second.
		String[] startTime = silenceResult.begintime.split(":");
		startHourWheel = (WheelView) findViewById(R.id.wheelView_changeHour);
		startMinuteWheel = (WheelView) findViewById(R.id.wheelView_changeMinute);
		// The adapter starts at 0, so a wheel index equals its value: setCurrentItem(7) shows hour
		// 7, and getCurrentItem later returns the chosen hour or minute directly.
		startHourWheel.setAdapter(new NumericWheelAdapter(0, 23));
		startHourWheel.setCyclic(true);
		startHourWheel.setCurrentItem(Integer.parseInt(startTime[0]));
		startHourWheel.setLabel(getString(R.string.hour));
		startHourWheel.applyTextSize(textSize, 3);
		startMinuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
		startMinuteWheel.setCyclic(true);
		startMinuteWheel.setLabel(getString(R.string.minute));
		startMinuteWheel.setCurrentItem(Integer.parseInt(startTime[1]));
		startMinuteWheel.applyTextSize(textSize, 3);

		String[] endTime = silenceResult.endtime.split(":");
		endHourWheel = (WheelView) findViewById(R.id.wheelView_changeHour2);
		endMinuteWheel = (WheelView) findViewById(R.id.wheelView_changeMinute2);
		endHourWheel.setAdapter(new NumericWheelAdapter(0, 23));
		endHourWheel.setCyclic(true);
		endHourWheel.setCurrentItem(Integer.parseInt(endTime[0]));
		endHourWheel.setLabel(getString(R.string.hour));
		endHourWheel.applyTextSize(textSize, 3);
		endMinuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
		endMinuteWheel.setCyclic(true);
		endMinuteWheel.setLabel(getString(R.string.minute));
		endMinuteWheel.setCurrentItem(Integer.parseInt(endTime[1]));
		endMinuteWheel.applyTextSize(textSize, 3);

		allWeekCheckBox = (CheckBox) findViewById(R.id.checkbox_allweek);
		mondayCheckBox = (CheckBox) findViewById(R.id.checkbox_monday);
		tuesdayCheckBox = (CheckBox) findViewById(R.id.checkbox_tuesday);
		wednesdayCheckBox = (CheckBox) findViewById(R.id.checkbox_wednesday);
		thursdayCheckBox = (CheckBox) findViewById(R.id.checkbox_thursday);
		fridayCheckBox = (CheckBox) findViewById(R.id.checkbox_firday);
		saturdayCheckBox = (CheckBox) findViewById(R.id.checkbox_saturday);
		sundayCheckBox = (CheckBox) findViewById(R.id.checkbox_sunday);
		// 127 has all seven day bits set, so the all-week box starts checked only when every day
		// is chosen.
		if (silenceResult.week == 127) {
			allWeekCheckBox.setChecked(true);
		}
		// week is a bit mask: bit 0 is Sunday, bits 1..6 are Monday..Saturday
		char[] array = new char[7];
		String s = Integer.toBinaryString(silenceResult.week);
		// Reverses the binary digits so that array[i] holds bit i. For example, week 5 gives
		// "101", which sets array[0] and array[2]: Sunday and Tuesday. Slots beyond the string's
		// length keep the default char '\0' and stay unchecked.
		for (int i = 0; i < s.length(); i++) {
			array[i] = s.charAt(s.length() - 1 - i);
		}
		if (array[0] == '1') {
			sundayCheckBox.setChecked(true);
		}
		if (array[1] == '1') {
			mondayCheckBox.setChecked(true);
		}
		if (array[2] == '1') {
			tuesdayCheckBox.setChecked(true);
		}
		if (array[3] == '1') {
			wednesdayCheckBox.setChecked(true);
		}
		if (array[4] == '1') {
			thursdayCheckBox.setChecked(true);
		}
		if (array[5] == '1') {
			fridayCheckBox.setChecked(true);
		}
		if (array[6] == '1') {
			saturdayCheckBox.setChecked(true);
		}
		// Listeners are attached only after the initial setChecked calls, so loading the saved
		// state does not add the day bits a second time.
		allWeekCheckBox.setOnCheckedChangeListener(this);
		mondayCheckBox.setOnCheckedChangeListener(this);
		tuesdayCheckBox.setOnCheckedChangeListener(this);
		wednesdayCheckBox.setOnCheckedChangeListener(this);
		thursdayCheckBox.setOnCheckedChangeListener(this);
		fridayCheckBox.setOnCheckedChangeListener(this);
		saturdayCheckBox.setOnCheckedChangeListener(this);
		sundayCheckBox.setOnCheckedChangeListener(this);
		findViewById(R.id.save_btn).setOnClickListener(this);
	}

	/**
	 * Detaches the listener while syncing the all-week box; otherwise unchecking it would cascade
	 * and clear every day. For example, unchecking Tuesday from 127 leaves 123, and only the
	 * all-week box is unchecked.
	 */
	private void refreshAllWeekCheckBox() {
		allWeekCheckBox.setOnCheckedChangeListener(null);
		if (silenceResult.week == 127) {
			allWeekCheckBox.setChecked(true);
		} else {
			allWeekCheckBox.setChecked(false);
		}
		allWeekCheckBox.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_silence_setting);
		Intent i = getIntent();
		terminalId = i.getStringExtra("terminalid");
		silenceResult = i.getParcelableExtra("silenceResult");
		waitDialog = new WaitDialog(this, R.style.wait_dialog);
		initViews();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		// Each day box fires its own listener only if its state actually changes, so its bit is
		// added or removed exactly once. Checking all-week when Monday is already on adds 126, not
		// 128.
		case R.id.checkbox_allweek:
			mondayCheckBox.setChecked(isChecked);
			tuesdayCheckBox.setChecked(isChecked);
			wednesdayCheckBox.setChecked(isChecked);
			thursdayCheckBox.setChecked(isChecked);
			fridayCheckBox.setChecked(isChecked);
			saturdayCheckBox.setChecked(isChecked);
			sundayCheckBox.setChecked(isChecked);
			break;
		// Each day adds or subtracts its own power of two, from 1 for Sunday up to 64 for
		// Saturday, and then rechecks whether the mask is full.
		case R.id.checkbox_sunday:
			if (!isChecked) {
				silenceResult.week--;
			} else {
				silenceResult.week++;
			}
			refreshAllWeekCheckBox();
			break;
		case R.id.checkbox_monday:
			if (!isChecked) {
				silenceResult.week = silenceResult.week - 2;
			} else {
				silenceResult.week = silenceResult.week + 2;
			}
			refreshAllWeekCheckBox();
			break;
		case R.id.checkbox_tuesday:
			if (!isChecked) {
				silenceResult.week = silenceResult.week - 4;
			} else {
				silenceResult.week = silenceResult.week + 4;
			}
			refreshAllWeekCheckBox();
			break;
		case R.id.checkbox_wednesday:
			if (!isChecked) {
				silenceResult.week = silenceResult.week - 8;
			} else {
				silenceResult.week = silenceResult.week + 8;
			}
			refreshAllWeekCheckBox();
			break;
		case R.id.checkbox_thursday:
			if (!isChecked) {
				silenceResult.week = silenceResult.week - 16;
			} else {
				silenceResult.week = silenceResult.week + 16;
			}
			refreshAllWeekCheckBox();
			break;
		case R.id.checkbox_firday:
			if (!isChecked) {
				silenceResult.week = silenceResult.week - 32;
			} else {
				silenceResult.week = silenceResult.week + 32;
			}
			refreshAllWeekCheckBox();
			break;
		case R.id.checkbox_saturday:
			if (!isChecked) {
				silenceResult.week = silenceResult.week - 64;
			} else {
				silenceResult.week = silenceResult.week + 64;
			}
			refreshAllWeekCheckBox();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_btn:
			int startHour = startHourWheel.getCurrentItem();
			int startMinute = startMinuteWheel.getCurrentItem();
			int endHour = endHourWheel.getCurrentItem();
			int endMinute = endMinuteWheel.getCurrentItem();
			// Only periods inside one day are accepted: 22:00 to 06:00 fails on the hours, and
			// 08:30 to 08:30 fails on the minutes.
			if (startHour > endHour) {
				ToastUtil.showShort(getApplicationContext(),
						getString(R.string.endtime_later_than_starttime));
				break;
			}
			if (startHour == endHour && startMinute >= endMinute) {
				ToastUtil.showShort(getApplicationContext(),
						getString(R.string.endtime_later_than_starttime));
				break;
			}

			// Pads each part to two digits, so hour 7 and minute 5 become "07:05", the same form
			// that initViews splits.
			if (startHour < 10) {
				silenceResult.begintime = "0" + startHour;
			} else {
				silenceResult.begintime = startHour + "";
			}
			if (startMinute < 10) {
				silenceResult.begintime = silenceResult.begintime + ":0"
						+ startMinute;
			} else {
				silenceResult.begintime = silenceResult.begintime + ":"
						+ startMinute;
			}

			if (endHour < 10) {
				silenceResult.endtime = "0" + endHour;
			} else {
				silenceResult.endtime = endHour + "";
			}
			if (endMinute < 10) {
				silenceResult.endtime = silenceResult.endtime + ":0"
						+ endMinute;
			} else {
				silenceResult.endtime = silenceResult.endtime + ":"
						+ endMinute;
			}
			// An empty day set is never sent; WeekdayUtils supplies the mask instead.
			if (silenceResult.week == 0) {
				silenceResult.week = WeekdayUtils.getWeekdayMask();
			}
			waitDialog.show();
			// With no silenceid, the record is new and gets an add request; otherwise the existing
			// id is sent with an update.
			if (null == silenceResult.silenceid) {
				NetworkHelper
						.requestIfEnabled(
								handler,
								new SaveSilenceParams(
										GlobalState.userKey,
										GlobalState.userId,
										terminalId,
										silenceResult.begintime,
										silenceResult.endtime,
										silenceResult.isopen,
										silenceResult.week),
								SilenceSettingActivity.this);
			} else {
				NetworkHelper.requestIfEnabled(handler,
						new UpdateSilenceParams(
								GlobalState.userKey,
								GlobalState.userId,
								terminalId,
								silenceResult.begintime,
								silenceResult.endtime,
								silenceResult.isopen,
								silenceResult.week,
								silenceResult.silenceid),
						SilenceSettingActivity.this);
			}
			break;
		case R.id.title_bar_left_iv:
			this.finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Marks the shared handler as cancelled once the activity is gone, because replies to the
		// requests above can still arrive later.
		handler.cancelled = true;
	}
}

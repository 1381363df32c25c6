/*
 * Lets the user edit one detach-notice rule for a terminal: a start and end time picked on four
 * hour and minute wheels, plus a set of weekdays kept as a bit mask in noticeResult.week. onCreate
 * reads the terminal id and the rule object from the launching intent, then initViews fills the
 * header, wheels and checkboxes from that rule. Checkbox changes update the mask in place. The
 * save button checks the times, writes them back into the same object and sends either a save or
 * an update request. The reply comes back through the handler, which reports success, sets result
 * 99 and closes the screen.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.selravan.kidsys.extra.net.SaveDetachNoticeParams;
import com.selravan.kidsys.extra.net.UpdateDetachNoticeParams;
import com.selravan.kidsys.view.WaitDialog;

public class DetachNoticeSettingActivity extends AutoLoginActivity implements
		OnClickListener, OnCheckedChangeListener {
	/** 终端ID */
	private String terminalId;;
	/** 起始时间小时选择器 */
	private WheelView startHourWheel;
	/** 起始时间分钟选择器 */
	private WheelView startMinuteWheel;
	/** 结束时间小时选择器 */
	private WheelView endHourWheel;
	/** 结束时间分钟选择器 */
	private WheelView endMinuteWheel;
	/** 所有星期复选按钮 */
	private CheckBox allWeekBox;
	/** 周一复选按钮 */
	private CheckBox mondayBox;
	/** 周二复选按钮 */
	private CheckBox tuesdayBox;
	/** 周三复选按钮 */
	private CheckBox wednesdayBox;
	/** 周四复选按钮 */
	private CheckBox thursdayBox;
	/** 周五复选按钮 */
	private CheckBox fridayBox;
	/** 周六复选按钮 */
	private CheckBox saturdayBox;
	/** 周日复选按钮 */
	private CheckBox sundayBox;
	/** 等待对话框 */
	private WaitDialog waitDialog;
	/** 当前通知对象 */
	private QueryDetachNoticeResult noticeResult;

	/** 初始化控件 */
	private void initViews() {
		// 返回按钮
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		// 标题文字
		TextView titleTv = (TextView) findViewById(R.id.title_bar_title_tv);
		titleTv.setText(getString(R.string.notice_time));
		// Tapping the title also closes the screen, the same as the back icon.
		titleTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 终端头像
		final ImageView terminalIcon = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		terminalIcon.setVisibility(View.VISIBLE);
		// The icon and name come from TerminalUtils lookups keyed by the terminal id from the
		// intent, so terminalId must be set before initViews runs.
		terminalIcon.setImageBitmap(TerminalIcons.loadIcon(this,
				TerminalUtils.userTerminalIdOf(terminalId),
				TerminalUtils.terminalGender(terminalId)));
		// 终端名称
		final TextView tv = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		tv.setVisibility(View.VISIBLE);
		tv.setText(TerminalUtils.terminalName(terminalId));
		
		int width = DensityUtil.getScreenWidth();
		// beginTime is expected as hour and minute joined by a colon; for example "07:30" splits
		// into "07" and "30", which parseInt reads as 7 and 30.
		String[] startTime = noticeResult.beginTime.split(":");
		// 起始时间小时选择器
		startHourWheel = (WheelView) findViewById(R.id.wheelView_changeHour);
		// 起始时间分钟选择
		startMinuteWheel = (WheelView) findViewById(R.id.wheelView_changeMinute);
		// 初始小时选择器
		NumericWheelAdapter beginHourAdapter = new NumericWheelAdapter(0, 23);
		startHourWheel.setAdapter(beginHourAdapter);
		startHourWheel.setCyclic(true);
		// Because the adapter starts at 0, a wheel index equals the value itself, so hour 7
		// selects item 7; the same holds for the minute wheels and for getCurrentItem when saving.
		startHourWheel.setCurrentItem(Integer.parseInt(startTime[0]));
		startHourWheel.setLabel(getString(R.string.hour));
		startHourWheel.setTextSizeForScreen(width, 3);
		// 初始分钟选择器
		NumericWheelAdapter beginMinuteAdapter = new NumericWheelAdapter(0, 59);
		startMinuteWheel.setAdapter(beginMinuteAdapter);
		startMinuteWheel.setCyclic(true);
		startMinuteWheel.setLabel(getString(R.string.minute));
		startMinuteWheel.setCurrentItem(Integer.parseInt(startTime[1]));
		startMinuteWheel.setTextSizeForScreen(width, 3);

		String[] endTime = noticeResult.endTime.split(":");
		// 结束时间小时选择
		endHourWheel = (WheelView) findViewById(R.id.wheelView_changeHour2);
		// 结束时间分钟选择
		endMinuteWheel = (WheelView) findViewById(R.id.wheelView_changeMinute2);
		// 初始小时选择器
		NumericWheelAdapter endHourAdapter = new NumericWheelAdapter(0, 23);
		endHourWheel.setAdapter(endHourAdapter);
		endHourWheel.setCyclic(true);
		endHourWheel.setCurrentItem(Integer.parseInt(endTime[0]));
		endHourWheel.setLabel(getString(R.string.hour));
		endHourWheel.setTextSizeForScreen(width, 3);
		// 初始分钟选择器
		NumericWheelAdapter endMinuteAdapter = new NumericWheelAdapter(0, 59);
		endMinuteWheel.setAdapter(endMinuteAdapter);
		endMinuteWheel.setCyclic(true);
		endMinuteWheel.setLabel(getString(R.string.minute));
		endMinuteWheel.setCurrentItem(Integer.parseInt(endTime[1]));
		endMinuteWheel.setTextSizeForScreen(width, 3);
		// 所有星期
		allWeekBox = (CheckBox) findViewById(R.id.checkbox_allweek);
		// 周一
		mondayBox = (CheckBox) findViewById(R.id.checkbox_monday);
		// 周二
		tuesdayBox = (CheckBox) findViewById(R.id.checkbox_tuesday);
		// 周三
		wednesdayBox = (CheckBox) findViewById(R.id.checkbox_wednesday);
		// 周四
		thursdayBox = (CheckBox) findViewById(R.id.checkbox_thursday);
		// 周五
		fridayBox = (CheckBox) findViewById(R.id.checkbox_firday);
		// 周六
		saturdayBox = (CheckBox) findViewById(R.id.checkbox_saturday);
		// 周日
		sundayBox = (CheckBox) findViewById(R.id.checkbox_sunday);
		// 恢复checkbox默认状态
		if (noticeResult.week == 127) {
			// 127 has all seven low bits set, so the all-week box starts checked only when every
			// day is selected.
			allWeekBox.setChecked(true);
		}
		// Days are restored before any listener is attached below, so checking them here does not
		// add their bits to the mask a second time.
		char[] weeks = new char[7];
		// The binary digits are reversed so weeks[i] holds bit i: bit 0 is Sunday, bit 1 Monday,
		// up to bit 6 Saturday. For week 65 the string is "1000001", giving Sunday and Saturday;
		// slots past the string's length keep the char default and read as unchecked.
		String week = Integer.toBinaryString(noticeResult.week);
		for (int i = 0; i < week.length(); i++) {
			weeks[i] = week.charAt(week.length() - 1 - i);
		}
		if (weeks[0] == '1') {
			sundayBox.setChecked(true);
		}
		if (weeks[1] == '1') {
			mondayBox.setChecked(true);
		}
		if (weeks[2] == '1') {
			tuesdayBox.setChecked(true);
		}
		if (weeks[3] == '1') {
			wednesdayBox.setChecked(true);
		}
		if (weeks[4] == '1') {
			thursdayBox.setChecked(true);
		}
		if (weeks[5] == '1') {
			fridayBox.setChecked(true);
		}
		if (weeks[6] == '1') {
			saturdayBox.setChecked(true);
		}
		allWeekBox.setOnCheckedChangeListener(this);
		mondayBox.setOnCheckedChangeListener(this);
		tuesdayBox.setOnCheckedChangeListener(this);
		wednesdayBox.setOnCheckedChangeListener(this);
		thursdayBox.setOnCheckedChangeListener(this);
		fridayBox.setOnCheckedChangeListener(this);
		saturdayBox.setOnCheckedChangeListener(this);
		sundayBox.setOnCheckedChangeListener(this);

		// 保存按钮
		findViewById(R.id.save_btn).setOnClickListener(this);
	}

	private void refreshAllWeekBox() {
		// The all-week listener is detached while its state is synced, otherwise unchecking it
		// would run the all-week branch and uncheck every day; from 127, clearing Monday leaves
		// 125, the box unchecks quietly and the other six days stay ticked.
		allWeekBox.setOnCheckedChangeListener(null);
		if(noticeResult.week == 127){
			allWeekBox.setChecked(true);
		}else{
			allWeekBox.setChecked(false);
		}
		allWeekBox.setOnCheckedChangeListener(DetachNoticeSettingActivity.this);
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each day adds its bit when checked and subtracts it when unchecked; this relies on the
		// listener firing only on a real state change, so a day is never counted twice.
		switch (buttonView.getId()) {
		// 全选按钮
		case R.id.checkbox_allweek:
			// Each day box whose state actually changes fires its own branch, so the mask is
			// updated there, not here; checking all from 126 only changes Sunday, adding 1 to
			// reach 127.
			mondayBox.setChecked(isChecked);
			tuesdayBox.setChecked(isChecked);
			wednesdayBox.setChecked(isChecked);
			thursdayBox.setChecked(isChecked);
			fridayBox.setChecked(isChecked);
			saturdayBox.setChecked(isChecked);
			sundayBox.setChecked(isChecked);
			break;
		// 单选按钮——周日
		case R.id.checkbox_sunday:
			if (!isChecked) {
				noticeResult.week -= 1;
			} else {
				noticeResult.week += 1;
			}
			refreshAllWeekBox();
			break;
		// 单选按钮——周一
		case R.id.checkbox_monday:
			if (!isChecked) {
				noticeResult.week -= 2;
			} else {
				noticeResult.week += 2;
			}
			refreshAllWeekBox();
			break;
		// 单选按钮——周二
		case R.id.checkbox_tuesday:

			if (!isChecked) {
				noticeResult.week -= 4;
			} else {
				noticeResult.week += 4;
			}
			refreshAllWeekBox();
			break;
		// 单选按钮——周三
		case R.id.checkbox_wednesday:

			if (!isChecked) {
				noticeResult.week -= 8;
			} else {
				noticeResult.week += 8;
			}
			refreshAllWeekBox();
			break;
		// 单选按钮——周四
		case R.id.checkbox_thursday:

			if (!isChecked) {
				noticeResult.week -= 16;
			} else {
				noticeResult.week += 16;
			}
			refreshAllWeekBox();
			break;
		// 单选按钮——周五
		case R.id.checkbox_firday:

			if (!isChecked) {
				noticeResult.week -= 32;
			} else {
				noticeResult.week += 32;
			}
			refreshAllWeekBox();
			break;
		// 单选按钮——周六
		case R.id.checkbox_saturday:

			if (!isChecked) {
				noticeResult.week -= 64;
			} else {
				noticeResult.week += 64;
			}
			refreshAllWeekBox();
			break;
		default:
			break;
		}
	}

	/** 结果反馈处理 */
	private ResultHandler handler = new ResultHandler() {

		@Override
		public void handleMessage(Message msg) {
			waitDialog.dismiss();
			String result = (String) msg.obj;
			if (result != null) {
				// Only result code 0 counts as success; any other code just closes the dialog and
				// leaves the screen open with no message.
				int resultCode = NetworkHelper.getResultCode(result);
				if (resultCode == 0) {
					switch (msg.what) {
					// 1073 shows the added message and 1075 the modified one; any other code still
					// finishes with the result below.
					case 1073:
						ToastUtil.showShort(getApplicationContext(),
								getString(R.string.add_success));
						break;
					case 1075:
						ToastUtil.showShort(getApplicationContext(),
								getString(R.string.modify_success));
						break;
					default:
						break;
					}
					// Result code 99 tells the launching screen that the rule was stored.
					setResult(99);
					finish();
				}
			} else {
				ToastUtil.showShort(getApplicationContext(),
						getString(R.string.app_no_connection));
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.title_bar_left_iv:
			finish();
			break;
		// 保存设置时间
		case R.id.save_btn:
			int beginHour = startHourWheel.getCurrentItem();
			int beginMinute = startMinuteWheel.getCurrentItem();
			int endHour = endHourWheel.getCurrentItem();
			int endMinute = endMinuteWheel.getCurrentItem();
			// End must be strictly later on the same day: 08:30 to 08:30 or 22:00 to 06:00 is
			// rejected and nothing is sent.
			if (beginHour > endHour) {
				ToastUtil.showShort(getApplicationContext(),
						getString(R.string.endtime_later_than_starttime));
				break;
			} else if (beginHour == endHour) {
				if (beginMinute >= endMinute) {
					ToastUtil.showShort(getApplicationContext(),
							getString(R.string.endtime_later_than_starttime));
					break;
				}
			}
			// Each part is zero-padded to two digits, so hour 7 and minute 5 become "07:05", the
			// same form initViews splits on the colon.
			if (beginHour < 10) {
				noticeResult.beginTime = "0" + beginHour;
			} else {
				noticeResult.beginTime = beginHour + "";
			}
			if (beginMinute < 10) {
				noticeResult.beginTime += ":0" + beginMinute;
			} else {
				noticeResult.beginTime += ":" + beginMinute;
			}
			if (endHour < 10) {
				noticeResult.endTime = "0" + endHour;
			} else {
				noticeResult.endTime = endHour + "";
			}
			if (endMinute < 10) {
				noticeResult.endTime += ":0" + endMinute;
			} else {
				noticeResult.endTime += ":" + endMinute;
			}
			// 如果不选择日期，使用默认日期
			if(noticeResult.week == 0){
				// An empty mask is replaced by what WeekdayUtils.getWeekdayMask returns, so a
				// request never carries week 0.
				noticeResult.week = WeekdayUtils.getWeekdayMask();
			}
			waitDialog.show();
			// A rule with no detachId has not been stored yet, so it is created; otherwise the
			// existing one is updated by id. Both requests carry the user key and id from
			// GlobalState.
			if (noticeResult.detachId == null) {
				NetworkHelper.requestIfEnabled(handler, new SaveDetachNoticeParams(GlobalState.userKey,
						GlobalState.userId, terminalId,
						noticeResult.beginTime,
						noticeResult.endTime, noticeResult.isOpen, noticeResult.week),
						this);
			} else {
				NetworkHelper.requestIfEnabled(handler, new UpdateDetachNoticeParams(GlobalState.userKey,
						GlobalState.userId, terminalId,
						noticeResult.beginTime,
						noticeResult.endTime, noticeResult.isOpen, noticeResult.week, noticeResult.detachId),
						this);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_silence_setting);
		Intent intent = getIntent();
		terminalId = intent.getStringExtra("terminalid");
		// The rule arrives under the key notice and is edited in place; initViews dereferences it
		// at once, so the caller must supply it along with terminalid.
		noticeResult = intent.getParcelableExtra("notice");
		waitDialog = new WaitDialog(this, R.style.wait_dialog);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sets the handler's cancelled flag once the screen is gone, since a request started by
		// save may still be pending.
		handler.cancelled = true;
	}
}

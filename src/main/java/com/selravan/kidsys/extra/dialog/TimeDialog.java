/*
 * Offers a date-time, defaulting to this moment tomorrow, together with an on/off switch, and
 * reports the outcome through OnTimeConfirmListener. initViews builds two strings for the default:
 * a dashed display form shown in dateView and a compact digits-only form kept in selectedDate to
 * seed the WheelTimeDialog picker. Confirming calls onConfirm with dateView's current text while
 * the switch is on, or onConfirmWithoutDate when it is off; both paths then dismiss.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.datepicker.WheelTimeDialog;

import java.util.Calendar;

public class TimeDialog extends Dialog {
	public interface OnTimeConfirmListener {
		void onConfirm(String time);

		void onConfirmWithoutDate();
	}

	private OnTimeConfirmListener callback;
	private ImageView switchView;
	private boolean switchOn = true;
	private TextView dateView;
	private String selectedDate;

	public TimeDialog(Context context, OnTimeConfirmListener callback) {
		super(context);
		this.callback = callback;
	}

	private void setupWindow() {
		Window dialogWindow = getWindow();
		// Touches outside the window do not close it, so it ends through its buttons or the back
		// key.
		this.setCanceledOnTouchOutside(false);
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = GlobalState.contentWidth;
		dialogWindow.setAttributes(lp);
		dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Adds a month or day with zero padding to both strings, e.g. 7 gives "-07" and "07", while 12
	 * gives "-12" and "12".
	 */
	private void appendDate(StringBuilder displayDate, StringBuilder date,
			int value) {
		if (value < 10) {
			displayDate.append("-0").append(value);
			date.append("0").append(value);
		} else {
			displayDate.append("-").append(value);
			date.append(value);
		}
	}

	private void initViews() {
		dateView = (TextView) findViewById(R.id.time_tv);
		Calendar calendar = Calendar.getInstance();
		long now = System.currentTimeMillis();
		// One day in milliseconds is added, so the default is the current clock time on the next
		// day.
		calendar.setTimeInMillis(now + 24 * 60 * 60 * 1000L);
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the + 1.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// displayDate is shown to the user, date is the compact form passed to the picker
		StringBuilder displayDate = new StringBuilder();
		StringBuilder date = new StringBuilder();
		displayDate.append(year);
		date.append(year);
		appendDate(displayDate, date, month);
		appendDate(displayDate, date, day);
		appendHour(displayDate, date, hour);
		appendMinute(displayDate, date, minute);
		selectedDate = date.toString();
		dateView.setText(displayDate.toString());
		dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new WheelTimeDialog(getContext(), new WheelTimeDialog.ResultListener() {
					@Override
					public void onResult(String date) {
						// Only the compact string is stored here; the confirm handler reads
						// dateView's text, not selectedDate.
						selectedDate = date;
					}
				}, selectedDate, 3, dateView).show();
			}
		});
		findViewById(R.id.sureBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// switchOn starts true, so an untouched switch reports the date.
				if (switchOn) {
					callback.onConfirm(dateView.getText().toString());
				} else {
					callback.onConfirmWithoutDate();
				}
				dismiss();
			}
		});
		findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		switchView = (ImageView) findViewById(R.id.lineswitch);
		switchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the flag and swaps the switch icon to match.
				if (switchOn) {
					switchOn = false;
					switchView.setImageResource(R.drawable.switch_close);
				} else {
					switchOn = true;
					switchView.setImageResource(R.drawable.switch_open);

				}
			}
		});
	}

	/**
	 * The hour is separated by a space and the minute by a colon, e.g. 9 and 5 give " 09:05" in
	 * the display form and "0905" in the compact one.
	 */
	private void appendHour(StringBuilder displayDate, StringBuilder date,
			int hour) {
		if (hour < 10) {
			displayDate.append(" 0").append(hour);
			date.append("0").append(hour);
		} else {
			displayDate.append(" ").append(hour);
			date.append(hour);
		}
	}

	private void appendMinute(StringBuilder displayDate, StringBuilder date,
			int value) {
		if (value < 10) {
			displayDate.append(":0").append(value);
			date.append("0").append(value);
		} else {
			displayDate.append(":").append(value);
			date.append(value);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_shutdown);
		setupWindow();
		initViews();
	}
}

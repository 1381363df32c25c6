/*
 * Lets the user pick the days an alarm repeats, carried as a seven-bit mask with bit 0 for Sunday
 * up to bit 6 for Saturday. initData decodes the incoming "week" extra into seven flags and hides
 * the image of each set day, and onClick flips one flag and that day's image per tap. The
 * overridden finish encodes the flags back into a mask and sets it as a RESULT_OK result, so the
 * back arrow and the title tap both return the current choice. A selected day shows with its image
 * hidden, an unselected one with it visible.
 */
package com.selravan.kidsys.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;

public class AlarmRepetitionActivity extends AutoLoginActivity implements
		View.OnClickListener {
	/**
	 * One image per day, hidden when that day is selected.
	 */
	ImageView sundayImage;
	ImageView mondayImage;
	ImageView tuesdayImage;
	ImageView wednesdayImage;
	ImageView thursdayImage;
	ImageView fridayImage;
	ImageView saturdayImage;

	/**
	 * Tap targets; each toggles its day in onClick.
	 */
	RelativeLayout sundayLayout;
	RelativeLayout mondayLayout;
	RelativeLayout tuesdayLayout;
	RelativeLayout wednesdayLayout;
	RelativeLayout thursdayLayout;
	RelativeLayout fridayLayout;
	RelativeLayout saturdayLayout;
	/**
	 * The seven flags start from the extra "week" (bit 0 Sunday ... bit 6 Saturday); finish
	 * hands the chosen mask back as extra "week".
	 */
	boolean sundaySelected;
	boolean mondaySelected;
	boolean tuesdaySelected;
	boolean wednesdaySelected;
	boolean thursdaySelected;
	boolean fridaySelected;
	boolean saturdaySelected;

	/**
	 * Must run before initData, which reads the image fields set here.
	 */
	private void initViews() {
		TextView titleView = (TextView) findViewById(R.id.title_bar_title_tv);
		titleView.setText(getString(R.string.repetition));
		// Tapping the title ends through finish too, so it also returns the chosen mask.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ImageView) findViewById(R.id.title_bar_left_iv))
				.setOnClickListener(this);

		sundayImage = (ImageView) findViewById(R.id.sunday_image);
		mondayImage = (ImageView) findViewById(R.id.monday_image);
		tuesdayImage = (ImageView) findViewById(R.id.tuesday_image);
		wednesdayImage = (ImageView) findViewById(R.id.wednesday_image);
		thursdayImage = (ImageView) findViewById(R.id.thursday_image);
		fridayImage = (ImageView) findViewById(R.id.friday_image);
		saturdayImage = (ImageView) findViewById(R.id.saturday_image);
		sundayLayout = (RelativeLayout) findViewById(R.id.sunday_layout);
		sundayLayout.setOnClickListener(this);
		mondayLayout = (RelativeLayout) findViewById(R.id.monday_layout);
		mondayLayout.setOnClickListener(this);
		tuesdayLayout = (RelativeLayout) findViewById(R.id.tuesday_layout);
		tuesdayLayout.setOnClickListener(this);
		wednesdayLayout = (RelativeLayout) findViewById(R.id.wednesday_layout);
		wednesdayLayout.setOnClickListener(this);
		thursdayLayout = (RelativeLayout) findViewById(R.id.thursday_layout);
		thursdayLayout.setOnClickListener(this);
		fridayLayout = (RelativeLayout) findViewById(R.id.friday_layout);
		fridayLayout.setOnClickListener(this);
		saturdayLayout = (RelativeLayout) findViewById(R.id.saturday_layout);
		saturdayLayout.setOnClickListener(this);
	}

	/**
	 * Example: week 65 is 1 + 64, so the Sunday and Saturday images are hidden and those two flags
	 * are true; a missing extra gives 0 and nothing selected.
	 */
	private void initData() {
		int week = getIntent().getIntExtra("week", 0);
		// Array order matches bit order, so images[i] belongs to bit i.
		ImageView[] images = { sundayImage, mondayImage, tuesdayImage, wednesdayImage,
				thursdayImage, fridayImage, saturdayImage };
		for (int i = 0; i < 7; i++) {
			if ((week & (1 << i)) != 0) {
				images[i].setVisibility(View.INVISIBLE);
			}
		}
		sundaySelected = (week & 1) != 0;
		mondaySelected = (week & 2) != 0;
		tuesdaySelected = (week & 4) != 0;
		wednesdaySelected = (week & 8) != 0;
		thursdaySelected = (week & 16) != 0;
		fridaySelected = (week & 32) != 0;
		saturdaySelected = (week & 64) != 0;
	}

	/**
	 * The result is set before super.finish so the caller receives it; it is always RESULT_OK,
	 * even when nothing changed.
	 */
	@Override
	public void finish() {
		boolean[] days = { sundaySelected, mondaySelected, tuesdaySelected, wednesdaySelected,
				thursdaySelected, fridaySelected, saturdaySelected };
		// Example: Monday to Friday selected gives 2 + 4 + 8 + 16 + 32 = 62.
		int week = 0;
		for (int i = 0; i < 7; i++) {
			if (days[i]) {
				week |= 1 << i;
			}
		}
		setResult(RESULT_OK, new android.content.Intent().putExtra("week", week));
		super.finish();
	}

	/**
	 * Each day case flips its flag and its image together, keeping them in step with the encoding
	 * in finish.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sunday_layout:
			if (sundaySelected == false) {
				sundayImage.setVisibility(View.INVISIBLE);
				sundaySelected = true;
			} else {
				sundayImage.setVisibility(View.VISIBLE);
				sundaySelected = false;
			}
			break;
		case R.id.monday_layout:
			if (mondaySelected == false) {
				mondayImage.setVisibility(View.INVISIBLE);
				mondaySelected = true;
			} else {
				mondayImage.setVisibility(View.VISIBLE);
				mondaySelected = false;
			}
			break;
		case R.id.tuesday_layout:
			if (tuesdaySelected == false) {
				tuesdayImage.setVisibility(View.INVISIBLE);
				tuesdaySelected = true;
			} else {
				tuesdayImage.setVisibility(View.VISIBLE);
				tuesdaySelected = false;
			}
			break;
		case R.id.wednesday_layout:
			if (wednesdaySelected == false) {
				wednesdayImage.setVisibility(View.INVISIBLE);
				wednesdaySelected = true;
			} else {
				wednesdayImage.setVisibility(View.VISIBLE);
				wednesdaySelected = false;
			}
			break;
		case R.id.thursday_layout:
			if (thursdaySelected == false) {
				thursdayImage.setVisibility(View.INVISIBLE);
				thursdaySelected = true;
			} else {
				thursdayImage.setVisibility(View.VISIBLE);
				thursdaySelected = false;
			}
			break;
		case R.id.friday_layout:
			if (fridaySelected == false) {
				fridayImage.setVisibility(View.INVISIBLE);
				fridaySelected = true;
			} else {
				fridayImage.setVisibility(View.VISIBLE);
				fridaySelected = false;
			}
			break;
		case R.id.saturday_layout:
			if (saturdaySelected == false) {
				saturdayImage.setVisibility(View.INVISIBLE);
				saturdaySelected = true;
			} else {
				saturdayImage.setVisibility(View.VISIBLE);
				saturdaySelected = false;
			}
			break;
		case R.id.title_bar_left_iv:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Layout first, then views, then data, since each step reads what the one before it set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarmrepetition);
		initViews();
		initData();
	}
}

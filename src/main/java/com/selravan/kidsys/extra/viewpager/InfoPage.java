/*
 * Profile page that fills one text row per field from a QueryUserTerminalInfoResult and sends a
 * tap on each row except the name to the matching editor on TerminalSettingCenterActivity, passing
 * that row's TextView. The activity changes the name and phone through setName and setMobile.
 * collectInfo rebuilds a result from what the rows show, so the displayed text, units included, is
 * the format it parses.
 */
package com.selravan.kidsys.extra.viewpager;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.TerminalSettingCenterActivity;
import com.selravan.kidsys.extra.net.QueryUserTerminalInfoResult;

/**
 * The child's profile tab of the watch centre: one row per field, each opening the
 * activity's editor for it. collectInfo reads the rows back into a new result.
 */
public class InfoPage extends PagerItem implements View.OnClickListener {

	private final TerminalSettingCenterActivity activity;
	private final QueryUserTerminalInfoResult info;
	/**
	 * Held apart from the shown text, which joins code and number, so collectInfo returns them
	 * separately.
	 */
	private String mobile;
	private String areaCode;
	private TextView nameText;
	private TextView birthdayText;
	private TextView genderText;
	private TextView heightText;
	private TextView weightText;
	private TextView gradeText;
	private TextView relationText;
	private TextView mobileText;

	public InfoPage(TerminalSettingCenterActivity activity, QueryUserTerminalInfoResult info) {
		this.activity = activity;
		this.info = info;
		view = LayoutInflater.from(activity).inflate(R.layout.page_info, null);
		nameText = (TextView) view.findViewById(R.id.info_name_tv);
		birthdayText = (TextView) view.findViewById(R.id.info_birthday_tv);
		genderText = (TextView) view.findViewById(R.id.info_gender_tv);
		heightText = (TextView) view.findViewById(R.id.info_height_tv);
		weightText = (TextView) view.findViewById(R.id.info_weight_tv);
		gradeText = (TextView) view.findViewById(R.id.info_grade_tv);
		relationText = (TextView) view.findViewById(R.id.info_relation_tv);
		mobileText = (TextView) view.findViewById(R.id.info_mobile_tv);

		nameText.setText(info.name);
		birthdayText.setText(info.birthday);
		// Any gender other than 1 shows as female.
		genderText.setText(activity.getString(info.gender == 1 ? R.string.male : R.string.female));
		// A height or weight of 0 or less shows an empty row, which collectInfo reads back as 0.
		heightText.setText(info.height > 0 ? info.height + "cm" : "");
		weightText.setText(info.weight > 0 ? info.weight + "kg" : "");
		gradeText.setText(info.grade);
		relationText.setText(info.relation);
		setMobile(info.mobile, info.areacode);

		int[] rows = { R.id.info_birthday_rl, R.id.info_gender_rl, R.id.info_height_rl, R.id.info_weight_rl,
				R.id.info_grade_rl, R.id.info_relation_rl, R.id.info_mobile_rl };
		for (int id : rows) {
			view.findViewById(id).setOnClickListener(this);
		}
	}

	public void setName(String name) {
		nameText.setText(name);
	}

	public void setMobile(String phone, String areaCode) {
		this.mobile = phone;
		this.areaCode = areaCode;
		// Example: phone 5551234 with area code 86 shows "+86 5551234"; with no code the number
		// alone is shown, and with no phone the row is empty even if a code is set.
		if (TextUtils.isEmpty(phone)) {
			mobileText.setText("");
		} else if (TextUtils.isEmpty(areaCode)) {
			mobileText.setText(phone);
		} else {
			mobileText.setText("+" + areaCode + " " + phone);
		}
	}

	/** A new result from the rows: "150cm" gives 150, an empty row 0; male gives 1, else 2. */
	public QueryUserTerminalInfoResult collectInfo() {
		QueryUserTerminalInfoResult result = new QueryUserTerminalInfoResult();
		result.name = nameText.getText().toString();
		result.birthday = birthdayText.getText().toString();
		result.grade = gradeText.getText().toString();
		result.relation = relationText.getText().toString();
		result.mobile = mobile;
		result.areacode = areaCode;
		// expire has no row, so it is copied from the result the page was built with.
		result.expire = info.expire;
		result.height = number(heightText.getText().toString(), "cm");
		result.weight = number(weightText.getText().toString(), "kg");
		// Gender is read back from the shown text against the localised male string; anything
		// else, an empty row included, gives 2.
		result.gender = activity.getString(R.string.male).equals(genderText.getText().toString()) ? 1 : 2;
		return result;
	}

	/**
	 * Strips the unit suffix, then parses: "32kg" gives "32", then 32. Text that is not an integer
	 * after stripping makes Integer.parseInt throw NumberFormatException.
	 */
	private static int number(String text, String unit) {
		if (text.endsWith(unit)) {
			text = text.substring(0, text.length() - unit.length());
		}
		return TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
	}

	@Override
	public void onClick(View v) {
		// The phone editor is the only one not given its row's TextView.
		switch (v.getId()) {
		case R.id.info_birthday_rl:
			activity.showBirthdayDialog(birthdayText);
			break;
		case R.id.info_gender_rl:
			activity.showGenderDialog(genderText);
			break;
		case R.id.info_height_rl:
			activity.showHeightDialog(heightText);
			break;
		case R.id.info_weight_rl:
			activity.showWeightDialog(weightText);
			break;
		case R.id.info_grade_rl:
			activity.showEditDialog(1, gradeText);
			break;
		case R.id.info_relation_rl:
			activity.showRelationDialog(relationText);
			break;
		case R.id.info_mobile_rl:
			activity.showPhoneDialog();
			break;
		}
	}
}

package com.selravan.kidsys.extra.register2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.ChooseCountryActivity;
import com.selravan.kidsys.activity.PhoneNumberGetPasswordActivity;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.pedometer.BasePage;

/**
 * Password recovery page 1: country (picked in ChooseCountryActivity) and phone number. The phone
 * number is the account name, as registration stores it.
 */
public class PhoneRegisterStep extends BasePage {
	// Assigned in createView, which BasePage calls before this class's initialisers: no initialisers.
	private TextView countryTv;
	private EditText phoneEt;
	private String areaCode;

	public PhoneRegisterStep(Context context) {
		super(context);
	}

	@Override
	public View createView() {
		View view = LayoutInflater.from(context).inflate(R.layout.step_phone, null);
		countryTv = (TextView) view.findViewById(R.id.country_tv);
		phoneEt = (EditText) view.findViewById(R.id.phone_et);
		// The choice goes to the hosting activity's onActivityResult under request code 10000, not
		// to this page.
		view.findViewById(R.id.country_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).startActivityForResult(new Intent(context, ChooseCountryActivity.class), 10000);
			}
		});
		return view;
	}

	/** Shows the picked country and keeps its code ("+86" → "86"). */
	public void setCountry(String name, String number) {
		countryTv.setText(name + " " + number);
		// number needs a one-character prefix to drop. An empty string throws. Before createView,
		// countryTv is null.
		areaCode = number.substring(1);
	}

	public void submit() {
		String phone = phoneEt.getText().toString().trim();
		// areaCode stays null until a country has been picked, so an entered phone alone is
		// refused.
		if (areaCode == null || phone.length() == 0) {
			ToastUtil.showShort(context, context.getString(R.string.input_empty));
			return;
		}
		((PhoneNumberGetPasswordActivity) context).submitForgetPassword("", phone);
	}
}

/*
 * Registers an account by phone number through one handler that takes both request replies (1000
 * for the code, 1001 for the register) and its own countdown ticks (what 1). The area code is null
 * until ChooseCountryActivity answers, so both buttons refuse input until a country is chosen.
 * After a code is sent the button stays disabled while the handler re-posts a tick every second
 * until the countdown reaches zero.
 */
package com.selravan.kidsys.extra.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.ChooseCountryActivity;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.net.GetValidCodeParams;
import com.selravan.kidsys.extra.net.RegisterParams;
import com.selravan.kidsys.view.WaitDialog;

/**
 * Registration by phone number: country, phone, "get code" (getvalidcode, then 120 s before it can
 * be sent again), code and password twice, then register. On success the phone and password go
 * back to the login screen (result 2, extras "username" and "password").
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	private TextView countryTv;
	private EditText phoneEt, codeEt, passwordEt, password2Et;
	private TextView getCodeBtn;
	private WaitDialog waitDialog;
	/**
	 * Country code without its leading character, sent with the code and register requests.
	 */
	private String areaCode;
	/**
	 * Seconds shown on the disabled button; each tick shows then decrements it.
	 */
	private int countdown;
	private RegisterParams registerParams = new RegisterParams();

	private ResultHandler handler = new ResultHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				waitDialog.dismiss();
				String codeReply = (String) msg.obj;
				if (codeReply == null) {
					ToastUtil.showShort(RegisterActivity.this, getString(R.string.app_no_connection));
				} else if (NetworkHelper.getResultCode(codeReply) == 0) {
					ToastUtil.showShort(RegisterActivity.this, getString(R.string.code_sent));
					// The first tick is posted at once and shows 120, later ticks follow each
					// second; when 0 is reached the next tick restores the button, about 120 s
					// later.
					countdown = 120;
					getCodeBtn.setEnabled(false);
					// Ticks use what 1, which no request reply uses, so they share this handler
					// without clashing.
					sendEmptyMessage(1);
				} else {
					ToastUtil.showShort(RegisterActivity.this, getString(R.string.get_code_failed));
				}
				break;
			case 1001:
				waitDialog.dismiss();
				String reply = (String) msg.obj;
				if (reply == null) {
					ToastUtil.showShort(RegisterActivity.this, getString(R.string.app_no_connection));
				} else if (NetworkHelper.getResultCode(reply) == 0) {
					ToastUtil.showShort(RegisterActivity.this, getString(R.string.register_success));
					Intent data = new Intent();
					// The username returned is the bare phone number, without the area code.
					data.putExtra("username", registerParams.getUsername());
					data.putExtra("password", registerParams.getUserpwd());
					setResult(2, data);
					finish();
				} else {
					ToastUtil.showShort(RegisterActivity.this, getString(R.string.register_failed));
				}
				break;
			case 1: // countdown tick of the "get code" button
				if (countdown > 0) {
					getCodeBtn.setText(getString(R.string.resend_code) + " (" + countdown + ")");
					countdown--;
					sendEmptyMessageDelayed(1, 1000);
				} else {
					getCodeBtn.setText(R.string.get_code);
					getCodeBtn.setEnabled(true);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		((TextView) findViewById(R.id.title_bar_title_tv)).setText(R.string.register);
		countryTv = (TextView) findViewById(R.id.country_tv);
		phoneEt = (EditText) findViewById(R.id.phone_et);
		codeEt = (EditText) findViewById(R.id.code_et);
		passwordEt = (EditText) findViewById(R.id.password_et);
		password2Et = (EditText) findViewById(R.id.password2_et);
		getCodeBtn = (TextView) findViewById(R.id.get_code_btn);
		getCodeBtn.setOnClickListener(this);
		findViewById(R.id.country_rl).setOnClickListener(this);
		findViewById(R.id.register_btn).setOnClickListener(this);
		waitDialog = new WaitDialog(this, R.style.wait_dialog);
		waitDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
			finish();
			break;
		case R.id.country_rl:
			// The request code 10000 is what onActivityResult matches.
			startActivityForResult(new Intent(this, ChooseCountryActivity.class), 10000);
			break;
		case R.id.get_code_btn: {
			String phone = phoneEt.getText().toString().trim();
			if (areaCode == null || phone.length() == 0) {
				ToastUtil.showShort(this, getString(R.string.input_empty));
				return;
			}
			waitDialog.show();
			NetworkHelper.requestIfEnabled(handler, new GetValidCodeParams(phone, areaCode), this);
			break;
		}
		case R.id.register_btn: {
			String phone = phoneEt.getText().toString().trim();
			String code = codeEt.getText().toString().trim();
			String password = passwordEt.getText().toString().trim();
			// The area code is checked again because a code may have been sent before the country
			// was changed.
			if (areaCode == null || phone.length() == 0 || code.length() == 0 || password.length() == 0) {
				ToastUtil.showShort(this, getString(R.string.input_empty));
				return;
			}
			if (!password.equals(password2Et.getText().toString().trim())) {
				ToastUtil.showShort(this, getString(R.string.password_not_match));
				return;
			}
			// The area code goes in its own field, not in the username.
			registerParams.setUsername(phone);
			registerParams.setUserpwd(password);
			registerParams.setValidcode(code);
			registerParams.setCountry(areaCode);
			waitDialog.show();
			NetworkHelper.requestIfEnabled(handler, registerParams, this);
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ChooseCountryActivity answers 10001 with "name" and "number" ("+86").
		if (requestCode == 10000 && resultCode == 10001) {
			String number = data.getStringExtra("number");
			countryTv.setText(data.getStringExtra("name") + " " + number);
			// Drops the first character so the area code is stored and sent without its plus sign.
			areaCode = number.substring(1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes pending ticks so the countdown stops re-posting itself after the screen is gone.
		handler.removeMessages(1);
		handler.cancelled = true;
	}
}

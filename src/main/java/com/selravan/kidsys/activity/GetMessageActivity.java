/*
 * Runs the forgotten-password request: the user enters a phone number or email, and the complete
 * button sends it with ForgetPassParams. The button is enabled only while the trimmed input is
 * non-empty, and a number passed in the intent pre-fills the field. On a 1034 reply with result
 * code 0, a toast is shown and the app returns to LoginActivity, clearing the screens above it.
 * Other codes report that the number does not exist.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.net.ForgetPassParams;
import com.selravan.kidsys.view.WaitDialog;

public class GetMessageActivity extends Activity implements OnClickListener {
	EditText phoneEditText;
	Button completeButton;
	String phoneNumber = "";
	WaitDialog waitDialog;
	Context context;
	private String usernameRegex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getmessage);
		context = this;
		waitDialog = new WaitDialog(this, R.style.wait_dialog);
		waitDialog.setCanceledOnTouchOutside(false);
		usernameRegex = getString(R.string.regex_username);
		// initViews must run first, because fillPhoneNumber uses the edit text and button that it
		// looks up.
		initViews();
		fillPhoneNumber();
	}

	private void fillPhoneNumber() {
		String passedNumber = getIntent().getStringExtra("phoneNumber");
		if (!TextUtils.isEmpty(passedNumber)) {
			phoneEditText.setText(passedNumber);
			// The cursor is placed after the pre-filled text so typing continues at the end.
			phoneEditText.setSelection(passedNumber.length());
			completeButton.setEnabled(true);
		} else {
			completeButton.setEnabled(false);
		}

	}

	private String submittedPhone;

	/** 接收消息 */
	private ResultHandler handler = new ResultHandler() {
		@Override
		public void handleMessage(Message msg) {
			waitDialog.dismiss();
			// 结果反馈，返回反馈
			switch (msg.what) {
			case 1034:
				String result = (String) msg.obj;
				if (result != null) {
					if (NetworkHelper.getResultCode(result) == 0) {
						ToastUtil.showShort(context,
								getString(R.string.sending_sms));
						Intent intent = new Intent(GetMessageActivity.this,
								LoginActivity.class);
						// CLEAR_TOP reuses an existing LoginActivity in the task and closes the
						// screens above it, and finish also closes this one.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					} else {
						// Any non-zero result code is reported as an unknown number, whatever the
						// server's reason.
						ToastUtil.showShort(context,
								getString(R.string.phonenumber_not_exist));
					}
				} else {
					ToastUtil.showShort(getApplicationContext(),
							getString(R.string.app_no_connection));
				}
				break;
			default:
				break;
			}
		}
	};

	private void initViews() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		phoneEditText = (EditText) findViewById(R.id.password_register);
		completeButton = (Button) findViewById(R.id.complete_button);
		// This hint is always replaced by the channel check below; only the two named channels get
		// the English email prompt.
		phoneEditText.setHint(R.string.sb_email_account_notice);
		completeButton.setOnClickListener(this);
		// equals is called on the channel, so a null channel throws here.
		if (GlobalState.channel.equals("SampleBrand-Kids")
				|| "SampleBrand-Kids_Parent"
						.equals(GlobalState.channel)) {
			phoneEditText.setHint("Enter your email address");
		} else {
			phoneEditText.setHint(R.string.input_your_number);
		}
		TextView titleTv = (TextView) findViewById(R.id.title_bar_title_tv);
		titleTv.setText(getString(R.string.get_password));
		titleTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		phoneEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimming means whitespace-only input keeps the button disabled, which matches
				// the trim applied when the number is sent.
				String text = s.toString().trim();
				if (!text.isEmpty()) {
					completeButton.setEnabled(true);
				} else {
					completeButton.setEnabled(false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
			finish();
			break;
		case R.id.complete_button:
			phoneNumber = phoneEditText.getText().toString().trim();
			// The wait dialog is shown before the request and dismissed by the handler on any
			// reply.
			waitDialog.show();
			submittedPhone = phoneNumber;
			NetworkHelper.requestIfEnabled(handler, new ForgetPassParams(phoneNumber), this);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Flags the handler cancelled when the screen is destroyed, since a request may still be
		// pending.
		handler.cancelled = true;
	}
}

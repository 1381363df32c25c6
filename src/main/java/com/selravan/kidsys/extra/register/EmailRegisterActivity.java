/*
 * All requests go through the one handler, which chains the replies: a successful register sends
 * the login, and a successful login saves the session and asks for the watch list. The wait dialog
 * shown at the register click stays up across the whole chain and is closed only by a failure, a
 * missing reply or the final list reply.
 */
package com.selravan.kidsys.extra.register;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.net.EmailGetValidCodeParams;
import com.selravan.kidsys.extra.net.EmailLoginParams;
import com.selravan.kidsys.extra.net.EmailRegisterParams;
import com.selravan.kidsys.extra.net.EmailTerminalListParams;
import com.selravan.kidsys.extra.net.LoginResult;
import com.selravan.kidsys.extra.net.TerminalListResult;
import com.selravan.kidsys.view.WaitDialog;

import java.util.List;

/**
 * Registration by email: email, "get code" (getmailvalidcode), code, password twice and an
 * optional phone, then mailregister. The new account is then logged in (login 1082, saved as the
 * login screen saves it) and its watches listed (terminallist 1083): the login screen is told to
 * open the add-device screen when there are none (result 200), else the main screen (100).
 */
public class EmailRegisterActivity extends Activity implements View.OnClickListener {
	private EditText emailEt, codeEt, passwordEt, password2Et, phoneEt;
	private WaitDialog waitDialog;
	/**
	 * Kept as a field because the register reply's handling reuses its username and password for
	 * the login and the saved session.
	 */
	private EmailRegisterParams registerParams = new EmailRegisterParams();

	private ResultHandler handler = new ResultHandler() {
		@Override
		public void handleMessage(Message msg) {
			String reply = (String) msg.obj;
			// A null reply is handled before the switch, so every step closes the wait dialog when
			// there is no connection.
			if (reply == null) {
				waitDialog.dismiss();
				ToastUtil.showShort(EmailRegisterActivity.this, getString(R.string.app_no_connection));
				return;
			}
			// Each case treats 0 as success.
			int code = NetworkHelper.getResultCode(reply);
			switch (msg.what) {
			case 1080:
				waitDialog.dismiss();
				ToastUtil.showShort(EmailRegisterActivity.this,
						getString(code == 0 ? R.string.code_sent : R.string.get_code_failed));
				break;
			case 1081:
				if (code == 0) {
					// Passing the handler itself makes the login reply arrive here as the next
					// case, while the wait dialog stays shown.
					NetworkHelper.requestIfEnabled(this,
							new EmailLoginParams(registerParams.getUsername(), registerParams.getUserpwd()),
							EmailRegisterActivity.this);
				} else {
					waitDialog.dismiss();
					ToastUtil.showShort(EmailRegisterActivity.this, getString(R.string.register_failed));
				}
				break;
			case 1082:
				if (code == 0) {
					LoginResult result = NetworkHelper.parseResult(LoginResult.class, reply);
					LoginActivity.saveSession(getApplicationContext(), registerParams.getUsername(),
							registerParams.getUserpwd(), result);
					NetworkHelper.requestIfEnabled(this,
							new EmailTerminalListParams(result.userkey, result.userid), EmailRegisterActivity.this);
				} else {
					waitDialog.dismiss();
					ToastUtil.showShort(EmailRegisterActivity.this, getString(R.string.account_password_wrong));
				}
				break;
			case 1083:
				waitDialog.dismiss();
				List<TerminalListResult> list = null;
				// A failed list request leaves the list null, which is treated like an empty list.
				if (code == 0) {
					list = NetworkHelper.parseResult(new TypeToken<List<TerminalListResult>>() {
					}.getType(), reply);
				}
				setResult(list == null || list.isEmpty() ? 200 : 100);
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_register);
		findViewById(R.id.title_bar_left_iv).setOnClickListener(this);
		((TextView) findViewById(R.id.title_bar_title_tv)).setText(R.string.register);
		emailEt = (EditText) findViewById(R.id.email_et);
		codeEt = (EditText) findViewById(R.id.code_et);
		passwordEt = (EditText) findViewById(R.id.password_et);
		password2Et = (EditText) findViewById(R.id.password2_et);
		phoneEt = (EditText) findViewById(R.id.phone_et);
		findViewById(R.id.get_code_btn).setOnClickListener(this);
		findViewById(R.id.register_btn).setOnClickListener(this);
		waitDialog = new WaitDialog(this, R.style.wait_dialog);
		waitDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		// Read before the switch because both the code and register buttons need it.
		String email = emailEt.getText().toString().trim();
		switch (v.getId()) {
		case R.id.title_bar_left_iv:
			finish();
			break;
		case R.id.get_code_btn:
			if (email.length() == 0) {
				ToastUtil.showShort(this, getString(R.string.input_empty));
				return;
			}
			waitDialog.show();
			NetworkHelper.requestIfEnabled(handler, new EmailGetValidCodeParams(email), this);
			break;
		case R.id.register_btn:
			String code = codeEt.getText().toString().trim();
			String password = passwordEt.getText().toString().trim();
			// The phone is optional and not checked; both passwords are trimmed before being
			// compared.
			if (email.length() == 0 || code.length() == 0 || password.length() == 0) {
				ToastUtil.showShort(this, getString(R.string.input_empty));
				return;
			}
			if (!password.equals(password2Et.getText().toString().trim())) {
				ToastUtil.showShort(this, getString(R.string.password_not_match));
				return;
			}
			// The field is filled before sending so the later replies can read the same values
			// back.
			registerParams.setUsername(email);
			registerParams.setUserpwd(password);
			registerParams.setMailvalidcode(code);
			registerParams.setPhone(phoneEt.getText().toString().trim());
			waitDialog.show();
			NetworkHelper.requestIfEnabled(handler, registerParams, this);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.cancelled = true;
	}
}

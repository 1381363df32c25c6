/*
 * Runs the sign-in screen. Typing enables the login button. A click trims the input, shows the
 * wait dialog and sends LoginParams through NetworkHelper, and loginHandler then dismisses the
 * dialog, saves the session and opens MyMainActivity on result code 0. The forgot-password and
 * register screens are started with request codes 1 and 2, and their replies refill the fields in
 * onActivityResult; result codes 100 and 200 from either screen jump to the main or add-device
 * screen. A global layout listener detects the soft keyboard and switches between a compact and a
 * normal layout, using pixel margins computed in onCreate.
 */
package com.selravan.kidsys.extra.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.AddDeviceActivity;
import com.selravan.kidsys.activity.AddDeviceWithCidActivity;
import com.selravan.kidsys.activity.AddDeviceWithImeiActivity;
import com.selravan.kidsys.activity.ChooseGetPasswordActivity;
import com.selravan.kidsys.activity.MyMainActivity;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.net.LoginParams;
import com.selravan.kidsys.extra.net.LoginResult;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.register.EmailRegisterActivity;
import com.selravan.kidsys.extra.register.RegisterActivity;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.view.WaitDialog;

import java.util.Locale;

public class LoginActivity extends Activity implements TextWatcher, View.OnClickListener {
	private EditText usernameEt, passwordEt;
	private View loginButton, keleView;
	private WaitDialog waitDialog;
	private String usernameRegex;
	private String inputUsername, inputPassword;
	private View logoView, appNameView, usernameLayout, rootView;
	/**
	 * Pixel sizes set in onCreate after initViews; the layout listener reads them only on later
	 * layout passes, once they hold values.
	 */
	private int logoOffset, usernameTopMargin, logoTopMargin, smallMargin;
	/**
	 * True while the compact keyboard layout is applied, so each branch of the listener changes
	 * the views once per keyboard show or hide.
	 */
	private boolean layoutAdjusted;

	/**
	 * Receives the login reply: the wait dialog is dismissed first for any message, then only what
	 * 1002 is acted on.
	 */
	private ResultHandler loginHandler = new ResultHandler() {
		@Override
		public void handleMessage(Message msg) {
			LoginActivity.this.waitDialog.dismiss();
			switch (msg.what) {
			case 1002:
				String json = (String) msg.obj;
				// A null body means no reply from the server and is shown as a no-connection
				// toast.
				if (json != null) {
					int resultCode = NetworkHelper.getResultCode(json);
					// Only code 0 counts as success; every other code shows the wrong account or
					// password toast.
					if (resultCode==0) {
						LoginResult result = NetworkHelper.parseResult(LoginResult.class, json);
						// Saves the same trimmed values that onClick sent, since they were kept in
						// these fields before the request.
						saveSession(getApplicationContext(), inputUsername, inputPassword, result);
						
						gotoMainActivity();
					} else {
						ToastUtil.showShort(getApplicationContext(), getString(R.string.account_password_wrong));
					}
				} else {
					//连接不上服务器
					ToastUtil.showShort(getApplicationContext(), getString(R.string.login_app_no_connection));
				}
				break;
			}
		}
	};

	private void initViews() {
		usernameEt = (EditText) findViewById(R.id.username_et);
		passwordEt = (EditText) findViewById(R.id.password_et);
		// The two WATCHU channels sign in by email; every other channel asks for a number.
		if(GlobalState.channel.equals("一米阳光-WATCHU")||"一米阳光-WATCHU_Guardian".equals(GlobalState.channel)){
			usernameEt.setHint("Enter your email address");
		}else {
			usernameEt.setHint(R.string.input_your_number);
		}
		// Both fields share this watcher, but afterTextChanged checks only the password.
		usernameEt.addTextChangedListener(this);
		passwordEt.addTextChangedListener(this);

		keleView = findViewById(R.id.kele_tv);
		if (GlobalState.channel.equals("科乐-Aimox")) {
			keleView.setVisibility(View.VISIBLE);
		} else {
			keleView.setVisibility(View.GONE);
		}

		loginButton = findViewById(R.id.login_btn);
		loginButton.setOnClickListener(this);
		((TextView) findViewById(R.id.forgotPassword_tv)).setOnClickListener(this);
		
		((TextView) findViewById(R.id.rigister_tv)).setOnClickListener(this);
		
		waitDialog = new WaitDialog(LoginActivity.this, R.style.wait_dialog);
		// Touching outside cannot close the dialog, so it stays up until loginHandler dismisses
		// it.
		waitDialog.setCanceledOnTouchOutside(false);

		logoView = findViewById(R.id.logo_iv);
		appNameView = findViewById(R.id.app_name_tv);
		usernameLayout = findViewById(R.id.input_username_rl);
		rootView = findViewById(R.id.root);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The window height minus the root view height is the space the keyboard takes;
				// for example, 1920 - 1100 = 820, which is above the 100 px threshold and counts
				// as shown.
				int keyboardHeight = rootView.getRootView().getHeight() - rootView.getHeight();
				if (keyboardHeight > 100) {
					//显示软键盘
					if(!layoutAdjusted){
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) logoView.getLayoutParams();
						// Places the logo relative to the shrunken root; with a 1100 px root and a
						// logoOffset of 840 px, the top margin becomes 260 px.
						lp.topMargin = rootView.getHeight() - logoOffset;//软键盘显示后logo顶部距离屏幕的高度
						logoView.setLayoutParams(lp);
						appNameView.setVisibility(View.GONE);
						lp = (LinearLayout.LayoutParams) usernameLayout.getLayoutParams();
						lp.topMargin = smallMargin;
						usernameLayout.setLayoutParams(lp);
						lp = (LinearLayout.LayoutParams) loginButton.getLayoutParams();
						lp.topMargin = smallMargin;
						loginButton.setLayoutParams(lp);
						layoutAdjusted = true;
					}
				}else{
					//收起软键盘
					if(layoutAdjusted && !waitDialog.isShowing()){
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) logoView.getLayoutParams();
						lp.topMargin = logoTopMargin;
						logoView.setLayoutParams(lp);
						appNameView.setVisibility(View.VISIBLE);
						lp = (LinearLayout.LayoutParams) usernameLayout.getLayoutParams();
						lp.topMargin = usernameTopMargin;
						usernameLayout.setLayoutParams(lp);
						lp = (LinearLayout.LayoutParams) loginButton.getLayoutParams();
						// Twice smallMargin, e.g. 24 dp when smallMargin is 12 dp, against
						// smallMargin alone in the compact layout.
						lp.topMargin = smallMargin * 2;
						loginButton.setLayoutParams(lp);
						layoutAdjusted = false;
					}
				}
			}
		});
	}

	/** Keeps a successful login: the session in GlobalState and, for the next start, in the prefs. */
	public static void saveSession(Context context, String username, String password, LoginResult result) {
		// Memory state is set first; the prefs copies let a later start read the same account, and
		// products is read back by addDeviceActivity.
		GlobalState.isLoggedIn = true;
		GlobalState.userId = result.userid;
		GlobalState.userKey = result.userkey;
		// The username is stored upper-cased in the default locale, e.g. abc1 becomes ABC1; the
		// password is stored as typed.
		ConfigPrefs.putString2(context, "username", username.toUpperCase(Locale.getDefault()));
		ConfigPrefs.putString2(context, "password", password);
		ConfigPrefs.putString2(context, "userkey", result.userkey);
		ConfigPrefs.putString2(context, "userid", result.userid);
		ConfigPrefs.putString2(context, "products", result.products);
	}

	/**
	 * Opens the main screen and finishes this one, so Back does not return to login.
	 */
	private void gotoMainActivity() {
		Intent intent = new Intent(LoginActivity.this, MyMainActivity.class);
		startActivity(intent);
		LoginActivity.this.finish();
	}

	/** The add screen for the kinds of watch the account may bind (pref products). */
	public static Class<?> addDeviceActivity(Context context) {
		// Falls back to 3 when no products value is saved. A value of 1 picks the IMEI screen and
		// 2 the CID screen; anything else depends on the channel, e.g. 3 on the Guardian channel
		// still gives the IMEI screen.
		String products = ConfigPrefs.getString(context, "products", "3");
        Log.i("2-devuser:","Products:"+products);
		if("1".equals(products)) {
			return AddDeviceWithImeiActivity.class;
		}else if("2".equals(products)){
			return AddDeviceWithCidActivity.class;
		}else{
			if ("一米阳光-WATCHU_Guardian".equals(GlobalState.channel)) {
				return AddDeviceWithImeiActivity.class;

			} else{
				return AddDeviceActivity.class;
			}

		}
	}

	private void gotoAddDeviceActivity() {
		Intent intent = new Intent(LoginActivity.this, addDeviceActivity(this));
		// Passes finish_operation set to gomainact to the add screen; this screen finishes right
		// after.
		intent.putExtra("finish_operation","gomainact");
		startActivity(intent);
		LoginActivity.this.finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only the password decides the button state; an empty username is caught later in
		// onClick.
		if (passwordEt.getText().length() > 0) {
			loginButton.setEnabled(true);
		} else {
			loginButton.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	
	//返回结果回调方法
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 100 and 200 are checked before any request code, so they act for either
		// child screen.
		if (resultCode == 100) {
			gotoMainActivity();
		}else if (resultCode == 200) {
			gotoAddDeviceActivity();
		}
		
		else if(requestCode == 1 && resultCode == 1){
			String phoneNumber = data.getStringExtra("phoneNumber");
			if (phoneNumber != null) {
				usernameEt.setText(phoneNumber);
				passwordEt.requestFocus();
			}
		}else if(requestCode == 2 && resultCode == 2){
			String username = data.getStringExtra("username");
			String password = data.getStringExtra("password");
			if (username != null) {
				if(password != null){
					passwordEt.setText(password);
				}
				usernameEt.setText(username);
				int len = username.length();
				usernameEt.setSelection(len) ;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			// Trimmed values are stored in fields so loginHandler can save the ones that were
			// sent.
			inputUsername = usernameEt.getText().toString().trim();
			inputPassword = passwordEt.getText().toString().trim();
			// Input of only spaces trims to empty and is rejected here, before any request.
			if (inputUsername.equals("") || inputPassword.equals("")) {
				ToastUtil.showShort(getApplicationContext(), getString(R.string.input_empty));
				return;
			}
			
				
			// Shown before the request; loginHandler dismisses it when the reply arrives.
			waitDialog.show();
			NetworkHelper.requestIfEnabled(loginHandler, new LoginParams(inputUsername, inputPassword),getApplicationContext());
			break;
		case R.id.forgotPassword_tv:
			// Whatever is in the username field, possibly empty, is passed on as phoneNumber;
			// request code 1 routes the reply to onActivityResult.
			String phoneNumber = usernameEt.getText().toString().trim();
			Intent intent = new Intent(this, ChooseGetPasswordActivity.class);
			intent.putExtra("phoneNumber", phoneNumber);
			startActivityForResult(intent, 1);
			break;
		case R.id.rigister_tv:
			// Email registration for the two WATCHU channels, phone registration otherwise; both
			// use request code 2, so their result fills the fields.
			if (GlobalState.channel.equals("一米阳光-WATCHU")||"一米阳光-WATCHU_Guardian".equals(GlobalState.channel)) {
				intent = new Intent(LoginActivity.this, EmailRegisterActivity.class);
				startActivityForResult(intent, 2);
			}else{
				intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivityForResult(intent, 2);
			}
			
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// initViews must run after setContentView so that findViewById finds the views.
		initViews();
		usernameRegex = getString(R.string.regex_username);
		logoOffset = DensityUtil.dpToPx(this, 280);
		smallMargin = DensityUtil.dpToPx(this, 12);
		// Five small margins, e.g. 5 x 12 dp = 60 dp.
		logoTopMargin = 5 * smallMargin;
		usernameTopMargin = DensityUtil.dpToPx(this, 40);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Flags the handler as cancelled when the screen is destroyed, since a login request may
		// still be pending.
		loginHandler.cancelled = true;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

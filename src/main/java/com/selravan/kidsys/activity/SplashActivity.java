/*
 * Shows the loading screen and runs two server calls at once: a check for a newer app version and
 * a login with the stored credentials. Their replies set the shared fields hasNewApp, newAppResult
 * and loginStatus. Message 0 then polls checkNewAppAndProceed, first after one second and then
 * every 100 ms, until the login has resolved. If an update is pending, the update dialog is shown
 * first. The screen then opens the main activity or the login screen and finishes.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.Logger;
import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.ResultHandler;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.dialog.OnCheckToggleListener;
import com.selravan.kidsys.extra.dialog.UpdateAppDialog;
import com.selravan.kidsys.extra.login.LoginActivity;
import com.selravan.kidsys.extra.net.GetNewAppParams;
import com.selravan.kidsys.extra.net.GetNewAppResult;
import com.selravan.kidsys.extra.net.LoginParams;
import com.selravan.kidsys.extra.net.LoginResult;
import com.selravan.kidsys.extra.push.MainService;

public class SplashActivity extends Activity{
	// 0: login pending, 1: logged in, 2: login required
	private int loginStatus;
	/**
	 * terminalId and actionType come from the launching intent and are passed on unchanged to
	 * MyMainActivity as "terminalid" and "what".
	 */
	private String terminalId = "";
	private int actionType = 0;
	private GetNewAppResult newAppResult;
	/**
	 * Set only by the version reply; a true value makes the next poll show the update dialog
	 * instead of navigating.
	 */
	private boolean hasNewApp;

	private ResultHandler handler = new ResultHandler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A successful login puts the new user id and key into GlobalState; a non-zero code
			// asks the user to log in by hand.
			case 1002:
				String data = (String) msg.obj;
				if (null != data) {
					if (NetworkHelper.getResultCode(data) == 0) {
						GlobalState.isLoggedIn = true;
						LoginResult loginResult = NetworkHelper.parseResult(
								LoginResult.class, data);
						GlobalState.userId = loginResult.userid;
						GlobalState.userKey = loginResult.userkey;
						loginStatus = 1;
					} else {
						ToastUtil.showShort(getApplicationContext(),
								getString(R.string.login_again));
						loginStatus = 2;
					}
				} else {
					// With no reply at all, the stored user key and id are reused and the user
					// counts as logged in.
					GlobalState.userKey = ConfigPrefs.getString(
							SplashActivity.this, "userkey", null);
					GlobalState.userId = ConfigPrefs.getString(
							SplashActivity.this, "userid", null);
					loginStatus = 1;
				}
				break;
			case 1047:
				String rsp = (String) msg.obj;
				if (rsp != null) {
					if (NetworkHelper.getResultCode(rsp) == 0) {
						newAppResult = NetworkHelper.parseResult(
								GetNewAppResult.class, rsp);
						// The dialog is offered only when the server gives a download url.
						if (newAppResult.url != null) {
							String version = ConfigPrefs.getString(getApplicationContext(), "new_app_version", null);
							// A version not seen before is stored and clears any earlier "ignore".
							// For the same version, the dialog shows only if the user has not
							// ticked ignore.
							if(!newAppResult.ver.equals(version)){
								ConfigPrefs.putString2(getApplicationContext(), 
										"new_app_version", newAppResult.ver);
									ConfigPrefs.putBoolean2(getApplicationContext(), 
											"ignore_new_app", false);
								hasNewApp = true;	
							}else{
								hasNewApp = !ConfigPrefs.getBoolean(getApplicationContext(), "ignore_new_app", false);
							}
						}
					}
				}
				break;
			// Message 0 is the polling tick that drives navigation.
			case 0:
				checkNewAppAndProceed();
				break;
			default:
				break;
			}
		};
	};

	private void startMyMainActivity() {
		Intent intent = new Intent(SplashActivity.this, MyMainActivity.class);
		intent.putExtra("what", actionType);
		intent.putExtra("terminalid", terminalId);
		startActivity(intent);
		finish();
	}

	private void startLoginActivity() {
		Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void autoLogin() {
		String username = ConfigPrefs.getString(SplashActivity.this, "username",
				null);
		String password = ConfigPrefs.getString(SplashActivity.this, "password",
				null);
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			NetworkHelper.requestIfEnabled(handler, new LoginParams(username,
					password), SplashActivity.this);
		} else {
			loginStatus = 2;
		}
	}

	private void checkNewAppAndProceed(){
		if (!hasNewApp) {
			if (loginStatus == 1) {
				startMyMainActivity();
			} else if (loginStatus == 2) {
				startLoginActivity();
			} else {
				// Login is still pending, so check again in 100 ms.
				handler.sendEmptyMessageDelayed(0, 100);
			}
		} else {
			UpdateAppDialog dialog = new UpdateAppDialog(
					SplashActivity.this, newAppResult,
					new OnCheckToggleListener() {
						@Override
						public void onUpdate() {
							Intent intent = new Intent(
									SplashActivity.this,
									MainService.class);
							intent.putExtra("type", 2016);
							intent.putExtra("url", newAppResult.url);
							SplashActivity.this.startService(intent);
						}

						@Override
						public void onIgnore() {
						}

						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean isChecked) {
							// The ignore choice is saved at once, so it is already in place for
							// the comparison on the next launch.
							ConfigPrefs.putBoolean2(getApplicationContext(),
									"ignore_new_app", isChecked);
						}
					});
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					// If login is still pending when the dialog closes, hasNewApp is cleared so
					// later polls navigate instead of showing the dialog again.
					if (loginStatus == 1) {
						startMyMainActivity();
					} else if (loginStatus == 2) {
						startLoginActivity();
					} else {
						hasNewApp = false;
						handler.sendEmptyMessageDelayed(0, 100);
					}
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_activity);
		terminalId = this.getIntent().getStringExtra("terminalid");
		actionType = this.getIntent().getIntExtra("what", 0);
		Logger.getInstance().logInfo("terminalid======" + terminalId);
		Logger.getInstance().logInfo("actionType======" + actionType);
		// The version check runs only when external storage is mounted; otherwise hasNewApp stays
		// false and no dialog appears.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (packageInfo != null) {
				NetworkHelper.requestIfEnabled(handler, new GetNewAppParams(1,
						packageInfo.versionCode + "", getResources().getString(
								R.string.channel)), this);
			}
		}
		autoLogin();
		// The first routing check waits one second; a version reply arriving after navigation has
		// started brings no dialog.
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.cancelled = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Removing the pending poll stops the screen from navigating after the user presses
			// back.
			handler.removeMessages(0);
		}
		return super.onKeyDown(keyCode, event);
	}
}

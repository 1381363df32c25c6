package com.selravan.kidsys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;

public class AutoLoginActivity extends Activity {

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved session (userkey, userid) goes back into GlobalState so that requests made
		// after process recreation still carry it.
		GlobalState.userKey = ConfigPrefs.getString(this, "userkey", null);
		GlobalState.userId = ConfigPrefs.getString(this, "userid", null);
		GlobalState.isLoggedIn = true;
		Intent i = new Intent(this, MyMainActivity.class);
		startActivity(i);
		finish();
	}
}

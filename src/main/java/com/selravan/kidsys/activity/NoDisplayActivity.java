/*
 * Launcher step with no UI: it starts GuideActivity while the "showguide" pref is true (default
 * true) and the channel differs from one fixed value, otherwise SplashActivity, then finishes.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;

public class NoDisplayActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ConfigPrefs.getBoolean(this, "showguide", true)  && !"示例科技-SAMPLEBRAND".equals(GlobalState.channel))
			startActivity(new Intent(this,GuideActivity.class));
		else
			startActivity(new Intent(this,SplashActivity.class));
		finish();
	}
	

}

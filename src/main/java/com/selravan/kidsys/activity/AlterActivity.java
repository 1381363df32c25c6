/*
 * Sets the title, wires the back arrow to finish and the feedback entry to ConversationActivity,
 * and appends the installed versionName to the version prefix.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selravan.kidsys.R;

/**
 * "About" screen: app name and version; the back arrow closes it.
 */
public class AlterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.title_bar_title_tv)).setText(R.string.about);
		findViewById(R.id.title_bar_left_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// the feedback conversation with the makers
		findViewById(R.id.about_feedback_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AlterActivity.this, ConversationActivity.class));
			}
		});
		// If the package lookup fails, the label shows the prefix alone.
		String version = "";
		try {
			// versionName is read from this app's own installed package.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.version_tv)).setText(getString(R.string.version_prefix) + version);
	}
}

/*
 * Shows an end-call screen for one terminal: a title bar with the terminal's icon and name, a
 * notice text and a button. Pressing the button opens a confirmation dialog. Confirming hands an
 * SMS draft with a preset body, addressed to the terminal's cached mobile number, to whatever app
 * handles smsto links.
 */
package com.selravan.kidsys.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.TerminalUtils;
import com.selravan.kidsys.extra.chooseterminalgallery.TerminalIcons;
import com.selravan.kidsys.extra.dialog.CancelTerminalDialog;
import com.selravan.kidsys.extra.dialog.DialogInitializer;

public class EndCallActivity extends AutoLoginActivity implements
		OnClickListener {
	private String terminalId;

	/** 初始化控件 */
	private void initViews() {
		findViewById(R.id.title_bar_left_iv).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		TextView titleTv = (TextView) findViewById(R.id.title_bar_title_tv);
		titleTv.setText(getString(R.string.end_call));
		ImageView terminalIcon = (ImageView) findViewById(R.id.title_bar_terminal_icon_iv);
		terminalIcon.setVisibility(View.VISIBLE);
		terminalIcon.setImageBitmap(TerminalIcons.loadIcon(this,
				TerminalUtils.userTerminalIdOf(terminalId),
				TerminalUtils.terminalGender(terminalId)));
		final TextView tv = (TextView) findViewById(R.id.title_bar_terminal_name_tv);
		tv.setVisibility(View.VISIBLE);
		tv.setText(TerminalUtils.terminalName(terminalId));
		((TextView) findViewById(R.id.notification_tv))
				.setText(R.string.end_call_notification);
		findViewById(R.id.end_call_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.end_call_btn:
			// The dialog takes a title, a message, a confirm label and a callback; cancelling does
			// nothing.
			new CancelTerminalDialog(this, getString(R.string.end_call_set),
					getString(R.string.endcall_recommit),
					getString(R.string.umeng_fb_send), new DialogInitializer() {

						@Override
						public void onConfirm() {
							// Any failure here, such as no cached entry for this terminal or no
							// app able to open the SMS intent, is swallowed and nothing is shown
							// to the user.
							try {
								Uri smsToUri = Uri
										.parse("smsto:"
												+ GlobalState.userTerminalInfoCache
														.get(terminalId).mobile);
								Intent mIntent = new Intent(
										Intent.ACTION_VIEW, smsToUri);
								mIntent.putExtra("sms_body",
										getString(R.string.end_call_sms));
								startActivity(mIntent);
							} catch (Exception e) {
								return;
							}

						}

						@Override
						public void onCancel() {
						}
					}).show();
			;
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_end_call);
		// terminalid must be read before initViews, which uses it for the icon and name; the
		// confirm callback uses it later for the cache lookup.
		terminalId = getIntent().getStringExtra("terminalid");
		initViews();
	}
}

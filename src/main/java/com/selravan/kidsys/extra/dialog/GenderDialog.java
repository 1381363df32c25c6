/*
 * Shows a two-button gender picker in a centred, transparent-backed dialog as wide as
 * GlobalState.contentWidth. onCreate inflates the layout, loads both labels, sizes the window and
 * then wires the views. Confirming writes the checked button's label into the caller's TextView
 * and calls callback.onConfirm(); cancelling only dismisses. The gender field picks the initially
 * checked button and is not changed by the user's choice.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;

public class GenderDialog extends Dialog {
	private int gender;
	private TextView genderView;
	private String maleLabel, femaleLabel;
	private RadioButton girlRadio, boyRadio;
	private DialogInitializer callback;

	public GenderDialog(Context context, int gender, TextView genderView,
			DialogInitializer callback) {
		super(context);
		this.genderView = genderView;
		this.gender = gender;
		this.callback = callback;
	}

	private void initViews() {
		girlRadio = (RadioButton) findViewById(R.id.setgender_girl_radio_btn);
		boyRadio = (RadioButton) findViewById(R.id.setgender_boy_radio_btn);
		// For the one channel value tested here, both buttons switch to alternate background
		// selectors; every other channel keeps the layout's defaults.
		if ("一米阳光-WATCHU_Guardian".equals(GlobalState.channel)) {
			girlRadio
					.setBackgroundResource(R.drawable.selector_setgender_girl_bg_new);
			boyRadio.setBackgroundResource(R.drawable.selector_setgender_boy_bg_new);
		}
		RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) girlRadio.getLayoutParams();
		// Splits the width left after 264dp of buttons into thirds and uses one third as each
		// button's left margin, e.g. contentWidth 1080 at density 3 gives (1080 - 792) / 3 = 96
		// px.
		int padding = (GlobalState.contentWidth - DensityUtil.dpToPx(
				getContext(), 264f)) / 3;
		params.leftMargin = padding;
		girlRadio.setLayoutParams(params);
		params = (RadioGroup.LayoutParams) boyRadio.getLayoutParams();
		params.leftMargin = padding;
		boyRadio.setLayoutParams(params);
		// Gender code 1 checks the boy button; any other value, including 0 or a negative one,
		// checks the girl button.
		if (gender == 1) {
			boyRadio.setChecked(true);
		} else
			girlRadio.setChecked(true);
		findViewById(R.id.cancel_btn).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							dismiss();
						}
						// Returning false lets the button's own touch handling run too; the dialog
						// closes on finger lift, not on press.
						return false;
					}
				});
		findViewById(R.id.sure_btn).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							genderView
									.setText(boyRadio.isChecked() ? maleLabel
											: femaleLabel);
							callback.onConfirm();
							dismiss();
						}
						return false;
					}
				});
	}

	public void setupWindow() {
		Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		android.view.WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = GlobalState.contentWidth;
		window.setAttributes(lp);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_setgender);
		// The labels are loaded before initViews, so they are ready when the confirm handler reads
		// them.
		maleLabel = getContext().getString(R.string.male);
		femaleLabel = getContext().getString(R.string.female);
		setupWindow();
		initViews();
	}
}

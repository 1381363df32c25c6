/*
 * Lets the user pick a height in centimetres by scrolling a vertical ruler inside a MyScrollView,
 * with the current value shown live in a TextView. The stored height sets the starting scroll
 * offset, each scroll change rewrites it through offsetToHeight, and confirming writes it as
 * "<n>cm" into the caller's TextView before calling callback.onConfirm() and dismissing.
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
import android.view.WindowManager;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.view.MyScrollView;

public class HeightDialog extends Dialog {
	private MyScrollView scrollView;
	private int height;
	private TextView valueView, resultView;
	private DialogInitializer callback;
	private float unitScale;

	public HeightDialog(Context context, int height, TextView resultView,
			DialogInitializer callback) {
		super(context);
		this.resultView = resultView;
		this.height = height;
		this.callback = callback;
	}

	/**
	 * Converts dp to pixels with the display density and keeps the fraction, e.g. 7dp at density 2
	 * gives 14.0.
	 */
	private float dpToPx(float value) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		return value * scale;
	}

	// The ruler starts at 200 cm at the top; each centimetre spans unitScale pixels
	private int offsetToHeight(int offset) {
		// Rounds to the nearest centimetre, e.g. with unitScale 14 an offset of 700 gives 200 - 50
		// = 150.
		return 200 - (int) (offset / unitScale + 0.5f);
	}

	private void initViews() {
		// unitScale must be set here, before the posted scroll and offsetToHeight use it.
		unitScale = dpToPx(7);
		valueView = (TextView) findViewById(R.id.height_number_tv);
		valueView.setText(String.valueOf(height));
		View view = findViewById(R.id.height_iv);
		// Pads the ruler image top and bottom by 51dp less five centimetre steps, e.g. 102 - 70 =
		// 32 px at density 2.
		int padding = DensityUtil.dpToPx(getContext(), 51f)
				- (int) (5 * unitScale + 0.5f);
		view.setPadding(0, padding, 0, padding);
		scrollView = (MyScrollView) findViewById(R.id.height_sv);
		// Posting defers the jump until after layout, when the scroll view can reach the offset,
		// e.g. height 120 scrolls to 14 * 80 = 1120 px at density 2; the listener is added only
		// after that jump.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0,
						(int) (unitScale * (200 - height) + 0.5f));
				scrollView
						.setScrollChangedListener(new MyScrollView.ScrollViewChangedListener() {
							@Override
							public void onScrollChanged(MyScrollView scrollView,
									int x, int y, int oldx, int oldy) {
								if (y != oldy) {
									height = offsetToHeight(y);
									valueView.setText(String.valueOf(height));
								}
							}
						});
			}
		});
		findViewById(R.id.cancel_btn).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							dismiss();
						}
						return false;
					}
				});
		findViewById(R.id.sure_btn).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							resultView.setText(height + "cm");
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
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = GlobalState.contentWidth;
		window.setAttributes(lp);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_setheight);
		setupWindow();
		initViews();
	}
}

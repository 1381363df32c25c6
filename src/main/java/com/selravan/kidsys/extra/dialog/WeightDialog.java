/*
 * Lets the user pick a weight in kilograms by scrolling a horizontal ruler in a
 * MyHorizontalScrollView, showing the value live in a TextView. The stored weight sets the
 * starting offset, each horizontal scroll rewrites it through offsetToWeight, and confirming
 * writes it as "<n>kg" to the caller's TextView, calls callback.onConfirm() and dismisses.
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
import com.selravan.kidsys.extra.view.MyHorizontalScrollView;

public class WeightDialog extends Dialog {
	private MyHorizontalScrollView scrollView;
	private int weight;
	private TextView valueView, resultView;
	private DialogInitializer callback;
	private float unitScale;

	public WeightDialog(Context context, int weight, TextView resultView,
			DialogInitializer callback) {
		super(context);
		this.resultView = resultView;
		this.weight = weight;
		this.callback = callback;
	}

	private float dpToPx(float value) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		return value * scale;
	}

	// The ruler starts at 5 kg on the left; each kilogram spans unitScale pixels
	private int offsetToWeight(int offset) {
		// Rounds to the nearest kilogram, e.g. at density 3 unitScale is 21 and an offset of 630
		// gives 30 + 5 = 35.
		return (int) (offset / unitScale + 0.5f) + 5;
	}

	private void initViews() {
		unitScale = dpToPx(7);
		valueView = (TextView) findViewById(R.id.weight_number_tv);
		valueView.setText(String.valueOf(weight));
		View view = findViewById(R.id.weight_iv);
		// Pads both ends by half the screen width less 46dp, e.g. 540 - 138 = 402 px on a 1080 px
		// screen at density 3.
		int padding = GlobalState.screenWidth / 2
				- DensityUtil.dpToPx(getContext(), 46f);
		view.setPadding(padding, 0, padding, 0);
		scrollView = (MyHorizontalScrollView) findViewById(R.id.weight_hsv);
		// The jump waits until after layout, when the ruler is wide enough to scroll to it, e.g.
		// weight 35 at density 3 scrolls to 21 * 30 = 630 px; the listener is attached only after
		// it.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(
						(int) (unitScale * (weight - 5) + 0.5f), 0);
				scrollView
						.setScrollChangedListener(new MyHorizontalScrollView.HorizontalScrollChangedListener() {

							@Override
							public void onScrollChanged(
									MyHorizontalScrollView scrollView, int x,
									int y, int oldx, int oldy) {
								// Vertical-only changes are ignored, since only x maps to a
								// weight.
								if (x != oldx) {
									weight = offsetToWeight(x);
									valueView.setText(String.valueOf(weight));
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
							// Writes the last value set by a scroll or, if none happened, the one
							// from the constructor.
							resultView.setText(weight + "kg");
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
		setContentView(R.layout.dialog_setweight);
		setupWindow();
		initViews();
	}
}

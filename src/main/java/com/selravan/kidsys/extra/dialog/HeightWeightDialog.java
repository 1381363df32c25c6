/*
 * A two-step dialog in which the user picks a height on a vertical scroll scale and then a weight
 * on a horizontal one, and the listener gets both on OK. The left and right buttons tell which
 * step is showing by comparing their current text with the cached labels, so the button text is
 * the step state: cancel/next on the height step, previous/ok on the weight step. Scroll offsets
 * convert to values at unitScale pixels per unit, and the scroll listeners overwrite heightValue
 * and weightValue, which otherwise keep the constructor's values. setCancelable(false) blocks back
 * and outside-touch cancelling, so within this class only Cancel and OK close it.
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
import android.widget.Button;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.view.MyHorizontalScrollView;
import com.selravan.kidsys.extra.view.MyScrollView;

public class HeightWeightDialog extends Dialog {
    private OnHeightWeightListener listener;
    private int heightValue;
    private int weightValue;
    private View heightLayout;
    private MyScrollView heightScroll;
    private TextView heightNumber;
    private View weightLayout;
    private MyHorizontalScrollView weightScroll;
    private TextView weightNumber;
    private Button leftButton;
    private Button rightButton;
    private TextView titleView;
    /**
     * Read once at construction; the step logic relies on the layout's initial button text equal
     * to cancelLabel and nextLabel, otherwise the first taps take the wrong branches.
     */
    private final String cancelLabel;
    private final String nextLabel;
    private final String heightLabel;
    private final String weightLabel;
    private final String okLabel;
    private final String previousLabel;
    /**
     * Pixels per scale unit, 7 dp; it stays zero until setupViews, so no padding or scroll
     * conversion can run before that.
     */
    private float unitScale;

    public HeightWeightDialog(Context context, int heightValue, int weightValue, OnHeightWeightListener listener) {
        super(context);
        this.listener = listener;
        this.heightValue = heightValue;
        this.weightValue = weightValue;
        this.cancelLabel = context.getString(R.string.cancel);
        this.nextLabel = context.getString(R.string.next);
        this.heightLabel = context.getString(R.string.height);
        this.weightLabel = context.getString(R.string.weight);
        this.okLabel = context.getString(R.string.ok);
        this.previousLabel = context.getString(R.string.previous);
    }

    /**
     * Multiplies by the display density, so 7 dp at density 3.0 gives 21 px.
     */
    private float dpToPx(float dp) {
        return dp * this.getContext().getResources().getDisplayMetrics().density;
    }

    // The height scale runs downwards from 200
    private int scrollToHeight(int scrollY) {
        // Rounds to the nearest unit: with unitScale 14, scrollY 280 gives 20.5, truncated to 20,
        // so height 180; scrollY 287 gives 21.0, so 179.
        return 200 - (int) (scrollY / unitScale + 0.5f);
    }

    // The weight scale starts at 5
    private int scrollToWeight(int scrollX) {
        // With unitScale 14, scrollX 140 gives 10.5, truncated to 10, so weight 15.
        return (int) (scrollX / unitScale + 0.5f) + 5;
    }

    private void setupViews() {
        // Must be set before setupHeightPicker, which uses it for the padding and the first
        // scroll.
        unitScale = dpToPx(7);
        titleView = (TextView) findViewById(R.id.titleText);
        heightLayout = findViewById(R.id.setHeight_rl);
        weightLayout = findViewById(R.id.setWeight_rl);
        setupHeightPicker();
        leftButton = (Button) findViewById(R.id.left_btn);
        leftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // On the height step the left button cancels; on the weight step it swaps back
                    // to the height layout and restores the first step's labels.
                    if (cancelLabel.equals(leftButton.getText().toString())) {
                        dismiss();
                    } else {
                        weightLayout.setVisibility(View.INVISIBLE);
                        heightLayout.setVisibility(View.VISIBLE);
                        leftButton.setText(cancelLabel);
                        rightButton.setText(nextLabel);
                        titleView.setText(heightLabel);
                    }
                }
                return false;
            }
        });

        rightButton = (Button) findViewById(R.id.right_btn);
        rightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (nextLabel.equals(rightButton.getText().toString())) {
                        heightLayout.setVisibility(View.INVISIBLE);
                        weightLayout.setVisibility(View.VISIBLE);
                        // Builds the weight picker only on the first visit, so going back and
                        // forward again keeps the weight scroll position and weightValue.
                        setupWeightPicker();
                        leftButton.setText(previousLabel);
                        rightButton.setText(okLabel);
                        titleView.setText(weightLabel);
                    } else {
                        // Passes the current values, which are still the constructor's if the user
                        // never scrolled that scale.
                        listener.onConfirm(heightValue, weightValue);
                        dismiss();
                    }
                }
                return false;
            }
        });
    }

    private void setupHeightPicker() {
        heightNumber = (TextView) findViewById(R.id.height_number_tv);
        heightNumber.setText(String.valueOf(heightValue));
        View view = findViewById(R.id.height_iv);
        // Padding is 51 dp less five units; at density 2 that is 102 - 70 = 32 px above and below
        // the scale image.
        int padding = DensityUtil.dpToPx(getContext(), 51) - ((int) (unitScale * 5 + 0.5f));
        view.setPadding(0, padding, 0, padding);
        heightScroll = (MyScrollView) findViewById(R.id.height_sv);
        // post puts the initial scroll on the view's queue behind the pending layout, so scrollTo
        // works against a measured scroll view.
        heightScroll.post(new Runnable() {
            @Override
            public void run() {
                // The inverse of scrollToHeight: height 120 with unitScale 14 scrolls to 14 * 80 =
                // 1120 px.
                heightScroll.scrollTo(0, (int) (unitScale * (200 - heightValue) + 0.5f));
                heightScroll.setScrollChangedListener(new MyScrollView.ScrollViewChangedListener() {
                    @Override
                    public void onScrollChanged(MyScrollView myScrollView, int x, int y, int oldx, int oldy) {
                        // Callbacks where only x changed are ignored, so the shown height only
                        // follows vertical movement.
                        if (y != oldy) {
                            heightValue = scrollToHeight(y);
                            heightNumber.setText(String.valueOf(heightValue));
                        }
                    }
                });
            }
        });
    }

    private void setupWeightPicker() {
        if (weightNumber == null) {
            this.weightNumber = (TextView) findViewById(R.id.weight_number_tv);
            this.weightNumber.setText(String.valueOf(weightValue));
            View view = findViewById(R.id.weight_iv);
            // Half the screen width less 46 dp on each side; a 1080 px screen at density 2 gives
            // 540 - 92 = 448 px.
            int paddingWidth = GlobalState.screenWidth / 2 - DensityUtil.dpToPx(getContext(), 46);
            view.setPadding(paddingWidth, 0, paddingWidth, 0);
            weightScroll = (MyHorizontalScrollView) findViewById(R.id.weight_hsv);
            weightScroll.post(new Runnable() {
                @Override
                public void run() {
                    // Weight 30 with unitScale 14 scrolls to 14 * 25 = 350 px.
                    weightScroll.scrollTo((int) (unitScale * (weightValue - 5) + 0.5f), 0);
                    weightScroll.setScrollChangedListener(new MyHorizontalScrollView.HorizontalScrollChangedListener() {
                        @Override
                        public void onScrollChanged(MyHorizontalScrollView myHorizontalScrollView, int x, int y, int oldx, int oldy) {
                            if (x != oldx) {
                                weightValue = scrollToWeight(x);
                                weightNumber.setText(String.valueOf(weightValue));
                            }
                        }
                    });
                }
            });
        }
    }

    public void setupWindow() {
        Window window = getWindow();
        this.setCancelable(false);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = GlobalState.contentWidth;
        window.setAttributes(attributes);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_height_weight);
        setupWindow();
        setupViews();
    }

    public interface OnHeightWeightListener {
        void onConfirm(int height, int weight);
    }

}

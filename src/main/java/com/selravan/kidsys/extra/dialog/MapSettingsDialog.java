/*
 * A full-screen transparent dialog pinned to the top that shows a radio group of three map modes
 * with sized image icons, pre-checks the given mode and forwards selection changes to the caller's
 * listener. On start the group scales up from zero; a tap that reaches the root view hides the
 * close button, clears the dim, shrinks the group back to zero over 400 ms and dismisses when that
 * animation ends. The optional fourth constructor argument moves the close button down by that
 * many pixels. Scaling and animation go through the nineoldandroids helpers.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.GlobalState;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class MapSettingsDialog extends Dialog {
    private RadioGroup modeGroup;
    /**
     * A view id of one of the radio buttons, passed to RadioGroup.check; as with check, -1 leaves
     * none selected.
     */
    private int checkedId;
    private RadioGroup.OnCheckedChangeListener checkedListener;
    private View closeButton;
    private int topMargin;

    public MapSettingsDialog(Context context, int checkedId, RadioGroup.OnCheckedChangeListener checkedListener) {
        super(context);
        this.checkedId = checkedId;
        this.checkedListener = checkedListener;
    }

    public MapSettingsDialog(Context context, int checkedId, RadioGroup.OnCheckedChangeListener checkedListener, int topMargin) {
        super(context);
        this.checkedId = checkedId;
        this.checkedListener = checkedListener;
        this.topMargin = topMargin;
    }

    @SuppressWarnings("deprecation")
    private void setupViews() {
        closeButton = findViewById(R.id.close_btn);
        // Only a positive margin replaces the layout's; the three-argument constructor leaves it
        // at 0, so the layout value stays.
        if (topMargin > 0) {
            RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams)this.closeButton.getLayoutParams();
            params.topMargin = topMargin;
            this.closeButton.setLayoutParams(params);
        }
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the group there is nothing to shrink, so the else branch dismisses at
                // once.
                if (modeGroup != null) {
                    closeButton.setVisibility(View.INVISIBLE);
                    Window window = getWindow();
                    WindowManager.LayoutParams windowAttributes = window.getAttributes();
                    // Clearing the dim lets the area behind show while the panel shrinks.
                    windowAttributes.dimAmount = 0.0f;
                    window.setAttributes(windowAttributes);
                    ViewPropertyAnimator.animate(modeGroup).setDuration(400).scaleX(0).scaleY(0).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The dialog is dismissed only once the shrink has finished, so the
                            // whole animation stays visible.
                            dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).start();
                } else {
                    dismiss();
                }
            }
        });
        Resources resources = getContext().getResources();
        int imageWidth = DensityUtil.dpToPx(getContext(), 96);
        int imageHeight = DensityUtil.dpToPx(getContext(), 69);
        // On screens 480 px wide or less the icons shrink by 1.125; if dpToPx gives 96 and 69 px,
        // they become 85 and 61 px.
        if (GlobalState.screenWidth <= 480) {
            imageWidth = (int) (imageWidth / 1.125);
            imageHeight = (int) (imageHeight / 1.125);
        }
        RadioButton satellite_btn = (RadioButton) findViewById(R.id.uisettings_satellite_btn);
        Drawable satellite_drawable = resources.getDrawable(R.drawable.selector_map_satellite);
        // setCompoundDrawables draws with the drawable's current bounds, so each icon needs these
        // bounds set first or it gets no size.
        satellite_drawable.setBounds(0, 0, imageWidth, imageHeight);
        satellite_btn.setCompoundDrawables(null, satellite_drawable, null, null);

        RadioButton d2_btn = (RadioButton) findViewById(R.id.uisettings_2d_btn);
        Drawable d2_drawable = resources.getDrawable(R.drawable.selector_map_2d);
        d2_drawable.setBounds(0, 0, imageWidth, imageHeight);
        d2_btn.setCompoundDrawables(null, d2_drawable, null, null);

        RadioButton d3_btn = (RadioButton) findViewById(R.id.uisettings_3d_btn);
        Drawable d3_drawable = resources.getDrawable(R.drawable.selector_map_3d);
        d3_drawable.setBounds(0, 0, imageWidth, imageHeight);
        d3_btn.setCompoundDrawables(null, d3_drawable, null, null);

        this.modeGroup = (RadioGroup) findViewById(R.id.radiogroup);
        // Checking before the listener is attached keeps this initial selection from reaching the
        // caller's listener.
        this.modeGroup.check(this.checkedId);
        this.modeGroup.setOnCheckedChangeListener(this.checkedListener);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_uisettings);
        Window window = getWindow();
        window.setGravity(Gravity.TOP);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Filling the whole window lets the root view catch taps anywhere outside the panel.
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupViews();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the dialog is shown, after onCreate on the first show, so every
        // showing replays the grow animation.
        if (modeGroup != null) {
            // Grow the panel out of the top right corner
            ViewHelper.setPivotX(this.modeGroup, (float) (GlobalState.screenWidth - DensityUtil.dpToPx(getContext(), 32)));
            ViewHelper.setPivotY(this.modeGroup, 0.0f);
            // Starting from zero scale keeps the panel hidden until the 400 ms grow begins.
            ViewHelper.setScaleX(this.modeGroup, 0.0f);
            ViewHelper.setScaleY(this.modeGroup, 0.0f);
            ViewPropertyAnimator.animate(this.modeGroup).setDuration(400).scaleX(1.0f).scaleY(1.0f).start();
        }
    }
}

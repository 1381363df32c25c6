/*
 * Shows an update notice built from a GetNewAppResult: version, formatted package size, release
 * date and HTML release notes. One OnCheckToggleListener handles three things: the confirm button
 * (onUpdate), the cancel button (onIgnore), and check changes on the ignore checkbox. onCreate
 * sets the layout, then sizes the window, then fills the views. The window width is based on the
 * screen size rather than the shared content width.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.DensityUtil;
import com.selravan.kidsys.extra.net.GetNewAppResult;

/**
 * Update prompt: confirm calls onUpdate, cancel calls onIgnore, and both then dismiss.
 */
public class UpdateAppDialog extends Dialog {

    /**
     * Also registered on the ignore checkbox through setOnCheckedChangeListener. It must therefore
     * act as a CompoundButton.OnCheckedChangeListener as well as provide onUpdate and onIgnore.
     */
    private OnCheckToggleListener listener;

    /**
     * Its size field must be a decimal byte count, because initViews parses it with
     * Long.parseLong.
     */
    private GetNewAppResult appInfo;

    public UpdateAppDialog(Context context, GetNewAppResult result, OnCheckToggleListener listener) {
        super(context);
        this.listener = listener;
        this.appInfo = result;
    }

    public void initWindow() {
        Window win = getWindow();
        // Touching outside does not close the dialog.
        setCanceledOnTouchOutside(false);
        win.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = win.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        win.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Full display width in pixels, taken from the default display's metrics.
        int width = dm.widthPixels;

        // Leaves a 30 dp margin. If dipToPx returns 90 for 30 dp on a 1080 px screen, the dialog
        // is 990 px wide.
        lp.width = width - DensityUtil.dipToPx(getContext(), 30.0F);
        win.setAttributes(lp);
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void initViews() {

        ((TextView) findViewById(R.id.app_version_tv)).setText(getContext().getString(R.string.version_prefix) + appInfo.ver);
        ((TextView) findViewById(R.id.app_size_tv)).setText(getContext().getString(R.string.package_size) + Formatter.formatFileSize(getContext(), Long.parseLong(appInfo.size)));
        ((TextView) findViewById(R.id.app_release_time_tv)).setText(getContext().getString(R.string.release_date) + appInfo.time);
        ((TextView) findViewById(R.id.dialog_msg_tv)).setText(Html.fromHtml(appInfo.content));
        ((CompoundButton) findViewById(R.id.ignore_cb)).setOnCheckedChangeListener(listener);

        View appBtn = findViewById(R.id.sureBtn);
        appBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.onUpdate();
                    dismiss();
                }
                return false;
            }
        });
        View cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.onIgnore();
                    dismiss();
                }
                return false;
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_app);
        initWindow();
        initViews();
    }
}

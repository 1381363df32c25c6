/*
 * Shows a centered confirmation dialog with a title, a message and two buttons, and reports the
 * user's choice to a DialogInitializer. onCreate removes the title bar, sets the layout, and then
 * calls initWindow before initViews. That order matters because the views exist only after
 * setContentView. The confirm label comes from the layout unless a non-empty sureText is given.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;

/**
 * Two-button dialog: the confirm button calls listener.onConfirm() and the cancel button calls
 * listener.onCancel(), and each then dismisses the dialog.
 */
public class CancelTerminalDialog extends Dialog {

    /**
     * Invoked without a null check from both touch handlers, so it must be non-null when a button
     * is released.
     */
    private DialogInitializer listener;
    private String title;
    private String message;
    /**
     * Takes precedence over message in initViews when non-null; no constructor here sets it.
     */
    private SpannableStringBuilder spannableMessage;
    private String sureText;

    public CancelTerminalDialog(Context context, String title, String message, DialogInitializer listener) {
        super(context);
        this.listener = listener;
        this.title = title;
        this.message = message;
    }

    /**
     * Same as the first constructor, but also stores a custom label for the confirm button.
     */
    public CancelTerminalDialog(Context context, String title, String message, String sureText, DialogInitializer listener) {
        super(context);
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.sureText = sureText;
    }

    public void initWindow() {
        Window win = getWindow();
        // Touches outside the window do not close the dialog. The back key still cancels it, since
        // cancelable is left at its default, and in that case neither listener method runs.
        setCanceledOnTouchOutside(false);
        win.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = win.getAttributes();
        // Width comes from the shared GlobalState.contentWidth, so this dialog matches the other
        // dialogs that read it.
        lp.width = GlobalState.contentWidth;
        win.setAttributes(lp);
        // A transparent window background lets the layout's own drawable show instead of the
        // default dialog frame.
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void initViews() {
        TextView titleText = (TextView) findViewById(R.id.myTerminal);
        titleText.setText(title);
        TextView textView = (TextView) findViewById(R.id.dialog_msg_tv);
        if (spannableMessage != null) {
            textView.setText(spannableMessage);
        } else {
            textView.setText(message);
        }
        Button sureBtn = (Button) findViewById(R.id.sureBtn);
        sureBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on ACTION_UP wherever the finger lifts. Returning false lets the button
                // continue its normal touch handling, such as the pressed state.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.onConfirm();
                    dismiss();
                }
                return false;
            }
        });
        // TextUtils.isEmpty treats null and "" alike, so either value keeps the layout's label.
        if (!TextUtils.isEmpty(sureText)) sureBtn.setText(sureText);
        View cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.onCancel();
                    dismiss();
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cancelterminal);
        initWindow();
        initViews();
    }

}

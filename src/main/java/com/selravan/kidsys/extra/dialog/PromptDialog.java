/*
 * Shows a centered single-button notice with a title and message, and reports the tap to a
 * DialogInitializer. onCreate removes the title bar, sets the layout, and then runs initWindow and
 * initViews in that order, because the views are looked up after setContentView. Touches outside
 * the window are ignored, so the confirm button or the back key is the only way to close it.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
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
 * One-button notice; confirming calls listener.onConfirm() and then dismisses.
 */
public class PromptDialog extends Dialog {

    private DialogInitializer listener;
    private String title;
    private String message;
    /**
     * Preferred over message when non-null; neither constructor sets it.
     */
    private SpannableStringBuilder spannableMessage;

    private String sureText;

    /**
     * The hint argument is stored as the message body shown in dialog_msg_tv.
     */
    public PromptDialog(Context context, String title, String hint,
                        DialogInitializer listener) {
        super(context);
        this.listener = listener;
        this.title = title;
        this.message = hint;
    }

    /**
     * Adds a custom label for the single button.
     */
    public PromptDialog(Context context, String title, String hint, String sureText, DialogInitializer listener) {
        super(context);
        this.listener = listener;
        this.title = title;
        this.message = hint;
        this.sureText = sureText;
    }

    public void initWindow() {
        Window win = getWindow();
        // Touching outside does nothing, so the notice is not dismissed by accident.
        setCanceledOnTouchOutside(false);
        win.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = GlobalState.contentWidth;
        win.setAttributes(lp);
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void initViews() {
        TextView titleText = (TextView) findViewById(R.id.myTerminal);
        titleText.setText(title);
        TextView msgText = (TextView) findViewById(R.id.dialog_msg_tv);
        if (spannableMessage != null) {
            msgText.setText(spannableMessage);
        } else {
            msgText.setText(message);
        }
        // Null or empty sureText keeps the label from the layout.
        if (sureText != null && sureText.isEmpty() == false) {
            Button sureBtn = (Button) findViewById(R.id.sureBtn);
            sureBtn.setText(sureText);
        }
        // The same button is fetched again, here as a plain View, just to attach the touch
        // handler.
        View sureBtn = findViewById(R.id.sureBtn);
        sureBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Called without a null check, so listener must be set.
                    listener.onConfirm();
                    dismiss();
                }
                return false;
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_prompt);
        initWindow();
        initViews();
    }
}

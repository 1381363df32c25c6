/*
 * Builds an action sheet of up to three buttons plus cancel, sized to GlobalState.contentWidth and
 * centred. The constructor and setButtonTexts only store values; onCreate, which the dialog runs
 * on its first show, reads them, so button texts must be set before showing. Buttons past
 * buttonCount are hidden.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;

/**
 * Action sheet: a title and two or three stacked buttons plus cancel. Button 1 calls
 * controller.onFirstAction(), button 2 onSecondAction() and button 3 onThirdAction(); each then
 * dismisses.
 */
public class ActionDialog extends Dialog implements View.OnClickListener {

    private String title;
    private DialogController controller;
    private int buttonCount;
    /**
     * One slot per possible button; only the first buttonCount are read.
     */
    private String[] buttonTexts = new String[3];

    public ActionDialog(Context context, String title, DialogController controller, int buttonCount) {
        super(context);
        this.title = title;
        this.controller = controller;
        this.buttonCount = buttonCount;
    }

    public void setButtonTexts(String b1, String b2, String b3) {
        buttonTexts[0] = b1;
        buttonTexts[1] = b2;
        buttonTexts[2] = b3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_action);
        Window win = getWindow();
        win.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = GlobalState.contentWidth;
        win.setAttributes(lp);
        // Transparent window background, so only the layout's own background shows around the
        // content.
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) findViewById(R.id.action_title_tv)).setText(title);
        int[] ids = {R.id.action_btn1, R.id.action_btn2, R.id.action_btn3};
        // Loops over the three ids, so a buttonCount above 3 shows no more than three buttons.
        for (int i = 0; i < ids.length; i++) {
            Button button = (Button) findViewById(ids[i]);
            if (i < buttonCount) {
                button.setText(buttonTexts[i]);
                button.setOnClickListener(this);
            } else {
                button.setVisibility(View.GONE);
            }
        }
        findViewById(R.id.action_cancel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_btn1) {
            controller.onFirstAction();
        } else if (id == R.id.action_btn2) {
            controller.onSecondAction();
        } else if (id == R.id.action_btn3) {
            controller.onThirdAction();
        }
        // The cancel button matches no branch, so it only dismisses.
        dismiss();
    }
}

/*
 * Dialog with no title bar and a transparent window, showing the two options from dialog_chat.
 * Clicking tv1, which shows the caller's text, calls onPrimaryClick; any other clicked view, which
 * is tv2, calls onSecondaryClick. Either choice then dismisses the dialog. The views are bound in
 * onCreate after setContentView, so findViewById finds them there.
 */
package com.selravan.kidsys.extra.chat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selravan.kidsys.R;

public class ChoiceDialog extends Dialog implements View.OnClickListener {
    private String text;
    private ChoiceListener listener;

    public interface ChoiceListener {
        void onPrimaryClick();

        void onSecondaryClick();
    }

    public ChoiceDialog(Context context, String text, ChoiceListener listener) {
        super(context);
        this.text = text;
        this.listener = listener;
    }

    private void bindViews() {
        TextView tv1 = (TextView) findViewById(R.id.tv1);
        tv1.setText(text);
        tv1.setOnClickListener(this);
        findViewById(R.id.tv2).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every view other than tv1 counts as the secondary choice.
        if (v.getId() == R.id.tv1) {
            listener.onPrimaryClick();
        } else {
            listener.onSecondaryClick();
        }
        // Dismisses after the callback has run, whichever option was chosen.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView; Android throws if it is
        // requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_chat);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bindViews();
    }
}

/*
 * Edits a relation label and a phone number for a terminal, pre-filling both and returning them
 * through InputCallback.onSubmit. onCreate sets the layout, runs initWindow and then initViews,
 * and finally forces the soft keyboard open for the relation field. Submitting needs a non-empty
 * relation and a phone of 2 to 24 characters. Either button hides the keyboard before dismissing.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ToastUtil;

public class InputTextDialog extends Dialog {

    private String title;
    private String terminalName;
    /**
     * Must be non-null, because initViews calls length() on it; the phone value is defaulted to ""
     * instead.
     */
    private String initialInput;
    private InputCallback listener;

    private EditText inputEdit;
    private InputMethodManager inputMethodManager;

    /**
     * Displayed in account_tv only; it is not passed back through the callback.
     */
    private String account;

    private EditText phoneEdit;

    private String initialPhone;

    /**
     * terminalName is used in the hint text, while the relation parameter becomes the initial
     * text of the edit box.
     */
    public InputTextDialog(Context context, String title, String terminalName,
                           InputCallback listener, String relation, String phone, String account) {
        super(context);
        this.listener = listener;
        this.terminalName = terminalName;
        this.title = title;
        this.initialInput = relation;
        this.initialPhone = phone;
        this.account = account;
        // Looked up from the context here, so callers do not supply it.
        inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void initWindow() {
        Window win = getWindow();
        win.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = GlobalState.contentWidth;
        win.setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void initViews() {
        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(title);
        TextView accountText = (TextView) findViewById(R.id.account_tv);
        accountText.setText(account);
        inputEdit = (EditText) findViewById(R.id.myEdit);
        inputEdit.setText(initialInput);
        // Places the cursor after the pre-filled text, ready for appending.
        inputEdit.setSelection(initialInput.length());
        // The hint is built from two string resources with terminalName placed between them.
        inputEdit.setHint(getContext().getString(R.string.relation_with1) + terminalName + getContext().getString(R.string.relation_with2));
        // Caps the relation text at 20 GB18030 bytes.
        inputEdit.setFilters(new InputFilter[]{new ByteLengthInputFilter()});
        // Replacing null with "" keeps the setText and setSelection calls below from working on a
        // null value.
        if (initialPhone == null) initialPhone = "";
        phoneEdit = (EditText) findViewById(R.id.phonenumber_et);
        phoneEdit.setText(initialPhone);
        phoneEdit.setSelection(initialPhone.length());
        View cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    inputMethodManager.hideSoftInputFromWindow(
                            inputEdit.getWindowToken(), 0);
                    dismiss();
                }
                return false;
            }
        });

        View sureBtn = findViewById(R.id.sureBtn);
        sureBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    String input = inputEdit.getText().toString().trim();
                    String phone = phoneEdit.getText().toString().trim();
                    // The relation is checked first, so an empty relation with a bad phone shows
                    // only the empty-input toast. A phone such as "5" (one character) fails the
                    // 2–24 rule and shows the phone error.
                    if (!"".equals(input)) {
                        if (phone.matches(".{2,24}")) {
                            listener.onSubmit(input, phone);

                            // The keyboard is hidden only after a successful submit; on validation
                            // errors it stays open for correction.
                            inputMethodManager.hideSoftInputFromWindow(
                                    inputEdit.getWindowToken(), 0);
                            dismiss();
                        } else
                            ToastUtil.showShort(getContext(), getContext().getString(R.string.error_phonenumber_input));
                    } else {
                        ToastUtil.showShort(getContext(), getContext().getString(R.string.input_empty));
                    }
                }
                return false;
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_myedit1);
        initWindow();
        initViews();
        // Must follow initViews, which assigns inputEdit; SHOW_FORCED asks the keyboard to open
        // without waiting for a tap.
        inputMethodManager.showSoftInput(inputEdit,
                InputMethodManager.SHOW_FORCED);
    }

}

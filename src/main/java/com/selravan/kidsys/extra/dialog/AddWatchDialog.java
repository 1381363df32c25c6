/*
 * A dialog that collects a watch identifier in one of two formats, chosen at construction, checks
 * it on confirm and hands it to the callback. onCreate sets the content view, sizes the window,
 * wires the views and then raises the keyboard; setupViews has to run after setContentView because
 * it finds views by id. A valid entry goes to onSubmit with an empty second argument, then the
 * keyboard is hidden and the dialog closes. An invalid one shows a toast and leaves the dialog
 * open for another try.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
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

public class AddWatchDialog extends Dialog {
    private EditText inputEdit;
    private InputCallback callback;
    private boolean widMode;
    private InputMethodManager inputMethodManager;

    public AddWatchDialog(Context context, boolean widMode, InputCallback inputCallback) {
        super(context);
        this.callback = inputCallback;
        this.widMode = widMode;
        // Fetched once and used twice: to show the keyboard in onCreate and to hide it before a
        // successful dismiss.
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setupWindow() {
        Window window = getWindow();
        // Width comes from the shared content width rather than the layout.
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = GlobalState.contentWidth;
        window.setAttributes(attributes);
        // Only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setupViews() {
        ((TextView) findViewById(R.id.titleText)).setText(getContext().getString(R.string.add_watch));
        this.inputEdit = (EditText) findViewById(R.id.myEdit);
        // WID mode accepts 15 digits, otherwise a 16 character CID
        if (this.widMode) {
            this.inputEdit.setHint(getContext().getString(R.string.input_wid));
            // The soft keyboard offers digits.
            this.inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            // setFilters replaces any filters declared in the layout, so this cap is the only
            // length limit on the field.
            this.inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        } else {
            this.inputEdit.setHint(getContext().getString(R.string.input_cid));
            // No input type is set on this path, so the layout's input type applies; the cap of 16
            // matches the pattern checked on confirm.
            this.inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        }

        findViewById(R.id.cancelBtn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // Acting only on ACTION_UP means one tap dismisses once; returning false leaves
                // the event to the button's own touch handling.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return false;
            }
        });

        findViewById(R.id.sureBtn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // Trimming runs before the pattern check, but the length filter counts spaces
                    // while typing, so " 12345678901234" fills all 15 places, trims to 14 digits
                    // and fails.
                    String str = AddWatchDialog.this.inputEdit.getText().toString().trim();
                    if (AddWatchDialog.this.widMode) {
                        // matches needs the whole string to fit, so "123456789012345" passes while
                        // 14 digits or a stray letter fails.
                        if (str.matches("\\d{15}")) {
                            AddWatchDialog.this.callback.onSubmit(str, "");
                            // The keyboard is hidden through the edit field's window token before
                            // dismiss, while that token still belongs to a showing window.
                            AddWatchDialog.this.inputMethodManager.hideSoftInputFromWindow(AddWatchDialog.this.inputEdit.getWindowToken(), 0);
                            dismiss();
                        } else {
                            ToastUtil.showShort(getContext(), getContext().getString(R.string.wid_format_error));
                        }
                    } else if (str.matches("\\w{16}")) {
                        AddWatchDialog.this.callback.onSubmit(str, "");
                        AddWatchDialog.this.inputMethodManager.hideSoftInputFromWindow(AddWatchDialog.this.inputEdit.getWindowToken(), 0);
                        dismiss();
                    } else {
                        ToastUtil.showShort(getContext(), getContext().getString(R.string.cid_format_error));
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A window feature has to be requested before setContentView, so this call must stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_myedit);
        setupWindow();
        // setupViews assigns inputEdit, so showing the keyboard on the next line depends on it
        // having run first.
        setupViews();
        // Asks for the keyboard as soon as the dialog opens.
        this.inputMethodManager.showSoftInput(this.inputEdit, InputMethodManager.SHOW_FORCED);
    }
}

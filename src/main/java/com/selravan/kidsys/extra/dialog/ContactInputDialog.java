/*
 * Collects a contact name, phone number and username, and hands them to a WatchBindCallback.
 * onCreate sets the layout and calls initViews, which is the only place the edit fields are
 * assigned. For that reason fillInput can be used only after the dialog has been created. When the
 * title matches the add_member string, a button opens the system contact picker through the owning
 * activity. Confirm validates the trimmed input first, and only valid input reaches the callback
 * and closes the dialog.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ToastUtil;

public class ContactInputDialog extends Dialog {

    /**
     * Receives onWatchBind only after both required fields pass validation.
     */
    private WatchBindCallback listener;
    private String terminalName;
    private String title;
    /**
     * Supplied by the caller rather than looked up here; it is used only to hide the keyboard.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Needed because startActivityForResult belongs to Activity. The picker result goes to that
     * activity's onActivityResult with request code 100, not to this dialog.
     */
    private Activity activity;

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText usernameEdit;

    private Button sureBtn;
    private View contactBtn;

    public ContactInputDialog(Activity context, WatchBindCallback listener, InputMethodManager imm, String terminalName, String title) {
        super(context);
        this.listener = listener;
        inputMethodManager = imm;
        this.activity = context;
        this.terminalName = terminalName;
        this.title = title;
    }

    public void initWindow() {
        Window win = getWindow();
        win.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = GlobalState.contentWidth;
        win.setAttributes(lp);
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Writes the number unconditionally but keeps the current name when the given one is empty. It
     * then moves focus to the name field so the user can complete it.
     */
    public void fillInput(String name, String number) {
        phoneEdit.setText(number);
        if (!TextUtils.isEmpty(name))
            nameEdit.setText(name);
        nameEdit.requestFocus();
    }

    public void initViews() {
        TextView titleText = (TextView) findViewById(R.id.dialog_title_tv);
        titleText.setText(title);
        nameEdit = (EditText) findViewById(R.id.myEdit1);
        // The hint wraps terminalName between two string resources. The byte filter caps the name
        // at 20 GB18030 bytes.
        nameEdit.setHint(getContext().getString(R.string.relation_with1) + terminalName + getContext().getString(R.string.relation_with2));
        nameEdit.setFilters(new InputFilter[]{new ByteLengthInputFilter()});
        usernameEdit = (EditText) findViewById(R.id.username_et);
        phoneEdit = (EditText) findViewById(R.id.myEdit2);
        View cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The keyboard is hidden using nameEdit's window token before dismissing, so
                    // it does not stay on screen after the dialog closes.
                    inputMethodManager.hideSoftInputFromWindow(
                            nameEdit.getWindowToken(), 0);
                    dismiss();
                }
                return false;
            }
        });

        sureBtn = (Button) findViewById(R.id.sureBtn);
        sureBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    String phone = phoneEdit.getText().toString().trim();
                    String name = nameEdit.getText().toString().trim();
                    String username = usernameEdit.getText().toString().trim();
                    // Phone and name are required, but username may be empty. The empty check runs
                    // before the length check, so a blank field shows only the empty-input toast.
                    if (phone.length() == 0 || name.length() == 0)
                        ToastUtil.showShort(getContext(), getContext().getString(R.string.input_empty));
                    else if (phone.matches(".{2,24}")) {
                        // The second argument is always null on this path.
                        listener.onWatchBind(name, null, phone, username);
                        inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        dismiss();
                    } else
                        ToastUtil.showShort(getContext(), getContext().getString(R.string.error_phonenumber_input));

                }
                return false;
            }
        });

        contactBtn = findViewById(R.id.getContactInfo_btn);
        // The picker button appears only when the title equals the add_member string. INVISIBLE
        // hides it but still reserves its space in the layout.
        if (!getContext().getString(R.string.add_member).equals(title)) {
            contactBtn.setVisibility(View.INVISIBLE);
        } else {
            contactBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Opens the system contact list for a single pick; request code 100
                        // identifies this request in the activity's result handler.
                        Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        activity.startActivityForResult(pickIntent, 100);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_myedit2);
        initWindow();
        initViews();
    }

}

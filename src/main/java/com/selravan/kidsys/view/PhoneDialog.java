/*
 * Shows the current area code on a button and the number in an edit field. Pressing the button
 * asks the listener to pick a country, and the host then calls setAreaCode. Confirm checks the
 * number and hands both values to onPhoneSet before closing; cancel just closes.
 */
package com.selravan.kidsys.view;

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
import android.widget.EditText;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ToastUtil;

/**
 * Edits the watch's phone number: an area-code button (asks the host to choose a country) and
 * the number. The area code handed back always starts with "+".
 */
public class PhoneDialog extends Dialog implements View.OnClickListener {

	public interface PhoneDialogListener {
		void onPhoneSet(String areaCode, String phone);

		void onChooseCountry();
	}

	/**
	 * Not final, because setAreaCode replaces it after a country is chosen.
	 */
	private String areaCode;
	private final String phone;
	private final PhoneDialogListener listener;
	private Button areaCodeBtn;
	private EditText phoneEdit;

	public PhoneDialog(Context context, String areaCode, String phone, PhoneDialogListener listener) {
		super(context);
		this.areaCode = areaCode;
		this.phone = phone;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_phone);
		Window win = getWindow();
		win.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = GlobalState.contentWidth;
		win.setAttributes(lp);
		win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		areaCodeBtn = (Button) findViewById(R.id.area_code_btn);
		areaCodeBtn.setText(areaCode);
		areaCodeBtn.setOnClickListener(this);
		phoneEdit = (EditText) findViewById(R.id.phone_et);
		if (phone != null) {
			phoneEdit.setText(phone);
			// Puts the cursor after the existing number.
			phoneEdit.setSelection(phone.length());
		}
		findViewById(R.id.sureBtn).setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);
	}

	public void setAreaCode(String code) {
		// Adds the "+" only when it is missing: "44" becomes "+44", and "+44" stays as it is.
		areaCode = code.startsWith("+") ? code : "+" + code;
		// May run before onCreate. In that case the value is kept and shown when the button is
		// made.
		if (areaCodeBtn != null) {
			areaCodeBtn.setText(areaCode);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.area_code_btn) {
			listener.onChooseCountry();
		} else if (id == R.id.sureBtn) {
			String number = phoneEdit.getText().toString().trim();
			// Accepts 2 to 24 characters of any kind after trimming. For example, "5" fails and
			// "13912345678" (11 characters) passes. On failure the dialog stays open.
			if (!number.matches(".{2,24}")) {
				ToastUtil.showShort(getContext(), getContext().getString(R.string.error_phonenumber_input));
				return;
			}
			listener.onPhoneSet(areaCode, number);
			dismiss();
		} else if (id == R.id.cancelBtn) {
			dismiss();
		}
	}
}

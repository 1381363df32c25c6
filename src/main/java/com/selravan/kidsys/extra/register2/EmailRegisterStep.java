/*
 * Password recovery step that reads an email address and passes it, with an empty phone string, to
 * the hosting activity's submitForgetPassword. createView must have run before submit, which reads
 * the field it sets, and the context must be a PhoneNumberGetPasswordActivity for the cast in
 * submit to hold.
 */
package com.selravan.kidsys.extra.register2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.PhoneNumberGetPasswordActivity;
import com.selravan.kidsys.extra.ToastUtil;
import com.selravan.kidsys.extra.pedometer.BasePage;

/**
 * Password recovery page 0: the account's email address.
 */
public class EmailRegisterStep extends BasePage {
	// Assigned in createView, which BasePage calls before this class's initialisers: no initialiser.
	private EditText emailEt;

	public EmailRegisterStep(Context context) {
		super(context);
	}

	@Override
	public View createView() {
		View view = LayoutInflater.from(context).inflate(R.layout.step_email, null);
		emailEt = (EditText) view.findViewById(R.id.email_et);
		return view;
	}

	public void submit() {
		String email = emailEt.getText().toString().trim();
		// The text is trimmed first, so input of only spaces counts as empty and just shows the
		// toast.
		if (email.length() == 0) {
			ToastUtil.showShort(context, context.getString(R.string.input_empty));
			return;
		}
		((PhoneNumberGetPasswordActivity) context).submitForgetPassword(email, "");
	}
}

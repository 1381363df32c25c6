package com.selravan.kidsys.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * Untitled modal spinner shown while a server request is running. The theme (R.style.wait_dialog)
 * gives the transparent, dimmed window.
 */
public class WaitDialog extends Dialog {

	public WaitDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in code, so no layout is involved. A plain ProgressBar is the indeterminate
		// spinner.
		setContentView(new ProgressBar(getContext()));
	}
}

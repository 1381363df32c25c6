/*
 * Edits a relation name and its photo in a centred dialog sized to GlobalState.contentWidth. The
 * name field is prefilled from the caller's TextView, and the photo view forwards clicks to the
 * OnPhotoChosenListener, which can swap the picture through updateImage. On confirm a non-empty
 * trimmed name is written back to the TextView and the current imagePath goes to onPhotoChosen
 * before the dialog closes.
 */
package com.selravan.kidsys.extra.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.kidsys.R;
import com.selravan.kidsys.extra.GlobalState;
import com.selravan.kidsys.extra.ToastUtil;

import java.io.File;
import java.io.IOException;

public class RelationDialog extends Dialog {
	/**
	 * One object serves both as the photo's click handler and as the receiver of the confirmed
	 * image path.
	 */
	public interface OnPhotoChosenListener extends View.OnClickListener {
		void onPhotoChosen(String imagePath);
	}

	private TextView resultView;
	private ImageView photoView;
	private String imagePath;
	private EditText nameEdit;
	private OnPhotoChosenListener listener;

	public RelationDialog(Context context, TextView resultView,
			String imagePath, OnPhotoChosenListener listener) {
		super(context);
		this.resultView = resultView;
		this.imagePath = imagePath;
		this.listener = listener;
	}

	private void setupWindow() {
		Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = GlobalState.contentWidth;
		window.setAttributes(lp);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private void initViews() {
		nameEdit = (EditText) findViewById(R.id.mEdit);
		nameEdit.setFilters(new InputFilter[] { new ByteLengthInputFilter() });
		String name = resultView.getText().toString();
		// An empty source text leaves the field at its layout default; otherwise the cursor is put
		// after the copied text.
		if (name.length() != 0) {
			nameEdit.setText(name);
			nameEdit.setSelection(name.length());
		}
		photoView = (ImageView) findViewById(R.id.header_iv);
		photoView.setOnClickListener(listener);
		// The image is either a file on disk or a bundled asset
		File file = new File(imagePath);
		if (file.exists()) {
			photoView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		} else {
			// A path that is not an existing file is opened as an asset path; if that fails the
			// stack trace is printed and the photo keeps its layout image.
			try {
				photoView.setImageBitmap(BitmapFactory.decodeStream(getContext()
						.getAssets().open(imagePath)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		findViewById(R.id.cancelBtn).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							dismiss();
						}
						return false;
					}
				});
		findViewById(R.id.sureBtn).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							String relation = nameEdit.getText().toString()
									.trim();
							// A blank or all-space name only shows a toast; the dialog stays open
							// and nothing is reported.
							if (relation.length() == 0) {
								ToastUtil.showShort(getContext(), getContext()
										.getString(R.string.input_empty));
							} else {
								resultView.setText(relation);
								listener.onPhotoChosen(imagePath);
								dismiss();
							}
						}
						return false;
					}
				});
	}

	/**
	 * Needs photoView, so it only works after onCreate has run; the new path is also what a later
	 * confirm passes to onPhotoChosen.
	 */
	public void updateImage(String url) {
		imagePath = url;
		File file = new File(imagePath);
		if (file.exists()) {
			photoView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		} else {
			try {
				photoView.setImageBitmap(BitmapFactory.decodeStream(getContext()
						.getAssets().open(imagePath)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_set_relation);
		setupWindow();
		initViews();
	}
}

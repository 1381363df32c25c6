/*
 * Watch settings page that wires its rows to TerminalSettingCenterActivity actions and shows the
 * watch's details once bindConfig receives the config. The constructor reads the initial SMS state
 * from the activity and the owner flag from the intent's "terminal" extra; bindConfig then fills
 * in the IMEI, phone, SMS state and a QR bitmap drawn locally with ZXing from the config's qrcode
 * text.
 */
package com.selravan.kidsys.extra.viewpager;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.selravan.kidsys.R;
import com.selravan.kidsys.activity.TerminalSettingCenterActivity;
import com.selravan.kidsys.extra.net.TerminalConfigResult;
import com.selravan.kidsys.extra.net.TerminalListResult;

/**
 * The watch tab of the watch centre: the watch's QR code, IMEI and phone, and the actions on
 * the watch (find, shut down, quiet times, SMS notices, hand over admin, delete).
 */
public class QrCodePage extends SettingPage implements View.OnClickListener {

	private final TerminalSettingCenterActivity activity;
	private final ImageView qrImage;
	private final TextView imeiText;
	private final TextView mobileText;
	private final CompoundButton smsSwitch;
	private final View transferRow;

	// Undoes the tap at once and only asks the server; the activity flips the switch when the
	// server agrees (reply 1053).
	private final CompoundButton.OnCheckedChangeListener smsListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			buttonView.setChecked(!isChecked);
			activity.onSmsSwitchChanged(buttonView, isChecked);
		}
	};

	public QrCodePage(TerminalSettingCenterActivity activity) {
		this.activity = activity;
		view = LayoutInflater.from(activity).inflate(R.layout.page_qrcode, null);
		qrImage = (ImageView) view.findViewById(R.id.qrcode_iv);
		imeiText = (TextView) view.findViewById(R.id.qrcode_imei_tv);
		mobileText = (TextView) view.findViewById(R.id.qrcode_mobile_tv);
		smsSwitch = (CompoundButton) view.findViewById(R.id.qrcode_sms_cb);
		transferRow = view.findViewById(R.id.qrcode_transfer_rl);
		// The initial state is set before the listener is attached, so it sends no request.
		smsSwitch.setChecked(activity.isSmsOpen());
		smsSwitch.setOnCheckedChangeListener(smsListener);
		int[] rows = { R.id.qrcode_search_rl, R.id.qrcode_shutdown_rl, R.id.qrcode_silence_rl,
				R.id.qrcode_transfer_rl, R.id.qrcode_delete_rl };
		for (int id : rows) {
			view.findViewById(id).setOnClickListener(this);
		}
		// Requires a TerminalListResult under the "terminal" extra; its isowner value decides
		// whether the transfer row shows.
		TerminalListResult terminal = activity.getIntent().getParcelableExtra("terminal");
		setMode(terminal.isowner);
	}

	public void bindConfig(TerminalConfigResult config) {
		imeiText.setText(config.imei);
		mobileText.setText(config.mobile);
		// The listener is detached while the server's value is applied, so that value is not
		// treated as a tap and sent back.
		smsSwitch.setOnCheckedChangeListener(null);
		smsSwitch.setChecked(config.smsopen == 1);
		smsSwitch.setOnCheckedChangeListener(smsListener);
		// A null or empty qrcode leaves the image unchanged; an encoding failure is only logged
		// and also keeps the old image.
		if (!TextUtils.isEmpty(config.qrcode)) {
			try {
				qrImage.setImageBitmap(createQrBitmap(config.qrcode));
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setMode(int isOwner) {
		// Only owners (isOwner 1) see the admin-transfer row; GONE rather than INVISIBLE leaves no
		// gap.
		transferRow.setVisibility(isOwner == 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qrcode_search_rl:
			activity.searchWatch();
			break;
		case R.id.qrcode_shutdown_rl:
			activity.shutdownWatch();
			break;
		case R.id.qrcode_silence_rl:
			activity.openSilenceActivity();
			break;
		case R.id.qrcode_transfer_rl:
			activity.showTransferAdminDialog();
			break;
		case R.id.qrcode_delete_rl:
			activity.showDeleteDialog();
			break;
		}
	}

	/** 300x300 QR code, black modules on transparent, as PersonQRCodeActivity draws it. */
	private static Bitmap createQrBitmap(String text) throws WriterException {
		// Width and height are read from the matrix below instead of being taken as 300.
		BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					// Set modules become opaque black; the other entries stay 0, fully
					// transparent, as a new int array starts zeroed.
					pixels[y * width + x] = 0xff000000;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The stride equals the width because the array holds the rows back to back with no gaps.
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}

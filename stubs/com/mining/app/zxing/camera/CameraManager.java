/*
 * Stand-in for the camera part of the QR capture helper package com.mining.app.zxing (not
 * served by any registry we reach). The camera is a device: this stand-in takes one picture at a
 * time, handed to it as a Bitmap or an image file, and delivers its luminance plane (the Y plane
 * of a preview frame) to the decoder when a preview frame is requested. Decoding itself is done
 * by the real zxing core library (see decoding.CaptureActivityHandler).
 */
package com.mining.app.zxing.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

	private static CameraManager cameraManager;
	/** The picture in front of the lens, waiting to be delivered as a frame. */
	private static Bitmap picture;

	private final Context context;
	private boolean open;
	private Handler previewHandler;
	private int previewMessage;

	private CameraManager(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/** Hands the camera one picture; it is delivered with the next (or a pending) frame request. */
	public static synchronized void takePicture(Bitmap bitmap) {
		picture = bitmap;
		if (cameraManager != null) {
			cameraManager.deliver();
		}
	}

	/** As takePicture(Bitmap), for an image file. */
	public static void takePicture(String imagePath) {
		takePicture(BitmapFactory.decodeFile(imagePath));
	}

	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// Opens no hardware; it fails only without a context, where the real driver fails when the
		// camera won't open.
		if (context == null) {
			throw new IOException("no camera");
		}
		open = true;
	}

	public synchronized void closeDriver() {
		open = false;
		previewHandler = null;
	}

	/** Asks for one preview frame: message what, arg1 = width, arg2 = height, obj = byte[] luminance. */
	public synchronized void requestPreviewFrame(Handler handler, int message) {
		previewHandler = handler;
		previewMessage = message;
		deliver();
	}

	private synchronized void deliver() {
		if (!open || previewHandler == null || picture == null) {
			return;
		}
		Bitmap frame = picture;
		picture = null;
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] luminance = new byte[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = (p >> 16) & 0xff;
			int g = (p >> 8) & 0xff;
			int b = p & 0xff;
			luminance[i] = (byte) ((r * 77 + g * 150 + b * 29) >> 8);
		}
		previewHandler.obtainMessage(previewMessage, width, height, luminance).sendToTarget();
		previewHandler = null;
	}
}

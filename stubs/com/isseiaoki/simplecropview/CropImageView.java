/*
 * Stand-in for the simplecropview library's CropImageView (com.isseiaoki.simplecropview), which
 * is not served by any registry we reach. Not the library's code: written from what
 * CropImageActivity calls, under the library's public names. It shows the loaded picture
 * with a square crop frame (initialFrameScale of the shorter side, centred; a drag moves it),
 * crops the held bitmap to that frame, scales it to the output size and writes it in the set
 * format.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {

	private int outputWidth;
	private int outputHeight;
	private float initialFrameScale = 1f;
	private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
	private Bitmap source;
	// The crop frame in the source bitmap's pixels.
	private final RectF frame = new RectF();
	private final Paint framePaint = new Paint();
	private float lastX, lastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.FIT_CENTER);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(3);
	}

	public void setOutputWidth(int width) {
		outputWidth = width;
	}

	public void setOutputHeight(int height) {
		outputHeight = height;
	}

	public void setInitialFrameScale(float scale) {
		initialFrameScale = scale;
	}

	public void setCompressFormat(Bitmap.CompressFormat format) {
		compressFormat = format;
	}

	/** Loads the picture at source (file or content Uri); onSuccess(), or onError() on failure. */
	public void startLoad(Uri sourceUri, LoadCallback callback) {
		// Decodes on the calling thread and calls back before returning, while the library loads
		// in the background and calls back later.
		Bitmap bitmap = null;
		try {
			InputStream in = getContext().getContentResolver().openInputStream(sourceUri);
			try {
				bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			bitmap = null;
		}
		if (bitmap == null) {
			callback.onError();
			return;
		}
		source = bitmap;
		float side = Math.min(bitmap.getWidth(), bitmap.getHeight()) * initialFrameScale;
		float left = (bitmap.getWidth() - side) / 2f;
		float top = (bitmap.getHeight() - side) / 2f;
		frame.set(left, top, left + side, top + side);
		setImageBitmap(bitmap);
		callback.onSuccess();
	}

	/**
	 * Crops the held picture to the frame, scaled to the output size (the frame's own size when
	 * none is set): onSuccess(bitmap), or onError() with nothing loaded. Then writes it to
	 * saveUri in the compress format: onSuccess(saveUri), or onError() when writing fails.
	 */
	public void startCrop(Uri saveUri, CropCallback cropCallback,
			SaveCallback saveCallback) {
		// Crops and writes synchronously, unlike the library's background crop and save.
		if (source == null) {
			cropCallback.onError();
			return;
		}
		Rect src = new Rect(Math.round(frame.left), Math.round(frame.top), Math.round(frame.right),
				Math.round(frame.bottom));
		int width = outputWidth > 0 ? outputWidth : src.width();
		int height = outputHeight > 0 ? outputHeight : src.height();
		Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(cropped).drawBitmap(source, src, new Rect(0, 0, width, height),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		cropCallback.onSuccess(cropped);
		try {
			OutputStream out = getContext().getContentResolver().openOutputStream(saveUri);
			try {
				cropped.compress(compressFormat, 100, out);
			} finally {
				out.close();
			}
			saveCallback.onSuccess(saveUri);
		} catch (Exception e) {
			saveCallback.onError();
		}
	}

	/** Scale from source pixels to view pixels under FIT_CENTER. */
	private float viewScale() {
		return Math.min(getWidth() / (float) source.getWidth(), getHeight() / (float) source.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (source == null || getWidth() == 0) {
			return;
		}
		float scale = viewScale();
		float dx = (getWidth() - source.getWidth() * scale) / 2f;
		float dy = (getHeight() - source.getHeight() * scale) / 2f;
		canvas.drawRect(dx + frame.left * scale, dy + frame.top * scale, dx + frame.right * scale,
				dy + frame.bottom * scale, framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (source == null || getWidth() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		// A drag only moves the frame; there are no handles to resize it as in the library.
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			float scale = viewScale();
			float moveX = (event.getX() - lastX) / scale;
			float moveY = (event.getY() - lastY) / scale;
			// Keep the frame inside the picture.
			moveX = Math.max(-frame.left, Math.min(moveX, source.getWidth() - frame.right));
			moveY = Math.max(-frame.top, Math.min(moveY, source.getHeight() - frame.bottom));
			frame.offset(moveX, moveY);
			lastX = event.getX();
			lastY = event.getY();
			invalidate();
			return true;
		}
		return true;
	}
}

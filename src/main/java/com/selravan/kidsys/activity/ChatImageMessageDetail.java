/*
 * Decodes the file from the imagePath extra into the view. Once the view is laid out, it scales
 * and moves the image from the thumbnail's rectangle to its own, so the photo seems to grow out of
 * the chat row.
 */
package com.selravan.kidsys.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.selravan.kidsys.R;

/**
 * A chat photo full screen. It zooms in from the thumbnail's place and size (extras "locationX",
 * "locationY", "width", "height"); a tap closes it.
 */
public class ChatImageMessageDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_image_detail);
		final ImageView image = (ImageView) findViewById(R.id.chat_image_detail_iv);
		image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("imagePath")));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final int x = getIntent().getIntExtra("locationX", 0);
		final int y = getIntent().getIntExtra("locationY", 0);
		final int w = getIntent().getIntExtra("width", 0);
		final int h = getIntent().getIntExtra("height", 0);
		// Posted so it runs after layout, when the view has its real size and screen position;
		// with no thumbnail size or no layout, the image simply appears.
		image.post(new Runnable() {
			@Override
			public void run() {
				if (w <= 0 || h <= 0 || image.getWidth() == 0 || image.getHeight() == 0) {
					return;
				}
				int[] origin = new int[2];
				image.getLocationOnScreen(origin);
				AnimationSet zoom = new AnimationSet(true);
				// Scales about the top-left corner: a 100-pixel thumbnail in a 1000-pixel view
				// starts at 0.1 and grows to 1, while the translation starts at the thumbnail's
				// offset from the view and ends at 0.
				zoom.addAnimation(new ScaleAnimation((float) w / image.getWidth(), 1f,
						(float) h / image.getHeight(), 1f));
				zoom.addAnimation(new TranslateAnimation(x - origin[0], 0, y - origin[1], 0));
				zoom.setDuration(250);
				image.startAnimation(zoom);
			}
		});
	}
}

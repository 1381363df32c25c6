/*
 * Writes a two-colour PNG to the cache directory, opens the crop screen on it, presses Done and
 * checks the returned bitmap pixel by pixel, then checks that an unreadable picture gives no
 * result. Native graphics mode is needed so that drawing, compression and decoding act on real
 * pixels. The frame is the centred square with a side of half the picture's shorter side, and the
 * result comes back scaled.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.selravan.kidsys.activity.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The crop screen cuts the frame out of the real pixels (native graphics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

	@Test
	public void theCropIsTheCentredSquareOfHalfTheShorterSide() throws Exception {
		// left half red, right half blue: the frame (50x50 at 75,25) straddles the middle
		Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(source);
		Paint paint = new Paint();
		// The red half spans x 0 to 100 and the blue half x 100 to 200.
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, 100, 100, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(100, 0, 200, 100, paint);
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "halves.png");
		FileOutputStream out = new FileOutputStream(picture);
		source.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
				.setData(Uri.fromFile(picture));
		CropImageActivity cropper = AppFlow.start(CropImageActivity.class, intent);
		cropper.findViewById(R.id.buttonDone).performClick();
		// The cropped bitmap comes back as the "data" extra of the result intent.
		Bitmap cropped = shadowOf(cropper).getResultIntent().getParcelableExtra("data");
		// The 50 px frame comes back scaled to 160 px, so its centre line at x 100 (25 px into the
		// frame) maps to x 80 in the result: x 20 is red and x 140 is blue.
		assertEquals(160, cropped.getWidth());
		assertEquals(160, cropped.getHeight());
		assertEquals(Color.RED, cropped.getPixel(20, 80));
		assertEquals(Color.BLUE, cropped.getPixel(140, 80));
		// The crop is also saved as a file named "cropped" in the cache directory.
		assertTrue(new File(cropper.getCacheDir(), "cropped").length() > 0);

		// a picture that cannot be read leaves nothing to crop and no result
		Intent missing = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
				.setData(Uri.fromFile(new File(cropper.getCacheDir(), "none.png")));
		CropImageActivity empty = AppFlow.start(CropImageActivity.class, missing);
		empty.findViewById(R.id.buttonDone).performClick();
		// With nothing decoded, Done leaves the screen open.
		assertFalse(empty.isFinishing());
	}

}

// Stand-in for simplecropview's crop callback (com.isseiaoki.simplecropview.b.b): not the
// library's code; written from what CropImageActivity calls.
package com.isseiaoki.simplecropview.b;

import android.graphics.Bitmap;

public interface b {
	/** The cropped picture, at the output size. */
	void a(Bitmap cropped);

	/** Nothing could be cropped. */
	void b();
}

// Stand-in for simplecropview's crop callback (com.isseiaoki.simplecropview.callback.CropCallback):
// not the library's code; written from what CropImageActivity calls.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
	/** The cropped picture, at the output size. */
	void onSuccess(Bitmap cropped);

	/** Nothing could be cropped. */
	void onError();
}

// Stand-in for simplecropview's save callback (com.isseiaoki.simplecropview.callback.SaveCallback):
// not the library's code; written from what CropImageActivity calls.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
	/** The cropped picture was written to this Uri. */
	void onSuccess(Uri outputUri);

	/** The cropped picture could not be written. */
	void onError();
}

// Stand-in for simplecropview's load callback (com.isseiaoki.simplecropview.callback.LoadCallback):
// not the library's code; written from what CropImageActivity calls.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
	/** The picture was loaded. */
	void onSuccess();

	/** The picture could not be loaded. */
	void onError();
}

// Stand-in for simplecropview's save callback (com.isseiaoki.simplecropview.b.d): not the
// library's code; written from what CropImageActivity calls.
package com.isseiaoki.simplecropview.b;

import android.net.Uri;

public interface d {
	/** The cropped picture was written to this Uri. */
	void a(Uri outputUri);

	/** The cropped picture could not be written. */
	void b();
}

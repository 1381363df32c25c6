// Stand-in for simplecropview's load callback (com.isseiaoki.simplecropview.b.c): not the
// library's code; written from what CropImageActivity calls.
package com.isseiaoki.simplecropview.b;

public interface c {
	/** The picture was loaded. */
	void a();

	/** The picture could not be loaded. */
	void b();
}

/* Stand-in for the Dropbox Android SDK 1.x ProgressListener. */
package com.dropbox.client2;

public interface ProgressListener {
	long progressInterval();

	void onProgress(long bytes, long total);
}

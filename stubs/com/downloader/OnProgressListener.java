// Stand-in for PRDownloader's OnProgressListener, not the real library.
package com.downloader;

public interface OnProgressListener {
	void onProgress(Progress progress);
}

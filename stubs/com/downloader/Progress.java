// Stand-in for PRDownloader's Progress, not the real library.
package com.downloader;

public final class Progress {

	public long currentBytes;
	public long totalBytes;

	public Progress(long currentBytes, long totalBytes) {
		this.currentBytes = currentBytes;
		this.totalBytes = totalBytes;
	}
}

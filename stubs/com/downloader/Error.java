// Stand-in for PRDownloader's Error, not the real library: why a download failed.
package com.downloader;

public final class Error {

	private final Exception cause;

	Error(Exception cause) {
		this.cause = cause;
	}

	@Override
	public String toString() {
		return String.valueOf(cause);
	}
}

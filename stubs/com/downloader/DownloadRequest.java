// Stand-in for PRDownloader's DownloadRequest, not the real library: fetches the url with
// HttpURLConnection into dirPath/fileName, reporting progress; a failed or cancelled download
// leaves no file behind.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadRequest {

	private final String url;
	private final String dirPath;
	private final String fileName;
	private OnProgressListener progressListener;
	private volatile boolean cancelled;
	private final Handler main = new Handler(Looper.getMainLooper());

	DownloadRequest(String url, String dirPath, String fileName) {
		this.url = url;
		this.dirPath = dirPath;
		this.fileName = fileName;
	}

	public DownloadRequest setOnProgressListener(OnProgressListener listener) {
		progressListener = listener;
		return this;
	}

	public int start(OnDownloadListener listener) {
		int id = PRDownloader.newId();
		PRDownloader.running.put(id, this);
		PRDownloader.worker.execute(() -> {
			File target = new File(dirPath, fileName);
			try {
				fetch(target);
				if (!cancelled)
					main.post(listener::onDownloadComplete);
			} catch (Exception e) {
				target.delete();
				if (!cancelled)
					main.post(() -> listener.onError(new Error(e)));
			} finally {
				PRDownloader.running.remove(id);
			}
		});
		return id;
	}

	private void fetch(File target) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		try {
			int code = conn.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " for " + url);
			long total = conn.getContentLengthLong();
			target.getParentFile().mkdirs();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buf = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buf)) != -1;) {
					if (cancelled)
						throw new IOException("cancelled");
					out.write(buf, 0, n);
					done += n;
					if (progressListener != null && total > 0) {
						Progress p = new Progress(done, total);
						main.post(() -> progressListener.onProgress(p));
					}
				}
			}
		} finally {
			conn.disconnect();
		}
	}

	void cancel() {
		cancelled = true;
	}
}

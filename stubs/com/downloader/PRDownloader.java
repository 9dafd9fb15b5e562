// Stand-in for the PRDownloader library (com.downloader), which Maven Central does not serve; not
// the real library. It really downloads over HTTP: each request runs on a worker thread and its
// listeners are called on the main thread.
package com.downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {

	private static final AtomicInteger nextId = new AtomicInteger(1);
	static final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();
	static final ExecutorService worker = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "PRDownloader");
		t.setDaemon(true);
		return t;
	});

	private PRDownloader() {
	}

	public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
		return new DownloadRequestBuilder(url, dirPath, fileName);
	}

	public static void cancel(int downloadId) {
		DownloadRequest request = running.get(downloadId);
		if (request != null)
			request.cancel();
	}

	static int newId() {
		return nextId.getAndIncrement();
	}
}

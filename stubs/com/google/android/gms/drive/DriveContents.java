// Stand-in for the Google Drive Android API's DriveContents, not the real library: new contents
// are written to a scratch file until createFile stores them; opened contents read the stored
// file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {

	final File file;
	private final boolean scratch;

	private DriveContents(File file, boolean scratch) {
		this.file = file;
		this.scratch = scratch;
	}

	static DriveContents forWriting(File dir) throws IOException {
		return new DriveContents(File.createTempFile("contents", ".tmp", dir), true);
	}

	static DriveContents forReading(File stored) throws FileNotFoundException {
		if (!stored.isFile())
			throw new FileNotFoundException(stored.getName());
		return new DriveContents(stored, false);
	}

	public OutputStream getOutputStream() {
		try {
			return new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public InputStream getInputStream() {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	void release() {
		if (scratch)
			file.delete();
	}

	public void discard(GoogleApiClient client) {
		release();
	}
}

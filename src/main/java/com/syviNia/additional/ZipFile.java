package com.syviNia.additional;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes one file, or a whole directory tree, into a single zip archive.
 */
public class ZipFile {

	/**
	 * Returns false on any exception, which also covers a source path that does not exist.
	 */
	public boolean zipFileAtPath(String sourcePath, String toLocation) {
		final int BUFFER = 4098;
		File sourceFile = new File(sourcePath);
		try {
			FileOutputStream dest = new FileOutputStream(toLocation);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			if (sourceFile.isDirectory()) {
				// Passing the parent path length keeps the top folder's own name in each entry
				// path. For example, with /a/logs, entries start with /logs/.
				zipSubFolder(out, sourceFile, sourceFile.getParent().length());
			} else {
				byte data[] = new byte[BUFFER];
				FileInputStream fi = new FileInputStream(sourcePath);
				BufferedInputStream origin = new BufferedInputStream(fi,
						BUFFER);
				ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private void zipSubFolder(ZipOutputStream out, File folder,
			int basePathLength) throws IOException {

		final int BUFFER = 4098;
		// listFiles returns null for an unreadable folder, and the for loop then throws.
		File[] fileList = folder.listFiles();
		BufferedInputStream origin = null;
		for (File file : fileList) {
			// the download folder is left out of the archive
			if (!file.toString().contains("eScan/eScan Download")){
				if (file.isDirectory()) {
					zipSubFolder(out, file, basePathLength);
				} else {
					String unmodifiedFilePath = file.getPath();
					String relativePath = unmodifiedFilePath
							.substring(basePathLength);
					Log.i("ZIP SUBFOLDER", "Relative Path : " + relativePath);
					FileInputStream fi = new FileInputStream(unmodifiedFilePath);
					origin = new BufferedInputStream(fi, BUFFER);

					ZipEntry entry = new ZipEntry(relativePath);
					out.putNextEntry(entry);
					int count;
					byte data[] = new byte[BUFFER];
					// Each file is copied in 4098-byte reads until read returns -1.
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}

					origin.close();
				}
			}
		}
	}

	public String getLastPathComponent(String filePath) {
		// With a trailing slash, split drops the empty last segment, so the last real name is
		// still returned.
		String[] segments = filePath.split("/");
		String lastPathComponent = segments[segments.length - 1];
		return lastPathComponent;
	}

}

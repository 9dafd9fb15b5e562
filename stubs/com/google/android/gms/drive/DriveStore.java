// Part of the stand-in for the Google Drive Android API, not the real library. The "drive" is a
// local folder (files/drive_standin in the app's data): each file is stored under its title, and
// its MIME type and star in a properties file beside it.
package com.google.android.gms.drive;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class DriveStore {

	static final String ROOT_ID = "root";

	private final File folder;

	DriveStore(Context context) {
		folder = new File(context.getApplicationContext().getFilesDir(), "drive_standin");
		new File(folder, "meta").mkdirs();
	}

	File file(String title) throws IOException {
		File f = new File(folder, title);
		if (!f.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile()))
			throw new IOException("Bad title " + title);
		return f;
	}

	private File metaFile(String title) {
		return new File(new File(folder, "meta"), title + ".properties");
	}

	/** Stores the data as the title's file. Drive reads the type of an untyped upload from its extension. */
	void put(String title, File data, String mimeType, boolean starred) throws IOException {
		File target = file(title);
		try (InputStream in = new FileInputStream(data); OutputStream out = new FileOutputStream(target)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
		}
		if ((mimeType == null || "application/octet-stream".equals(mimeType)) && title.toLowerCase().endsWith(".vcf"))
			mimeType = "text/x-vcard";
		Properties p = new Properties();
		p.setProperty("mimeType", mimeType == null ? "application/octet-stream" : mimeType);
		p.setProperty("starred", String.valueOf(starred));
		p.setProperty("modified", String.valueOf(System.currentTimeMillis()));
		try (OutputStream out = new FileOutputStream(metaFile(title))) {
			p.store(out, null);
		}
	}

	Metadata metadata(String title) throws IOException {
		if (ROOT_ID.equals(title))
			return new Metadata(new DriveId(ROOT_ID), "", DriveFolder.MIME_TYPE, 0);
		File f = file(title);
		if (!f.isFile())
			throw new IOException("No file " + title + " on the drive");
		Properties p = new Properties();
		File meta = metaFile(title);
		if (meta.isFile()) {
			try (InputStream in = new FileInputStream(meta)) {
				p.load(in);
			}
		}
		return new Metadata(new DriveId(title), title,
				p.getProperty("mimeType", "application/octet-stream"),
				Long.parseLong(p.getProperty("modified", String.valueOf(f.lastModified()))));
	}

	List<Metadata> list() throws IOException {
		List<Metadata> all = new ArrayList<>();
		File[] files = folder.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile())
					all.add(metadata(f.getName()));
		return all;
	}
}

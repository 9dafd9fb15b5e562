package com.syviNia.contentLibrary;

import static com.syviNia.backup.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.syviNia.backup.TestUtil;
import com.syviNia.common.Database;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.mdm.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class ContentLibraryTest {

	// a loopback address of its own: the library's port 10443 is fixed in the code
	static final String HOST = "127.0.77.7";
	Application app;
	ManagementServer server;
	File folder, library;
	final byte[] guide = "the guide".getBytes();
	final byte[] notes = "some notes".getBytes();

	@Before
	public void setUp() throws Exception {
		TestUtil.deviceReady();
		app = RuntimeEnvironment.getApplication();
		folder = Files.createTempDirectory("mdm").toFile();
		new File(folder, "app/contentlibfiles").mkdirs();
		Files.write(new File(folder, "app/contentlibfiles/notes.txt").toPath(), notes);
		server = new ManagementServer(folder, HOST, 0, -1, 10443);
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_string", HOST)
				.putString("server_name", HOST).commit();
		library = new File(commonGlobalVariables.getDirectoryPath(app), "eScan/eScan Download/ContentLibrary");
		library.mkdirs();
		Database db = new Database(app);
		db.open();
		db.insertContentLibraryEntry("", "guide.pdf", "01/02/2026", String.valueOf(guide.length), "Download");
		db.insertContentLibraryEntry("", "notes.txt", "01/02/2026", String.valueOf(notes.length), "Download");
		db.insertContentLibraryEntry("", "gone.doc", "01/02/2026", "5", "Download");
		db.close();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private List<String> statuses() {
		List<String> all = new ArrayList<>();
		Database db = new Database(app);
		db.open();
		try (Cursor c = db.getContentLibraryCursor()) {
			while (c.moveToNext())
				all.add(c.getString(c.getColumnIndex("content_lib_status")));
		}
		db.close();
		return all;
	}

	private void click(ContentLibraryMain screen, int position) {
		ListView list = screen.findViewById(R.id.list123);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void aFileAtItsSizeOpensAtOnceAndAMissingOneIsDownloadedFirst() throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(library, "guide.pdf"))) {
			out.write(guide);
		}
		ContentLibraryMain screen = Robolectric.buildActivity(ContentLibraryMain.class).setup().get();
		click(screen, 0);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("com.syviNia.mdm.adp.provider", open.getData().getAuthority());
		assertEquals("Open", statuses().get(0));

		click(screen, 1);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertArrayEquals(notes, Files.readAllBytes(new File(library, "notes.txt").toPath()));
		assertEquals("Open", statuses().get(1));
		assertEquals(app.getString(R.string.file_downloaded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAllFetchesWhatTheServerHasAndAFailedDownloadIsReported() throws Exception {
		// gone.doc is missing on the server: a 404, then the downloader's retry over https on the same port
		Files.write(new File(folder, "app/contentlibfiles/guide.pdf").toPath(), guide);
		ContentLibraryMain screen = Robolectric.buildActivity(ContentLibraryMain.class).setup().get();
		shadowOf(screen).clickMenuItem(R.id.deleteallddocuments);
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertArrayEquals(guide, Files.readAllBytes(new File(library, "guide.pdf").toPath()));
		assertArrayEquals(notes, Files.readAllBytes(new File(library, "notes.txt").toPath()));
		assertEquals("[Open, Open, Download]", statuses().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());

		server.stop();
		ShadowToast.reset();
		click(screen, 2);
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(app.getString(R.string.downloading_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(library, "gone.doc").exists());
	}
}

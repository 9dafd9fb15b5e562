package com.syviNia.appstore;

import static com.syviNia.backup.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syviNia.backup.TestUtil;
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

import standin.mdm.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {

	Application app;
	ManagementServer server;
	File downloads;
	final byte[] apk = "not really an apk, but served as one".getBytes();

	@Before
	public void setUp() throws Exception {
		TestUtil.deviceReady();
		app = RuntimeEnvironment.getApplication();
		File folder = Files.createTempDirectory("mdm").toFile();
		new File(folder, "app/Images").mkdirs();
		Files.write(new File(folder, "app/notes.apk").toPath(), apk);
		// the icons load; a failed icon load would switch the list to https
		for (String icon : new String[] { "notes.png", "maps.png", "gone.png" })
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(folder, "app/Images/" + icon));
		server = new ManagementServer(folder, "127.0.0.1", 0, -1, -1);
		server.start();
		String dir = commonGlobalVariables.getDirectoryPath(app);
		downloads = new File(dir, "eScan/eScan Download");
		File policy = new File(dir, "eScan/eScanPolicyTask");
		policy.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(policy, "generalSettings.json"))) {
			out.write(("{\"appStore\":["
					+ "{\"name\":\"Notes\",\"pkg\":\"com.example.notes\",\"url\":\"notes.apk\",\"isPlayStore\":false,\"icon\":\"notes.png\",\"version\":\"1.2\",\"size\":\"3\"},"
					+ "{\"name\":\"Maps\",\"pkg\":\"com.example.maps\",\"url\":\"https://play.google.com/store/apps/details?id=com.example.maps\",\"isPlayStore\":true,\"icon\":\"http://127.0.0.1:" + server.getAdminPort() + "/app/Images/maps.png\"},"
					+ "{\"name\":\"Gone\",\"pkg\":\"com.example.gone\",\"url\":\"gone.apk\",\"isPlayStore\":false,\"icon\":\"gone.png\",\"version\":\"1.0\",\"size\":\"1\"}"
					+ "]}").getBytes());
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_string", "127.0.0.1").putString("server_name", "127.0.0.1")
				.putString("serverPortNumberForAPPContent", ":" + server.getAdminPort()).commit();
	}

	@After
	public void tearDown() {
		// Glide is a process-wide singleton holding this test's context and folders
		com.bumptech.glide.Glide.tearDown();
		server.stop();
	}

	private View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void listsPolicyAppsDownloadsAndInstallsAServerAppAndOpensAPlayStoreApp() throws Exception {
		AppStore store = Robolectric.buildActivity(AppStore.class).setup().get();
		ListView list = store.findViewById(R.id.list123);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Notes", ((TextView) row(list, 0).findViewById(R.id.fileNamelibrary)).getText().toString());

		row(list, 0).findViewById(R.id.fileStatusGroup).performClick();
		File downloaded = new File(downloads, "notes.apk");
		waitFor(() -> downloaded.length() == apk.length);
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));

		row(list, 0).findViewById(R.id.fileStatusGroup).performClick();
		Intent install = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals("com.syviNia.mdm.adp.provider", install.getData().getAuthority());

		row(list, 1).findViewById(R.id.fileStatusGroup).performClick();
		Intent play = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.maps"), play.getData());
	}

	@Test
	public void anOlderInstalledVersionIsOfferedAsUpdateAndAFailedDownloadLeavesNoFile() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.notes";
		installed.versionName = "1.1";
		shadowOf(app.getPackageManager()).installPackage(installed);
		AppStore store = Robolectric.buildActivity(AppStore.class).setup().get();
		ListView list = store.findViewById(R.id.list123);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("UPDATE", ((TextView) row(list, 0).findViewById(R.id.filestauslibrary)).getText().toString().trim());

		ShadowToast.reset();
		row(list, 2).findViewById(R.id.fileStatusGroup).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(app.getString(R.string.network_error_please_check_your_network_and_try_again_),
				ShadowToast.getTextOfLatestToast());
		assertFalse(new File(downloads, "gone.apk").exists());
		assertTrue(shadowOf(store).getNextStartedActivity() == null);
	}
}

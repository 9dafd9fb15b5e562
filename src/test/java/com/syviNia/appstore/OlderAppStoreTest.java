package com.syviNia.appstore;

import static com.syviNia.backup.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.syviNia.backup.TestUtil;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.mdm.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class OlderAppStoreTest {

	// a loopback address of its own: the app store's port 10443 is fixed in the code
	static final String HOST = "127.0.88.8";

	@Test
	public void listIsFetchedAndAnApkDownloadedAndInstalled() throws Exception {
		TestUtil.deviceReady();
		// the screen's static fields, left by an earlier download in this sandbox
		CustomizedListViewAppStore.pathForDelete = null;
		CustomizedListViewAppStore.flagForDownload = false;
		java.lang.reflect.Field size = CustomizedListViewAppStore.class.getDeclaredField("apk_size");
		size.setAccessible(true);
		size.setInt(null, 0);
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_string", HOST)
				.putString("server_name", HOST).commit();
		// the app's folder, which start-up creates
		new File(commonGlobalVariables.getDirectoryPath(app), "eScan").mkdirs();
		byte[] apk = new byte[3072];
		File downloaded = new File(commonGlobalVariables.getDirectoryPath(app), "eScan/eScan Download/notes.apk");
		File folder = Files.createTempDirectory("mdm").toFile();
		new File(folder, "app/Images").mkdirs();
		// the second app's icon is missing on the server
		Files.write(new File(folder, "app/appstore.dat").toPath(), ("Notes|a|b|1.2|3|1|notes.apk|Images/notes.png|1\n"
				+ "Tasks|a|b|1.0|3|1|tasks.apk|Images/tasks.png|1\n").getBytes());
		Files.write(new File(folder, "app/Images/notes.png").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(folder, "app/notes.apk").toPath(), apk);
		Activity list;
		ManagementServer server = new ManagementServer(folder, HOST, 0, -1, 10443);
		server.start();
		try {
			android.preference.PreferenceActivity setting = Robolectric.buildActivity(AppStoreSetting.class).setup().get();
			File store = new File(commonGlobalVariables.getDirectoryPath(app), "eScan/eScan AppStore");
			assertTrue(store.isDirectory());
			setting.findPreference("app_store").getOnPreferenceClickListener().onPreferenceClick(setting.findPreference("app_store"));
			Activity fetch = Robolectric.buildActivity(DownloadAppStoreList.class, shadowOf(setting).getNextStartedActivity()).setup().get();
			waitFor(fetch::isFinishing);
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(store, "notes.png").toPath()));

			list = Robolectric.buildActivity(CustomizedListViewAppStore.class, shadowOf(fetch).getNextStartedActivity()).setup().get();
			ListView rows = list.findViewById(R.id.list123);
			assertEquals(2, rows.getAdapter().getCount());
			rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
			// the job ends with the whole file downloaded and offered for install (the newest start with data)
			waitFor(() -> downloaded.length() == apk.length && shadowOf(list).peekNextStartedActivityForResult().intent.getData() != null);
		} finally {
			server.stop();
		}
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
		Intent install = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.syviNia.mdm.adp.provider", install.getData().getAuthority());
	}
}

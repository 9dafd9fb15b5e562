package com.syviNia.backup;

import static com.syviNia.backup.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;
import com.syviNia.newBackup.ContactBackupPopUpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.mdm.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

	Application app;
	SharedPreferences pref;
	File dir;

	@Before
	public void setUp() throws Exception {
		TestUtil.deviceReady();
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		dir = new File(commonGlobalVariables.getDirectoryPath(app));
	}

	private String log() {
		Database db = new Database(app);
		db.open();
		StringBuilder all = new StringBuilder();
		try (Cursor c = db.getAllLogMessage()) {
			while (c.moveToNext())
				all.append(c.getString(c.getColumnIndex("log_data"))).append('\n');
		}
		db.close();
		return all.toString();
	}

	@Test
	public void scheduledJobBacksUpSmsAndContacts() throws Exception {
		FakeSmsProvider sms = Robolectric.buildContentProvider(FakeSmsProvider.class).create("sms").get();
		Robolectric.buildContentProvider(FakeContactsProvider.class)
				.create(android.provider.ContactsContract.AUTHORITY).get().add("ann", "Ann");
		ContentValues v = new ContentValues();
		v.put("thread_id", 1);
		v.put("address", "111");
		v.put("date", 1000);
		v.put("read", 1);
		v.put("type", 1);
		v.put("body", "hello");
		sms.db.insert("sms", null, v);
		new ScheduledBackupReciver().onReceive(app, new Intent(app, ScheduledBackupReciver.class)
				.putExtra("job_name", "nightly").putExtra("Sms", "1").putExtra("Contact", "1"));
		Intent contactJob = shadowOf(app).getNextStartedActivity();
		Intent smsJob = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactBackupPopUpActivity.class.getName(), contactJob.getComponent().getClassName());
		assertTrue(contactJob.getBooleanExtra("is_called_from_gcm_for_backup_restore", false));

		Activity backup = Robolectric.buildActivity(SMSbackupDBActivity.class, smsJob).setup().get();
		waitFor(backup::isFinishing);
		assertTrue(new File(dir, "eScan_SMS_backup.db").isFile());
		sms.db.close();
		Activity contacts = Robolectric.buildActivity(ContactBackupPopUpActivity.class, contactJob).setup().get();
		waitFor(contacts::isFinishing);
		assertTrue(new String(Files.readAllBytes(new File(dir, "eScan_contacts_backup.vcf").toPath())).contains("FN:Ann"));
	}

	/** The management server stand-in holding contacts.vcf in device 5550100's backup, set as the app's server. */
	private ManagementServer contactBackupServer() throws Exception {
		File folder = Files.createTempDirectory("mdm").toFile();
		new File(folder, "mdm_backup/5550100/contact").mkdirs();
		Files.write(new File(folder, "mdm_backup/5550100/contact/contacts.vcf").toPath(), "BEGIN:VCARD\r\nFN:Ann\r\nEND:VCARD\r\n".getBytes());
		ManagementServer server = new ManagementServer(folder, "127.0.0.1", 0, -1, -1);
		server.start();
		pref.edit().putString("server_string", "127.0.0.1").putString("server_name", "127.0.0.1")
				.putInt("server_port", server.getAdminPort()).putString("user_mobile_number", "5550100").commit();
		return server;
	}

	@Test
	public void serverContactRestoreFetchesTheFileAndOpensItForImport() throws Exception {
		ManagementServer server = contactBackupServer();
		try {
			Activity confirm = Robolectric.buildActivity(PopupBeforeGcmDownload.class,
					new Intent(app, PopupBeforeGcmDownload.class).putExtra("File_Name", "contacts.vcf")).setup().get();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(confirm.isFinishing());
			Intent start = shadowOf(app).getNextStartedService();
			Robolectric.buildService(RestoreContactServiceForGCM.class, start).create().startCommand(0, 1);
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		} finally {
			server.stop();
		}
		Intent importer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, importer.getAction());
		assertEquals("content", importer.getData().getScheme()); // through the app's FileProvider, readable by the importer
		assertTrue((importer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(new String(app.getContentResolver().openInputStream(importer.getData()).readAllBytes()).contains("FN:Ann"));
		assertTrue(log().contains("Restore contacts.vcf Success"));
	}

	@Test
	public void serverContactRestoreWaitsForWifiAndRunsAgainOnTheNextRequest() throws Exception {
		ManagementServer server = contactBackupServer();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		Intent wifiUp = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
		try {
			Intent push = new Intent(app, RestoreContactServiceForGCM.class).putExtra("File_Name", "contacts.vcf")
					.putExtra("is_call_for_contact_restore", true);
			shadowOf(cm).setActiveNetworkInfo(null);
			ServiceController<RestoreContactServiceForGCM> service = Robolectric.buildService(RestoreContactServiceForGCM.class, push)
					.create().startCommand(0, 1);
			waitFor(() -> !shadowOf(app).getReceiversForIntent(wifiUp).isEmpty());
			shadowOf(cm).setActiveNetworkInfo(online);
			app.sendBroadcast(wifiUp);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent retry = shadowOf(app).getNextStartedService();
			assertEquals("contacts.vcf", retry.getStringExtra("File_Name"));
			service.withIntent(retry).startCommand(0, 2);
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			assertTrue(new String(app.getContentResolver().openInputStream(shadowOf(app).getNextStartedActivity().getData()).readAllBytes()).contains("FN:Ann"));

			service.withIntent(push).startCommand(0, 3); // the next restore, Wi-Fi up all along
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			shadowOf(app).getNextStartedActivity();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertNull(shadowOf(app).getNextStartedActivity()); // opened once, not once for each restore so far
		} finally {
			shadowOf(cm).setActiveNetworkInfo(online);
			server.stop();
		}
		assertEquals(2, log().split("Restore contacts.vcf Success", -1).length - 1);
	}

	@Test
	public void serverContactRestoreShowsItsFailuresAndLogsNoSuccess() throws Exception {
		Intent push = new Intent(app, RestoreContactServiceForGCM.class).putExtra("File_Name", "contacts.vcf")
				.putExtra("is_call_for_contact_restore", true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Robolectric.buildService(RestoreContactServiceForGCM.class, push).create().startCommand(0, 1);
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.no_sdcard_found)));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ManagementServer server = contactBackupServer();
		try {
			shadowOf(app).checkActivities(true); // no contacts app to import into
			Robolectric.buildService(RestoreContactServiceForGCM.class, push).create().startCommand(0, 1);
			waitFor(() -> ShadowToast.showedToast(app.getString(R.string.backup_activity_not_found)));
		} finally {
			server.stop();
		}
		assertFalse(log().contains("Success"));
	}

	@Test
	public void lastLocalContactBackupIsOpenedForImportOrReportedMissing() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		pref.edit().putString("last_contact_backup", "eScan_contacts_backup.vcf").commit();
		new RestoreContactFromclientThread(screen).execute("");
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(app.getString(R.string.backup_file_not_found), ShadowToast.getTextOfLatestToast());

		try (FileOutputStream out = new FileOutputStream(new File(dir, "eScan_contacts_backup.vcf"))) {
			out.write("BEGIN:VCARD\r\nEND:VCARD\r\n".getBytes());
		}
		new RestoreContactFromclientThread(screen).execute("");
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent importer = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.android.contacts", importer.getComponent().getPackageName());
		assertTrue(importer.getData().getPath().endsWith("eScan_contacts_backup.vcf"));
		assertEquals("content", importer.getData().getScheme()); // a file URI would throw on start
		assertTrue((importer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void logIsZippedAndUploaded() throws Exception {
		File logs = new File(dir, "eScan/eScan_log");
		logs.mkdirs();
		Files.write(new File(logs, "general.txt").toPath(), "a log line".getBytes());
		File folder = Files.createTempDirectory("mdm").toFile();
		ManagementServer server = new ManagementServer(folder, "127.0.0.1", 0, -1, -1);
		server.start();
		try {
			pref.edit().putString("server_string", "127.0.0.1").putString("server_name", "127.0.0.1")
					.putInt("server_port", server.getAdminPort()).putString("user_mobile_number", "5550100").commit();
			LogBackup upload = new LogBackup(app);
			upload.execute("");
			assertEquals(Integer.valueOf(200), upload.get());
		} finally {
			server.stop();
		}
		File uploaded = new File(folder, "mdm_backup/5550100/Backup Log/eScan_log.zip");
		assertTrue(new String(Files.readAllBytes(uploaded.toPath()), "ISO-8859-1").contains("general.txt"));
		assertFalse(new File(dir, "eScan/eScan_log.zip").exists());
	}

	@Test
	public void backupRestoreLogShowsTheNewestEntryFirst() {
		Database db = new Database(app);
		db.open();
		db.insertlogmessage("2026_01_01_10_00_00", "first entry");
		db.insertlogmessage("2026_01_02_10_00_00", "second entry");
		db.close();
		Activity screen = Robolectric.buildActivity(BackupRestoreLogActivity.class).setup().get();
		String text = ((TextView) screen.findViewById(R.id.logString)).getText().toString();
		assertTrue(text.indexOf("second entry") < text.indexOf("first entry"));
		assertTrue(text.startsWith("second entry"));
	}
}

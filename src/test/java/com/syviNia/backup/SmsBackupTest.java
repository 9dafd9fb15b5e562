package com.syviNia.backup;

import static com.syviNia.backup.TestUtil.pick;
import static com.syviNia.backup.TestUtil.signIn;
import static com.syviNia.backup.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.syviNia.common.Database;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;
import com.syviNia.newBackup.BackupOnGoogleDrive;
import com.syviNia.newBackup.RestoreOnGoogleDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.mdm.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class SmsBackupTest {

	Application app;
	FakeSmsProvider sms;
	SharedPreferences pref;
	File dir;

	@Before
	public void setUp() throws Exception {
		TestUtil.deviceReady();
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		dir = new File(commonGlobalVariables.getDirectoryPath(app));
		sms = Robolectric.buildContentProvider(FakeSmsProvider.class).create("sms").get();
	}

	@After
	public void tearDown() {
		SMSbackupDBActivity.is_called_for_sms_restore = false;
		sms.db.close();
	}

	private void addSms(String address, long date, int type, String body) {
		ContentValues v = new ContentValues();
		v.put("thread_id", 1);
		v.put("address", address);
		v.put("date", date);
		v.put("read", 1);
		v.put("type", type);
		v.put("body", body);
		sms.db.insert("sms", null, v);
	}

	private String bodies() {
		StringBuilder all = new StringBuilder();
		try (Cursor c = sms.db.query("sms", new String[] { "body", "type" }, null, null, null, null, "date")) {
			while (c.moveToNext())
				all.append(c.getString(0)).append('/').append(c.getInt(1)).append(' ');
		}
		return all.toString().trim();
	}

	private SMSbackupDBActivity run(Intent intent, int where) throws Exception {
		SMSbackupDBActivity screen = Robolectric.buildActivity(SMSbackupDBActivity.class, intent).setup().get();
		if (where != 0) {
			screen.findViewById(where).performClick();
			screen.findViewById(R.id.btnOkCommon).performClick();
		}
		waitFor(() -> screen.isFinishing() || shadowOf(screen).peekNextStartedActivityForResult() != null);
		return screen;
	}

	private Intent screen(String type) {
		return new Intent(app, SMSbackupDBActivity.class).putExtra("type", type);
	}

	private int backupRows(File db) {
		SQLiteDatabase backup = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = backup.query("sms_backup", null, null, null, null, null, null)) {
			return c.getCount();
		} finally {
			backup.close();
		}
	}

	@Test
	public void backupCopiesTheMessagesAndRestorePutsThemBack() throws Exception {
		addSms("111", 1000, 1, "hello");
		addSms("222", 2000, 2, "sent one");
		addSms("333", 3000, 3, "a draft");
		run(screen("1"), R.id.rdsdcard);
		File backup = new File(dir, "eScan_SMS_backup.db");
		assertEquals(2, backupRows(backup));
		assertEquals(backup.getPath(), pref.getString("last_sms_backup", null));

		sms.db.delete("sms", null, null);
		addSms("111", 1000, 1, "hello");
		run(screen("2"), R.id.rdsdcard);
		assertEquals("hello/1 sent one/2", bodies());
		Database db = new Database(app);
		db.open();
		try (Cursor log = db.getAllLogMessage()) {
			assertEquals(2, log.getCount());
		}
		db.close();
	}

	@Test
	public void cloudBackupGoesToDriveAndCloudRestoreBringsItBack() throws Exception {
		addSms("111", 1000, 1, "hello");
		Activity screen = run(screen("1"), R.id.rdClaud);
		BackupOnGoogleDrive upload = Robolectric.buildActivity(BackupOnGoogleDrive.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		signIn(upload);
		assertTrue(new File(app.getFilesDir(), "drive_standin/eScan_SMS_backup.db").isFile());

		sms.db.delete("sms", null, null);
		new File(dir, "eScan_SMS_backup.db").delete();
		screen = run(screen("2"), R.id.rdClaud);
		RestoreOnGoogleDrive restore = Robolectric.buildActivity(RestoreOnGoogleDrive.class,
				shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		pick(restore);
		assertTrue(new File(dir, RestoreOnGoogleDrive.SMSFileNameCloud).isFile());
		shadowOf(screen).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		Activity restoring = screen;
		waitFor(restoring::isFinishing);
		assertEquals("hello/1", bodies());
	}

	@Test
	public void serverRestoreFetchesTheNamedFileFirst() throws Exception {
		addSms("111", 1000, 1, "hello");
		run(screen("1"), R.id.rdsdcard);
		byte[] backup = Files.readAllBytes(new File(dir, "eScan_SMS_backup.db").toPath());
		sms.db.delete("sms", null, null);
		File folder = Files.createTempDirectory("mdm").toFile();
		new File(folder, "mdm_backup/5550100/sms").mkdirs();
		Files.write(new File(folder, "mdm_backup/5550100/sms/server_sms.db").toPath(), backup);
		ManagementServer server = new ManagementServer(folder, "127.0.0.1", 0, -1, -1);
		server.start();
		try {
			pref.edit().putString("server_string", "127.0.0.1").putString("server_name", "127.0.0.1")
					.putInt("server_port", server.getAdminPort()).putString("user_mobile_number", "5550100").commit();
			run(screen("2").putExtra("is_call_for_sms_restore", true).putExtra("gcmfile", "server_sms.db"), 0);
		} finally {
			server.stop();
		}
		assertEquals("hello/1", bodies());
	}

	@Test
	public void nothingToBackUpAndNoBackupToRestoreAreReported() throws Exception {
		run(screen("1"), R.id.rdsdcard);
		assertEquals(app.getString(R.string.no_sms_for_backup), ShadowToast.getTextOfLatestToast());
		assertFalse(pref.contains("last_sms_backup"));

		run(screen("2"), R.id.rdsdcard);
		assertEquals(app.getString(R.string.no_file_to_restore_please_take_backup_first_), ShadowToast.getTextOfLatestToast());

		ManagementServer server = new ManagementServer(Files.createTempDirectory("mdm").toFile(), "127.0.0.1", 0, -1, -1);
		server.start();
		try {
			pref.edit().putString("server_string", "127.0.0.1").putString("server_name", "127.0.0.1")
					.putInt("server_port", server.getAdminPort()).commit();
			run(screen("2").putExtra("is_call_for_sms_restore", true).putExtra("gcmfile", "missing.db"), 0);
		} finally {
			server.stop();
		}
		assertEquals(app.getString(R.string.backup_file_not_found), ShadowToast.getTextOfLatestToast());
	}
}

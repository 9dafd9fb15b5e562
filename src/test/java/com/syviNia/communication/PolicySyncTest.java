package com.syviNia.communication;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.syviNia.additional.AdditionalActivity;
import com.syviNia.additional.SyncProgrees;
import com.syviNia.additional.SyncThread;
import com.syviNia.backup.ScheduledBackupReciver;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.AppUpdateReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static com.syviNia.communication.StandInFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Policy sync: SyncProgrees (manual) and PolicyFormatDownloader (alarm) pull each policy file and apply it. */
@RunWith(RobolectricTestRunner.class)
public class PolicySyncTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Context context;
	SharedPreferences prefs;
	StandInFixture mdm;
	File taskDir;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mdm = new StandInFixture(tmp.newFolder("mdm")).start();
		mdm.pointAppAt(context, mdm.server.getAdminPort());
		WriteLogToFile.check_sd_card_mounted = true; // as read when the app loads on a device with its storage mounted
		StandInFixture.licensedState(context);
		taskDir = new File(commonGlobalVariables.getDirectoryPath(context) + "/eScan/eScanPolicyTask");
		taskDir.getParentFile().mkdirs();

		mdm.write("MDM_Policy/SysAppPer_Blocked.txt", "com.android.camera", "com.android.chrome");
		mdm.writePolicy("info.txt", "policy.txt 60 policy-excluded-websites.txt 17");
		mdm.writePolicy("policy.txt", "SET_ALARM_ON_WIFI-1", "GARBAGE", "SET_SEND_CALL_EVENTS-1", "ADMIN_EMAILID-admin@corp.example");
		mdm.writePolicy("policy-excluded-websites.txt", "intranet.example");
		mdm.writePolicy("policy-NWBlockPkgList.ini", "[firewall]", "block=com.game.app", "allowOtherVpn=1");
		mdm.writePolicy("policy-blacklist-websites.txt", "casino.example");
		mdm.writePolicy("policy-parental-applist.txt", "com.social.app:1");
		mdm.writePolicy("policy-callnsmsallowblacklist.txt", "5557001:21{5557002:11{EXC:5559999");
		mdm.writePolicy("policy-contentlibrary.txt", "guide.pdf|1234");
		mdm.writePolicy("policy-backup-schedule.txt", "nightly|1|1|x|2|23:30|1");
		mdm.writePolicy("policy-WiFiAlarm_Lock.txt", "Office|aa:bb:cc:dd:ee:ff");
		mdm.writePolicy("policy-WiFiRestriction.txt", "Office|aa:bb:cc:dd:ee:ff");
		mdm.writePolicy("generalSettings.json", "{\"showAppStore\":1}");
	}

	@After
	public void tearDown() {
		WriteLogToFile.check_sd_card_mounted = false;
		mdm.stop();
	}

	boolean received(String part) {
		for (String event : mdm.server.getEvents()) if (event.contains(part)) return true;
		return false;
	}

	/** The chain ends with generalSettings.json; alarm-type syncs then poll /antitheft and report the sync. */
	void waitForSyncEnd(String lastSyncEvent) throws Exception {
		waitFor(() -> new File(taskDir, SyncThread.POLICY_GENERAL_FILE).exists(), 90);
		waitFor(() -> received(lastSyncEvent), 30);
	}

	boolean inDb(Function<Database, Boolean> check) {
		Database db = new Database(context);
		db.open();
		try {
			return check.apply(db);
		} finally {
			db.close();
		}
	}

	List<String> rows(Function<Database, Cursor> query, int column) {
		Database db = new Database(context);
		db.open();
		List<String> rows = new ArrayList<>();
		Cursor c = query.apply(db);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) rows.add(c.getString(column));
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void manualSyncAppliesEachPolicyFile() throws Exception {
		Robolectric.buildActivity(SyncProgrees.class).setup();
		waitForSyncEnd("Last Sync With Server (Manual)");

		assertEquals("com.android.camera{com.android.chrome", prefs.getString(SyncThread.SYSTEM_APP_BLOCK_LIST, ""));
		assertTrue(prefs.getBoolean("SET_ALARM_ON_WIFI", false));
		assertTrue(prefs.getBoolean("is_call_and_sms_event_sending_allowed", false));
		assertEquals("admin@corp.example", prefs.getString("locate_email_id", ""));
		assertTrue(inDb(db -> db.checkWebsite("intranet.example")));
		assertEquals("com.game.app", prefs.getString(SyncThread.FIREWALL_APPLIST, ""));
		assertTrue(inDb(db -> db.checkBlockWebsite("casino.example")));
		assertTrue(context.getSharedPreferences(SyncThread.APPLICATION_PREFERENCE, Context.MODE_PRIVATE).getBoolean("com.social.app", false));
		// the server's first digit: 1 = white list, 2 = black list
		assertEquals(List.of("5557001"), rows(Database::getBlacklistCursor, 1));
		assertEquals(List.of("5557002"), rows(Database::getWhitelistCursor, 1));
		assertEquals(List.of("5559999"), rows(Database::getAllcallnumber, 1));
		assertTrue(inDb(db -> db.isEntryinContentLibTable("guide.pdf")));
		assertEquals("Office|aa:bb:cc:dd:ee:ff", prefs.getString(SyncThread.WIFI_LOCK_SCREAM_SSID, ""));
		assertEquals("Office|aa:bb:cc:dd:ee:ff", prefs.getString(SyncThread.WIFI_RESTRICTION_SSID, ""));
		boolean backupAlarm = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			backupAlarm |= ScheduledBackupReciver.class.getName().equals(intent.getComponent().getClassName())
					&& "nightly".equals(intent.getStringExtra("job_name"));
		}
		assertTrue(backupAlarm);
	}

	@Test
	public void alarmSyncCarriesOnPastAMissingFile() throws Exception {
		new File(mdm.policyDir, "policy-blacklist-websites.txt").delete();
		Robolectric.buildService(PolicyFormatDownloader.class,
				new Intent(context, PolicyFormatDownloader.class).putExtra("is_call_from_alarm", true)).create().startCommand(0, 1);
		waitForSyncEnd("Last Sync With Server (Auto)");

		assertFalse(inDb(db -> db.checkBlockWebsite("casino.example")));
		assertTrue(context.getSharedPreferences(SyncThread.APPLICATION_PREFERENCE, Context.MODE_PRIVATE).getBoolean("com.social.app", false));
		assertTrue(prefs.getString(AdditionalActivity.LAST_SYNC_DATE, "").length() > 0);
	}

	@Test
	public void serverDownReappliesTheLocalPolicyAndCachesTheFailureEvent() throws Exception {
		mdm.stop();
		taskDir.mkdirs();
		Files.write(new File(taskDir, "policy.txt").toPath(), "SET_LOCK_ON_WIFI-1\n".getBytes(StandardCharsets.UTF_8));

		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName(StandInFixture.HOST))) {   // connects, never answers
			mdm.pointAppAt(context, silent.getLocalPort());
			long started = System.nanoTime();
			Robolectric.buildService(PolicyFormatDownloader.class,
					new Intent(context, PolicyFormatDownloader.class).putExtra("is_call_from_alarm", true)).create().startCommand(0, 1);
			assertTrue(System.nanoTime() - started < 5_000_000_000L);   // the alarm's connection check waits off the main thread
		}
		waitFor(() -> prefs.getBoolean("SET_LOCK_ON_WIFI", false), 30);
		waitFor(() -> String.join("\n", rows(Database::queueAll, 1)).contains("[C]Auto Sync Failed"), 30);

		// after an app update the same local policy is applied again
		prefs.edit().remove("SET_LOCK_ON_WIFI").commit();
		new AppUpdateReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertTrue(prefs.getBoolean("SET_LOCK_ON_WIFI", false));
	}
}

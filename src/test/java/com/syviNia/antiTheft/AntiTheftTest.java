package com.syviNia.antiTheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.syviNia.antiTheftCloud.AntiTheftFunctioning;
import com.syviNia.antivirus.Antivirus_Folder_Explorer;
import com.syviNia.common.Database;
import com.syviNia.common.DeviceAdminActivity;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.MailSendingService;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;
import com.syviNia.parental.ParentalService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

import standin.mdm.ManagementServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences pref;

	@Before
	public void setUp() {
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// the secret code the first run stores, and events cached for upload
		pref.edit().putBoolean("IS_PASSWORD_SET", true).putString("cn_dsa", EscanEncoder.androidEncode("4321"))
				.putBoolean("is_cloud", true).commit();
	}

	@Test
	public void turningBlockOnAsksForDeviceAdminThenStartsParentalService() {
		Block block = Robolectric.buildActivity(Block.class).setup().get();
		block.chkEnable.getOnPreferenceChangeListener().onPreferenceChange(block.chkEnable, true);
		Intent asked = shadowOf(block).getNextStartedActivity();
		assertEquals(DeviceAdminActivity.class.getName(), asked.getComponent().getClassName());
		// the admin prompt skipped: the block stays off
		shadowOf(block).receiveResult(asked, 2000, null);
		assertFalse(pref.getBoolean(Block.KEY_ENABLE_BLOCK, false));

		block.chkEnable.getOnPreferenceChangeListener().onPreferenceChange(block.chkEnable, true);
		asked = shadowOf(block).getNextStartedActivity();
		shadowOf(block).receiveResult(asked, Activity.RESULT_OK, null);
		assertTrue(pref.getBoolean(Block.KEY_ENABLE_BLOCK, false));
		assertEquals(ParentalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void lockScreenUnblocksWithTheRightCodeOnly() {
		pref.edit().putBoolean("is_blocked", true).commit();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("404450000000001");
		ComponentName home = new ComponentName(app, EnterAntiLost.class);
		app.getPackageManager().setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		EnterAntiLost lock = Robolectric.buildActivity(EnterAntiLost.class).setup().get();
		EditText code = lock.findViewById(R.id.etPassword);

		code.setText("1111");
		lock.findViewById(R.id.btnEnter).performClick();
		assertEquals(View.VISIBLE, lock.findViewById(R.id.tvSecretCodeError).getVisibility());
		assertTrue(pref.getBoolean("is_blocked", false));
		assertFalse(lock.isFinishing());

		code.setText("4321");
		lock.findViewById(R.id.btnEnter).performClick();
		assertFalse(pref.getBoolean("is_blocked", true));
		assertEquals("404450000000001", pref.getString("sim_number", null));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(home));
		assertTrue(lock.isFinishing());
	}

	@Test
	public void removingDeviceAdminShowsTheOverlayUntilThePasswordIsGiven() {
		new DeviceAdminEscanReceiver().onDisabled(app, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DeviceBlockOverlayService.class.getName(), started.getComponent().getClassName());
		assertTrue(pref.getBoolean("FORCE_DEVICE_BLOCK", false));

		DeviceBlockOverlayService overlay = Robolectric.buildService(DeviceBlockOverlayService.class, started).create()
				.startCommand(0, 1).get();
		assertTrue(pref.getBoolean("CUSTOM_SCREENLOCK", false));
		assertTrue(overlayViews(overlay).contains(overlay.removeView));
		overlay.u_pwd.setText("4321");
		overlay.unBlock.performClick();

		assertFalse(overlayViews(overlay).contains(overlay.removeView));
		assertFalse(pref.getBoolean("FORCE_DEVICE_BLOCK", true));
		assertFalse(pref.getBoolean("CUSTOM_SCREENLOCK", true));
		assertTrue(eventNames().contains("Anti-Theft Unlock"));
	}

	@Test
	public void wipeSettingsListAddAndDeleteFolders() throws Exception {
		Database db = db();
		db.insertIntoFolderTable("/sdcard/DCIM");
		db.insertIntoFolderTable("/sdcard/Documents");
		Data_wipe_preference settings = Robolectric.buildActivity(Data_wipe_preference.class).setup().get();
		settings.findPreference("inner_pref").getOnPreferenceClickListener().onPreferenceClick(null);
		Intent opened = shadowOf(settings).getNextStartedActivity();
		WipeFolders folders = Robolectric.buildActivity(WipeFolders.class, opened).setup().get();
		assertEquals(2, folders.getListView().getAdapter().getCount());

		folders.findViewById(R.id.btnAdd).performClick();
		Intent explorer = shadowOf(folders).getNextStartedActivity();
		assertEquals(Antivirus_Folder_Explorer.class.getName(), explorer.getComponent().getClassName());
		assertTrue(explorer.hasExtra("wipe_data_call"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photos = new File(Environment.getExternalStorageDirectory(), "Photos");
		photos.mkdirs();
		Files.write(new File(photos, "a.jpg").toPath(), new byte[] {1});
		Antivirus_Folder_Explorer chooser = Robolectric.buildActivity(Antivirus_Folder_Explorer.class, explorer).setup().get();
		for (int i = 0; i < chooser.getListAdapter().getCount(); i++) {
			View row = chooser.getListAdapter().getView(i, null, chooser.getListView());
			if (((TextView) row.findViewById(R.id.txtFolderFileNameExplorer)).getText().toString().equals("Photos/")) {
				row.findViewById(R.id.imgBtnRightListExplorer).performClick(); // the row's add button
			}
		}
		assertTrue(chooser.isFinishing());
		folders.onResume();
		assertEquals(3, folders.getListView().getAdapter().getCount());
		pref.edit().putBoolean(Data_wipe_preference.KEY_ENABLE_DATA_WIPE, true).commit();
		new AntiTheftFunctioning(app).onWipeDataMessage();
		assertFalse(photos.exists());

		long first = folders.getListView().getAdapter().getItemId(0);
		folders.onContextItemSelected(new RoboMenuItem(R.id.delete_context_menu) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, first);
			}
		});
		assertEquals(2, folders.getListView().getAdapter().getCount());
		folders.onContextItemSelected(new RoboMenuItem(R.id.delete_all_context_menu));
		assertEquals(0, folders.getListView().getAdapter().getCount());
	}

	@Test
	public void wipeOnWithNothingChosenKeepsTheSettingsOpen() {
		pref.edit().putBoolean(Data_wipe_preference.KEY_ENABLE_DATA_WIPE, true).commit();
		Data_wipe_preference settings = Robolectric.buildActivity(Data_wipe_preference.class).setup().get();
		settings.onBackPressed();
		assertFalse(settings.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		db().insertIntoFolderTable("/sdcard/DCIM");
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void locateSettingsTakeTheAddress() {
		Locate locate = Robolectric.buildActivity(Locate.class).setup().get();
		locate.chkEnableGPS.getOnPreferenceChangeListener().onPreferenceChange(locate.chkEnableGPS, true);
		assertTrue(locate.emailPreference.isEnabled());
		locate.emailPreference.getOnPreferenceClickListener().onPreferenceClick(locate.emailPreference);
		Intent popupIntent = shadowOf(locate).getNextStartedActivity();

		EmailPopUp popup = Robolectric.buildActivity(EmailPopUp.class, popupIntent).setup().get();
		popup.etEmail.setText("owner@example.org");
		popup.findViewById(R.id.btnOkCommon).performClick();
		assertTrue(popup.isFinishing());
		assertEquals("owner@example.org", pref.getString(EmailPopUp.EMAIL_ADDRESS_LOCATE, null));
	}

	@Test
	public void anInvalidAddressIsRefused() {
		EmailPopUp popup = Robolectric.buildActivity(EmailPopUp.class).setup().get();
		popup.etEmail.setText("owner@example");
		popup.findViewById(R.id.btnOkCommon).performClick();
		assertFalse(popup.isFinishing());
		assertFalse(pref.contains(EmailPopUp.EMAIL_ADDRESS_LOCATE));
		assertEquals(app.getString(R.string.email_address_incorrect), popup.etEmail.getText().toString());
	}

	@Test
	public void simWatchSettingsSetWhatTheReportReads() {
		SIMWatchPreference settings = Robolectric.buildActivity(SIMWatchPreference.class).setup().get();
		EditTextPreference phone = (EditTextPreference) settings.findPreference("phone_simwatch_address");
		assertFalse(phone.isEnabled());
		((CheckBoxPreference) settings.findPreference("enable_sim_watch")).setChecked(true);
		assertTrue(phone.isEnabled());
		phone.setText("5550100");
		((CheckBoxPreference) settings.findPreference("key_simwatch_action")).setChecked(true);
		assertEquals("5550100", pref.getString("phone_simwatch_address", null));
		assertTrue(pref.getBoolean("key_simwatch_action", false));
	}

	@Test
	public void locateAndSimChangeReportsReachTheServerAndTheSimChangeLocks() throws Exception {
		File folder = java.nio.file.Files.createTempDirectory("mdm").toFile();
		ManagementServer server = new ManagementServer(folder, "127.0.0.1", 0, -1, -1);
		server.start();
		try {
			pref.edit().putString("antitheft_server", "http://127.0.0.1:" + server.getAdminPort())
					.putString(EmailPopUp.EMAIL_ADDRESS_LOCATE, "owner@example.org").putString("latitude", "12.5")
					.putString("longitude", "77.6").putString("phone_simwatch_address", "5550100")
					.putString("email_simwatch_address", "owner@example.org").putBoolean("key_simwatch_action", true).commit();
			new com.syviNia.communication.PolicySetter(app).setAdminEmailId("admin@corp.example"); // the policy's ADMIN_EMAILID
			shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
					.setActiveAdmin(new ComponentName(app, DeviceAdminEscanReceiver.class));

			Robolectric.buildService(EmailSendActivity.class, new Intent().putExtra("from_locate", true)).create().startCommand(0, 1);
			Robolectric.buildService(EmailSendActivity.class, new Intent().putExtra("new_sim_number", "404450000000002")
					.putExtra("new_sim_serial_number", "8991000000000000002")).create().startCommand(0, 2);
			for (int i = 0; i < 100 && (server.getRequests().size() < 2 || !eventNames().contains("Anti-Theft Lock")); i++) {
				Thread.sleep(100);
			}

			String requests = String.join("\n", server.getRequests());
			assertTrue(requests, requests.contains("GET /mwscnew/mdm_locationalertemail.asp?action=admin%40corp.example%7B12.5%7B77.6"));
			assertTrue(requests, requests.contains("GET /mwscnew/antitheftmobile_simchange.asp?action=owner%40example.org%7B404450000000002%7B8991000000000000002"));
			assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
			assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().contains("404450000000002"));
			assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
			assertTrue(eventNames().contains("Anti-Theft Lock"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void mailGoesOutByAuthenticatedSmtp() throws Exception {
		List<String> received = Collections.synchronizedList(new ArrayList<>());
		SMTPServer smtp = SMTPServer.port(0).bindAddress(java.net.InetAddress.getLoopbackAddress()).requireAuth()
				.authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, password, context) -> {
					if (!password.equals("<password>")) {
						throw new org.subethamail.smtp.auth.LoginFailedException();
					}
				}))
				.messageHandler((context, from, to, data) -> received.add(to + "\n" + new String(data, StandardCharsets.UTF_8)))
				.build();
		smtp.start();
		try {
			System.setProperty("mail.smtp.host", "127.0.0.1");
			System.setProperty("mail.smtp.port", String.valueOf(smtp.getPortAllocated()));
			System.setProperty("mail.smtp.ssl.enable", "false");
			Intent mail = new Intent(app, MailSendingService.class).putExtra(MailSendingService.SUBJECT, "Location")
					.putExtra(MailSendingService.MESSAGE_BODY, "12.5,77.6").putExtra(MailSendingService.MAILING_ADDRESS, "owner@example.org");
			Robolectric.buildService(MailSendingService.class, mail).create().startCommand(0, 1);
			assertEquals(1, received.size());
			assertTrue(received.get(0), received.get(0).startsWith("owner@example.org\n"));
			assertTrue(received.get(0), received.get(0).contains("Subject: Location") && received.get(0).contains("12.5,77.6"));
		} finally {
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
			System.clearProperty("mail.smtp.ssl.enable");
			smtp.stop();
		}
	}

	private static List<View> overlayViews(DeviceBlockOverlayService service) {
		ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	private Database db;

	private Database db() {
		if (db == null) {
			db = new Database(app);
			db.open();
		}
		return db;
	}

	@After
	public void closeDatabase() {
		if (db != null) {
			db.close();
		}
	}

	private List<String> eventNames() {
		List<String> names = new ArrayList<>();
		Cursor c = db().queueAll();
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("key_event")).split(";")[10]);
		}
		c.close();
		return names;
	}
}

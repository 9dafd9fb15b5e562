package com.syviNia.smsncallFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.syviNia.common.Database;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallAndSmsFilterTest.RecordingTelecomManager.class)
public class CallAndSmsFilterTest {
	private static final String CONTACT = "5557777";

	/** Counts the calls the app ends (Robolectric's own telecom shadow keeps no record of it). */
	@Implements(TelecomManager.class)
	public static class RecordingTelecomManager extends ShadowTelecomManager {
		static int ended;

		@Implementation
		public boolean endCall() {
			ended++;
			return true;
		}
	}

	/** The phone's contacts: one saved contact, CONTACT. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME });
			if (uri.getLastPathSegment().endsWith(CONTACT)) {
				c.addRow(new Object[] { "Ann" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences pref;

	@Before
	public void setUp() {
		RecordingTelecomManager.ended = 0;
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// the state the first run leaves (install time in the past), and events cached for upload
		pref.edit().putString("itfs", EscanEncoder.androidEncode(String.valueOf(System.currentTimeMillis() - 1000)))
				.putBoolean("is_cloud", true).commit();
		// popups queued by an earlier test's calls are shown and forgotten
		new CallBlockerService(app).start(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null), "none");
		shadowOf(app).clearNextStartedActivities();
	}

	@Test
	public void blacklistedCallIsEndedLoggedNotifiedAndReported() {
		mode("blacklist");
		db().insertTypeCAll("5551234", 1);

		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15551234"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, RecordingTelecomManager.ended);
		assertEquals("+15551234|1", log().get(0));
		assertEquals("Call blocked from +15551234", notificationText());
		assertTrue(events().contains("+15551234|Blocked"));
	}

	@Test
	public void inBothModeAnUnknownCallerGetsThePopupAfterTheCall() {
		mode("both");
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		shadowOf(Looper.getMainLooper()).idle();
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(BlockPopUp.class.getName(), popup.getComponent().getClassName());
		assertEquals("call", popup.getStringExtra("type"));
		assertEquals("5550000", popup.getStringExtra("phone_number"));
		assertEquals(0, RecordingTelecomManager.ended);
	}

	@Test
	public void incomingSmsIsBlockedOrOfferedInThePopup() {
		mode("both");
		db().insertTypeBoth("5551234", 1);
		List<Intent> passedOn = new ArrayList<>();
		IntentFilter later = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		later.setPriority(-999); // after the app's receiver
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				passedOn.add(i);
			}
		}, later);

		app.sendOrderedBroadcast(sms("5551234", "hello"), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(passedOn.isEmpty());
		assertEquals("5551234|0", log().get(0));
		assertEquals("SMS blocked from 5551234", notificationText());
		assertTrue(events().contains("5551234|Blocked"));

		app.sendOrderedBroadcast(sms("5550000", "hi there"), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, passedOn.size());
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(BlockPopUp.class.getName(), popup.getComponent().getClassName());
		assertEquals("sms", popup.getStringExtra("type"));
		assertEquals("hi there", popup.getStringExtra("phone_message"));
	}

	@Test
	public void settingsSetTheModeAndReportIt() {
		mainFilterPage page = Robolectric.buildActivity(mainFilterPage.class).setup().get();
		ListPreference mode = (ListPreference) page.findPreference(mainFilterPage.KEY_MODE);
		CheckBoxPreference allowContacts = (CheckBoxPreference) page.findPreference(mainFilterPage.KEY_ALLOW_CONTACTS);

		assertTrue(mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "whitelist"));
		assertTrue(allowContacts.isEnabled());
		assertEquals("Whitelist", mode.getSummary());
		assertTrue(mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "none"));
		assertFalse(allowContacts.isEnabled());
		assertEquals(List.of("Call and SMS Filter Enabled", "Call and SMS Filter Disabled"), eventNames());
	}

	@Test
	public void blacklistEntriesAreAddedRefusedTwiceAndDeleted() {
		blacklistMainPage page = Robolectric.buildActivity(blacklistMainPage.class).setup().get();
		ListView list = page.findViewById(R.id.blacklist_view);
		for (int expectedCode : new int[] { 0, 2 }) {
			// the add button's dialog (Robolectric's showDialog only asks the one-argument onCreateDialog)
			AlertDialog add = (AlertDialog) page.onCreateDialog(0, null);
			add.show();
			shadowOf(add).clickOnItem(1);
			Intent request = shadowOf(page).getNextStartedActivity();
			CallAndSMSPopUp popup = Robolectric.buildActivity(CallAndSMSPopUp.class, request).setup().get();
			((EditText) popup.findViewById(R.id.blocked_phoneno_edt)).setText("5551234");
			popup.findViewById(R.id.btnOkCommon).performClick();
			assertEquals(expectedCode, shadowOf(popup).getResultCode());
			shadowOf(page).receiveResult(request, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		}
		assertEquals(1, list.getAdapter().getCount());

		page.onContextItemSelected(new RoboMenuItem(R.id.delete_all_context_menu));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void filterLogListsBlockedCallsAndSmsAndClears() {
		Database db = db();
		db.insertIntoFilterLog("5551234", 1);
		db.insertIntoFilterLog("5559999", 0);
		FilterLog log = Robolectric.buildActivity(FilterLog.class).setup().get();
		ListView list = log.getListView();
		assertEquals(2, list.getAdapter().getCount());

		log.onOptionsItemSelected(new RoboMenuItem(R.id.clearMenu));
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(log().isEmpty());
	}

	@Test
	public void callModeRules() {
		Database db = db();
		db.insertTypeCAll("5551111", 1); // blacklisted
		db.insertTypeCAll("5552222", 0); // whitelisted
		// mode, allow_contacts, number -> ended?
		Object[][] cases = {
				{ "blacklist", false, "5551111", true }, { "blacklist", false, "5553333", false },
				{ "whitelist", false, "5552222", false }, { "whitelist", false, CONTACT, true },
				{ "whitelist", true, CONTACT, false }, { "whitelist", true, "5553333", true },
				{ "both", false, "5552222", false }, { "both", false, "5551111", true },
				{ "both", false, "5553333", false }, { "none", false, "5551111", false } };
		for (Object[] c : cases) {
			pref.edit().putBoolean("allow_contacts", (Boolean) c[1]).commit();
			RecordingTelecomManager.ended = 0;
			new CallBlockerService(app).start(new Intent().putExtra("number", (String) c[2]), (String) c[0]);
			assertEquals(c[0] + " " + c[1] + " " + c[2], c[3], RecordingTelecomManager.ended == 1);
		}
	}

	@Test
	public void smsModeRules() {
		Database db = db();
		db.insertTypeSMS("5551111", 1, ""); // blacklisted
		db.insertTypeSMS("5552222", 0, ""); // whitelisted
		// mode, allow_contacts, block_non_numeric, sender -> decision
		Object[][] cases = {
				{ "blacklist", false, false, "5551111", SMSBlockerService.BLOCK },
				{ "blacklist", false, false, "5553333", SMSBlockerService.UNBLOCK },
				{ "whitelist", false, false, "5552222", SMSBlockerService.UNBLOCK },
				{ "whitelist", false, false, CONTACT, SMSBlockerService.BLOCK },
				{ "whitelist", true, false, CONTACT, SMSBlockerService.UNBLOCK },
				{ "both", false, false, "5552222", SMSBlockerService.UNBLOCK },
				{ "both", false, false, "5551111", SMSBlockerService.BLOCK },
				{ "both", false, false, "5553333", SMSBlockerService.UNBLOCK_WITH_POPUP },
				{ "both", true, false, CONTACT, SMSBlockerService.UNBLOCK },
				{ "blacklist", false, true, "BANKINFO", SMSBlockerService.BLOCK },
				{ "blacklist", false, false, "BANKINFO", SMSBlockerService.UNBLOCK },
				{ "both", false, true, "BANKINFO", SMSBlockerService.BLOCK } };
		for (Object[] c : cases) {
			pref.edit().putString("callnsms_mode", (String) c[0]).putBoolean("allow_contacts", (Boolean) c[1])
					.putBoolean("block_non_numeric", (Boolean) c[2]).commit();
			SMSBlockerService sms = new SMSBlockerService(sms((String) c[3], "hi"), app);
			assertEquals((String) c[3], sms.getPhoneNumber());
			assertEquals(c[0] + " " + c[1] + " " + c[2] + " " + c[3], c[4], sms.checkIfHasToBeBlocked());
		}
	}

	private void mode(String mode) {
		pref.edit().putString("callnsms_mode", mode).commit();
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

	private static Intent phoneState(String state, String number) {
		return new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
	}

	/** An incoming SMS as the radio hands it on: one GSM SMS-DELIVER PDU. */
	private static Intent sms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		if (from.matches("\\d+")) {
			pdu.write(from.length());
			pdu.write(0x81);
			String digits = from.length() % 2 == 1 ? from + "F" : from;
			for (int i = 0; i < digits.length(); i += 2) {
				pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
			}
		} else {
			byte[] address = septets(from);
			pdu.write((from.length() * 7 + 3) / 4);
			pdu.write(0xD0); // alphanumeric
			pdu.write(address, 0, address.length);
		}
		pdu.write(0); // protocol
		pdu.write(0); // 7-bit alphabet
		pdu.write(new byte[] { 0x52, 0x21, (byte) 0x81, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		pdu.write(body.length());
		byte[] text = septets(body);
		pdu.write(text, 0, text.length);
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() })
				.putExtra("format", "3gpp");
	}

	private static byte[] septets(String s) {
		byte[] out = new byte[(s.length() * 7 + 7) / 8];
		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i) & 0x7f, bit = i * 7;
			out[bit / 8] |= (byte) (c << (bit % 8));
			if (bit % 8 > 1) {
				out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
			}
		}
		return out;
	}

	private List<String> log() {
		List<String> rows = new ArrayList<>();
		Cursor c = db().getFilterlogCursor();
		while (c.moveToNext()) {
			rows.add(c.getString(c.getColumnIndex("_number")) + "|" + c.getInt(c.getColumnIndex("filter_type")));
		}
		c.close();
		return rows;
	}

	private String notificationText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(com.syviNia.common.commonGlobalVariables.CALL_SMS_NOTIFICATION_ID);
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private List<String[]> eventRecords() {
		List<String[]> rows = new ArrayList<>();
		Cursor c = db().queueAll();
		while (c.moveToNext()) {
			rows.add(c.getString(c.getColumnIndex("key_event")).split(";"));
		}
		c.close();
		return rows;
	}

	/** The details field of each cached event. */
	private List<String> events() {
		List<String> details = new ArrayList<>();
		for (String[] r : eventRecords()) {
			details.add(r[9]);
		}
		return details;
	}

	private List<String> eventNames() {
		List<String> names = new ArrayList<>();
		for (String[] r : eventRecords()) {
			names.add(r[10]);
		}
		return names;
	}
}

/*
 * Gathers battery, Wi-Fi and cellular signal readings into one pipe-separated string and saves it
 * under WIFI_BATTERY_STATUS in the default shared preferences. eventBatteryWifiInfo starts a fresh
 * builder, appends the four battery fields from the sticky battery-changed intent, then the Wi-Fi
 * level, and finally a cellular field. Without a ready SIM that field is "UNKNOWN" and the string
 * is saved at once; with a ready SIM the save happens later in the signal-strength listener
 * callback, which appends to the same builder field. A result looks like
 * "80|Li-ion|Charging|Good|66|64".
 */
package com.syviNia.communication;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syviNia.common.WriteLogToFile;

public class Battery_N_WIfi {
	/**
	 * RSSI bounds in dBm for the Wi-Fi scale: readings at or below MIN_RSSI map to 0 and at or
	 * above MAX_RSSI to the top level.
	 */
	private static final int MAX_RSSI = -55;
	private static final int MIN_RSSI = -100;
	public static final String WIFI_BATTERY_STATUS = "wifi_battery_status";
	Context ctx;
	private final String TAG = Battery_N_WIfi.class.getSimpleName();
	/**
	 * Shared between eventBatteryWifiInfo and the asynchronous listener callback; another call to
	 * eventBatteryWifiInfo replaces it, so a callback still pending would append to the new
	 * builder.
	 */
	StringBuilder builder;

	public Battery_N_WIfi(Context ctx) {
		super();
		this.ctx = ctx;
	}

	public void eventBatteryWifiInfo() {
		try {
			Log.v(TAG, "eventBatteryWifiInfo");

			// get battery status
			builder = new StringBuilder();
			// Passing a null receiver only reads the current sticky battery intent without
			// registering anything; if none exists the result is null and getBatteryInfo falls
			// back to its template.
			Intent rec = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			String response = getBatteryInfo(rec);
			Log.v(TAG, "response battery -" + response);
			// append status
			builder.append(response);

			// get wifi status
			String esignal =	getWifiStrength();
			builder.append(esignal);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor edit = pref.edit();
			try {
				int simState = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
				switch (simState) {
				case TelephonyManager.SIM_STATE_READY:
					WriteLogToFile.writeCommunicationLog("Default state  sim found getting sim wifi & battery info", ctx);
					// The listener is registered and sets itself to LISTEN_NONE after its first
					// callback, which appends the cellular part and saves it. In the READY case
					// nothing else writes the preference.
					SignalStrengthListener mSignalStrengthListener = new SignalStrengthListener();
					((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).listen(mSignalStrengthListener,
							PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
					break;
				// Without a usable SIM no callback is awaited, so the cellular field is filled
				// with UNKNOWN and the string is saved here.
				case TelephonyManager.SIM_STATE_ABSENT:
				case TelephonyManager.SIM_STATE_UNKNOWN:
					WriteLogToFile.writeCommunicationLog("Default state no sim found getting only wifi & battery info", ctx);
					builder.append("|"+"UNKNOWN");
					edit.putString(WIFI_BATTERY_STATUS, builder.toString());
					edit.commit();
					break;
				default:
					WriteLogToFile.writeCommunicationLog("Default state sim not ready getting only wifi & battery info", ctx);
					builder.append("|"+"UNKNOWN");
					edit.putString(WIFI_BATTERY_STATUS, builder.toString());
					edit.commit();
				}
			} catch (Exception e) {
				// A failure while reading the SIM state still saves the battery and Wi-Fi part,
				// with an UNKNOWN cellular field.
				e.printStackTrace();
				WriteLogToFile.writeCommunicationLog("exception " + e.getMessage(), ctx);
				builder.append("|"+"UNKNOWN");
				edit.putString(WIFI_BATTERY_STATUS, builder.toString());
				edit.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class SignalStrengthListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			try {
				// GSM strength arrives on a 0 to 31 scale plus 99, CDMA as dBm, so each goes to
				// its own converter, and each converter saves the finished string.
				if (signalStrength.isGsm()) {
					setSignalLevel(signalStrength.getGsmSignalStrength());
				} else {
					int dbm = signalStrength.getCdmaDbm();
					dbmtoPercentage(dbm);
				}
			} catch (Exception e) {
				e.printStackTrace();
				builder.append("|"+"UNKNOWN");
				builder.toString();
			}
			super.onSignalStrengthsChanged(signalStrength);
			((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).listen(this,
					PhoneStateListener.LISTEN_NONE);
		}

		private void setSignalLevel(int gsmSignalStrength) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor edit = pref.edit();
			try {
				int result = gsmSignalStrength;
				// 99 means the strength is not known and is saved as "No Network".
				if (result == 99) {
					builder.append("|"+"No Network");
					builder.toString();
					edit.putString(WIFI_BATTERY_STATUS, builder.toString());
					edit.commit();
					Log.v(TAG, "setSignalLevel -" + gsmSignalStrength + " ->" + builder.toString());
				} else {
					// Scales 0..31 to a truncated percent, e.g. 20 / 31.0 = 0.645 gives 64, and 31
					// gives 100.
					double ddd = result / 31.0;
					int percent = (int) (ddd * 100);
					builder.append("|"+percent);
					builder.toString();
					edit.putString(WIFI_BATTERY_STATUS, builder.toString());
					edit.commit();
					Log.v(TAG, "setSignalLevel -" + percent + " ->" + builder.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				builder.append("|"+"UNKNOWN");
				builder.toString();
				edit.putString(WIFI_BATTERY_STATUS, builder.toString());
				edit.commit();
			}
		}
	};

	private void dbmtoPercentage(int dbm) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit = pref.edit();
		int percentage = 0;
		// Clamping to -105..-90 dBm makes any weaker signal read 0 and any stronger one read 100.
		if (dbm < -105) {
			dbm = -105;
		}
		if (dbm > -90) {
			dbm = -90;
		}
		try {
			if (dbm >= -105 && dbm <= -90) {
				// diff is 15, so -100 dBm gives 100 * 5 / 15 = 33.
				int diff = -90 + Math.abs(-105);
				percentage = (100 * (dbm + Math.abs(-105))) / diff;
				builder.append("|"+percentage);
				builder.toString();
				edit.putString(WIFI_BATTERY_STATUS, builder.toString());
				edit.commit();
			} else {
				builder.append("|"+0);
				builder.toString();
				edit.putString(WIFI_BATTERY_STATUS, builder.toString());
				edit.commit();
				Log.v(TAG, "dbmtoPercentage -" + builder.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			builder.append("|"+0);
			builder.toString();
			edit.putString(WIFI_BATTERY_STATUS, builder.toString());
			edit.commit();
		}
	}

	/**
	 * Builds level|technology|status|health; the all-UNKNOWN template with the same four fields is
	 * returned when the intent is not a battery-changed intent or reading it throws, for example a
	 * null intent failing at getAction.
	 */
	public String getBatteryInfo(Intent intent) {
		String messageTemplate = "UNKNOWN|UNKNOWN|UNKNOWN|UNKNOWN";
		StringBuilder builder;
		int level;
		try {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int integer;
				builder = new StringBuilder();
				// The raw EXTRA_LEVEL value is used as is, 0 when absent.
				level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				builder.append(String.valueOf(level));
				// The technology string is appended as given, so a missing extra shows up as
				// "null".
				String strVoltage = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
				builder.append("|"+strVoltage);
				// A missing status or health defaults to 1, the platform's unknown value for both,
				// so it is reported as unknown.
				integer = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 1);
				switch (integer) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					strVoltage = "Charging";
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					strVoltage = "Dis-charging";
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					strVoltage = "Full";
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					strVoltage = "Not charging";
					break;
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
				default:
					strVoltage = "Unknown";
				}
				builder.append("|"+strVoltage);
				integer = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 1);
				switch (integer) {
				case BatteryManager.BATTERY_HEALTH_DEAD:
					strVoltage = "Dead";
					break;
				case BatteryManager.BATTERY_HEALTH_GOOD:
					strVoltage = "Good";
					break;
				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
					strVoltage = "Over Heat";
					break;
				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
					strVoltage = "Over Voltage";
					break;
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
					strVoltage = "Unspecified Failure";
					break;
				case BatteryManager.BATTERY_HEALTH_UNKNOWN:
				default:
					strVoltage = "UNKNOWN";
					break;

				}
				builder.append("|"+strVoltage);
				if (builder.length() > 1)
					messageTemplate = builder.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messageTemplate;
	}

	/**
	 * Returns "|" followed by a level from 0 to 99; any failure, such as no Wi-Fi service, gives
	 * "|0".
	 */
	public String getWifiStrength() {
		int percentSigal = 0;
			try {
				WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
				WifiInfo pp = wifiManager.getConnectionInfo();
				int rssi = pp.getRssi();
				percentSigal = calculateSignalLevel(rssi, 100);
			} catch (Exception e) {
				e.printStackTrace();
				percentSigal = 0;
			}
			return ("|"+percentSigal);
	}

	/**
	 * Maps RSSI linearly onto 0..numLevels-1, e.g. -70 dBm with 100 levels gives 30 * 99 / 45 =
	 * 66, and -55 or above gives 99.
	 */
	public static int calculateSignalLevel(int rssi, int numLevels) {
		if (rssi <= MIN_RSSI) {
			return 0;
		} else if (rssi >= MAX_RSSI) {
			return numLevels - 1;
		} else {
			float inputRange = (MAX_RSSI - MIN_RSSI);
			float outputRange = (numLevels - 1);
			return (int) ((float) (rssi - MIN_RSSI) * outputRange / inputRange);
		}
	}
}

/*
 * Checks a one-time code typed by the user and, when it is valid, lifts device restrictions for a
 * period that is encoded in the code. The Verify button opens a Database and runs
 * GetPauseTimeFromPassword. That method rejects an unknown IMEI, a reused or short code, or a code
 * that fails DecOTP, and it accepts only when the IMEI decoded from the code matches the device's
 * IMEI. DecOTP uses DecPwd and RevStr to undo the character shifts and GetSum as a checksum, and
 * it leaves its results in the static FLAG_FROM_OTP, MINUTE_FROM_OTP and IMEI_FROM_OTP.
 * callToFeaturesFromOtp reads those statics, so it must run only after a successful check.
 */
package com.syviNia.additional;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.antiTheftCloud.CommonUtilities;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.communication.PolicySetter;
import com.syviNia.license.RemainingTime;
import com.syviNia.mdm.adp.R;

public class OtpVerification extends Activity {
	TextView textView;
	LinearLayout llMiddle;
	LayoutInflater inflator;
	Button btnActivate;
	EditText edtOtp;
	Context context;
	Database db;
	String password;
	/**
	 * Filled by RevStr, and DecPwd then shifts this same array in place.
	 */
	public char revPassword[];
	/**
	 * The static results of DecOTP, kept across activity instances and read by
	 * callToFeaturesFromOtp.
	 */
	public static long FLAG_FROM_OTP;
	public static long MINUTE_FROM_OTP;
	public static String IMEI_FROM_OTP;
	boolean flag = false;
	SharedPreferences pref;
	/**
	 * Set to 3 only when neither web nor app control was turned off.
	 */
	public static int mode = 3;
	public long expiredTime;
	/**
	 * Once a flag bit clears one of these, it stays false for the process, because this class only
	 * ever assigns false after the initial true.
	 */
	public static boolean WebControl = true;
	public static boolean AppControl = true;
	public static final String TAG = "OtpVerification";
	/**
	 * Preference keys written by callToFeaturesFromOtp; OTP_EXPIRED_TIME holds an epoch time in
	 * milliseconds.
	 */
	public static final String OTP_CALL = "OTP_CALL";
	public static final String ANTIVIRUS_ENABLE_FROM_OTP = "ANTIVIRUS_ENABLE_FROM_OTP";
	public static final String WEB_CONTROL_FEATURE_OFF_OTP = "WEB_CONTROL_FEATURE_OFF_OTP";
	public static final String APP_CONTROL_FEATURE_OFF_OTP = "APP_CONTROL_FEATURE_OFF_OTP";
	public static final String WIFI_FEATURE_OFF_OTP = "WIFI_FEATURE_OFF_OTP";
	public static final String CAMERA_FEATURE_OFF_OTP = "CAMERA_FEATURE_OFF_OTP";
	public static final String BLUETOOTH_FEATURE_OFF_OTP = "BLUETOOTH_FEATURE_OFF_OTP";
	public static final String OUTGOING_CALLS_FEATURE_OFF_OTP = "OUTGOING_CALLS_FEATURE_OFF_OTP";
	public static final String USB_FEATURE_OFF_OTP = "USB_FEATURE_OFF_OTP";
	public static final String OTP_EXPIRED_TIME = "OTP_EXPIRED_TIME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_theme);
		context = this;
		llMiddle = (LinearLayout) findViewById(R.id.middelLayout);
		inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		btnActivate = (Button) findViewById(R.id.btn_activate);
		btnActivate.setText("Verify");
		// The key-entry layout is inflated into the middle area first, because otp_text and et_key
		// are looked up inside it.
		llMiddle.removeAllViews();
		View.inflate(this, R.layout.license_key_enter, llMiddle);
		textView = (TextView) findViewById(R.id.otp_text);
		textView.setText("Enter OTP");
		edtOtp = (EditText) findViewById(R.id.et_key);
		btnActivate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The db field is opened around the check because GetPauseTimeFromPassword uses it
				// both for the reuse lookup and for recording the code.
				db = new Database(context);
				db.open();
				password = edtOtp.getText().toString();
				Log.v(TAG, "Password entered");
				flag = GetPauseTimeFromPassword(password.toCharArray());
				db.close();
				// True only when the code passed every check, including the IMEI match.
				if (flag) {
					callToFeaturesFromOtp();
				}
			}

		});

	}

	/* Function to extract pause time from password entered by user */

	boolean GetPauseTimeFromPassword(char[] password) {
		// The checks run in order, and the first one that fails shows a toast, writes a log entry
		// and returns false.
		String imei = GeneralFunctions.getIMEI(context);

		WriteLogToFile.writeCommunicationLog("OTP Entered by user",
				context);

		if (imei.equalsIgnoreCase("UNKNOWN")) {
			Toast.makeText(context, "Unknown IMEI from device",
					Toast.LENGTH_LONG).show();
			WriteLogToFile.writeCommunicationLog(
					"Error: Not getting IMEI from Device", context);
			return false;
		}

		else if (password == null) {
			Toast.makeText(context, "Please Enter OTP", Toast.LENGTH_LONG)
					.show();
			WriteLogToFile.writeCommunicationLog("Error: Blank OTP", context);
			return false;
		}

		else if (db.IsOTPUsedBefore(String.valueOf(password)) == true) {
			Toast.makeText(context, "OTP is already used by device",
					Toast.LENGTH_LONG).show();
			WriteLogToFile.writeCommunicationLog(
					"Error: OTP is already Used By device", context);
			return false;
		}

		/* if OTP length is less than 18 */
		else if (password.length < 18) {
			Toast.makeText(context, "Incorrect Password", Toast.LENGTH_LONG).show();
			WriteLogToFile.writeCommunicationLog("Error: OTP length is short",
					context);
			return false;
		}

		/*
		 * if decoding of OTP is unsuccessful it return false and display
		 * incorrect password
		 */
		else if (DecOTP(password, null, 0) == false) {
			Toast.makeText(context, "Incorrect Password", Toast.LENGTH_LONG)
					.show();
			WriteLogToFile.writeCommunicationLog("Error: Incorrect OTP",
					context);
			return false;
		} else if(imei.equalsIgnoreCase(IMEI_FROM_OTP)){
		
			// Once stored, IsOTPUsedBefore rejects this same code on any later attempt.
			db.insertOtpTable(String.valueOf(password));

			WriteLogToFile.writeCommunicationLog(
					"OtpVerification: Database OTP entry", context);

			/* if everything is fine function return true */
			return true;
		}
		// Reached when the decoded IMEI differs from the device's IMEI.
		Toast.makeText(context, "Incorrect Password", Toast.LENGTH_LONG).show();
		WriteLogToFile.writeCommunicationLog(
				"Error: Incorrect Password", context);
		return false;
		}
	

	/*
	 * Function for decoding the OTP and getting outputs like IMEI, Pause Time
	 * and Function Choose
	 */
	boolean DecOTP(char[] password, char StartDate[], long PauseHours) {
		// The decoded text is laid out as a checksum digit at index 0, two flag letters at indices
		// 1 and 2, then the IMEI, then a duration suffix.
		char[] cpre = DecPwd(password);

		Log.v(TAG, "Decoded Password: " + String.valueOf(cpre));

		String pwd = String.valueOf(cpre);
		int PwdLength = cpre.length;

		Log.v(TAG, "Decoded Password Length: " + PwdLength);

		// A 20-character decode has a two-character duration suffix and a 19-character one has a
		// single character, so both leave 15 characters of IMEI.
		if (PwdLength == 20)
			IMEI_FROM_OTP = pwd.substring(3, PwdLength - 2);
		else
			IMEI_FROM_OTP = pwd.substring(3, PwdLength - 1);
		Log.v(TAG, "IMEI from Password: " + IMEI_FROM_OTP);

		// IMEIMinuteFlag keeps the text from the IMEI onward, for reading the duration;
		// SumMinuteDate is everything after the checksum digit.
		String IMEIMinuteFlag = pwd.substring(3);

		String SumMinuteDate = pwd.substring(1);

		if (pwd.equals("UNKNOWN")) {
			return false;
		} else {
			int ch1 = cpre[2];
			int ch2 = cpre[1];
			long ch3 = cpre[0] - 48;

			char[] check = SumMinuteDate.toCharArray();
			char[] tobeEncrypted = IMEIMinuteFlag.toCharArray();
			// The digit at index 0 must equal the digit sum that GetSum computes over the rest of
			// the text.
			if (ch3 != GetSum(check)) {
				return false;
			}

			else {

				// Letters count from 'A' = 0, and index 1 gives the high four bits, so for example
				// 'B' then 'C' gives 1*16 + 2 = 18, which sets bits 1 and 4.
				ch2 -= 65;
				ch1 -= 65;

				FLAG_FROM_OTP = (ch2 << 4) + (ch1);
				Log.v(TAG, "Flag from Password: " + FLAG_FROM_OTP);

				// A last character other than '0' is a letter counted from 'A' = 1, taken as tens
				// of minutes; for example 'L' gives 12, which is split into digits 1 and 2, so 12
				// * 10 = 120 minutes.
				if (tobeEncrypted[tobeEncrypted.length - 1] != '0') {

					ch3 = tobeEncrypted[tobeEncrypted.length - 1] - 64;

					if (ch3 < 10) {
						tobeEncrypted[tobeEncrypted.length - 1] = '0';
					} else {
						tobeEncrypted[tobeEncrypted.length - 1] = (char) ((ch3 / 10) + 48);
					}

					ch1 = (char) ((ch3 % 10) + 48);
					ch1 -= 48;
					tobeEncrypted[tobeEncrypted.length - 1] -= 48;
					MINUTE_FROM_OTP = (tobeEncrypted[tobeEncrypted.length - 1] * 10)
							+ ch1;
					MINUTE_FROM_OTP *= 10;
					Log.v(TAG, "Minute from Password: " + MINUTE_FROM_OTP);

				}

				else {
					// With a trailing '0', the character before it is a letter counted from 'A' =
					// 1 and taken as days; for example 'C' gives 3 days, so 3 * 1440 = 4320
					// minutes.
					ch2 = tobeEncrypted[tobeEncrypted.length - 2] - 64;

					if (ch2 < 10) {
						tobeEncrypted[tobeEncrypted.length - 2] = '0';
					} else {
						tobeEncrypted[tobeEncrypted.length - 2] = (char) ((ch2 / 10) + 48);
					}

					tobeEncrypted[tobeEncrypted.length - 1] = (char) ((ch2 % 10) + 48);
					tobeEncrypted[tobeEncrypted.length - 2] -= 48;
					tobeEncrypted[tobeEncrypted.length - 1] -= 48;
					MINUTE_FROM_OTP = tobeEncrypted[tobeEncrypted.length - 2] * 10
							+ tobeEncrypted[tobeEncrypted.length - 1];
					Log.v(TAG, "Days from Password: " + MINUTE_FROM_OTP);
					MINUTE_FROM_OTP *= 1440;
					Log.v(TAG, "Minute from Password: " + MINUTE_FROM_OTP);
				}

				return true;

			}
		}
	}

	/* Function for decoding the OTP */
	char[] DecPwd(char[] password) {
		// After reversal, the two key characters are the first two characters as typed: cpre[0] is
		// the second one and cpre[1] is the first.
		char revcpre[];
		char[] cpre = new char[3];
		if (password == null)
			return "UNKNOWN".toCharArray();

		revcpre = RevStr(password);
		long i, val;
		/* The last two characters of the reversed OTP are the decoding keys */
		int s = (int) ( revcpre.length - 2);
		cpre[0] = revcpre[(int) s];
		cpre[1] = revcpre[revcpre.length - 1];
		cpre[2] = '\0';
		char p1, q2;
		int p2, q;
		// Letter keys are measured from 'A' and digit keys from '0'; the remainders mod 26 shift
		// letters and the remainders mod 9 shift digits.
		if (Character.isLetter((char) cpre[0]))
		{
			p1 = (char) ((cpre[0] - 65) % 26);
			p2 = (int) ((cpre[0] - 65) % 9);
		} else {
			p1 = (char) ((cpre[0] - 48) % 26);
			p2 = (int) ((cpre[0] - 48) % 9);
		}

		if (Character.isLetter((char) cpre[1]))
		{
			q2 = (char) ((cpre[1] - 65) % 26);
			q = (cpre[1] - 65) % 9;
		} else {
			q2 = (char) ((cpre[1] - 48) % 26);
			q = (cpre[1] - 48) % 9;
		}

		// Each character before the keys is shifted within its own class: odd indices add a key
		// and even indices subtract one, with a single wrap. For example, '7' at an odd index with
		// p2 = 4 gives 11, which wraps to '1'.
		for (i = 0; i < s; i++) {

			if ((revcpre[(int) i] >= 48) && (revcpre[(int) i] <= 57)) {
				revcpre[(int) i] -= 48;

				if (i % 2 != 0)
					val = (revcpre[(int) i] + p2);

				else
					val = (revcpre[(int) i] - q);

				if (val > 9)
					val -= 10;
				else if (val < 0)
					val += 10;

				revcpre[(int) i] = (char) (val + 48);

			} else if (Character.isLetter((char) revcpre[(int) i]))
			{
				revcpre[(int) i] -= 65;

				if (i % 2 != 0)
					val = (revcpre[(int) i] + p1);
				else
					val = (revcpre[(int) i] - q2);

				if (val > 25)
					val -= 26;
				else if (val < 0)
					val += 26;

				revcpre[(int) i] = (char) (val + 65);
			} else {
				// Any character that is neither a digit nor a letter makes the whole result
				// "UNKNOWN", which DecOTP then rejects.
				return "UNKNOWN".toCharArray();
			}

		}

		// Drops the two key characters, so the result is two characters shorter than the input.
		String rev = String.valueOf(revcpre);
		rev = rev.substring((int) 0, s);
		revcpre = rev.toCharArray();

		return revcpre;
	}

	/* Function for reversing the string (OTP) */

	char[] RevStr(char[] str) {
		Log.v("password", "" + str);
		// Writes into the revPassword field and returns that same array, so any change a caller
		// makes also shows in the field.
		revPassword = new char[str.length];

		for (int i = 0; i < str.length; i++) {
			revPassword[i] = str[str.length - i - 1];
		}

		return revPassword;

	}

	/* Function for calculating the digit sum of the character codes, reduced to one digit */
	long GetSum(char[] date) {
		// Adds the character codes, then keeps summing the decimal digits until one digit is left;
		// for example "AB" gives 65 + 66 = 131, and 1 + 3 + 1 = 5. Empty input gives 0.
		long sum = 0;

		for (long i = 0; i < date.length; i++) {
			sum += date[(int) i];
		}

		while (sum != sum % 10) {
			long psum = 0;

			while (sum != 0) {
				psum += sum % 10;
				sum /= 10;
			}

			sum = psum;
		}

		return sum;
	}

	public void callToFeaturesFromOtp() {
		// Each of indices 0 to 7 of this array turns on one feature below; the log prints them
		// from index 7 down to 0.
		int[] binary = CommonUtilities.convertToBinary((int) FLAG_FROM_OTP);
		Log.v(TAG, "Binary from Password: " + binary[7] + binary[6]
				+ binary[5] + binary[4] + binary[3] + binary[2] + binary[1]
				+ binary[0]);
		pref = PreferenceManager.getDefaultSharedPreferences(context);

		PolicySetter mPolicySetter = new PolicySetter(context);
		
		boolean flag = true;
		
		WriteLogToFile.writeCommunicationLog(
				"Binary from Password: " + binary[7] + binary[6]
						+ binary[5] + binary[4] + binary[3] + binary[2] + binary[1]
						+ binary[0], context);
		WriteLogToFile.writeCommunicationLog("IMEI from OTP= " + IMEI_FROM_OTP
				+ ", Minute from OTP=" + MINUTE_FROM_OTP, context);
		SharedPreferences.Editor editor = pref.edit();
		// The expiry is now plus the duration in milliseconds; for example 120 minutes adds
		// 7,200,000 ms. It is saved before any feature key.
		expiredTime = System.currentTimeMillis() + (MINUTE_FROM_OTP * 60 * 1000);
		editor.putLong(OTP_EXPIRED_TIME, expiredTime);
		editor.commit();

		// Each set bit changes the policy where needed and saves its own preference key, so each
		// feature is stored independently of the others.
		if (binary[0] == 1) {
			editor.putBoolean(ANTIVIRUS_ENABLE_FROM_OTP, true);
			editor.commit();
			Toast.makeText(context, "Antivirus Feature is Enabled",
					Toast.LENGTH_LONG).show();
			WriteLogToFile.writeCommunicationLog(
					"Antivirus Feature is Enabled for " + MINUTE_FROM_OTP
							+ " Minutes", context);
			Log.v(TAG, "Antivirus Feature Enabled for" + MINUTE_FROM_OTP);
		}
		if (binary[1] == 1) {
			WebControl = false;
			editor.putBoolean(WEB_CONTROL_FEATURE_OFF_OTP, true);
			editor.commit();
			sendToast("Web control");
			WriteLogToFile.writeCommunicationLog("Web control Mode off for "
					+ MINUTE_FROM_OTP + " Minutes", context);
		}
		if (binary[2] == 1) {
			AppControl = false;
			editor.putBoolean(APP_CONTROL_FEATURE_OFF_OTP, true);
			editor.commit();
			sendToast("App Control");
			WriteLogToFile.writeCommunicationLog("App control Mode off for "
					+ MINUTE_FROM_OTP + " Minutes", context);
		}
		if (binary[3] == 1) {
			mPolicySetter.setWiFi(flag);
			editor.putBoolean(WIFI_FEATURE_OFF_OTP, true);
			editor.commit();
			sendToast("WiFi rectriction");
			WriteLogToFile.writeCommunicationLog("WiFi rectriction Mode off for "
					+ MINUTE_FROM_OTP + " Minutes", context);
		}

		if (binary[4] == 1) {
			mPolicySetter.setCameraDisableEnable(false);
			editor.putBoolean(CAMERA_FEATURE_OFF_OTP, true);
			editor.commit();
			sendToast("Camera");
			WriteLogToFile.writeCommunicationLog("Camera Mode off for "
					+ MINUTE_FROM_OTP + " Minutes", context);
		}

		if (binary[5] == 1) {
			mPolicySetter.SetBluethooth(flag);
			editor.putBoolean(BLUETOOTH_FEATURE_OFF_OTP, true);
			editor.commit();
			sendToast("Bluetooth");
			WriteLogToFile.writeCommunicationLog("Bluetooth Mode off for "
					+ MINUTE_FROM_OTP + " Minutes", context);
		}
		if (binary[6] == 1) {
			mPolicySetter.setCheckboxoutgoingcalls("0");
			editor.putBoolean(OUTGOING_CALLS_FEATURE_OFF_OTP, true);
			editor.commit();
			sendToast("Outgoing Mode");
			WriteLogToFile.writeCommunicationLog("Outgoing Calls Mode off for "
					+ MINUTE_FROM_OTP + " Minutes", context);
		}
		if (binary[7] == 1) {
			mPolicySetter.blockUSB(false);
			editor.putBoolean(USB_FEATURE_OFF_OTP, true);
			editor.commit();
			sendToast("USB");
			WriteLogToFile.writeCommunicationLog("USB Mode off for "
					+ MINUTE_FROM_OTP + " Minutes", context);
		}

		// Both controls off gives mode "0", only web off gives "2", and only app off gives "1".
		// When neither is off, no policy call is made and mode becomes 3.
		if (WebControl == false)
			if (AppControl == false)
				mPolicySetter.setParentalControlMode("0");
			else
				mPolicySetter.setParentalControlMode("2");
		else if (AppControl == false)
			mPolicySetter.setParentalControlMode("1");
		else {
			mode = 3;
		}
		// Marks in preferences that an OTP has been applied.
		editor.putBoolean(OTP_CALL, true);
		editor.commit();

		Toast.makeText(context,
				"This Feature is Enable for " + MINUTE_FROM_OTP + " Minutes",
				Toast.LENGTH_LONG).show();

		// Sets an alarm for the same duration, then closes the screen.
		RemainingTime mRemainingTime = new RemainingTime(context);
		mRemainingTime.setAlarmForOTP(MINUTE_FROM_OTP);
		finish();
	}

	public void sendToast(String value) {
		// A short toast plus a log line naming the feature that was turned off and the duration.
		Toast.makeText(context, value + "Mode Off", Toast.LENGTH_SHORT).show();
		Log.v(TAG, value + " mode off for " + MINUTE_FROM_OTP + " Minutes");
	}

}

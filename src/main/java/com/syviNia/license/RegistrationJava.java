/*
 * Collects device and user details into a '{'-separated registration string and runs license
 * registration, keeping license state in the default SharedPreferences and reporting progress to
 * the caller through numeric Handler messages. getAllDeviceDate fills a Data object, encodeAll
 * flattens it, and checkRegistration then takes one of three paths. ALPHAMART builds write a fixed
 * license locally. Other internet registrations call the server endpoints /GetDeviceGroupType,
 * /isinmanage and /ValidateLicense in that order. The SMS path sends the string by SMS. Preference
 * keys such as IS_REGISTER_ON_LOCAL_SERVER, "itfs", "csfs", "ktlk" and "krt" are written here and
 * read back by getAllDeviceDate, and RemainingTime alarms are set to act on the stored expiry
 * later. getResponse posts an encoded string to the server list in shuffled order, and the date
 * helpers reformat dd/MM/yyyy strings.
 */
package com.syviNia.license;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.syviNia.common.CustomizableClass;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.communication.ApplicationRestraction;
import com.syviNia.communication.CommonFunctionForCommunication;
import com.syviNia.communication.CommunicateWithLocalServerCloud;
import com.syviNia.communication.Events;
import com.syviNia.communication.GeneralFunctions;
import com.syviNia.communication.HardwareInformation;
import com.syviNia.communication.PolicySetter;
import com.syviNia.mdm.adp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Instance methods use the stored context; the static helpers take a context argument instead, so
 * they can run without an instance.
 */
public class RegistrationJava {
	private Context context;
	/**
	 * TRIAL_REGISTRATION and FULL_REGISTRATION are the same values (1 and 2) that getAllDeviceDate
	 * tests as typeOfLicense to pick trial or paid fields.
	 */
	public static final int TRIAL_REGISTRATION = 1;
	public static final int FULL_REGISTRATION = 2;
    private static final String TAG = RegistrationJava.class.getSimpleName ();
    /**
     * INTERNET and SMS are the connectionType values checkRegistration branches on; any other
     * value makes it throw EscanException(-11).
     */
    public static final int INTERNET = 1;
    public static final int SMS = 2;
	/**
	 * Set to true once the device is confirmed enrolled on the management server. The internet
	 * path refuses to run again while it is true, and its final catch resets it to false.
	 */
	public static final String IS_REGISTER_ON_LOCAL_SERVER = "is_regester_on_local_server";
    public static final String IS_SCHEDULE_FOR_LICENSE_CHECK = "IS_SCHEDULE_FOR_LICENSE_CHECK";
	/**
	 * Written true after the ALPHAMART path sends its update event.
	 */
	public static final String EVENT_PREF_MULTI = "event_pref_multi";
    /**
     * Unregisters itself on its first broadcast, so each registration handles at most one message.
     */
    private static final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(this);
        }
    };
    public RegistrationJava(Context context){
		this.context=context;
	}

    /**
     * Splits on every '{', the same separator encodeAll joins with, so "2{0{K{E{I{C" gives six
     * fields. The backslashes are needed because '{' is a regex metacharacter. String.split drops
     * trailing empty fields, and a null argument throws at trim().
     */
    public static String [] convertToArray(String string){
        string = string.trim ();
        String [] separator = {"\\{"};
        String [] s = string.split(separator[0]);
        return s;
    }
    /**
     * Turns null or empty into "UNKNOWN" so that every field has text and the '{' positions in the
     * registration string stay fixed.
     */
    private static String checkIfUnknown(String string){
    	if(string==null || (string.length()==0)){
			string = "UNKNOWN";
		}
		return string;
    }
    /**
     * With type 1, this writes 17 fields from name to productFor, and VNM builds append shortCode
     * plus UPDATE or REGN depending on the "vnm_update" flag. Any other type keeps the same 17
     * positions but leaves name, country, modelName, operatorCountry and elapsedTime empty, so
     * that string starts "{{" followed by the email.
     */
    public static String encodeAll(Data data,int type,Context context){
    	StringBuilder bulderEncodedString= null;
    	String string = null;
    	/**correct trial*/	
        if (type==1) {
        	/**correct trial*/
        	string = data.name + "{" + data.country + "{" + data.email + "{" + data.imei + "{" + data.macId
					+ "{" + data.productId + "{" + data.modelName + "{" + data.tempLicKey+"{" + data.operatorCountry + "{" + data.androidVersion + "{" + data.eScanVersion + "{"+data.typeOfLic + "{"+data.totalEvaluationPeriod+"{"+data.elapsedTime+"{"+data.recoveryPassword+"{"+data.currentDate+"{"+data.productFor;
			if(CustomizableClass.PRODUCT == CustomizableClass.Products.VNM){
            	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            	string = string+"{"+data.shortCode;
                if (sharedPref.getBoolean("vnm_update", false)) {
                	string = string+"{"+"UPDATE";
                } else {
                	string =  string+"{"+"REGN";
                }
            }
		} else {
			/**paid*/
			string = "{"+""+"{"+data.email+"{"+data.imei+"{"+data.macId
					+"{"+data.productId+"{"+""+"{"+data.tempLicKey+"{"+""+"{"+data.androidVersion+"{"+data.eScanVersion+"{"+data.typeOfLic+"{"+data.totalEvaluationPeriod+"{"+""+"{"+data.recoveryPassword+"{"+data.currentDate+"{"+data.productFor;
		}
		// The builder is still null here on both branches, so this simply wraps the assembled
		// string.
		if(bulderEncodedString==null){
			bulderEncodedString =new StringBuilder(string);
		}
		/** the recovery password is masked in the log */
		String logString = bulderEncodedString.toString();
		// Only the logged copy is masked, and every occurrence of the password text in it is
		// replaced; the returned string still contains the password.
		if (data.recoveryPassword != null && data.recoveryPassword.length() > 0) {
			logString = logString.replace(data.recoveryPassword, "****");
		}
		WriteLogToFile.write_registration_log("String for registration: " + logString,context);

		return bulderEncodedString.toString();
    }
    /**
     * Builds the Data sent for registration, upper-casing most text fields and putting "UNKNOWN"
     * in place of blanks. typeOfLicense 2 reads the key from "ktlk" and sets the evaluation period
     * to "-1"; 1 reads "ktlk" and sets 14. Any other value leaves both unset. It also reads the
     * install time and recovery password that checkRegistration stored in encoded form.
     */
    public static Data getAllDeviceDate(int typeOfLicense,Context context){
            Data data = new Data();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            /** setImei */
        	String imei;
        	/** setMacId */
			String macId;
            try{
                // getDeviceId needs the phone-state permission; without it the SecurityException
                // branch falls back to the ANDROID_ID setting.
                imei = telephonyManager.getDeviceId(); // method: getDeviceId()
            }catch(SecurityException securityException){
                imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                WriteLogToFile.write_general_log("Secutiry Exception "+ securityException.getMessage(),context);
            }

			// A null or empty IMEI also falls back to ANDROID_ID, and checkIfUnknown below covers
			// the case where that is null as well.
			if (imei == null || (imei.length() == 0)) {
				imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			imei = checkIfUnknown(imei);
			data.setImei(imei.toUpperCase());
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// From API 23 the MAC comes from commonGlobalVariables.getMacAddrForMashMallow; older
			// versions read it from WifiInfo. Any exception leaves "", which checkIfUnknown turns
			// into "UNKNOWN".
			try {
				if(android.os.Build.VERSION.SDK_INT >= 23) {
					macId = commonGlobalVariables.getMacAddrForMashMallow();
				}
				else {
					macId = info.getMacAddress();
					if(macId!=null)
						macId = macId.toUpperCase();
				}

			} catch (Exception exception) {
				macId="";
				exception.printStackTrace();
				WriteLogToFile.write_registration_log("" + exception.getMessage(),context);
			}
			macId = checkIfUnknown(macId);

        	// When a MAC was found, it is saved under "mac_address" only if it differs, ignoring
        	// case, from the stored one, which avoids a needless commit. Otherwise
        	// commonGlobalVariables.mac_Address supplies a fallback, which again becomes "UNKNOWN"
        	// if blank.
        	if (macId != "UNKNOWN"
					&& macId.length() > 0) {

				if (macId != "UNKNOWN") {
					if (macId.length() >= 0) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						String oldMacId = prefs.getString("mac_address","UNKNOWN");
						if(!macId.equalsIgnoreCase(oldMacId)){
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("mac_address", macId);
							editor.commit();
						}
					}
				}
			} else{
				macId = commonGlobalVariables.mac_Address(context);
				macId = checkIfUnknown(macId);
			}
			data.setMacId(macId.toUpperCase());

            String manufacturer = Build.MANUFACTURER;
            manufacturer = checkIfUnknown(manufacturer);
            String productName = Build.PRODUCT;
            productName = checkIfUnknown(productName);
			// Joins manufacturer and product with a hyphen, e.g. "acme" and "x1" give "ACME-X1".
			data.setModelName(manufacturer.toUpperCase() + "-"
					+ productName.toUpperCase());
			/** setting User Name */
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// The default here is a single space, which is not empty, so an unset name stays " "
			// rather than becoming "UNKNOWN".
			String userName = sharedPref.getString(
					"user_name", " ");
			userName = checkIfUnknown(userName);
			Log.v(TAG, "USERNAME -" + userName);
			/** setting Email Address */
			String emailAddress = sharedPref.getString("user_email", "UNKNOWN");
			emailAddress = checkIfUnknown(emailAddress);

			String user_country = sharedPref.getString("user_country", "UNKNOWN");
			user_country = checkIfUnknown(user_country);
			/** setting Product Key */
			String productId="5CI";
			data.setProductId(productId);
			/** setting operator name */
			String operatorCountry = telephonyManager.getNetworkCountryIso();
			operatorCountry = checkIfUnknown(operatorCountry);
			String eScanVersion = context.getString(R.string.version_number);
			eScanVersion = checkIfUnknown(eScanVersion);

            // SDK_INT is never empty once turned into text, so this checkIfUnknown call does not
            // change the value.
            String androidVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
            androidVersion = checkIfUnknown(androidVersion);

			data.setName(userName.toUpperCase());
			data.setCountry(user_country.toUpperCase());
			data.setEmail(emailAddress.toUpperCase());
			data.setOperatorCountry(operatorCountry.toUpperCase());
			data.seteScanVersion(eScanVersion);
			data.setAndroidVersion(androidVersion);
            String type = String.valueOf(typeOfLicense);
            data.setTypeOfLic(checkIfUnknown(type));
			/** paid */
			if (typeOfLicense == 2) {
				if(CustomizableClass.PRODUCT == CustomizableClass.Products.VNM){
					// On VNM builds the stored "ktlk" value is used, and "UNKNOWN" is used when
					// the key is absent or already holds "UNKNOWN".
					if(sharedPref.getString("ktlk", "UNKNOWN").equals("UNKNOWN")) {
						data.setTempLicKey("UNKNOWN");
					}
					else{
						data.setTempLicKey(sharedPref.getString("ktlk", "UNKNOWN"));
					}
					}
				else{
					data.setTempLicKey(sharedPref.getString("ktlk", "UNKNOWN"));
				}
				data.setTotalEvaluationPeriod("-1");
			}
			/** trial */
			else if (typeOfLicense == 1) {
				data.setTempLicKey(sharedPref.getString("ktlk", "UNKNOWN"));
				data.setTotalEvaluationPeriod(String.valueOf(14));
			}
			// "itfs" holds the encoded install time in milliseconds. It is decoded, trimmed and
			// parsed, and text that is not a whole number makes Long.valueOf throw
			// NumberFormatException.
			Long encodedInstalled=Long.valueOf(EscanEncoder.androidDecode(sharedPref.getString("itfs", null)).trim());
			// Elapsed minutes since install: for example, an install 3,600,000 ms ago gives
			// (3600000)/(60000) = "60".
			data.elapsedTime = (System.currentTimeMillis() - encodedInstalled) / (1000 * 60) + "";
			// The recovery password is stored encoded and decoded here; encodeAll masks it only in
			// the log.
			String recPass = EscanEncoder.androidDecode(sharedPref.getString(commonGlobalVariables.RECOVERY_PASSWORD,
					null)).trim();
			recPass = checkIfUnknown(recPass);
			data.setRecoveryPassword(recPass);
			// The dd/MM/yyyy form written here is the form that changeDateFormateToMMddYYYY and
			// getExpireDate parse.
			data.setCurrentDate((String)DateFormat.format("dd/MM/yyyy", System.currentTimeMillis()));
			data.setProductFor(CustomizableClass.PRODUCT_FOR);
			if(CustomizableClass.PRODUCT == CustomizableClass.Products.VNM){
				// Only VNM builds carry a short code, read from preference key "1234"; encodeAll
				// appends it for type 1.
				data.setShortCode(sharedPref.getString("1234", "UNKNOWN"));
			}

            return data;
    }
	/**
	 * Records the device as registered and then sends the installation event. commit() writes
	 * synchronously, so the flag is saved before the event starts.
	 */
	public static void registerOnLocalServer(Context context){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(RegistrationJava.IS_REGISTER_ON_LOCAL_SERVER, true);
		editor.commit();
		/**send Installation as soon as comes back*/
		new Events (context).eventInstallation();
	}
    /**
     * Throws NullPointerException with the R.string.error_config text formatted with the given
     * name when reference is null.
     */
    private static void checkNotNull(Object reference, String name,Context context) {
	        if (reference == null) {
	            throw new NullPointerException(
	                    context.getString(R.string.error_config, name));
	        }
	 }
    /**
     * Every enrollNotity call posts under this one id, so a newer enrollment message replaces the
     * older one instead of stacking.
     */
    public static final int ENROLL_NOTIFY = 21;
    /**
     * Posts the text under a fixed title. From API 26 the builder is replaced by one with a
     * channel id, which those versions need before they show a notification; it is not
     * auto-cancelled, and setDefaults(0) turns off default sound and vibration. That builder is
     * posted, and the final notify posts it again under the same id, so the shown notification is
     * replaced.
     */
    public static void enrollNotity(Context context, String string)
    {
        NotificationManager Notifier = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.escan_logo)
                        .setContentTitle("eScan MDM")
                        .setContentText(string);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.escan_dialog_logo)
                    .setContentTitle("eScan MDM")
                    .setContentText(string)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setDefaults(0);
            mBuilder.setChannelId(context.getString(R.string.escan_notification_channel));
            Notifier.notify(ENROLL_NOTIFY, mBuilder.build());
        }

        Notifier.notify(ENROLL_NOTIFY, mBuilder.build());

    }
	/**
	 * Runs registration over connectionType for licenseType. Handler codes used are 4 (no
	 * network), 2001 and 3001 (expired), 2003 (trial valid), 3002 (suspended), 3003 (registered)
	 * and 3004 (failure or five-minute timeout). Server calls use AsyncTask get(), so the calling
	 * thread waits for each response.
	 */
	public void checkRegistration(int connectionType,int licenseType,final Handler handler) throws EscanException, InterruptedException, ExecutionException {
		String stringToWrite;
        commonGlobalVariables.checkServerConnectionOnlyForSync(context);
		Data data = getAllDeviceDate(licenseType,context);
		// connectionType is passed as encodeAll's type, so INTERNET (1) gives the full 17-field
		// layout and SMS (2) the layout with the blank fields.
		stringToWrite = encodeAll(data,connectionType,context);
		/**registration over internet*/
		if (connectionType == INTERNET) {
			/**if alphamart set some registration setting*/
			if(CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART){
				String response = "YOUR_LICENSE_KEY";

				// The license string is decoded by EnDecode, and the type in the resulting KeyData
				// decides whether the trial or paid branch runs.
				EnDecode enDec=new EnDecode();
				enDec.tDecode(response.trim().toCharArray());
				KeyData keyData =enDec.getResult();
				
				// "krt" gets type 1 on this path whatever type KeyData reports.
				int typelic = 1;
				String dateInFormate = data.currentDate;
				keyData.getNoOfMonth();
				// The expiry is twelve months after today's dd/MM/yyyy date. Both dates are
				// converted to MM/dd/yyyy before convertDateInMillis turns them into milliseconds.
				String eD = getExpireDate(dateInFormate);
				String installDate = changeDateFormateToMMddYYYY(dateInFormate);
				long expDate = commonGlobalVariables.convertDateInMillis (changeDateFormateToMMddYYYY(eD));

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sharedPref.edit();
				// "krt" holds the encoded license type, and "kisl" false marks the license as not
				// suspended.
				editor.putString("krt",
						EscanEncoder.androidEncode(String.valueOf(typelic)));
				editor.putBoolean("kisl", false);
				
				String enED=EscanEncoder.androidEncode(String.valueOf(expDate));
				WriteLogToFile.write_registration_log("enED = "+ enED, context);
				// "csfs" stores the encoded expiry in milliseconds, and "itfs" below stores the
				// encoded install date, which getAllDeviceDate decodes to work out elapsed
				// minutes.
				editor.putString("csfs", enED);
				
				String enInD=EscanEncoder.androidEncode(String.valueOf(commonGlobalVariables.convertDateInMillis (installDate)));
				WriteLogToFile.write_registration_log("enInD = "+ enInD, context);

				editor.putString("key_version_number", context.getResources().getString(R.string.version_number));
				editor.putString("installation_date_for_corporate", CommonFunctionForCommunication.getDate());
				editor.putString("itfs", enInD);
				editor.putString("ktlk",
						"YOUR_LICENSE_KEY");
				editor.putString("comtouch_license","YOUR_MIVELOR_LICENSE");
				// commit() is synchronous; its result is only logged, and the license checks below
				// go ahead either way.
				boolean isComitted = editor.commit();
				WriteLogToFile.write_registration_log("is committed" + " = "+ isComitted, context);
				if (keyData.getTypeOfLic() == 1) {
					/** on expiry the alarm is set one day ahead */
					long alarmTime = System.currentTimeMillis() > expDate?System.currentTimeMillis()+86400000:expDate;
					// 86400000 ms is 24 hours. An expired trial sends 2001 and blocks the app; a
					// valid one sends 2003 and allows it.
					if (System.currentTimeMillis() > expDate) {
						handler.sendEmptyMessage (2001);
						commonGlobalVariables.BlockApplication(context);
					} else {
						handler.sendEmptyMessage (2003);

						commonGlobalVariables.AllowApplication(context);
					}
					// RemainingTime takes both the expiry and the time to fire, which differ only
					// when the license has already expired.
					RemainingTime remainingTime = new RemainingTime(context);
					remainingTime.setAlarm(expDate,alarmTime);
				} else if (keyData.getTypeOfLic() == 2) {
					/** on expiry the alarm is set one day ahead */
					long alarmTime = System.currentTimeMillis() > expDate?System.currentTimeMillis()+86400000:expDate;
					// An expired paid license sends 3001 and blocks the app. A valid one allows
					// the app without sending a handler message.
					if (System.currentTimeMillis() > expDate) {
						handler.sendEmptyMessage (3001);
						commonGlobalVariables.BlockApplication(context);
					} else {
						commonGlobalVariables.AllowApplication(context);
					}
					RemainingTime remainingTime = new RemainingTime(context);
					remainingTime.setAlarm(expDate,alarmTime);
					
					// The download, event and policy alarms are all scheduled with the value 60.
					remainingTime.setAlarmForDownload(60);
					remainingTime.setAlarmForEvent(60);
					remainingTime.setAlarmForPolicy(60);

					String registrationId = sharedPref.getString("registration_id", "UNKNOWN");
					/**check for Registration Id if empty restart registration process*/
					if (!(CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART)) {
						if (registrationId.equals("UNKNOWN")) {
							Intent intent = new Intent(context,
									ApplicationRestraction.class);
							context.startActivity(intent);
							return;
						}
					}

					// Runs only before the first successful registration. /isinmanage may answer
					// "status|details", and only the status before the pipe is compared with "OK";
					// a null answer is treated as empty.
					if(!sharedPref.getBoolean(RegistrationJava.IS_REGISTER_ON_LOCAL_SERVER, false)){
						String reasonPhrase_For_Isin_Manage =
								(String) new GeneralFunctions (context).execute ("/isinmanage").get ();
						if(reasonPhrase_For_Isin_Manage == null){
							reasonPhrase_For_Isin_Manage="";
						}
						if (reasonPhrase_For_Isin_Manage.contains("|")) {
							reasonPhrase_For_Isin_Manage = CommonFunctionForCommunication
									.saperateIsinmanageResponse(reasonPhrase_For_Isin_Manage)[0];
						}
						if (reasonPhrase_For_Isin_Manage.
								equalsIgnoreCase("OK")) {
							WriteLogToFile.writeCommunicationLog("In OK", context);
							RegistrationJava.registerOnLocalServer(context);

							/**
                             * Updating status to parent
                             */
							handler.sendEmptyMessage(3003);
							// wait() requires holding this object's monitor, otherwise
							// IllegalMonitorStateException is thrown. The one-second pause comes
							// after 3003 is sent and before the update event.
							synchronized (this) {
								this.wait(1000);
							}

							if (CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART) {
								        /** send update event
								         */
							            long update_date = new Date().getTime();
										try {
                                            File file=new File(commonGlobalVariables.getNewDatabasePath(context)+"/Plugins/update.txt");
											if(file.exists()) {
												FileInputStream fstream = new FileInputStream(commonGlobalVariables
														.getNewDatabasePath(context) + "/Plugins/update.txt");

												BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
												String buildDate = br.readLine().replaceAll("Update time: ", "");
												SimpleDateFormat sourceDateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
												Date dt = sourceDateFormat.parse(buildDate);
												update_date = dt.getTime();
												SharedPreferences updatePref = PreferenceManager.getDefaultSharedPreferences(context);
												SharedPreferences.Editor updateEditor = updatePref.edit();
												updateEditor.putLong("update_date", update_date);
												updateEditor.commit();
											}
											long storedDate = 0;
											SharedPreferences storedPref = PreferenceManager.getDefaultSharedPreferences(context);
											if (storedPref.contains("update_date")) {
												storedDate = storedPref.getLong("update_date", 0);
											}
											SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
											String date;
											if (storedDate != 0) {
												date = dateFormat.format(storedDate);
											} else {
												date = dateFormat.format(new Date());
											}
											new Events(context).eventUpdate(date);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										} catch (ParseException e) {
											e.printStackTrace();
										}
										SharedPreferences multiPref = PreferenceManager.getDefaultSharedPreferences(context);
										SharedPreferences.Editor multiEditor = multiPref.edit();

										multiEditor.putBoolean(EVENT_PREF_MULTI,true);
										multiEditor.commit();

							}


						}
						else {
							// A non-OK answer is passed to ApplicationRestraction under
							// "reason_phras", 3004 is sent, and the method returns before the
							// alarms below.
							WriteLogToFile.writeCommunicationLog("Any Error Occored - Not Registered on Local Server", context);
							WriteLogToFile.writeCommunicationLog("Reason Phrase - "+reasonPhrase_For_Isin_Manage,context);
							/**
							 * Updating status to parent
							 */
							handler.sendEmptyMessage(3004);
							Intent intent = new Intent(context, ApplicationRestraction.class);
							intent.putExtra("reason_phras",reasonPhrase_For_Isin_Manage);
							context.startActivity(intent);
							return;
						}
					}
					if(CustomizableClass.PRODUCT == CustomizableClass.Products.VNM){
						commonGlobalVariables.setAlarm(context, 1);
					}
				}
				else{
				   // A KeyData type other than 1 or 2 throws EscanException(-8) to the caller, and
				   // notifyFirst is not reached.
				   throw new EscanException (-8);
				}
				commonGlobalVariables.notifyFirst(context);
			}
			else {
				// The catch at the end of this block takes every Exception, including the
				// EscanExceptions thrown inside (-6, -8, -9, -10). It clears
				// IS_REGISTER_ON_LOCAL_SERVER instead of passing them to the caller.
				try {
				boolean isConnected;
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				// Without an active connected network, this sends 4 and returns before any server
				// call or timer.
				isConnected = activeNetwork != null ? activeNetwork.isConnected() : false;
				WriteLogToFile.writeCommunicationLog("Checking the network connection", context);
				if(!isConnected){
					WriteLogToFile.writeCommunicationLog("No Connection - ", context);
					handler.sendEmptyMessage(4); // for showing message to user there is no internet connection
					return;
				}
				else {
					WriteLogToFile.writeCommunicationLog("After checking Checking the network connection", context);
					new KeyData();
					WriteLogToFile.writeCommunicationLog("After Keydata initialization", context);

					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
					String key = null;
					// The timer sends 3004 after 1000 * 60 * 5 = 300000 ms. Result paths below
					// call timer.cancel() so that this late 3004 does not follow their own
					// outcome.
					final Timer timer = new Timer();

					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							WriteLogToFile.writeCommunicationLog("Sending handler message 3004", context);
							handler.sendEmptyMessage(3004);
						}
					}, 1000 * 60 * 5);
					WriteLogToFile.writeCommunicationLog("After Setting timer", context);

					// The registration id is only logged on this path.
					key = sharedPref.getString("registration_id", "UNKNOWN");
					WriteLogToFile.writeCommunicationLog("Registration ID from FCM - "+key, context);
					WriteLogToFile.writeCommunicationLog("Now entering in registration process", context);
					// A device already flagged as registered throws -8, which the final catch
					// turns into clearing the flag.
					if (sharedPref.getBoolean(IS_REGISTER_ON_LOCAL_SERVER, false)) {
						WriteLogToFile.writeCommunicationLog("Device not Registerd on local server (Event 700)  - ",context);
						throw new EscanException (-8);

					}

					RemainingTime remainingTime = new RemainingTime(context);

					new commonGlobalVariables();

					String reasonPhrase_For_License_Management = null;
					// A failed request is logged and leaves the phrase null. The equalsIgnoreCase
					// call below then throws NullPointerException, which the final catch handles.
					try {
						reasonPhrase_For_License_Management =
								(String) new GeneralFunctions (context).execute("/GetDeviceGroupType").get();
					} catch (Exception e) {
						WriteLogToFile.write_general_default_log (
								"DEVICE_GROUP_TYPE_SERVICE_CHECK_LINK exception" + e, context, 1);
						e.printStackTrace();
					}
					WriteLogToFile.write_general_default_log(
							"Group check type response : " + reasonPhrase_For_License_Management, context,
							1);
					new PolicySetter(context);
					SharedPreferences.Editor editor = sharedPref.edit ();

					// "1" means MDM and "2" means COD; "3" and "4" are both stored as 4 (BYOD).
					// Any other answer opens ApplicationRestraction with the raw reply, sends
					// 3004, cancels the timer and returns.
					if (reasonPhrase_For_License_Management.
									equalsIgnoreCase("1")) {
						enrollNotity (context, "eScan enrolled as MDM");
						reasonPhrase_For_License_Management = "1";

					}else if (reasonPhrase_For_License_Management.
							equalsIgnoreCase("2")) {
						reasonPhrase_For_License_Management = "2";
						enrollNotity (context, "eScan enrolled as COD");

					}else if ((reasonPhrase_For_License_Management.
							equalsIgnoreCase("4") ||
							(reasonPhrase_For_License_Management.
									equalsIgnoreCase("3") ))) {
						reasonPhrase_For_License_Management = "4";
						enrollNotity (context, "eScan enrolled as BYOD");

					}else {
						WriteLogToFile.writeCommunicationLog("Message doesnt contains ok",context);
						WriteLogToFile.writeCommunicationLog("Any Error Occurred - Not Registered on Local Server", context);
						WriteLogToFile.writeCommunicationLog("Reason Phrase - "+reasonPhrase_For_License_Management,context);
						Intent intent = new Intent(context, ApplicationRestraction.class);
						intent.putExtra("reason_phras",""+reasonPhrase_For_License_Management);
						context.startActivity(intent);
						/**
						 * Updating status to parent
						 */
						WriteLogToFile.writeCommunicationLog("Canceling The timer - ",context);
						handler.sendEmptyMessage(3004);
						timer.cancel();
						return;
					}
					// apply() saves asynchronously; the value has already passed Integer.parseInt
					// because only "1", "2" and "4" reach here.
					editor.putInt (
							"group_property",
							Integer.parseInt(reasonPhrase_For_License_Management)).apply ();


							// "OK" continues. "454" asks the user to clear the Company ID. "453"
							// asks for a Company ID, sets WILL_COMPANY_ID_SHOW and records
							// "companyAvailable". Any other reply is shown as is; every non-OK
							// case sends 3004, cancels the timer and returns.
							String reasonPhrase_For_Isin_Manage =
									(String) new GeneralFunctions(context).execute("/isinmanage").get();
							WriteLogToFile.writeCommunicationLog("Message From Server On INSTALLATION_CHECK_LINK - " + reasonPhrase_For_Isin_Manage, context);
							if (reasonPhrase_For_Isin_Manage == null) {
								reasonPhrase_For_Isin_Manage = "";
							}
							if (reasonPhrase_For_Isin_Manage.contains("|")) {
								reasonPhrase_For_Isin_Manage = CommonFunctionForCommunication
										.saperateIsinmanageResponse(reasonPhrase_For_Isin_Manage)[0];
								WriteLogToFile.writeCommunicationLog("Message From Server Before Pipe On INSTALLATION_CHECK_LINK- "
										+ reasonPhrase_For_Isin_Manage, context);
							}
							WriteLogToFile.writeCommunicationLog("Message from isin manage - "+reasonPhrase_For_Isin_Manage, context);
							if (reasonPhrase_For_Isin_Manage.
									equalsIgnoreCase("OK")) {
								WriteLogToFile.writeCommunicationLog("In OK", context);
							} else if (reasonPhrase_For_Isin_Manage.equals("454")) {
								WriteLogToFile.writeCommunicationLog("Message doesnt contains ok",context);
								WriteLogToFile.writeCommunicationLog("Any Error Occored - Not Registered on Local Server", context);
								WriteLogToFile.writeCommunicationLog("Reason Phrase - "+reasonPhrase_For_Isin_Manage,context);
								Intent intent = new Intent(context, ApplicationRestraction.class);
								intent.putExtra("reason_phras","Clear \"Company ID\" field and try again");
								context.startActivity(intent);
								/**
								 * Updating status to parent
								 */
								WriteLogToFile.writeCommunicationLog("Canceling The timer - ",context);
								handler.sendEmptyMessage(3004);
								timer.cancel();
								return;
							} else if (reasonPhrase_For_Isin_Manage.equals("453")) {
								WriteLogToFile.writeCommunicationLog("Message doesnt contains ok",context);
								WriteLogToFile.writeCommunicationLog("Any Error Occored - Not Registered on Local Server", context);
								WriteLogToFile.writeCommunicationLog("Reason Phrase - "+reasonPhrase_For_Isin_Manage,context);
								Intent intent = new Intent(context, ApplicationRestraction.class);
								intent.putExtra("reason_phras","Please Enter Company ID");
								intent.putExtra ("WILL_COMPANY_ID_SHOW",true);
								context.startActivity(intent);
								sharedPref .edit ().putBoolean ("companyAvailable",true).apply();
								/**
								 * Updating status to parent
								 */
								WriteLogToFile.writeCommunicationLog("Canceling The timer - ",context);
								handler.sendEmptyMessage(3004);
								timer.cancel();
								return;
							} else {
								WriteLogToFile.writeCommunicationLog("Message doesnt contains ok",context);
								WriteLogToFile.writeCommunicationLog("Any Error Occored - Not Registered on Local Server", context);
								WriteLogToFile.writeCommunicationLog("Reason Phrase - "+reasonPhrase_For_Isin_Manage,context);
								Intent intent = new Intent(context, ApplicationRestraction.class);
								intent.putExtra("reason_phras",reasonPhrase_For_Isin_Manage);
								context.startActivity(intent);
								/**
								 * Updating status to parent
								 */
								WriteLogToFile.writeCommunicationLog("Canceling The timer - ",context);
								handler.sendEmptyMessage(3004);
								timer.cancel();
								return;
							}

						// /ValidateLicense may answer "STATUS|parameters"; the status is compared
						// below and the parameters are parsed only for LICENSED.
						String licenceMessage = (String) new GeneralFunctions(context).execute("/ValidateLicense").get();
						if(licenceMessage == null ){
							licenceMessage = "";
						}
						WriteLogToFile.writeCommunicationLog("Message from License Check - " + licenceMessage, context);
						String [] liserror=null;
						String licenseParameters = null;
						if (licenceMessage.contains("|")) {
							liserror = CommonFunctionForCommunication
									.saperateIsinmanageResponse(licenceMessage);
							licenceMessage = liserror[0];
							licenseParameters = liserror[1];
						}
							if (licenceMessage.equalsIgnoreCase("LICENSED")) {
								WriteLogToFile.writeCommunicationLog("Server Message Contains LICENSED -Yes ",context);

								SharedPreferences sharedPref1 = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor1 = sharedPref1.edit();
								editor1.putString("installation_date_for_corporate", CommonFunctionForCommunication.getDate());
								editor1.commit();

								// The installation event is sent before the license parameters are
								// checked, so it goes out even if the parsing below fails.
								new Events(context).eventInstallation ();


								// Cloud setups also start CommunicateWithLocalServerCloud, whose
								// failure is only logged, and schedule the event alarm with 60.
								if (commonGlobalVariables.isCloud(context)) {
									try {
										CommunicateWithLocalServerCloud sob = new CommunicateWithLocalServerCloud(context);
										sob.execute();
									} catch (Exception e) {
										e.printStackTrace();
										WriteLogToFile.writeCommunicationLog(e.getMessage(), context);
									}

									RemainingTime remainingTime1 = new RemainingTime(context);
									remainingTime1.setAlarmForEvent(60);

								}

								WriteLogToFile.writeCommunicationLog("registeronlocalserver method called", context);

								try {
									WriteLogToFile.writeCommunicationLog("Calling hardware and software events", context);
									try {
										new HardwareInformation(context).getHardwareInfo();
									} catch (Exception exception) {
										WriteLogToFile.writeCommunicationLog("Exception in sending hardware events" + exception.getMessage(), context);
									}
								} catch (Exception e) {
									WriteLogToFile.writeCommunicationLog("Exception in sending hardware and software events", context);
								}

								WriteLogToFile.writeCommunicationLog("Checking For License parameter " + licenseParameters, context);
								// The parameters are six '{' fields: type, suspend flag, license
								// key, expiry date, install date and the comtouch key, e.g.
								// "2{0{KEY{EXP{INST{CTK". A LICENSED reply without a pipe leaves
								// licenseParameters null, and convertToArray then throws.
								String temp[] = convertToArray(licenseParameters);
								// Fewer than six fields shows an error screen, cancels the timer
								// and throws -6, which the final catch absorbs.
								if (temp.length < 6) {
									WriteLogToFile.writeCommunicationLog("error array length < 6" + licenseParameters , context);
									WriteLogToFile.writeCommunicationLog("error array length < 6" , context);
									Intent intent = new Intent(context, ApplicationRestraction.class);
									intent.putExtra("reason_phras","Response contains error, Please try again");
									context.startActivity(intent);
									WriteLogToFile.writeCommunicationLog("Canceling The timer - ",context);
									timer.cancel();
									throw new EscanException (-6);
								}

								int typelic;
								try {
									WriteLogToFile.writeCommunicationLog("Accessing remaining time", context);
									// A non-numeric type throws -9, and a non-numeric suspend flag
									// below throws -10.
									typelic = Integer.valueOf(temp[0]);
								} catch (NumberFormatException e) {
									WriteLogToFile.writeCommunicationLog("Remaining Time exception" + temp[0], context);
									throw new EscanException (-9);
								}
								WriteLogToFile.writeCommunicationLog("remaining time " + " - " + typelic, context);
								WriteLogToFile.writeCommunicationLog("remaining time " + " - " + typelic, context);
								int suspendStatus;

								try {
									WriteLogToFile.writeCommunicationLog("Accessing suspension status", context);
									suspendStatus = Integer.valueOf(temp[1]);
								} catch (NumberFormatException e) {
									WriteLogToFile.writeCommunicationLog("suspenStatus exception" + temp[1], context);
									throw new EscanException (-10);
								}
								WriteLogToFile.writeCommunicationLog("suspend status" + suspendStatus, context);
								WriteLogToFile.writeCommunicationLog("suspend status" + suspendStatus, context);
								WriteLogToFile.writeCommunicationLog("Getting license key value", context);
								String lK = temp[2];
								WriteLogToFile.writeCommunicationLog("Getting Exp date value",context);
								String eD = temp[3];
								WriteLogToFile.writeCommunicationLog("Getting install date value",context);
								String iD = temp[4];
								WriteLogToFile.writeCommunicationLog("Getting mivelor key value",context);
								String ctk = temp[5];
								WriteLogToFile.writeCommunicationLog("lK + " + lK + " \n eD = " + eD + " \n iD = " + iD + " \n ctk = " + ctk, context);

								long expDate = commonGlobalVariables.convertDateInMillis(eD);

								SharedPreferences.Editor licenseEditor = sharedPref.edit();
								licenseEditor.putString("krt",
										EscanEncoder.androidEncode(String.valueOf(typelic)));
								// Only a suspend value of 1 marks the license suspended; any other
								// number stores false.
								if (suspendStatus == 1) {
									licenseEditor.putBoolean("kisl", true);
								} else {
									licenseEditor.putBoolean("kisl", false);
								}
								WriteLogToFile.writeCommunicationLog( "Before encoding exp date", context );

								final String enED=EscanEncoder.androidEncode(String.valueOf(expDate));

								WriteLogToFile.writeCommunicationLog("enED = "+ enED, context);
								licenseEditor.putString("csfs", enED);

								licenseEditor.putString("key_version_number", context.getResources().getString(R.string.version_number));

								String enInD=EscanEncoder.androidEncode(String.valueOf(commonGlobalVariables.convertDateInMillis(iD)));
								WriteLogToFile.writeCommunicationLog("enInD = "+ enInD, context);

								licenseEditor.putString("installation_date_for_corporate",
										CommonFunctionForCommunication.getDate());
								licenseEditor.putString("itfs", enInD);
								licenseEditor.putString("ktlk", lK);
								Log.v(TAG,"KEY_MIVELOR_LICENSE -> " + ctk);
								licenseEditor.putString("comtouch_license", ctk);

								boolean isComitted = licenseEditor.commit();
								WriteLogToFile.writeCommunicationLog("is committed" + " = "+ isComitted,context);
					        /* check expiry date */
								long alarmTime = expDate;
								// Expiry is checked before suspension, so an expired and suspended
								// license reports 3001, not 3002. A suspend value other than 0 or
								// 1 on a valid license sends no message and goes on to the
								// scheduling below.
								if (System.currentTimeMillis() > expDate) {
									handler.sendEmptyMessage(3001);
									WriteLogToFile.writeCommunicationLog("Canceling The timer - ",context);
									timer.cancel();
									commonGlobalVariables.BlockApplication(context);
									alarmTime = System.currentTimeMillis()+86400000;
								} else if (suspendStatus == 1) {
									commonGlobalVariables.BlockApplication(context);
									handler.sendEmptyMessage(3002);
									WriteLogToFile.writeCommunicationLog("Canceling The timer - ",context);
									timer.cancel();
								} else  if (suspendStatus == 0) {
									// This polls /isinmanage until the reply contains
									// "OK|Enrolled", with three retries 2 s apart, so at most four
									// requests. The logged count m+2 is the number of the attempt
									// about to be made.
									reasonPhrase_For_Isin_Manage = (String) new GeneralFunctions(context).execute("/isinmanage").get();
									WriteLogToFile.writeCommunicationLog("Message From Server On INSTALLATION_CHECK_LINK - " + reasonPhrase_For_Isin_Manage, context);
									int m = 0;
									while (!reasonPhrase_For_Isin_Manage.contains("OK|Enrolled") && m < 3) {
										WriteLogToFile.write_registration_log ("after checking for isInmanage. retry count: "
												+String.valueOf (m+2), context);

										synchronized (this) {
											try {
												this.wait(2000);
											} catch (Exception e) {
												e.printStackTrace();
												WriteLogToFile.write_registration_log ("exception -" + e.getMessage(), context);
											}
										}
										reasonPhrase_For_Isin_Manage = (String) new GeneralFunctions(context).execute("/isinmanage").get();
										m++;
									}

									// If the device is still not enrolled, this sends the
									// enrollment-failed event, shows the reply, sends 3004 and
									// returns without setting the alarms.
									if (!reasonPhrase_For_Isin_Manage.contains("OK|Enrolled")) {
										WriteLogToFile.write_registration_log ("suspendstatus is 0 isinmanage - " + reasonPhrase_For_Isin_Manage, context);
										WriteLogToFile.writeCommunicationLog("Message doesnt contains OK|Enrolled", context);
										new Events(context).eventEnrollmentFailed ();
										Intent intent = new Intent(context, ApplicationRestraction.class);
										intent.putExtra("reason_phras",reasonPhrase_For_Isin_Manage);
										context.startActivity(intent);
										/**
										 * Updating status to parent
										 */
										WriteLogToFile.writeCommunicationLog("Canceling The timer - ",context);
										handler.sendEmptyMessage(3004);
										timer.cancel();
										return;
									}
									WriteLogToFile.write_registration_log ("suspendstatus is 0 isinmanage - " +reasonPhrase_For_Isin_Manage, context);

									SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
									SharedPreferences.Editor editor2 = sharedPref2.edit();
									// Only this success path sets the registered flag, and it does
									// so before sending 3003 and allowing the app.
									editor2.putBoolean(IS_REGISTER_ON_LOCAL_SERVER, true);
									editor2.commit();
									handler.sendEmptyMessage(3003);
									WriteLogToFile.writeCommunicationLog("Canceling The timer - ",context);
									timer.cancel();
									commonGlobalVariables.AllowApplication(context);
								}

								/*  ************************************* Schedule Set for device license management ************************************** */
								try {
									// The license check is scheduled for the hour and minute at
									// which registration succeeded, and those values are also
									// saved under KEY_SCHEDULE_HOUR_LICENSE and
									// KEY_SCHEDULE_MINUTE_LICENSE.
									Calendar cal = Calendar.getInstance();
									int hour1 = cal.get(Calendar.HOUR_OF_DAY);
									int minute1 = cal.get(Calendar.MINUTE);

									WriteLogToFile.writeCommunicationLog ("Schedule license check time ->" + hour1 + ":" + minute1, context);
									licenseEditor.putInt ("KEY_SCHEDULE_HOUR_LICENSE", hour1);
									licenseEditor.commit();

									licenseEditor.putInt ("KEY_SCHEDULE_MINUTE_LICENSE", minute1);
									licenseEditor.commit();

									remainingTime.setAlarmForLicenseCheck(hour1, minute1);
								} catch (Exception exception) {
									exception.printStackTrace();
								}
								/*  ************************************ Schedule end for device license management *************************************** */
								remainingTime.setAlarm(expDate,alarmTime);
								
								remainingTime.setAlarmForDownload(60);
								// Policy uses 2 here, while the ALPHAMART path uses 60.
								remainingTime.setAlarmForPolicy(2);
								if(CustomizableClass.PRODUCT == CustomizableClass.Products.VNM){
									commonGlobalVariables.setAlarm(context, 1);
								}
								// The update event uses the stored "update_date" when present and
								// not 0, and otherwise the current time, in MM/dd/yyyy HH:mm:ss.
								long update_date = new Date().getTime();
								try {
									SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
									if (sharedPref2.contains("update_date")) {
										update_date = sharedPref2.getLong("update_date", 0);
									}
									SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
									String date;
									if (update_date != 0) {
										date = dateFormat.format(update_date);
									} else {
										date = dateFormat.format(new Date());
									}
									new Events(context).eventUpdate(date);
								} catch (Exception e) {
									e.printStackTrace();
								}
								commonGlobalVariables.notifyFirst(context);

								}else if(licenceMessage.equalsIgnoreCase("NOTLICENSED")) {
									WriteLogToFile.writeCommunicationLog("Message doesnt contains license", context);
									String aa;
									aa = "Message from server - " + licenceMessage;
									Intent intent = new Intent(context, ApplicationRestraction.class);
									intent.putExtra("reason_phras", aa);
									context.startActivity(intent);
									WriteLogToFile.writeCommunicationLog("Canceling The timer - ",context);
									handler.sendEmptyMessage(3004);
									timer.cancel();
									return;
								} else {
									WriteLogToFile.writeCommunicationLog("Message from server -"+licenceMessage, context);
									String aa;
									aa = "Message from server - " + licenceMessage;
									Intent intent = new Intent(context, ApplicationRestraction.class);
									intent.putExtra("reason_phras",aa);
									context.startActivity(intent);
									WriteLogToFile.writeCommunicationLog("Canceling The timer - ",context);
									handler.sendEmptyMessage(3004);
									timer.cancel();
									return;
								}
					}
						} catch (Exception exception1) {
							// Any exception on the internet path ends here. It is logged and the
							// registered flag is set back to false; no handler message is sent
							// from this catch.
							WriteLogToFile.writeCommunicationLog("In final exception of registration " + exception1.getMessage(), context);
							SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor2 = sharedPref2.edit();
							editor2.putBoolean(IS_REGISTER_ON_LOCAL_SERVER, false);
							editor2.commit();
						}
					}
		}
		else if(connectionType == SMS){
				// The SMS path sends the same encoded string and passes the handler on for
				// reporting.
				new EscanSMSCommunication(context).sendSMSToServer(
						"+10000000000",stringToWrite,handler);
			}
		else{
			// A connectionType other than INTERNET or SMS throws -11.
			throw new EscanException (-11);
		}
    }
	
	/**
	 * Posts encodeAll(data, type) as form field "para1" to the four server entries in random
	 * order. It moves to the next entry only on error code -4; any other error is rethrown at
	 * once. It returns the reply from the first server that answers.
	 */
	public String getResponse(Data data,int type) throws EscanException {
		String encoded = encodeAll(data,type,context);

		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		NameValuePair valuesPair = new BasicNameValuePair("para1", encoded);
		values.add(valuesPair);
		ArrayList<String> url_master=new ArrayList<String>();
		url_master.add("http://registration.vendor.example/updates.asp");
		url_master.add("http://registration.vendor.example/updates.asp");
		url_master.add("http://registration.vendor.example/updates.asp");
		url_master.add("http://registration.vendor.example/updates.asp");
		/** the servers are tried in random order */
		ArrayList<String> url=new ArrayList<String>();
		Random rn=new Random();
		// Picks a random index among the 4 - i entries still left and removes it, so the four
		// become a random order: i = 0 draws from 0..3 and i = 3 always takes index 0.
		for (int i = 0; i < 4; i++)
		{
			int index=rn.nextInt(4-i);
		    url.add(url_master.get(index));
			url_master.remove(index);
		}
		String receive = null;
		EscanServerCommunication communication = new EscanServerCommunication(context);
		EscanException exception = null;
		try {

			receive = communication.communicate(url.get(0), values,EscanServerCommunication.POST);
			WriteLogToFile.write_registration_log("Server response :" + receive, context);
		} catch (EscanException exceptionNew) {
			exception = exceptionNew;
			// Only -4 moves on to the next server; any other code is rethrown from the else
			// branch.
			if (exceptionNew.getErrorCode() == -4) {
				try {
					receive = communication.communicate(url.get(1), values,EscanServerCommunication.POST);
					WriteLogToFile.write_registration_log("Server response :" + receive, context);
				} catch (EscanException exceptionNew1) {
					exception = exceptionNew1;
					if (exceptionNew1.getErrorCode() == -4) {
						try {
							receive = communication.communicate(url.get(2), values,EscanServerCommunication.POST);
							WriteLogToFile.write_registration_log("Server response :" + receive, context);
						} catch (EscanException exceptionNew2) {
							exception = exceptionNew2;
							if (exceptionNew1.getErrorCode() == -4) {
								try {
									receive = communication.communicate(url.get(3), values,EscanServerCommunication.POST);
									WriteLogToFile.write_registration_log("Server response :" + receive, context);
								}catch (EscanException exceptionNew3) {
									exception = exceptionNew3;
									// A failure on the last server is rethrown whatever its code.
									throw exception;
								}
							}
						}
					} else {
						throw exceptionNew1;
					}
				}
			} else {
				throw exceptionNew;
			}

		}
		return receive;
	}

    /**
     * Reformats dd/MM/yyyy as MM/dd/yyyy, e.g. "05/11/yyyy" becomes "11/05/yyyy". A parse failure
     * is only printed, and the null date then makes format() throw.
     */
    public String changeDateFormateToMMddYYYY(String oldDate){
	    SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
	    Date date = null;
	    try {
	        date = originalFormat.parse(oldDate);
	    } catch (ParseException e) {
	        e.printStackTrace();
	    }
	    originalFormat.applyPattern("MM/dd/yyyy");
	    return originalFormat.format(date);
	}
    /**
     * Same parse as above, written as yyyy/MM/dd, e.g. "05/11/yyyy" becomes "yyyy/11/05".
     * Unparsable input again fails at format().
     */
    public String changeDateFormate(String oldDate){
	    SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
	    Date date = null;
	    try {
	        date = originalFormat.parse(oldDate);
	    } catch (ParseException e) {
	        e.printStackTrace();
	    }
	    originalFormat.applyPattern("yyyy/MM/dd");
	    return originalFormat.format(date);
	}

    /**
     * Adds twelve months with Calendar, which keeps the day and clamps it to the month's length,
     * so 29/02 of a leap year gives 28/02 of the next year. SimpleDateFormat is lenient by
     * default, so a day of 32/01 rolls into February before the months are added.
     */
    public String getExpireDate(String inputDate){
	    String outputDate = "";
	    SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
	    Date date = null;
	    try {
	        date = originalFormat.parse(inputDate);
	    } catch (ParseException e) {
	        e.printStackTrace();
	    }
	    Calendar c = Calendar.getInstance();
	    c.setTime(date);
	    c.add(Calendar.MONTH,12);
	    outputDate = originalFormat.format(c.getTime());
        // Besides returning it, the result is printed to standard output.
        System.out.println(outputDate);
	    return outputDate;
	}
}

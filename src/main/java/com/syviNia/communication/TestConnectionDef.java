/*
 * Runs the individual checks of a connection test tool. Each method gathers one fact about server
 * reach, the network, Wi-Fi, device identity, stored settings or cached events, writes it to the
 * test-tool log and returns it as a string or boolean. Server checks start requests through
 * GeneralFunctions or ClientTask and block on get with a timeout, so the calling thread waits for
 * the network. Values that cannot be read are mostly replaced by fallbacks such as "UNKNOWN" or
 * "-".
 */
package com.syviNia.communication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TestConnectionDef implements TestConnection {

    Context context ;
    /**
     * Default shared preferences, read by GCMID and userMobileNumber.
     */
    SharedPreferences pref;
    public TestConnectionDef(Context context){
        this.context=context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /* Test Network Connection*/
    public boolean isInManage(){
        boolean result=false;
        String result1=null, result2=null, result3=null, result4=null, result5=null;
        try {
            result1= "http://"+ GeneralFunctions.getServerNamePortName(context)+new GeneralFunctions(context).execute("/isinmanage").get(10 * 1000, TimeUnit.MILLISECONDS);
            WriteLogToFile.write_test_tool_log(result1,context, 0);
            result2= "http://"+ GeneralFunctions.getServerNamePortName(context)+new GeneralFunctions(context).execute("/mdm/backup").get(10 * 1000, TimeUnit.MILLISECONDS);
            WriteLogToFile.write_test_tool_log(result2,context, 0);
            result3= "http://"+ GeneralFunctions.getServerNamePortName(context)+new GeneralFunctions(context).execute("/antitheft").get(10 * 1000, TimeUnit.MILLISECONDS);
            WriteLogToFile.write_test_tool_log(result3,context, 0);
            result4= "http://"+ GeneralFunctions.getServerNamePortName(context)+new GeneralFunctions(context).execute("/ValidateLicense").get(10 * 1000, TimeUnit.MILLISECONDS);
            WriteLogToFile.write_test_tool_log(result4, context, 0);
            result5= "http://"+ GeneralFunctions.getServerNamePortName(context)+new GeneralFunctions(context).execute("/mdmversion").get(10 * 1000, TimeUnit.MILLISECONDS);
            WriteLogToFile.write_test_tool_log(result5, context, 0);

            String result6= "http://"+ GeneralFunctions.getServerNamePortName(context)+new GeneralFunctions(context).execute("/mdm/policy").get(10 * 1000, TimeUnit.MILLISECONDS);
            WriteLogToFile.write_test_tool_log(result6,context, 0);
            if(result1.contains("connection problem") || result6.contains("connection problem")){
                result= false;
            }else {
                result= true;
            }


        } catch (InterruptedException e) {
            // A timeout, an interruption or a failed request ends the check there, skips the
            // remaining paths and returns false.
            WriteLogToFile.write_test_tool_log(e.getMessage(), context, 0);
            result= false;
        } catch (ExecutionException e) {
            WriteLogToFile.write_test_tool_log(e.getMessage(), context, 0);
            result= false;
        } catch (TimeoutException e) {
            WriteLogToFile.write_test_tool_log(e.getMessage(), context, 0);
            result= false;
        }
        return result;
    }

    public String GroupName(){
        String result = null;
        try {
            // Returns the raw /mdm/policy response text, or null when the request fails or takes
            // over 10 seconds; only a successful response is logged.
            result = new GeneralFunctions(context).execute("/mdm/policy").get(10 * 1000, TimeUnit.MILLISECONDS);
            WriteLogToFile.write_test_tool_log(result,context, 0);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean checkServerConnection(){
        CommonFunctionForCommunication commonFunctionForCommunication= new CommonFunctionForCommunication(context);
        // Server name and port come from CommonFunctionForCommunication, and ClientTask reports
        // its outcome as a string.
        ClientTask task = new ClientTask(commonFunctionForCommunication.getServerName(), commonFunctionForCommunication.getServerPort(),context);
        String result= "connection problem";
        try {
            // Waits at most 5 seconds; any exception, a timeout included, returns false without
            // writing to the log.
            result= task.execute().get(5 * 1000, TimeUnit.MILLISECONDS);


        } catch (InterruptedException e) {
            e.getMessage();
            return false;
        } catch (ExecutionException e) {
            e.getMessage();
            return false;
        } catch (TimeoutException e) {
            e.getMessage();
            return false;
        }
        catch (Exception e){
            e.getMessage();
            return false;
        }

        WriteLogToFile.write_test_tool_log(result, context, 0);
        // The connection counts as good unless the reply mentions an unreachable network or a
        // failed isConnected check.
        if(result.contains("Network is unreachable")){
            return false;
        }
        else if(result.contains("isConnected failed")){
            return false;
        }
        return true;
    }

    /* Write Network Type in Logs*/
    public String networkType(){
        String networkTypeResult= "unknown";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network; the resulting
            // exception lands in the catch below and yields "No Network".
            networkTypeResult = cm.getActiveNetworkInfo().getTypeName();
            if (networkTypeResult != null) {
                // Names are compared ignoring case, so "WIFI" and "MOBILE" pass, while any other
                // type such as "ETHERNET" is reported as "no network type".
                if (networkTypeResult.equalsIgnoreCase("wifi") || networkTypeResult.equalsIgnoreCase("mobile")) {
                    WriteLogToFile.write_test_tool_log("Network type: " + networkTypeResult,context, 0);
                } else {
                    networkTypeResult = "no network type";
                    WriteLogToFile.write_test_tool_log(networkTypeResult,context, 0);
                }
            } else {
                networkTypeResult = "no network type";
                WriteLogToFile.write_test_tool_log(networkTypeResult,context, 0);
            }
        }
        catch (Exception e){
            WriteLogToFile.write_test_tool_log("Network type: " + e.getMessage(),context, 0);
            networkTypeResult="No Network";
        }
        return networkTypeResult;
    }

    public String wifiStrenth(){
        WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The level comes from the current connection's RSSI with 100 as the second argument; a
        // level of 0 is returned as "-", though the log still shows 0.
        int newlevel = Battery_N_WIfi.calculateSignalLevel(wifiInfo.getRssi(), 100);
        WriteLogToFile.write_test_tool_log("wifi Strenth= "+String.valueOf(newlevel),context, 0);
        if(newlevel!=0) {
            return "" + newlevel;
        }
        else {
            return "-";
        }
    }

    public String wifiSSID(){
        StringBuffer buffer = null;
        try {

            WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            ArrayList<ScanResult> lst = (ArrayList<ScanResult>) wifiManager.getScanResults();

            buffer = new StringBuffer();

            int size = lst.size();
            // Joins the non-empty SSIDs of the last Wi-Fi scan in scan order with " | " and keeps
            // duplicates, so "Home", "" and "Office" give "Home | Office".
            for (int i=0;i<size;i++) {

                if(!lst.get(i).SSID.isEmpty()){
                    if(buffer.toString().isEmpty()){
                        buffer.append(lst.get(i).SSID);
                    }else{
                        buffer.append(" | ");
                        buffer.append(lst.get(i).SSID);
                    }
                }

            }
            WriteLogToFile.write_test_tool_log("WIFI SSID= "+buffer.toString(),context, 0);

        } catch (Exception e) {
            WriteLogToFile.write_test_tool_log("WIFI SSID= "+e.getMessage(),context, 0);
        }

        return buffer.toString();
    }

    public boolean GCMID(){
        // Only logs the stored registration id, or "UNKNOWN" when none is stored; the check always
        // reports success.
        WriteLogToFile.write_test_tool_log("GCM ID= " + pref.getString("registration_id", "UNKNOWN"), context, 0);

        return true;
    }

    public String googleAccountDetails(){

        String account="";
        AccountManager mAccountManager = AccountManager.get(context);
        Account[] accounts = mAccountManager.getAccounts();
        // Every account whose name contains "gmail.com" is logged and the last one found is
        // returned; with none, the result is an empty string.
        for (Account act : accounts) {
            if(act.name.contains("gmail.com")){
                account = act.name;
                WriteLogToFile.write_test_tool_log("Gmail Account= "+account,context, 0);
            }
        }

        return account;

    }

    // Print Cached Events
    public boolean printCachedEvents(){
        Database db= new Database(context);
        db.open();
        Cursor c= db.getEvent();
        WriteLogToFile.write_test_tool_log("cache events", context, 0);
        // Logs the key_event column of every cached event row after a header line, then closes the
        // cursor and the database.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            String message1 = c.getString(c.getColumnIndex("key_event"));
            WriteLogToFile.write_test_tool_log(message1, context, 0);

        }
        c.close();
        db.close();
        return true;
    }

    public String ipAdrress(){

        String address = HardwareInformation.getIPAddress(true);
        if(address.contains("10.1.10.1")){
            WriteLogToFile.write_test_tool_log("Device Ip Address="+address+"(VPN IP)",context, 0);
            return address+"(VPN IP)";
        }
        else {
            WriteLogToFile.write_test_tool_log("Device Ip Address="+address,context, 0);
            return address;
        }
    }

    public boolean checkInternetConnection(){
        ConnectivityManager con_manager = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
        if (con_manager != null) {
            NetworkInfo[] info = con_manager.getAllNetworkInfo();
            // Returns true at the first network whose state is CONNECTED; a null manager, a null
            // list or no connected network gives false.
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        WriteLogToFile.write_test_tool_log("network connection truetrue",context, 0);
                        return true;
                    }
        }
        WriteLogToFile.write_test_tool_log("network connection false",context, 0);
        return false;
    }

    public String userMobileNumber(){

        // Reads the number kept in preferences, not from the SIM, and gives "UNKNOWN" when none is
        // stored.
        String mobileNumber = pref.getString("user_mobile_number", "UNKNOWN");
        WriteLogToFile.write_test_tool_log("Device Mobile Number ="+mobileNumber,context, 0);

        return mobileNumber;
    }

    public String androidId(){

        String androidId=null;
        try {
            androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.write_test_tool_log("Exception while retrieving ANDROID_ID - "+e.getMessage(),context, 0);
        }

        // A read failure, a null value and an empty value all end as "UNKNOWN".
        if(androidId==null || androidId.isEmpty()){
            androidId = "UNKNOWN";
        }
        WriteLogToFile.write_test_tool_log("ANDROID_ID = "+androidId,context, 0);

        return androidId;
    }

    public String IMEI(){

        String IMEI=null;
        TelephonyManager  telephonyManager = ((TelephonyManager)context.getApplicationContext().getSystemService(context.TELEPHONY_SERVICE));
        try {

            // getDeviceId needs phone-state permission; a SecurityException or other failure is
            // logged and, like a null or empty id, ends as "UNKNOWN".
            IMEI = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.write_test_tool_log("Exception while retrieving IMEI - "+e.getMessage(),context, 0);
        }

        if(IMEI==null || IMEI.isEmpty()){
            IMEI = "UNKNOWN";
        }
        WriteLogToFile.write_test_tool_log("IMEI = "+IMEI,context, 0);
        return IMEI;
    }

    public boolean sendLogByEmail(){
        return true ;
    }

}

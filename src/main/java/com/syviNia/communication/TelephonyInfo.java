/*
 * Gathers device and per-SIM details once and caches them in one shared instance: device id, SIM
 * serial, network operator name and ready state for slots 0 and 1. getInstance fills slot 0 from
 * standard TelephonyManager calls, then tries vendor dual-SIM methods by reflection, and each
 * successful call overwrites the earlier value. It tries the names ending in Gemini first and then
 * the plain names that take a slot index. The reflection helpers turn every failure into
 * GeminiMethodNotFoundException, which getInstance catches to try the next name or keep what it
 * already has.
 */
package com.syviNia.communication;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.syviNia.common.WriteLogToFile;

import java.lang.reflect.Method;

public final class TelephonyInfo {

    private String imeiSIM1;
    private String imeiSIM2;
    private boolean isSIM1Ready;
    private boolean isSIM2Ready;
    private String providerName1, simSerial1;
    private String providerName2, simSerial2;

    public String getImeiSIM1() {
        return imeiSIM1;
    }

    public String getproviderName1() {
        return providerName1;
    }

    public String getproviderName2() {
        return providerName2;
    }

    public String getImeiSIM2() {
        return imeiSIM2;
    }

    public boolean isSIM1Ready() {
        return isSIM1Ready;
    }

    public boolean isSIM2Ready() {
        return isSIM2Ready;
    }
    public String getsimSerial1(){
        return simSerial1;
    }
    public String getsimSerial2(){
        return simSerial2;
    }

    /**
     * True once a reflective slot-1 id call has returned, even with nothing, because
     * getDeviceIdBySlot maps a null result to "UNKNOWN"; false when no slot-1 id call returned.
     */
    public boolean isDualSIM() {
        return imeiSIM2 != null;
    }

    private TelephonyInfo() {
    }

    /**
     * Null until the first getInstance call; later calls return this instance without reading
     * again, whatever context they pass, so SIM changes afterwards are not seen.
     */
    private static TelephonyInfo telephonyInfo;

    public static TelephonyInfo getInstance(Context context) {

        if (telephonyInfo == null) {

            telephonyInfo = new TelephonyInfo();

            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String imei = null;
            try {
                // getDeviceId throws SecurityException without phone-state permission; in that
                // case the ANDROID_ID setting is used instead and the message goes to the general
                // log.
                imei = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                imei = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);


                WriteLogToFile.write_general_log("Secutiry Exception " +e.getMessage(),context );

            }

            //in case imei is null or empty, initialize it to android id
            if (imei == null || imei.length() == 0)
            {
                imei = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

            }

            telephonyInfo.imeiSIM1 = imei;
            telephonyInfo.simSerial1 = null;
            try {
                telephonyInfo.simSerial1 = telephonyManager.getSimSerialNumber();
            } catch (Exception e) {
                e.printStackTrace();
            }
            telephonyInfo.providerName1 = telephonyManager.getNetworkOperatorName();
            // Slot 1 values stay null unless a reflective lookup fills them.
            telephonyInfo.imeiSIM2 = null;

            try {
                // Calls run in order and the first failure skips the rest of this block. If slot 0
                // works and slot 1 fails, slot 0 keeps the reflected value and slot 1 keeps its
                // earlier one, and the plain-name attempt then begins again at slot 0.
                telephonyInfo.imeiSIM1 = TelephonyInfo.getDeviceIdBySlot(context, "getDeviceIdGemini", 0);
                telephonyInfo.imeiSIM2 = TelephonyInfo.getDeviceIdBySlot(context, "getDeviceIdGemini", 1);
                telephonyInfo.simSerial1 = TelephonyInfo.getDeviceIdBySlot(context, "getSimSerialNumberGemini", 0);
                telephonyInfo.simSerial2 = TelephonyInfo.getDeviceIdBySlot(context, "getSimSerialNumberGemini", 1);
            } catch (GeminiMethodNotFoundException e) {
                e.printStackTrace();

                try {
                    telephonyInfo.imeiSIM1 = TelephonyInfo.getDeviceIdBySlot(context, "getDeviceId", 0);
                    telephonyInfo.imeiSIM2 = TelephonyInfo.getDeviceIdBySlot(context, "getDeviceId", 1);
                    telephonyInfo.simSerial1 = TelephonyInfo.getDeviceIdBySlot(context, "getSimSerialNumber", 0);
                    telephonyInfo.simSerial2 = TelephonyInfo.getDeviceIdBySlot(context, "getSimSerialNumber", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    //Call here for next manufacturer's predicted method name if you wish
                    e1.printStackTrace();
                }
            }
            try {
                // Same two-step lookup for operator names; if both fail, slot 0 keeps the value
                // from getNetworkOperatorName and providerName2 stays null.
                telephonyInfo.providerName1 = TelephonyInfo.getDeviceIdBySlot(context, "getNetworkOperatorNameGemini", 0);
                telephonyInfo.providerName2 = TelephonyInfo.getDeviceIdBySlot(context, "getNetworkOperatorNameGemini", 1);
            } catch (GeminiMethodNotFoundException e) {
                e.printStackTrace();
                try {
                    telephonyInfo.providerName1 = TelephonyInfo.getDeviceIdBySlot(context, "getNetworkOperatorName", 0);
                    telephonyInfo.providerName2 = TelephonyInfo.getDeviceIdBySlot(context, "getNetworkOperatorName", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    e1.printStackTrace();
                }
            }

            // Slot 1 is treated as not ready unless a reflective state call says otherwise.
            telephonyInfo.isSIM1Ready = (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
            telephonyInfo.isSIM2Ready = false;

            try {
                telephonyInfo.isSIM1Ready = TelephonyInfo.getSIMStateBySlot(context, "getSimStateGemini", 0);
                telephonyInfo.isSIM2Ready = TelephonyInfo.getSIMStateBySlot(context, "getSimStateGemini", 1);
            } catch (GeminiMethodNotFoundException e) {

                e.printStackTrace();

                try {
                    telephonyInfo.isSIM1Ready = TelephonyInfo.getSIMStateBySlot(context, "getSimState", 0);
                    telephonyInfo.isSIM2Ready = TelephonyInfo.getSIMStateBySlot(context, "getSimState", 1);
                } catch (GeminiMethodNotFoundException e1) {
                    //Call here for next manufacturer's predicted method name if you wish
                    e1.printStackTrace();
                }
            }

        }

        return telephonyInfo;
    }

    /**
     * Invokes the public one-int method of that name on the runtime class of the TelephonyManager
     * with the slot index and returns the result as text, which serves for serials and operator
     * names as well as ids. A null result becomes "UNKNOWN". Any failure, whether the method is
     * missing or the invoked method throws, is rethrown as GeminiMethodNotFoundException.
     */
    private static String getDeviceIdBySlot(Context context, String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {

        String imei = null;

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {

            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimID = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimID.invoke(telephony, obParameter);

            if (ob_phone != null) {
                imei = ob_phone.toString();

            }

        } catch (Exception e) {
            e.printStackTrace();
            imei = null;
            throw new TelephonyInfo.GeminiMethodNotFoundException(predictedMethodName);
        }

        if (imei==null){
            imei="UNKNOWN";
        }

        return imei;
    }

    /**
     * Same reflective call, but the result text is parsed as an int and only SIM_STATE_READY gives
     * true. A null result gives false, and text that is not an int surfaces as
     * GeminiMethodNotFoundException.
     */
    private static boolean getSIMStateBySlot(Context context, String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {

        boolean isReady = false;


        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {

            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimStateGemini = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimStateGemini.invoke(telephony, obParameter);

            if (ob_phone != null) {

                int simState = Integer.parseInt(ob_phone.toString());

                if (simState == TelephonyManager.SIM_STATE_READY) {
                    isReady = true;
                }

            }

        } catch (Exception e) {
            throw new TelephonyInfo.GeminiMethodNotFoundException(predictedMethodName);
        }

        return isReady;
    }

    /**
     * Checked exception carrying the method name that could not be called, so getInstance can fall
     * back to the next name.
     */
    private static class GeminiMethodNotFoundException extends Exception {

        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info) {
            super(info);

        }
    }

}

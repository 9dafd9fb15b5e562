/*
 * Plain holder for a parsed license: the MD5 of the serial, the valid module ids as list text, the
 * first-entered time, time left, last valid check time and partner id, as stored and read through
 * SettingsManager.
 */
package com.bd.android.shared;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class LicenseData {
    public String sKey = "";

    public String sModulesId = "";

    public String sSerialStatus = "";

    public long lastValidCheckLicense = 0;

    public long timeLeftMilis = 0;

    public long lLicenseFirstEntered = 0;

    public int partnerID = -1;

    public String sLicenseType = null;
    public int intervalDays = 0;
    public JSONArray mModulesJs;
    public List<Integer> mModulesIds = new ArrayList<Integer>();
    public long lServerTime;
    public int mLicenseError = 0;
    public int mModuleError = 0;

    /**
     * A non-empty key hash is what marks a stored license as present.
     */
    boolean hasKey() {
        return (sKey.length() > 0) ? true : false;
    }
}

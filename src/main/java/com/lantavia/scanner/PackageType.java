package com.lantavia.scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of the legacy scanner's queue: an installed package or an APK file.
 */
public class PackageType {
    public String sName;
    /** The cloud's status for the first request; 100 asks for the second request. */
    public int sStatus;
    public String apkPath;
    public boolean bIsInstalledApp;
    public String fileMD5;
    public JSONArray certificateHashes;
    public JSONObject jsnMandH;
}

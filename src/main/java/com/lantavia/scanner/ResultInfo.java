package com.lantavia.scanner;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The verdict for one scanned package or file. result: 0 clean, 1 malware, 2 aggressive adware,
 * 4 adware, 8 PUA; a negative or other value is an error code.
 */
public class ResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int result;
    /** The package name, or the path for a file. */
    public String sPackage;
    public String sThreatName;
    public String md5;
    /** The cloud asks for the file to be uploaded. */
    public boolean snd;
    /** Install source and time sent to the engine; not written with the results. */
    public transient JSONObject metaInformation;

    public ResultInfo() {
    }

    @Override
    public String toString() {
        return "ResultInfo{result=" + result + ", package=" + sPackage + ", threat=" + sThreatName
                + ", md5=" + md5 + ", snd=" + snd + "}";
    }
}

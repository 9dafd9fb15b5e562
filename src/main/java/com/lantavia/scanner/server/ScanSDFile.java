/*
 * Turns a binary Android manifest, read as a stream of pull-parser events through
 * AXmlResourceParser, into a compact JSON summary of package, version, permissions and declared
 * components. getApkInfo drives one loop over the events and keeps all of its state in locals: the
 * namespace prefixes collected from the manifest tag, whether the application element is open or
 * already closed, the component currently open, and the accumulators for that component's actions
 * and processes. getAttributeValue renders typed attribute values as text, using complexToFloat,
 * the unit tables and getPackage. getAttributeFirstStringValue supplies a raw string fallback when
 * the properly prefixed attribute is missing. Component names are shortened against the package
 * read from the manifest tag.
 */
package com.lantavia.scanner.server;

import android.util.TypedValue;

import com.bd.android.shared.BDLogging;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import thirdparty.sdcard.AXmlResourceParser;

/**
 * Every member is static and there are no fields besides constants, so separate calls share no
 * data except through their arguments.
 */
class ScanSDFile {
    /**
     * An attribute counts as the platform's own only if its prefix is bound to this namespace URI
     * on the manifest tag. That is how a prefixed name attribute is told apart from a same-named
     * attribute in another namespace.
     */
    private static final String DEFAULT_NAMESPACE = "http://schemas.android.com/apk/res/android";
    /**
     * These are tag depths as the parser reports them, with the root manifest at 1. uses-sdk,
     * uses-permission and application are its children at 2, components sit inside application at
     * 3, and action is matched at 5. A tag with the right name at any other depth is ignored by
     * getApkInfo.
     */
    private static final int DEPTH_ACTION = 5;
    private static final int DEPTH_ACTIVITY = 3;
    private static final int DEPTH_APPLICATION = 2;
    private static final int DEPTH_MANIFEST = 1;
    private static final int DEPTH_PROVIDER = 3;
    private static final int DEPTH_RECEIVER = 3;
    private static final int DEPTH_SERVICE = 3;
    private static final int DEPTH_USES_PERMISSION = 2;
    private static final int DEPTH_USES_SDK = 2;
    /**
     * The four multipliers are 2^-8, 2^-15, 2^-23 and 2^-31, picked by the two radix bits of a
     * complex value. Each one carries an extra 2^-8 because complexToFloat leaves the mantissa in
     * the upper 24 bits without shifting it down.
     */
    private static final float[] RADIX_MULTS = new float[]{0.00390625f, 3.0517578E-5f, 1.1920929E-7f, 4.656613E-10f};

    /**
     * Returns the attribute's raw string only when its value type is a plain string. For any other
     * type it returns null, so callers can use it as a "first string seen" fallback while looping
     * over attributes.
     */
    private static String getAttributeFirstStringValue(AXmlResourceParser aXmlResourceParser, int attrIndex) {
        String result = null;

        boolean validValue = false;
        int type = aXmlResourceParser.getAttributeValueType(attrIndex);

        String name = aXmlResourceParser.getAttributeName(attrIndex);

        // package and sharedUserId are excluded, so neither value can ever be picked as a fallback
        // component name, version name, permission or action.
        if (type == TypedValue.TYPE_STRING && !name.equals("package") && !name.equals("sharedUserId")) {
            validValue = true;
        }

        if (validValue)
            result = aXmlResourceParser.getAttributeValue(attrIndex);

        return result;
    }

    /**
     * Converts one attribute's typed value into text by testing the type in a fixed order.
     * Booleans and colors lie inside the integer type range, so they must be tested before the
     * generic integer case, or they would print as plain decimals.
     */
    private static String getAttributeValue(AXmlResourceParser aXmlResourceParser, int index) {
        int type = aXmlResourceParser.getAttributeValueType(index);
        int data = aXmlResourceParser.getAttributeValueData(index);
        if (type == TypedValue.TYPE_STRING) {
            return aXmlResourceParser.getAttributeValue(index);
        }
        if (type == TypedValue.TYPE_ATTRIBUTE) {
            // Theme attribute references print as "?" plus an optional "android:" and eight hex
            // digits; for example, data 0x7F010002 gives "?7F010002".
            return String.format("?%s%08X", new Object[]{getPackage(data), Integer.valueOf(data)});
        }
        if (type == TypedValue.TYPE_REFERENCE) {
            // Resource references use the same layout with "@". Data 0x01010003 gives
            // "@android:01010003", because getPackage sees 1 in the top byte.
            return String.format("@%s%08X", new Object[]{getPackage(data), Integer.valueOf(data)});
        }
        if (type == TypedValue.TYPE_FLOAT) {
            // The 32 data bits are reinterpreted as an IEEE float rather than converted
            // numerically.
            return String.valueOf(Float.intBitsToFloat(data));
        }
        if (type == TypedValue.TYPE_INT_BOOLEAN) {
            return data != 0 ? "true" : "false";
        }
        if (type == TypedValue.TYPE_DIMENSION) {
            // The unit comes from the low four bits. For data 0x00000101, the radix bits are 0 and
            // the mantissa bits give 256 * 2^-8 = 1.0, and unit 1 selects "dip", giving "1.0dip".
            return Float.toString(complexToFloat(data)) + DIMENSION_UNITS[(data & TypedValue.COMPLEX_UNIT_MASK)];
        }
        if (type == TypedValue.TYPE_FRACTION) {
            return Float.toString(complexToFloat(data)) + FRACTION_UNITS[(data & TypedValue.COMPLEX_UNIT_MASK)];
        }
        // Colors print as eight uppercase hex digits, e.g. data 0xFF00FF00 gives "#FF00FF00".
        if ((type >= TypedValue.TYPE_FIRST_COLOR_INT) && (type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return String.format("#%08X", new Object[]{Integer.valueOf(data)});
        }
        if ((type >= TypedValue.TYPE_FIRST_INT) && (type <= TypedValue.TYPE_LAST_INT)) {
            // Both decimal and hex integer types print in decimal here. That is why a numeric
            // versionCode or minSdkVersion reaches Integer.parseInt in plain digits.
            return String.valueOf(data);
        }
        // Any unrecognised type keeps its raw data and type code in the text instead of failing.
        return String.format("<0x%X, type 0x%02X>", new Object[]{Integer.valueOf(data), Integer.valueOf(type)});
    }

    /**
     * Decodes a packed complex value: the top 24 bits hold a signed mantissa and bits 4 and 5
     * select the radix. Example: 0x00000830 has radix bits 3 (multiplier 2^-31) and masked
     * mantissa 0x800, so the result is 2048 * 2^-31, about 9.5E-7.
     */
    static float complexToFloat(int complex) {
        // Masking keeps the sign, since the mantissa occupies the top bits of the int, so negative
        // dimensions decode as negative floats.
        return (complex & 0xFFFFFF00) * RADIX_MULTS[((complex >> 4) & 0x3)];
    }

    /**
     * Linear scan used to keep the JSON arrays free of duplicates. It returns true on the first
     * element whose string form matches, and it returns false for an empty array or if reading an
     * element throws.
     */
    private static boolean containsValue(JSONArray jsonArray, Object value) {
        int i = 0;
        try {
            while (i < jsonArray.length()) {
                // Comparison is by toString, so an Integer 5 and the String "5" would count as
                // equal.
                if (jsonArray.get(i).toString().equals(value.toString())) {
                    return true;
                }
                i++;
            }
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * This table is indexed by the low four unit bits of a dimension. Entries 0 to 5 follow the
     * order of the TypedValue COMPLEX_UNIT_PX through COMPLEX_UNIT_MM constants, and the last two
     * are empty.
     */
    private static final String[] DIMENSION_UNITS = new String[]{"px", "dip", "sp", "pt", "in", "mm", "", ""};

    /**
     * This table is indexed the same way for fractions: unit 0 is a plain fraction ("%") and unit
     * 1 is relative to the parent ("%p").
     */
    private static final String[] FRACTION_UNITS = new String[]{"%", "%p", "", "", "", "", "", ""};

    /**
     * Parses a binary manifest stream into a JSON report. The report has the manifest under "m"
     * (version code "c", version name "n", package "p", components "a", permissions "u"), the
     * label header under "h", the local flag under "l" and, for full reports, warnings under "w".
     * Structural problems and I/O failures throw.
     */
    static JSONObject getApkInfo(String path, InputStream xmlInputStream, String sdcardLabel, boolean fullReport, boolean isLocal) throws Exception {
        // This list collects the prefixes that count as the platform namespace. It is filled when
        // the manifest tag is parsed and is then consulted for every component and uses-permission
        // name attribute.
        List<String> hack_android_prefix = new ArrayList();
        // These three accumulators belong to the component currently open: its resolved name, its
        // actions and its process values. They are replaced with fresh objects each time that
        // component closes.
        JSONObject jsonObjectComponent = new JSONObject();
        JSONArray jSONArrayActions = new JSONArray();
        JSONArray jsonArrayComponent = new JSONArray();
        JSONObject jsonObjectRequestResult = new JSONObject();
        JSONObject jsonObjectManifest = new JSONObject();
        JSONObject jsonObjectMainApp = new JSONObject();
        JSONObject jsonObjectHeader = new JSONObject();
        JSONArray jsonArrayActivity = new JSONArray();
        JSONArray jsonArrayProvider = new JSONArray();
        JSONArray jsonArrayReceiver = new JSONArray();
        JSONArray jsonArrayService = new JSONArray();
        JSONArray jsonArrayPermissions = new JSONArray();
        // Permissions outside the android.permission. namespace go here, in full form. They are
        // reported only in full reports.
        JSONArray jsonArrayOtherPermissions = new JSONArray();
        AXmlResourceParser parser = new AXmlResourceParser();
        JSONArray jsonArrayWarnings = new JSONArray();
        // This is the tag name of the component being collected, or null when none is open. It
        // gates action collection and is matched against end tags to close the component.
        String compName = null;
        // This becomes true once the first depth-2 application element has closed. After that,
        // later application tags and all component tags are ignored.
        boolean application = false;
        boolean insideApplication = false;
        // set while a component tag opens inside another component; it is skipped until its end tag
        boolean insideNestedComponent = false;

        String pkgName = null;
        // Both SDK levels stay 0 when no uses-sdk tag is seen, which triggers the added
        // permissions when the report is built.
        int minSdkInt = 0;

        int targetSdkInt = 0;

        try {
            parser.open(xmlInputStream);

            while (true) {
                // The flag starts true and is cleared only after a successful read, so a read that
                // throws leaves it set for the end-of-document decision below.
                boolean readFailed = true;
                int eventType;

                try {
                    eventType = parser.next();
                    readFailed = false;
                } catch (Exception e) {
                    // A read that throws is handled like END_DOCUMENT (event 1), which sends
                    // control into the extra read below.
                    eventType = 1;
                }

                if (eventType == 1) {
                    // END_DOCUMENT or a failed read: read once more, the document only ends on EOF,
                    // after a failed read or on a repeated END_DOCUMENT
                    try {
                        eventType = parser.next();
                    } catch (EOFException e) {
                        readFailed = true;
                    } catch (Exception e) {
                        // Only EOF counts as a normal end on the extra read; any other failure
                        // aborts with a malformed-file error.
                        throw new Exception("Malformed file: " + e.getMessage());
                    }
                    // The manifest branch always stores both "c" and "n" together, so this fails
                    // exactly when no depth-1 manifest start tag was parsed. It is checked on
                    // every END_DOCUMENT or failed read, including when parsing goes on.
                    if ((!jsonObjectManifest.has("c")) || (!jsonObjectManifest.has("n"))) {
                        throw new Exception("Malformed file: " + path);
                    }
                    // If the extra read returned some other event after a clean END_DOCUMENT, that
                    // event drops into the switch below and parsing continues.
                    if (readFailed || eventType == 1) {
                        // Example: with no uses-sdk both levels are 0, so the two permissions are
                        // added if absent. With minSdkVersion 3 and targetSdkVersion 8 they are
                        // not added, because the target is not below 4.
                        if ((targetSdkInt < 4) && (minSdkInt < 4)) {
                            if (!containsValue(jsonArrayPermissions, "WRITE_EXTERNAL_STORAGE")) {
                                jsonArrayPermissions.put("WRITE_EXTERNAL_STORAGE");
                            }
                            if (!containsValue(jsonArrayPermissions, "READ_PHONE_STATE")) {
                                jsonArrayPermissions.put("READ_PHONE_STATE");
                            }
                        }
                        // The four component arrays are always stored, so an application with no
                        // components still yields empty arrays rather than missing keys.
                        jsonObjectMainApp.putOpt("a", jsonArrayActivity);
                        jsonObjectMainApp.putOpt("p", jsonArrayProvider);
                        jsonObjectMainApp.putOpt("r", jsonArrayReceiver);
                        jsonObjectMainApp.putOpt("s", jsonArrayService);
                        jsonObjectManifest.putOpt("a", jsonObjectMainApp);
                        jsonObjectManifest.putOpt("u", jsonArrayPermissions);
                        if (fullReport) {
                            jsonObjectManifest.putOpt("usesPermissionsOther", jsonArrayOtherPermissions);
                        }
                        jsonObjectHeader.putOpt("m", sdcardLabel);
                        jsonObjectRequestResult.putOpt("m", jsonObjectManifest);
                        jsonObjectRequestResult.putOpt("h", jsonObjectHeader);
                        // The local flag is inverted into a number: 0 for local input and 1
                        // otherwise.
                        jsonObjectRequestResult.putOpt("l", isLocal ? 0 : 1);
                        if (fullReport) {
                            jsonObjectRequestResult.putOpt("w", jsonArrayWarnings);
                        }
                        return jsonObjectRequestResult;
                    }
                }

                switch (eventType) {
                    case XmlPullParser.START_TAG: //2
                        String nodeName = parser.getName();
                        int currentDepth = parser.getDepth();

                        // Only attributes named exactly minSdkVersion or targetSdkVersion are
                        // read; any others on uses-sdk are ignored.
                        if ((nodeName.equals("uses-sdk")) && (currentDepth == DEPTH_USES_SDK)) {
                            for (int i = 0; i != parser.getAttributeCount(); i++) {
                                String attrName = parser.getAttributeName(i);
                                if (attrName.equals("minSdkVersion")) {
                                    String minSdkS = getAttributeValue(parser, i);
                                    // The value is preset to 1 before parsing, so a present but
                                    // non-numeric value, such as a reference rendered as "@...",
                                    // still counts as declared at level 1.
                                    minSdkInt = 1;
                                    try {
                                        minSdkInt = Integer.parseInt(minSdkS);
                                    } catch (NumberFormatException e) {
                                        // a value that is not a number counts as 1
                                    }

                                } else if (attrName.equals("targetSdkVersion")) {
                                    String targetSdkS = getAttributeValue(parser, i);
                                    try {
                                        // An unparseable target is logged and leaves targetSdkInt
                                        // as it was.
                                        targetSdkInt = Integer.parseInt(targetSdkS);
                                    } catch (NumberFormatException e) {
                                        BDLogging.Log_ERROR("ScanSDK - ScanSDFile - getApkInfo: " + e.toString());
                                    }
                                }
                            }
                            // A missing or unparsed target falls back to the minimum. For example,
                            // minSdkVersion 3 alone gives targetSdkInt 3, which still passes the
                            // below-4 test.
                            if (targetSdkInt == 0) {
                                targetSdkInt = minSdkInt;
                            }
                        } else if ((nodeName.equals("application")) && (!application) && (currentDepth == DEPTH_APPLICATION)) {
                            // Application name and process values are gathered only for full
                            // reports. A missing name is stored as the string "null", and every
                            // attribute named process is appended, whatever its prefix.
                            if (fullReport) {
                                String componentName = null;
                                JSONArray processName = new JSONArray();
                                for (int i = 0; i != parser.getAttributeCount(); i++) {
                                    String name = parser.getAttributeName(i);

                                    if (name.equals("name")) {
                                        componentName = getAttributeValue(parser, i);
                                    }

                                    if (name.equals("process")) {
                                        processName.put(getAttributeValue(parser, i));
                                    }
                                }
                                if (componentName == null) {
                                    jsonObjectMainApp.putOpt("name", "null");
                                } else {
                                    jsonObjectMainApp.putOpt("name", componentName);
                                }
                                jsonObjectMainApp.putOpt("process", processName);
                            }
                            // This marks the application element as open, which components at
                            // depth 3 require before they are recorded.
                            insideApplication = true;
                        } else if ((nodeName.equals("manifest")) && (currentDepth == DEPTH_MANIFEST)) {
                            // The namespace count at depth 0 and at depth 1 bound the declarations
                            // made on the manifest tag itself. The loop below walks only that
                            // range.
                            int d_prev = parser.getDepth();
                            d_prev--;
                            int namespaceStart = parser.getNamespaceCount(d_prev);

                            int namespaceEnd = parser.getNamespaceCount(parser.getDepth());
                            String hack_prefix = null;
                            while (namespaceStart < namespaceEnd) {
                                String uri = parser.getNamespaceUri(namespaceStart);
                                // Each prefix bound to the platform URI is kept if it is
                                // non-empty, so a manifest may register several aliases for it.
                                if ((uri != null) && (uri.equals(DEFAULT_NAMESPACE))) {
                                    hack_prefix = parser.getNamespacePrefix(namespaceStart);
                                    if ((hack_prefix != null) && (!hack_prefix.equals(""))) {
                                        hack_android_prefix.add(hack_prefix);
                                    }
                                }
                                namespaceStart++;
                            }
                            // Only the last matching prefix is tested here. When no declaration
                            // matched, "android" is assumed, so the list always has at least one
                            // entry after this tag.
                            if ((hack_prefix == null) || (hack_prefix.equals(""))) {
                                hack_android_prefix.add("android");
                            }
                            int i = 0;
                            int manifestKeys = 0;
                            String manifestVersionName = null;
                            String manifestFirstValue = null;
                            int manifestVersionCode = Integer.MIN_VALUE;
                            // The loop stops early once versionCode, versionName and package have
                            // all been seen; otherwise it runs through every attribute.
                            while ((i != parser.getAttributeCount()) && (manifestKeys != 3)) {
                                if (manifestFirstValue == null) {
                                    // The first string-typed attribute, other than package or
                                    // sharedUserId, is remembered as a possible version name.
                                    manifestFirstValue = getAttributeFirstStringValue(parser, i);
                                }
                                String attrName = parser.getAttributeName(i);
                                if (attrName.equals("versionCode")) {
                                    // The code is preset to 0 so that a versionCode which fails to
                                    // parse is still stored, as 0, and still counts as found.
                                    manifestVersionCode = 0;
                                    try {
                                        manifestVersionCode = Integer.parseInt(getAttributeValue(parser, i));
                                    } catch (Exception ignored) {
                                    }
                                    jsonObjectManifest.putOpt("c", Integer.valueOf(manifestVersionCode));
                                    manifestKeys++;
                                }
                                if (attrName.equals("versionName")) {
                                    manifestVersionName = getAttributeValue(parser, i);
                                    jsonObjectManifest.putOpt("n", manifestVersionName);
                                    manifestKeys++;
                                }
                                if (attrName.equals("package")) {
                                    pkgName = getAttributeValue(parser, i);
                                    jsonObjectManifest.putOpt("p", pkgName);
                                    manifestKeys++;
                                }
                                i++;
                            }
                            // Integer.MIN_VALUE serves as a marker for "no versionCode attribute",
                            // so "c" is always present, as 0, after this tag.
                            if (manifestVersionCode == Integer.MIN_VALUE) {
                                manifestVersionCode = 0;
                                jsonObjectManifest.putOpt("c", Integer.valueOf(manifestVersionCode));
                            }
                            // Fallback rules for the version name: with code 0 it becomes "0";
                            // with code 7 and no other string attribute it becomes "7"; with code
                            // 7 and an earlier string attribute, that attribute's value is used.
                            if (manifestVersionName == null) {
                                if (manifestVersionCode == 0) {
                                    manifestVersionName = Integer.toString(manifestVersionCode);
                                } else if (manifestFirstValue == null) {
                                    manifestVersionName = Integer.toString(manifestVersionCode);
                                } else {
                                    manifestVersionName = manifestFirstValue;
                                }
                                jsonObjectManifest.putOpt("n", manifestVersionName);
                            }
                        } else if ((nodeName.equals("activity-alias")) && (currentDepth == DEPTH_ACTIVITY) && (!application)) {
                            if (insideApplication) {
                                // A second component opening while one is still being collected is
                                // not recorded; it is only flagged as nested until its own end
                                // tag.
                                if (compName == null) {
                                    String name = null;
                                    String targetterName = null;
                                    String targetActivity = null;
                                    boolean f_prop = false;
                                    for (int i = 0; i != parser.getAttributeCount(); i++) {
                                        if (name == null) {
                                            // The first string-typed attribute is kept as a
                                            // last-resort name if neither targetActivity form is
                                            // found.
                                            name = getAttributeFirstStringValue(parser, i);
                                        }
                                        String attrname = parser.getAttributeName(i);
                                        String attrPrefix = parser.getAttributePrefix(i);
                                        // The first targetActivity with a platform prefix wins and
                                        // freezes the choice. An earlier or later one under
                                        // another prefix is kept only as a fallback.
                                        if ((attrname != null) && (attrname.equals("targetActivity")) && (!f_prop)) {
                                            if (!hack_android_prefix.contains(attrPrefix)) {
                                                targetterName = getAttributeValue(parser, i);
                                            } else {
                                                targetActivity = getAttributeValue(parser, i);
                                                f_prop = true;
                                            }
                                        }
                                    }
                                    // Without a platform-prefixed attribute, a "c" warning is
                                    // added once per such component, and the name falls back first
                                    // to the unprefixed value, then to the first string attribute.
                                    if (!f_prop) {
                                        jsonArrayWarnings.put("c");
                                        targetActivity = targetterName;
                                        if ((targetActivity == null) && (name != null)) {
                                            targetActivity = name;
                                        }
                                    }
                                    if (targetActivity != null) {
                                        // Example with package "com.ex": "com.ex.Main" becomes
                                        // ".Main", "Main" becomes ".Main", and "org.lib.Main" is
                                        // kept whole. The prefix test is plain startsWith, not a
                                        // check on segment boundaries.
                                        if (targetActivity.startsWith(pkgName)) {
                                            jsonObjectComponent.put("name", targetActivity.substring(pkgName.length()));
                                        } else if (!targetActivity.contains(".")) {
                                            jsonObjectComponent.put("name", "." + targetActivity);
                                        } else {
                                            jsonObjectComponent.put("name", targetActivity);
                                        }
                                    }
                                    if (!jsonObjectComponent.has("name")) {
                                        // A component whose name cannot be resolved in any of
                                        // these ways aborts the whole parse.
                                        throw new Exception("Malformed file: activity-alias without NAME");
                                    }
                                    // Recording the tag name opens the component, so actions below
                                    // it are collected and its end tag can close it.
                                    compName = nodeName;
                                } else {
                                    insideNestedComponent = true;
                                }
                            }
                        } else if ((nodeName.equals("activity")) && (currentDepth == DEPTH_ACTIVITY) && (!application)) {
                            // Activities follow the same name resolution as aliases, but read the
                            // name attribute. In full reports they also gather every process
                            // attribute into the component's process array.
                            if (insideApplication) {
                                if (compName == null) {
                                    String name = null;
                                    String targetterName = null;
                                    String targetActivity = null;
                                    boolean f_prop = false;
                                    for (int i = 0; i != parser.getAttributeCount(); i++) {
                                        if (name == null) {
                                            name = getAttributeFirstStringValue(parser, i);
                                        }
                                        String attrName = parser.getAttributeName(i);
                                        String attrPrefix = parser.getAttributePrefix(i);
                                        if (attrName != null) {
                                            // Only the first platform-prefixed name is used; later
                                            // name attributes are ignored once f_prop is set.
                                            if ((attrName.equals("name")) && (!f_prop)) {
                                                if (!hack_android_prefix.contains(attrPrefix)) {
                                                    targetterName = getAttributeValue(parser, i);
                                                } else {
                                                    targetActivity = getAttributeValue(parser, i);
                                                    f_prop = true;
                                                }
                                            }
                                            if ((fullReport) && (attrName.equals("process"))) {
                                                jsonArrayComponent.put(getAttributeValue(parser, i));
                                            }
                                        }
                                    }
                                    if (!f_prop) {
                                        jsonArrayWarnings.put("c");
                                        targetActivity = targetterName;
                                        if ((targetActivity == null) && (name != null)) {
                                            targetActivity = name;
                                        }
                                    }
                                    if (targetActivity != null) {
                                        if (targetActivity.startsWith(pkgName)) {
                                            jsonObjectComponent.put("name", targetActivity.substring(pkgName.length()));
                                        } else if (!targetActivity.contains(".")) {
                                            jsonObjectComponent.put("name", "." + targetActivity);
                                        } else {
                                            jsonObjectComponent.put("name", targetActivity);
                                        }
                                    }
                                    if (!jsonObjectComponent.has("name")) {
                                        throw new Exception("Malformed file: activity without NAME");
                                    }
                                    compName = nodeName;
                                } else {
                                    insideNestedComponent = true;
                                }
                            }
                        } else if ((nodeName.equals("service")) && (currentDepth == DEPTH_SERVICE) && (!application)) {
                            // Services are resolved exactly like activities, including process
                            // collection in full reports and the "c" warning for a missing
                            // prefixed name.
                            if (insideApplication) {
                                if (compName == null) {
                                    String name = null;
                                    String targetterName = null;
                                    String targetService = null;
                                    boolean f_prop = false;
                                    for (int i = 0; i != parser.getAttributeCount(); i++) {
                                        if (name == null) {
                                            name = getAttributeFirstStringValue(parser, i);
                                        }
                                        String attrName = parser.getAttributeName(i);
                                        String attrPrefix = parser.getAttributePrefix(i);
                                        if (attrName != null) {
                                            if ((attrName.equals("name")) && (!f_prop)) {
                                                if (!hack_android_prefix.contains(attrPrefix)) {
                                                    targetterName = getAttributeValue(parser, i);
                                                } else {
                                                    targetService = getAttributeValue(parser, i);
                                                    f_prop = true;
                                                }
                                            }
                                            if ((fullReport) && (attrName.equals("process"))) {
                                                jsonArrayComponent.put(getAttributeValue(parser, i));
                                            }
                                        }
                                    }
                                    if (!f_prop) {
                                        jsonArrayWarnings.put("c");
                                        targetService = targetterName;
                                        if ((targetService == null) && (name != null)) {
                                            targetService = name;
                                        }
                                    }
                                    if (targetService != null) {
                                        if (targetService.startsWith(pkgName)) {
                                            jsonObjectComponent.put("name", targetService.substring(pkgName.length()));
                                        } else if (!targetService.contains(".")) {
                                            jsonObjectComponent.put("name", "." + targetService);
                                        } else {
                                            jsonObjectComponent.put("name", targetService);
                                        }
                                    }
                                    if (!jsonObjectComponent.has("name")) {
                                        throw new Exception("Malformed file: service without NAME");
                                    }
                                    compName = nodeName;
                                } else {
                                    insideNestedComponent = true;
                                }
                            }
                        } else if ((nodeName.equals("receiver")) && (currentDepth == DEPTH_RECEIVER) && (!application)) {
                            // Receivers use the same resolution again, and their actions are
                            // collected like those of services and activities.
                            if (insideApplication) {
                                if (compName == null) {
                                    String name = null;
                                    String targetterName = null;
                                    String targetReceiver = null;
                                    boolean f_prop = false;
                                    for (int i = 0; i != parser.getAttributeCount(); i++) {
                                        if (name == null) {
                                            name = getAttributeFirstStringValue(parser, i);
                                        }
                                        String attrName = parser.getAttributeName(i);
                                        String attrPrefix = parser.getAttributePrefix(i);
                                        if (attrName != null) {
                                            if ((attrName.equals("name")) && (!f_prop)) {
                                                if (!hack_android_prefix.contains(attrPrefix)) {
                                                    targetterName = getAttributeValue(parser, i);
                                                } else {
                                                    targetReceiver = getAttributeValue(parser, i);
                                                    f_prop = true;
                                                }
                                            }
                                            if ((fullReport) && (attrName.equals("process"))) {
                                                jsonArrayComponent.put(getAttributeValue(parser, i));
                                            }
                                        }
                                    }
                                    if (!f_prop) {
                                        jsonArrayWarnings.put("c");
                                        targetReceiver = targetterName;
                                        if ((targetReceiver == null) && (name != null)) {
                                            targetReceiver = name;
                                        }
                                    }
                                    if (targetReceiver != null) {
                                        if (targetReceiver.startsWith(pkgName)) {
                                            jsonObjectComponent.put("name", targetReceiver.substring(pkgName.length()));
                                        } else if (!targetReceiver.contains(".")) {
                                            jsonObjectComponent.put("name", "." + targetReceiver);
                                        } else {
                                            jsonObjectComponent.put("name", targetReceiver);
                                        }
                                    }
                                    if (!jsonObjectComponent.has("name")) {
                                        throw new Exception("Malformed file: receiver without NAME");
                                    }
                                    compName = nodeName;
                                } else {
                                    insideNestedComponent = true;
                                }
                            }
                        } else if ((nodeName.equals("provider")) && (currentDepth == DEPTH_PROVIDER) && (!application)) {
                            // Providers are resolved the same way, but the action branch excludes
                            // them, so their action lists stay empty.
                            if (insideApplication) {
                                if (compName == null) {
                                    String name = null;
                                    String targetterName = null;
                                    String targetProvider = null;
                                    boolean f_prop = false;
                                    for (int i = 0; i != parser.getAttributeCount(); i++) {
                                        if (name == null) {
                                            name = getAttributeFirstStringValue(parser, i);
                                        }
                                        String attrName = parser.getAttributeName(i);
                                        String attrPrefix = parser.getAttributePrefix(i);
                                        if (attrName != null) {
                                            if ((attrName.equals("name")) && (!f_prop)) {
                                                if (!hack_android_prefix.contains(attrPrefix)) {
                                                    targetterName = getAttributeValue(parser, i);
                                                } else {
                                                    targetProvider = getAttributeValue(parser, i);
                                                    f_prop = true;
                                                }
                                            }
                                            if ((fullReport) && (attrName.equals("process"))) {
                                                jsonArrayComponent.put(getAttributeValue(parser, i));
                                            }
                                        }
                                    }
                                    if (!f_prop) {
                                        jsonArrayWarnings.put("c");
                                        targetProvider = targetterName;
                                        if ((targetProvider == null) && (name != null)) {
                                            targetProvider = name;
                                        }
                                    }
                                    if (targetProvider != null) {
                                        if (targetProvider.startsWith(pkgName)) {
                                            jsonObjectComponent.put("name", targetProvider.substring(pkgName.length()));
                                        } else if (!targetProvider.contains(".")) {
                                            jsonObjectComponent.put("name", "." + targetProvider);
                                        } else {
                                            jsonObjectComponent.put("name", targetProvider);
                                        }
                                    }
                                    if (!jsonObjectComponent.has("name")) {
                                        throw new Exception("Malformed file: provider without NAME");
                                    }
                                    compName = nodeName;
                                } else {
                                    insideNestedComponent = true;
                                }
                            }
                        } else if ((nodeName.equals("uses-permission")) && (currentDepth == DEPTH_USES_PERMISSION)) {
                            // Only depth-2 uses-permission tags are considered, and they count
                            // whether or not they appear before the application element.
                            String usesPermissionsFirstValue = null;
                            String usesPermissionsValue = null;
                            for (int attr = 0; attr != parser.getAttributeCount(); attr++) {
                                if (usesPermissionsFirstValue == null) {
                                    usesPermissionsFirstValue = getAttributeFirstStringValue(parser, attr);
                                }
                                String usesPermissionsKey = parser.getAttributeName(attr);
                                String attrPrefix = parser.getAttributePrefix(attr);
                                // Only a platform-prefixed name is taken directly. Every other
                                // attribute, such as maxSdkVersion or an unprefixed name, adds one
                                // "p" warning, so a single tag can add several.
                                if ((usesPermissionsKey.equals("name")) && (hack_android_prefix.contains(attrPrefix))) {
                                    usesPermissionsValue = getAttributeValue(parser, attr);
                                } else {
                                    jsonArrayWarnings.put("p");
                                }
                            }
                            // Without a prefixed name, the first string-typed attribute is used as
                            // the permission value.
                            if ((usesPermissionsValue == null) && (usesPermissionsFirstValue != null)) {
                                usesPermissionsValue = usesPermissionsFirstValue;
                            }
                            if (usesPermissionsValue != null) {
                                // Platform permissions are stored without their namespace, e.g.
                                // "android.permission.CAMERA" becomes "CAMERA". Others, such as
                                // "com.ex.permission.X", are stored whole and only in full
                                // reports.
                                if (usesPermissionsValue.startsWith("android.permission.")) {
                                    String usesPermissionsStringValue = usesPermissionsValue.substring("android.permission.".length());

                                    if (!containsValue(jsonArrayPermissions, usesPermissionsStringValue)) {
                                        jsonArrayPermissions.put(usesPermissionsStringValue);
                                    }

                                } else if ((fullReport) && (!containsValue(jsonArrayOtherPermissions, usesPermissionsValue))) {
                                    jsonArrayOtherPermissions.put(usesPermissionsValue);
                                }
                            }
                        } else if ((nodeName.equals("action")) && (currentDepth == DEPTH_ACTION)) {
                            // Actions are collected only for full reports, only while a component
                            // is open and not nested, and only at depth 5. The intermediate tag is
                            // not checked.
                            if ((fullReport) && (compName != null) && (!insideNestedComponent)) {
                                if ((compName.equals("service")) || (compName.equals("receiver")) || (compName.equals("activity")) || (compName.equals("activity-alias"))) {
                                    String action = null;
                                    for (int i = 0; i != parser.getAttributeCount(); i++) {
                                        if (action == null) {
                                            // Besides every value of an attribute named name, the
                                            // first string-typed attribute is also added, and
                                            // duplicates are skipped in both cases.
                                            action = getAttributeFirstStringValue(parser, i);
                                        }
                                        String attrName = parser.getAttributeName(i);
                                        if (attrName.equals("name")) {
                                            String actionName = getAttributeValue(parser, i);
                                            if (!containsValue(jSONArrayActions, actionName)) {
                                                jSONArrayActions.put(actionName);
                                            }
                                        }
                                    }
                                    if ((action != null) && (!containsValue(jSONArrayActions, action))) {
                                        jSONArrayActions.put(action);
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG: //3
                        nodeName = parser.getName();
                        // Closing the first application element ends component collection for the
                        // rest of the document.
                        if ((nodeName.equals("application")) && (!application) && (parser.getDepth() == DEPTH_APPLICATION)) {
                            application = true;
                            insideApplication = false;
                        }
                        // The end tag of a nested component only clears the nested flag. Because
                        // the test is depth-based, it must come before the compName match.
                        if (((nodeName.equals("activity")) || (nodeName.equals("activity-alias")) || (nodeName.equals("service")) || (nodeName.equals("provider")) || (nodeName.equals("receiver"))) && (parser.getDepth() == DEPTH_ACTIVITY) && (insideNestedComponent)) {
                            insideNestedComponent = false;
                            // Skipping the compName match keeps the outer component open even when
                            // the nested tag has the same name.
                            continue;
                        }
                        // The component closes on any end tag with the same name, at any depth,
                        // once it has not been handled as nested.
                        if (nodeName.equals(compName)) {
                            if (fullReport) {
                                // The actions and process values are attached to the component
                                // object. Only its name string is copied into the per-type arrays
                                // below.
                                jsonObjectComponent.put("actions", jSONArrayActions);
                                jsonObjectComponent.put("process", jsonArrayComponent);
                            }
                            // Activities and aliases share one array. Each name appears once,
                            // because containsValue filters repeats.
                            if ((compName.equals("activity")) || (compName.equals("activity-alias"))) {
                                if (!containsValue(jsonArrayActivity, jsonObjectComponent.getString("name"))) {
                                    jsonArrayActivity.put(jsonObjectComponent.getString("name"));
                                }
                            }
                            if ((compName.equals("receiver")) && (!containsValue(jsonArrayReceiver, jsonObjectComponent.getString("name")))) {
                                jsonArrayReceiver.put(jsonObjectComponent.getString("name"));
                            }
                            if ((compName.equals("service")) && (!containsValue(jsonArrayService, jsonObjectComponent.getString("name")))) {
                                jsonArrayService.put(jsonObjectComponent.getString("name"));
                            }
                            if ((compName.equals("provider")) && (!containsValue(jsonArrayProvider, jsonObjectComponent.getString("name")))) {
                                jsonArrayProvider.put(jsonObjectComponent.getString("name"));
                            }
                            // Fresh accumulators replace the old ones, so the next component
                            // starts empty and nothing carries over between components.
                            jSONArrayActions = new JSONArray();
                            jsonObjectComponent = new JSONObject();
                            jsonArrayComponent = new JSONArray();
                            compName = null;
                        }
                        break;
                }
            }
        } catch (IOException e) {
            // an I/O failure reaches the caller too, as no report was built
            throw e;
        } catch (Exception e) {
            // Ordinary exceptions, including the malformed-file errors built above, reach the
            // caller unchanged.
            throw e;
        } catch (Throwable t) {
            // A Throwable that is not an Exception, such as an Error, ends the call with a null
            // result instead of propagating, so callers must handle null.
            return null;
        } finally {
            // The parser is closed on every exit path, including the normal return of the report.
            parser.close();
        }
    }

    /**
     * Supplies the optional "android:" marker for reference and attribute strings. Only ids whose
     * top byte is 1 get it: 0x01010003 gives "android:", while 0x7F010003 gives "".
     */
    private static String getPackage(int id) {
        if (id >>> 24 == 1) {
            return "android:";
        }
        return "";
    }
}

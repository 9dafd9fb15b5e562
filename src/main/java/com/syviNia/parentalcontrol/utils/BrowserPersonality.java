package com.syviNia.parentalcontrol.utils;

import android.content.Context;

import java.util.HashMap;

/**
 * The browsers the parental web filter can read: for each package, the view id of its address
 * bar and, where it has one, of the view that only its incognito tabs show.
 */
public class BrowserPersonality {

    private static final HashMap<String, String> URL_BAR_IDS = new HashMap<String, String>();
    private static final HashMap<String, String> INCOGNITO_IDS = new HashMap<String, String>();

    static {
        URL_BAR_IDS.put("com.android.browser", "com.android.browser:id/url");
        URL_BAR_IDS.put("com.android.chrome", "com.android.chrome:id/url_bar");
        URL_BAR_IDS.put("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser:id/location_bar_edit_text");
        URL_BAR_IDS.put("org.mozilla.firefox", "org.mozilla.firefox:id/mozac_browser_toolbar_url_view");
        INCOGNITO_IDS.put("com.android.chrome", "com.android.chrome:id/incognito_badge");
    }

    private final Context context;

    public BrowserPersonality(Context context) {
        this.context = context;
    }

    /**
     * @param pkgOrProcess a package name or a process name such as "com.android.chrome:sandboxed"
     */
    public boolean isBrowserSupported(String pkgOrProcess) {
        return getUrlBarId(pkgOrProcess) != null;
    }

    /** View id of the browser's address bar, or null for a browser not supported. */
    public String getUrlBarId(String pkgOrProcess) {
        if (pkgOrProcess == null)
            return null;
        int colon = pkgOrProcess.indexOf(':');
        return URL_BAR_IDS.get(colon == -1 ? pkgOrProcess : pkgOrProcess.substring(0, colon));
    }

    /** View id shown only in the browser's incognito tabs, or null. */
    public String getIncognitoId(String packageName) {
        return INCOGNITO_IDS.get(packageName);
    }
}

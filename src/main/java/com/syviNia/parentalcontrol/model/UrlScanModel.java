package com.syviNia.parentalcontrol.model;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bd.android.shared.accessibility.AccessibilityServiceListener;
import com.bd.android.shared.accessibility.BdAccessibilityService;
import com.mivelor.sdk.Category;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.parental.BlockIncognatoActivity;
import com.syviNia.parental.CustomCturlfsdk;
import com.syviNia.parental.ParentalLoginActivity;
import com.syviNia.parental.ParentalService;
import com.syviNia.parentalcontrol.utils.BrowserPersonality;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Parental web filter: reads the address bar of the supported browsers through the app's
 * accessibility service and decides each URL in this order: the exclusion list allows, the
 * block list blocks, then the category (cached, or asked of the URL-categorisation SDK) blocks
 * when its switch is on. A blocked URL brings up the code pad (ParentalLoginActivity).
 */
public class UrlScanModel implements AccessibilityServiceListener {

    public static final int ALLOW = 0;

    private final Context context;
    private final BrowserPersonality browserPersonality;
    private ExecutorService executor;
    private AccessibilityService service;
    private String lastUrl;
    protected CustomCturlfsdk urlSdk;

    public UrlScanModel(Context context) {
        this.context = context;
        browserPersonality = new BrowserPersonality(context);
    }

    public void register() {
        executor = Executors.newSingleThreadExecutor();
        urlSdk = new CustomCturlfsdk(context, false);
        BdAccessibilityService.registerListener(this);
    }

    public void unregister() {
        BdAccessibilityService.unregisterListener(this);
        executor.shutdown();
    }

    @Override
    public void onServiceConnected(BdAccessibilityService service) {
        this.service = service;
    }

    @Override
    public boolean isInitialized() {
        return service != null;
    }

    @Override
    public void onDestroy() {
        service = null;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getPackageName() == null || service == null)
            return;
        final String browser = event.getPackageName().toString();
        String urlBarId = browserPersonality.getUrlBarId(browser);
        if (urlBarId == null)
            return;
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        if (root == null)
            return;
        String incognitoId = browserPersonality.getIncognitoId(browser);
        if (incognitoId != null && findNode(root, incognitoId) != null) {
            startScreen(new Intent(context, BlockIncognatoActivity.class), browser);
            return;
        }
        AccessibilityNodeInfo urlBar = findNode(root, urlBarId);
        if (urlBar == null || urlBar.getText() == null)
            return;
        final String url = urlBar.getText().toString().trim();
        if (url.length() == 0 || url.equals(lastUrl))
            return;
        lastUrl = url;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int blockType = checkUrl(url);
                if (blockType != ALLOW) {
                    lastUrl = null;
                    Intent intent = new Intent(context, ParentalLoginActivity.class);
                    intent.putExtra(ParentalLoginActivity.URL, url);
                    intent.putExtra(ParentalLoginActivity.BLOCK_TYPE, blockType);
                    startScreen(intent, browser);
                }
            }
        });
    }

    /** The node with the view id in the tree under node, or null. */
    private static AccessibilityNodeInfo findNode(AccessibilityNodeInfo node, String viewId) {
        if (viewId.equals(node.getViewIdResourceName()))
            return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                AccessibilityNodeInfo found = findNode(child, viewId);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void startScreen(Intent intent, String browser) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ParentalService.PACKAGE_NAME, browser);
        context.startActivity(intent);
    }

    /**
     * @return ALLOW, ParentalLoginActivity.WEBSITE (on the block list) or
     *         ParentalLoginActivity.CATEGORY (its category is blocked)
     */
    public int checkUrl(String url) {
        String host = ParentalLoginActivity.getHost(url);
        if (host.equals(ParentalLoginActivity.oneTimeHost))
            return ALLOW;
        // a one-time pass lasts until another site is opened
        ParentalLoginActivity.oneTimeHost = null;
        Database db = new Database(context);
        db.open();
        try {
            if (db.checkWebsiteWildCard(host))
                return ALLOW;
            if (db.checkBlockWebsiteWildCard(host))
                return ParentalLoginActivity.WEBSITE;
            // cached categories older than three days are asked again
            db.clearUnusedCache();
            int catId = db.getCategoryId(host);
            if (catId == -1) {
                ArrayList categories;
                try {
                    categories = urlSdk.classifyUrl(url);
                } catch (Exception e) {
                    // no answer from the categorisation center: the URL is let through, uncached
                    WriteLogToFile.write_general_log("UrlScanModel- classify " + e.getMessage(), context);
                    return ALLOW;
                }
                catId = ((Category) categories.get(0)).getCategory();
                for (Object category : categories) {
                    if (isCategoryBlocked(db, ((Category) category).getCategory())) {
                        catId = ((Category) category).getCategory();
                        break;
                    }
                }
                db.insertCacheEntry(host, catId);
            }
            return isCategoryBlocked(db, catId) ? ParentalLoginActivity.CATEGORY : ALLOW;
        } finally {
            db.close();
        }
    }

    /** A category missing from the category table counts as not blocked. */
    private static boolean isCategoryBlocked(Database db, int catId) {
        try {
            return Boolean.TRUE.equals(db.getCategoryStatus(catId));
        } catch (RuntimeException e) {
            return false;
        }
    }
}

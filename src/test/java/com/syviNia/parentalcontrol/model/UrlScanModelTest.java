package com.syviNia.parentalcontrol.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import com.mivelor.sdk.Category;
import com.mivelor.sdk.session.ConfigProperties;
import com.mivelor.sdk.session.Session;
import com.mivelor.sdk.util.KitFileParser;
import com.mivelor.standin.UrlCategoryServer;
import com.syviNia.mdm.adp.R;
import com.syviNia.common.Database;
import com.syviNia.license.EscanEncoder;
import com.syviNia.parental.ParentalLoginActivity;
import com.syviNia.parental.ParentalService;
import com.syviNia.parentalcontrol.events.MyAccessibilityService;
import com.syviNia.parental.WebsiteTypeList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The web filter's decision, with the URL-categorisation stand-in on port 80 of a loopback
 * address (the SDK's center names point there through the JVM host file set in pom.xml). The
 * center refuses every licence key, so the tests begin behind the key request with the SDK's stored
 * state that a granted key leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlScanModelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UrlCategoryServer server;
    private Database db;

    @Before
    public void setUp() throws Exception {
        server = new UrlCategoryServer(new File("stubs/urlcat"));
        // port 80 is the SDK's; wait while another test run on this machine holds it
        for (int i = 0; ; i++) {
            try {
                server.start("webres1.mcw.ctmail.com", 80);
                break;
            } catch (BindException e) {
                if (i == 60)
                    throw e;
                Thread.sleep(500);
            }
        }
        db = new Database(app);
        db.open();
        grantedSession();
    }

    /** The SDK's files as a granted key leaves them: session, settings, TLD list and category kits. */
    private void grantedSession() throws Exception {
        Session session = new Session("granted-session");
        Field field = Session.class.getDeclaredField("authenticated");
        field.setAccessible(true);
        field.set(session, true);
        field = Session.class.getDeclaredField("expiresAt");
        field.setAccessible(true);
        field.set(session, (int) (System.currentTimeMillis() / 1000) + 3600);
        KitFileParser kitFile = new KitFileParser(Files.newBufferedReader(new File("stubs/urlcat/kits.ini").toPath()));
        HashMap<Integer, Category> kits = new HashMap<>();
        ArrayList<String> map = new ArrayList<>();
        for (String id : kitFile.getSectionNames()) {
            kits.put(Integer.valueOf(id), new Category(Integer.parseInt(id), kitFile.getValue(id, "Name"), kitFile.getValue(id, "Description")));
            map.add(id + "=" + id);
        }
        Object[][] files = {{"general.dat", session}, {"settings.dat", new ConfigProperties("X-WebSec-Map=" + String.join(",", map))},
                {"tld.dat", new ArrayList<>(Files.readAllLines(new File("stubs/urlcat/tld.txt").toPath()))}, {"repl_kit.dat", kits}};
        for (Object[] file : files)
            try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput((String) file[0], 0))) {
                out.writeObject(file[1]);
            }
    }

    @After
    public void tearDown() {
        db.close();
        if (server != null)
            server.stop();
    }

    private UrlScanModel registeredModel() throws InterruptedException {
        UrlScanModel model = new UrlScanModel(app);
        model.register();
        for (int i = 0; i < 100 && !model.urlSdk.isInitialized; i++)
            Thread.sleep(100);
        return model;
    }

    /**
     * Categories fetched on the category screen; with one switched on, a site of it seen in the
     * browser's address bar brings up the code pad.
     */
    @Test
    public void categorySwitchedOnBlocksItsSitesAndTheAnswerIsCached() throws Exception {
        WebsiteTypeList screen = Robolectric.buildActivity(WebsiteTypeList.class).setup().get();
        screen.onUpdateCategoryClick(null);
        for (int i = 0; i < 100 && screen.getListAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(64, screen.getListAdapter().getCount());
        db.updateCategoryStatus(18, true);

        // the browser's address bar as the accessibility service sees it
        UrlScanModel model = registeredModel();
        MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo urlBar = AccessibilityNodeInfo.obtain();
        urlBar.setViewIdResourceName("com.android.chrome:id/url_bar");
        urlBar.setText("https://www.casino.test/roulette");
        shadowOf(root).addChild(urlBar);
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.android.chrome");
        service.onAccessibilityEvent(event);
        Intent pad = null;
        for (int i = 0; i < 50 && pad == null; i++) {
            Thread.sleep(100);
            pad = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(ParentalLoginActivity.class.getName(), pad.getComponent().getClassName());
        assertEquals(ParentalLoginActivity.CATEGORY, pad.getIntExtra(ParentalLoginActivity.BLOCK_TYPE, 0));
        assertEquals("com.android.chrome", pad.getStringExtra(ParentalService.PACKAGE_NAME));
        assertEquals(18, db.getCategoryId("casino.test"));
        assertEquals(UrlScanModel.ALLOW, model.checkUrl("http://news.test/"));
        // an address bar without a scheme, whose path names one, is still classified
        assertEquals(ParentalLoginActivity.CATEGORY, model.checkUrl("poker.test/http-guide"));
        model.unregister();
    }

    /** The category screen's "revert to default" reloads the shipped list and its default switches. */
    @Test
    public void revertToDefaultLoadsTheShippedCategories() throws Exception {
        ActivityController<WebsiteTypeList> controller = Robolectric.buildActivity(WebsiteTypeList.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.revertToDefault);
        for (int i = 0; i < 100 && controller.get().getListAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(65, controller.get().getListAdapter().getCount());
        assertEquals(Boolean.TRUE, db.getCategoryStatus(33));
        assertEquals(Boolean.FALSE, db.getCategoryStatus(18));
        assertEquals(app.getString(R.string.gambling), WebsiteTypeList.setcategorylanguage(db.getCategoryName(18), app));
    }

    @Test
    public void exclusionWinsOverTheBlockListAndAnUnknownCategoryPasses() throws Exception {
        db.addWebsite("casino.test");
        db.addBlockWebsite("casino.test");
        db.addBlockWebsite("shop.test");
        UrlScanModel model = registeredModel();
        assertEquals(UrlScanModel.ALLOW, model.checkUrl("http://www.casino.test/"));
        assertEquals(ParentalLoginActivity.WEBSITE, model.checkUrl("http://shop.test/cart"));
        // the right code on the pad the block brought up lets the site through until another one is opened
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cn_dsa", EscanEncoder.androidEncode("1234")).commit();
        Intent blocked = new Intent(app, ParentalLoginActivity.class).putExtra(ParentalLoginActivity.URL, "http://shop.test/cart");
        ParentalLoginActivity pad = Robolectric.buildActivity(ParentalLoginActivity.class, blocked).setup().get();
        ((EditText) pad.findViewById(R.id.etPassword)).setText("1234");
        pad.findViewById(R.id.btnEnter).performClick();
        assertEquals(UrlScanModel.ALLOW, model.checkUrl("http://shop.test/cart"));
        assertEquals(UrlScanModel.ALLOW, model.checkUrl("http://unmapped.test/"));
        assertEquals(0, db.getCategoryId("unmapped.test"));
        assertEquals(ParentalLoginActivity.WEBSITE, model.checkUrl("http://shop.test/cart"));
        model.unregister();
    }

    @Test
    public void sdkOfflineLetsTheUrlThroughUncached() throws Exception {
        server.stop();
        server = null;
        db.insertCategory(18, "Gambling", "", true);
        UrlScanModel model = registeredModel();
        assertEquals(UrlScanModel.ALLOW, model.checkUrl("http://casino.test/"));
        assertEquals(-1, db.getCategoryId("casino.test"));
        model.unregister();
    }
}

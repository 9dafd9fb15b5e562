package com.syviNia.parentalcontrol.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mivelor.standin.UrlCategoryServer;
import com.syviNia.common.Database;
import com.syviNia.parental.ParentalLoginActivity;
import com.syviNia.parental.WebsiteTypeList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The web filter's decision, with the URL-categorisation stand-in on this machine's port 80
 * (the SDK's center names point here through the JVM host file set in pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class UrlScanModelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UrlCategoryServer server;
    private Database db;

    @Before
    public void setUp() throws Exception {
        server = new UrlCategoryServer(new File("stubs/urlcat"));
        server.start(80);
        db = new Database(app);
        db.open();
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

    /** Categories fetched on the category screen; a category switched on blocks its sites. */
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

        UrlScanModel model = registeredModel();
        assertEquals(ParentalLoginActivity.CATEGORY, model.checkUrl("https://www.casino.test/roulette"));
        assertEquals(18, db.getCategoryId("casino.test"));
        assertEquals(UrlScanModel.ALLOW, model.checkUrl("http://news.test/"));
        model.unregister();
    }

    @Test
    public void exclusionWinsOverTheBlockListAndAnUnknownCategoryPasses() throws Exception {
        db.addWebsite("casino.test");
        db.addBlockWebsite("casino.test");
        db.addBlockWebsite("shop.test");
        UrlScanModel model = registeredModel();
        assertEquals(UrlScanModel.ALLOW, model.checkUrl("http://www.casino.test/"));
        assertEquals(ParentalLoginActivity.WEBSITE, model.checkUrl("http://shop.test/cart"));
        assertEquals(UrlScanModel.ALLOW, model.checkUrl("http://unmapped.test/"));
        assertEquals(0, db.getCategoryId("unmapped.test"));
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

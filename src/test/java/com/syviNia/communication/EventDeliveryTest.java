package com.syviNia.communication;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.syviNia.common.Database;
import com.syviNia.common.commonGlobalVariables;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.syviNia.communication.StandInFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Cloud events: EventTriggerService uploads the cached event_table records as a zip and clears them. */
@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Context context;
	StandInFixture mdm;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		mdm = new StandInFixture(tmp.newFolder("mdm")).start();
		mdm.pointAppAt(context, mdm.server.getAdminPort());
	}

	@After
	public void tearDown() {
		mdm.stop();
	}

	int cached() {
		Database db = new Database(context);
		db.open();
		Cursor c = db.queueAll();
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void cloudModeUploadsCachedEventsAsZip() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("is_cloud", true).putString("user_company_id", "c42").commit();
		new Events(context).eventLastPolicyApplied();
		assertEquals(1, cached());

		Robolectric.buildService(EventTriggerService.class).create().startCommand(0, 1);

		waitFor(() -> !mdm.server.getEvents().isEmpty(), 20);
		// the server's 200 makes the app delete the sent zip
		File zip = new File(commonGlobalVariables.getDirectoryPath(context), "escan_server_dev1.zip");
		waitFor(() -> !zip.exists(), 20);
		assertTrue(mdm.server.getEvents().get(0).contains("[C]Last Policy Applied"));
		assertEquals(0, cached());
		assertTrue(mdm.requested("/MDMGetFiles?FileName=escan_server_dev1.zip&CompName=dev1&CompanyId=c42"));
	}
}

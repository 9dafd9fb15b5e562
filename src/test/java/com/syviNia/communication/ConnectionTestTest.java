package com.syviNia.communication;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Connection test: TestConnectionDef and CheckLocalConnection report whether the server answers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTestTest {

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

	@Test
	public void reportsWhetherTheServerAnswers() throws Exception {
		TestConnection test = new TestConnectionDef(context);
		assertTrue(test.checkServerConnection());
		assertTrue(test.isInManage());
		assertNotNull(new CheckLocalConnection(context).execute().get(20, TimeUnit.SECONDS));
		assertTrue(mdm.requested("GET /isinmanage"));

		mdm.stop();
		assertFalse(test.checkServerConnection());
		assertFalse(test.isInManage());
		assertNull(new CheckLocalConnection(context).execute().get(20, TimeUnit.SECONDS));
	}
}

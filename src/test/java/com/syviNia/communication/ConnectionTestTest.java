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
import static org.junit.Assert.assertNull;

/** Connection test: TestConnectionDef and CheckLocalConnection report a server that does not answer. */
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
	public void reportsTheServerDown() throws Exception {
		TestConnection test = new TestConnectionDef(context);
		mdm.stop();
		assertFalse(test.checkServerConnection());
		assertFalse(test.isInManage());
		assertNull(new CheckLocalConnection(context).execute().get(20, TimeUnit.SECONDS));
	}
}

package com.syviNia.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.syviNia.login.InitializingThread;
import com.syviNia.mdm.adp.EScanAntivirusMainActivity;
import com.syviNia.mdm.adp.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppPermissionsTest {

	private static void permission(ShadowPackageManager pm, String name, String group) {
		PermissionInfo p = new PermissionInfo();
		p.name = name;
		p.group = group;
		p.nonLocalizedLabel = name;
		pm.addPermissionInfo(p);
	}

	private static void install(ShadowPackageManager pm, String name, int flags, String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionName = "2.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = name;
		info.applicationInfo.flags = flags;
		info.requestedPermissions = permissions;
		pm.installPackage(info);
	}

	@Test
	public void privacyPanelListsUserAppsAndOpensTheirPermissions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		for (String g : new String[] { "group.CAMERA", "group.CONTACTS" }) {
			PermissionGroupInfo group = new PermissionGroupInfo();
			group.name = g;
			group.nonLocalizedLabel = g;
			pm.addPermissionGroupInfo(group);
		}
		permission(pm, "perm.CAMERA", "group.CAMERA");
		permission(pm, "perm.READ_CONTACTS", "group.CONTACTS");
		permission(pm, "perm.WRITE_CONTACTS", "group.CONTACTS");
		install(pm, "com.example.spy", 0, "perm.READ_CONTACTS", "perm.CAMERA", "perm.WRITE_CONTACTS", "perm.UNKNOWN");
		install(pm, "com.example.game", 0);
		install(pm, "com.example.system", ApplicationInfo.FLAG_SYSTEM);

		// The program's own first start, then the main screen's Privacy protection header.
		new InitializingThread(app, new Handler(Looper.getMainLooper()), false).execute().get();
		shadowOf(Looper.getMainLooper()).idle();
		EScanAntivirusMainActivity main = Robolectric.buildActivity(EScanAntivirusMainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null) { } // start-up prompts
		assertTrue(main.findViewById(R.id.PrivacyProtection).performClick());
		ViewGroup panel = main.findViewById(R.id.privacyProtectionInside);
		List<String> rows = new ArrayList<>();
		TextView spy = null;
		for (int i = 0; i < panel.getChildCount(); i++) {
			TextView row = (TextView) panel.getChildAt(i);
			rows.add(row.getText().toString());
			if (row.getText().toString().equals("com.example.spy")) spy = row;
		}
		assertEquals(2, rows.size());
		assertTrue(rows.toString(), rows.contains("com.example.game") && spy != null);
		assertTrue(spy.performClick());
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(app_permissions.class.getName(), started.getComponent().getClassName());

		app_permissions screen = Robolectric.buildActivity(app_permissions.class, started).setup().get();
		ExpandableListAdapter groups = screen.getExpandableListView().getExpandableListAdapter();
		assertEquals(2, groups.getGroupCount());
		assertEquals("group.CONTACTS", ((PermissionGroupInfo) groups.getGroup(0)).name);
		assertEquals(2, groups.getChildrenCount(0));
		assertEquals(1, groups.getChildrenCount(1));

		screen.onUninstallClick(null);
		Intent delete = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.spy", delete.getDataString());
		shadowOf(screen).callOnActivityResult(1001, 0, null);
		assertFalse(screen.isFinishing());
		pm.deletePackage("com.example.spy");
		shadowOf(screen).callOnActivityResult(1001, 0, null);
		assertTrue(screen.isFinishing());
		assertTrue(main.findViewById(R.id.PrivacyProtection).performClick()); // closes the panel
		assertTrue(main.findViewById(R.id.PrivacyProtection).performClick()); // and opens it again
		assertEquals(1, panel.getChildCount());
	}
}

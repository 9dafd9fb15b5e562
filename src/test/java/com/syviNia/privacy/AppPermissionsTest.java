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
import android.widget.ExpandableListAdapter;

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

	@Test
	public void showsRequestedPermissionsByGroupAndClosesOnceUninstalled() {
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
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.spy";
		info.versionName = "2.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.example.spy";
		info.requestedPermissions = new String[] { "perm.READ_CONTACTS", "perm.CAMERA", "perm.WRITE_CONTACTS", "perm.UNKNOWN" };
		pm.installPackage(info);

		app_permissions screen = Robolectric.buildActivity(app_permissions.class,
				new Intent(app, app_permissions.class).putExtra("applicationInfo", info.applicationInfo)).setup().get();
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
	}
}

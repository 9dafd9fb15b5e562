/*
 * Shows one installed app's label, version and icon, and lists the permissions it requests,
 * grouped by permission group, in an expandable list with an uninstall action. onCreate reads the
 * ApplicationInfo extra and loads a PackageInfo with permissions, finishing at once if either is
 * missing. onResume rebuilds the groups and a new adapter from that PackageInfo each time the
 * screen returns. onUninstallClick starts the system delete screen, and onActivityResult closes
 * this screen once isApp no longer finds the package. The pm and pi fields are shared by every
 * step and by the inner adapter, which draws its labels through pm.
 */
package com.syviNia.privacy;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mdm.adp.R;

import java.util.ArrayList;
import java.util.List;

public class app_permissions extends ExpandableListActivity {
	private static final int RC_UNINSTALL = 1001;
	private PackageManager pm;
	private PackageInfo pi;
	private ApplicationInfo appInfo;

	/**
	 * Method to check if the App is installed or not
	 */
	public static boolean isApp(Context context, String packageName) {

		WriteLogToFile.write_general_log("App-perm Uninstall", context);
		final PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);
		// Linear scan of every installed app: returns true on the first exact package-name match
		// and false when the list is empty or nothing matches.
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.permission_layout);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		if (!intent.hasExtra("applicationInfo")) {
			finish();
			return;
		}

		// The extra can be present yet null, so this check is separate from the hasExtra one.
		appInfo = intent.getParcelableExtra("applicationInfo");
		if (appInfo == null) {
			finish();
			return;
		}

		pm = getPackageManager();
		pi = null;

		try {
			// If the package was removed after the extra was built, the lookup throws, pi stays
			// null and the screen closes below.
			pi = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		if (pi == null) {
			finish();
			return;
		}

		TextView tvAppName = (TextView) findViewById(R.id.app_name);
		tvAppName.setText(appInfo.loadLabel(pm));

		TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvVersion.setText(getResources().getString(R.string.version) + " : " + pi.versionName);

		ImageView icon = (ImageView) findViewById(R.id.app_icon);
		icon.setImageDrawable(appInfo.loadIcon(pm));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The delete screen's result code is ignored and presence is checked again instead, so a
		// cancelled uninstall leaves this screen open.
		if (requestCode == RC_UNINSTALL) {
			if (!isApp(this, pi.packageName))
				finish();
		}
	}

	/**
	 * Method to get the list of App Permissions and show them in Expandable List
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// requestedPermissions is null for an app that requests none; the method then returns
		// before any adapter is set.
		String[] permissions = pi.requestedPermissions;

		ArrayList<PermissionInfo> llPermListGlobal = new ArrayList<PermissionInfo>();
		PermissionInfo permInfo;

		if (permissions == null) {
			return;
		}

		for (String perm : permissions) {

			// A requested permission the system does not define throws here and is left out of the
			// list.
			try {
				permInfo = pm.getPermissionInfo(perm, 0);
				llPermListGlobal.add(permInfo);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		ArrayList<PermissionGroupInfo> llParent = new ArrayList<PermissionGroupInfo>();
		ArrayList<ArrayList<PermissionInfo>> llChild = new ArrayList<ArrayList<PermissionInfo>>();
		ArrayList<PermissionInfo> llChildTemp;
		int indexofGrp;
		String groupName;
		// llParent and llChild are kept parallel: the list at index i of llChild holds the
		// permissions of group i of llParent. For example, A and C in group G1 and B in G2 give
		// llParent [G1, G2] and llChild [[A, C], [B]]. A permission whose group cannot be resolved
		// is dropped.
		for (PermissionInfo pem : llPermListGlobal) {
			groupName = pem.group;
			PermissionGroupInfo pgi;
			try {
				pgi = pm.getPermissionGroupInfo(groupName, 0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				continue;
			}
			if ((indexofGrp = checkInList(llParent, pgi)) == -1) {
				llParent.add(pgi);
				llChildTemp = new ArrayList<PermissionInfo>();
				llChildTemp.add(pem);
				llChild.add(llChildTemp);
			} else {
				llChild.get(indexofGrp).add(pem);

			}

		}
		CustomExpandableListAdapter adapter = new CustomExpandableListAdapter(llParent, llChild);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;

		getExpandableListView().setSmoothScrollbarEnabled(true);

		// Puts the expand indicator near the right edge; at density 3.0 the two values are 105 and
		// 75, so on a 1080-pixel-wide screen it spans 975 to 1005.
		getExpandableListView().setIndicatorBounds(width - GetDipsFromPixel(35), width - GetDipsFromPixel(25));

		getExpandableListView().setAdapter(adapter);
	}

	/**
	 * Method to check PermissionGroupInfo
	 */
	private int checkInList(ArrayList<PermissionGroupInfo> llGroupList, PermissionGroupInfo permInfo) {

		// Matches by group name rather than by object, so separate lookups of the same group fall
		// into one entry; returns the first matching index or -1.
		for (int i = 0; i < llGroupList.size(); ++i) {
			PermissionGroupInfo rInfo = llGroupList.get(i);
			if (rInfo.name.equals(permInfo.name))
				return i;
		}
		return -1;
	}

	/**
	 * Multiplies by the display density and adds 0.5 before truncating, so 35 at density 3.0 gives
	 * 105.5, which becomes 105.
	 */
	public int GetDipsFromPixel(float pixels) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);
	}

	/**
	 * Serves the two parallel lists built in onResume: groups are PermissionGroupInfo and children
	 * are PermissionInfo. Both row kinds reuse row_layout and its app_name view, with labels
	 * loaded through the activity's pm. Ids are plain positions and are reported as stable.
	 */
	public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

		private ArrayList<ArrayList<PermissionInfo>> llChild;
		private ArrayList<PermissionGroupInfo> llParent;
		private LayoutInflater inflator;

		public CustomExpandableListAdapter(ArrayList<PermissionGroupInfo> llParent,

		ArrayList<ArrayList<PermissionInfo>> llChild) {

			super();
			this.llChild = llChild;
			this.llParent = llParent;

			inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return llChild.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return llChild.get(groupPosition).size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			View row = convertView;
			if (convertView == null) {
				// A new row is inflated only when the list offers no recycled view; a recycled row
				// just gets its text replaced.
				row = inflator.inflate(R.layout.row_layout, null);
			}
			TextView tvAppName = (TextView) row.findViewById(R.id.app_name);
			tvAppName.setText(llChild.get(groupPosition).get(childPosition).loadLabel(pm));

			Log.e("Child", llChild.get(groupPosition).get(childPosition).loadLabel(pm).toString());

			return row;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return llParent.get(groupPosition);
		}

		@Override
		public int getGroupCount() {

			return llParent.size();
		}

		@Override
		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			View row = convertView;
			if (convertView == null) {
				row = inflator.inflate(R.layout.row_layout, null);
			}

			TextView tvPermGroupName = (TextView) row.findViewById(R.id.app_name);
			tvPermGroupName.setText(llParent.get(groupPosition).loadLabel(pm));
			Log.e("Group ", llParent.get(groupPosition).loadLabel(pm).toString());

			return row;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Opens the system uninstall prompt for this package; its outcome comes back to
	 * onActivityResult under RC_UNINSTALL.
	 */
	public void onUninstallClick(View view) {

		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
		uninstallIntent.setData(Uri.parse("package:" + pi.packageName));
		startActivityForResult(uninstallIntent, RC_UNINSTALL);
	}
}

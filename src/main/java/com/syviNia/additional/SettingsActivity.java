/*
 * Shows a read-only summary of the device's restriction settings, filled in once in onCreate. It
 * reads booleans and strings from the default shared preferences, plus one flag from a separate
 * private "BLOCK_USB_MODE" file. Each flag becomes either the plain enabled text or a red disabled
 * text. The two '{'-separated SSID strings fill two ListViews through the inner adapter. A stored
 * group number picks the group label and, for group 2, hides the camera and USB rows. Nothing is
 * written back.
 */
package com.syviNia.additional;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

public class SettingsActivity extends Activity {

	/**
	 * All values are read once here, so the screen does not change if the preferences change while
	 * it is open.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitysetting);
		SharedPreferences preferences1 = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The USB flag comes from its own private preferences file, not the default one, so
		// whatever writes SET_USB must write to "BLOCK_USB_MODE" for this screen to see it.
		SharedPreferences BlockUsbPreferences = getSharedPreferences(
				"BLOCK_USB_MODE", Context.MODE_PRIVATE);
		final boolean simwatchPreferences=preferences1.getBoolean("SIM_WATCH", false);
		final boolean usbPreferences = BlockUsbPreferences.getBoolean("SET_USB", false);
		final boolean CameraPreferences = preferences1.getBoolean("SET_CAMERA",	false);
		// The default is true, so if this key has never been stored, Bluetooth shows as disabled.
		final boolean is_Bluetooth_Restricted=preferences1.getBoolean("is_bluetooth_restricted", true);
		final boolean is_WIFI_Restricted=preferences1.getBoolean("is_wifi_restricted", false);
		final boolean is_Wifi_SSID_restricted=preferences1.getBoolean("is_wifi_restriction_ssid", false);
		final boolean IsLockonWIFI=preferences1.getBoolean("SET_LOCK_ON_WIFI", false);
		final boolean IsalarmonWIFI=preferences1.getBoolean("SET_ALARM_ON_WIFI", false);
		final String wifi_restricted_name=preferences1.getString("wifi_restriction_ssid", "");
		final String LockOnWifi_ssid=preferences1.getString("wifi_lock_scream_ssid", "");		

			
		TextView simwatchStatus = (TextView)findViewById(R.id.simwatchStatus);
		TextView groupStatus = (TextView)findViewById(R.id.groupStatus);
		TextView cameraStatus = (TextView)findViewById(R.id.camerahStatus);		
		TextView usbStatus = (TextView)findViewById(R.id.usbStatus);
		TextView bluetoothStatus = (TextView)findViewById(R.id.bluetoothStatus);
		TextView wifiStatus=(TextView)findViewById(R.id.wifiblockingStatus);
		TextView wifissidStatus=(TextView)findViewById(R.id.wifiRestrictionStatus);
		TextView lockandScream=(TextView)findViewById(R.id.LnS_Status);
		ListView wifissidlist=(ListView)findViewById(R.id.wifiNamelist);
		ListView lockandscreamlist =(ListView)findViewById(R.id.LnS_list);
		String enable_text = getString(R.string.enabled),disable_text = getString(R.string.disabled),type=getString(R.string.type);
		
		// A true flag shows the plain enabled string; a false flag shows the disabled string
		// wrapped in a red font tag and rendered through Html.fromHtml.
		if(simwatchPreferences)
			simwatchStatus.setText(enable_text);
		else
			simwatchStatus.setText(Html.fromHtml("<font color=\"#FF3333\">"+getString(R.string.disabled)+"</font>"));
		
		if(CameraPreferences)
			cameraStatus.setText(enable_text);
		else{
			cameraStatus.setText(disable_text);
			cameraStatus.setText(Html.fromHtml("<font color=\"#FF3333\">"+getString(R.string.disabled)+"</font>"));
		}
		
		// This mapping is inverted: a true restriction flag means Bluetooth is shown as disabled
		// in red, and false shows enabled.
		if(is_Bluetooth_Restricted){
			bluetoothStatus.setText(Html.fromHtml("<font color=\"#FF3333\">"+getString(R.string.disabled)+"</font>"));
		}
			
		else
			bluetoothStatus.setText(enable_text);
		
		if(usbPreferences)
			usbStatus.setText(enable_text);
		else
			usbStatus.setText(Html.fromHtml("<font color=\"#FF3333\">"+getString(R.string.disabled)+"</font>"));
		
		// Also inverted: when Wi-Fi is restricted, the Wi-Fi status reads disabled.
		if(is_WIFI_Restricted){
			wifiStatus.setText(Html.fromHtml("<font color=\"#FF3333\">"+getString(R.string.disabled)+"</font>"));
		}else{
			wifiStatus.setText(enable_text);
		}
		
		// Not inverted: when SSID restriction is on, this row reads enabled.
		if(is_Wifi_SSID_restricted){
			wifissidStatus.setText(enable_text);
		}else{
			wifissidStatus.setText(Html.fromHtml("<font color=\"#FF3333\">"+getString(R.string.disabled)+"</font>"));
		}
		
		// All four lock/alarm combinations are covered, so the text is always set: both flags give
		// "both", alarm only gives "sound", lock only gives "lock", and neither gives red
		// disabled.
		if(IsLockonWIFI && IsalarmonWIFI){
			lockandScream.setText(R.string.both);
		}else if(!IsLockonWIFI && IsalarmonWIFI){
			lockandScream.setText(R.string.sound);
		}else if(IsLockonWIFI && !IsalarmonWIFI){
			lockandScream.setText(R.string.lock);
		}else if(!IsLockonWIFI && !IsalarmonWIFI){
			lockandScream.setText(Html.fromHtml("<font color=\"#FF3333\">"+getString(R.string.disabled)+"</font>"));
		}
		
		// SSID lists are stored as a single string separated by '{'
		if(!"".equals(wifi_restricted_name)){
			String [] wifiname = new String[wifi_restricted_name.split("\\{").length];
			wifiname = wifi_restricted_name.split("\\{");
			
			wifissidlist.setAdapter(new MySimpleArrayAdapter(this, wifiname));
		}
		
		// Same parsing for the lock-and-scream SSIDs, stored under "wifi_lock_scream_ssid".
		if(!"".equals(LockOnWifi_ssid)){
			String [] wifiname = new String[LockOnWifi_ssid.split("\\{").length];
			wifiname = LockOnWifi_ssid.split("\\{");
			lockandscreamlist.setAdapter(new MySimpleArrayAdapter(this, wifiname));
		}
		
		// group_property: 1 = MDM, 2 = COD, anything else = BYOD
		final int group_property = preferences1.getInt("group_property", 1);

		// The default is 1, so a missing key shows "MDM".
		if (group_property == 1) {
			groupStatus.setText("MDM");
		} else if (group_property == 2) {
			groupStatus.setText("COD");
		} else {
			groupStatus.setText("BYOD");
		}
		// Reads the same key again; only group 2 hides the camera and USB rows. GONE also removes
		// their space from the layout.
		if (preferences1.getInt("group_property", 1) == 2) {
			
			findViewById(R.id.camera).setVisibility(View.GONE);
		
			findViewById(R.id.usb).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows one SSID per row. It keeps the same array it passes to ArrayAdapter, and position must
	 * stay within that array.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		
		private final String[] values;

		public MySimpleArrayAdapter(Context context, String[] values) {
			super(context,R.layout.wifilistitem, values);
			this.context = context;
			
			this.values = values;
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is ignored, so rows are not
			// recycled. attachToRoot is false because the ListView adds the row itself.
			View rowView = inflater.inflate(R.layout.wifilistitem, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.wifilisttext);		  		
			textView.setText(values[position]);		  
			return rowView;
		}
	}

}

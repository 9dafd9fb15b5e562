/*
 * Reacts to each broadcast it receives by checking connectivity, and turns itself off once the
 * device is online. It first looks at the Wi-Fi network and then at whatever network is active.
 * When either one is connected, and the build's PRODUCT is not END_POINT_SECURITY, it disables its
 * own component through PackageManager, so it gets no more broadcasts until something enables it
 * again. With no connection, nothing changes and the receiver stays enabled for the next change.
 */
package com.syviNia.license;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.syviNia.common.CustomizableClass;
import com.syviNia.common.WriteLogToFile;

/* ----------------------------------------------------------
 * File: WifiReciver
 * Description: Class which handles message from the network change .
-----------------------------------------------------------*/
public class WifiReciver extends BroadcastReceiver{
	
	@Override 
	public void onReceive( final Context context, Intent intent ) { 
		String action = intent.getAction(); 
		WriteLogToFile.writeCommunicationLog("WifiReciver -action -> "+action, context);
	    Log.v("WifiReciver", action); 
	    
	    final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Wi-Fi is checked before the active network, so on a connected Wi-Fi the first branch
	    // wins and the log line reads "-if".
	    final android.net.NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
	    
	    if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED){ 
	    	//wifi connection active. 
	    	
	    	if(CustomizableClass.PRODUCT != CustomizableClass.Products.END_POINT_SECURITY){
	    		WriteLogToFile.writeCommunicationLog("WifiReciver -if -> "+action, context);
	    		PackageManager pm  = context.getPackageManager();
	    		ComponentName componentName = new ComponentName(context, WifiReciver.class);
	    		// DONT_KILL_APP disables the component without killing the app's running process.
	    		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED , 
	    				PackageManager.DONT_KILL_APP);
	    	}
	    }else if (activeNetInfo != null && activeNetInfo.isConnected()) {
			//Another (non-wifi) connection is active.
	    	if(CustomizableClass.PRODUCT != CustomizableClass.Products.END_POINT_SECURITY){	    		
	    		// This branch handles a non-Wi-Fi connection but ends the same way, so any working
	    		// connection switches the receiver off.
	    		WriteLogToFile.writeCommunicationLog("WifiReciver -update for all -> "+action, context);
	    		PackageManager pm  = context.getPackageManager();
	    		ComponentName componentName = new ComponentName(context, WifiReciver.class);
	    		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
	    					PackageManager.DONT_KILL_APP);

	    	}
		} 
	} 

}

package com.syviNia.communication;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.syviNia.common.WriteLogToFile;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Hardware facts sent to the server: external card size, IP address, battery and Wi-Fi state.
 */
public class HardwareInformation {

	Context context;

	public HardwareInformation(Context context) {
		this.context = context;
	}

	/** Sends the hardware events: the external card (when mounted) and battery / Wi-Fi state. */
	public void getHardwareInfo() {
		Events events = new Events(context);
		long cardSize = initMemoryPath("MOUNTED");
		if (cardSize > 0) {
			events.eventNewHardwareFound(cardSize);
		}
		new Battery_N_WIfi(context).eventBatteryWifiInfo();
		WriteLogToFile.writeCommunicationLog("Hardware events sent, card size " + cardSize, context);
	}

	/**
	 * Total bytes of the external storage when its state equals state (case ignored, e.g.
	 * "MOUNTED"), else 0.
	 */
	public static long initMemoryPath(String state) {
		try {
			if (!Environment.getExternalStorageState().equalsIgnoreCase(state)) {
				return 0;
			}
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			return stat.getBlockCountLong() * stat.getBlockSizeLong();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** The first non-loopback address of the device (IPv4 or IPv6), or "" if none. */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr.isLoopbackAddress()) {
						continue;
					}
					boolean isIPv4 = addr instanceof Inet4Address;
					if (useIPv4 == isIPv4) {
						String address = addr.getHostAddress();
						int zone = address.indexOf('%');
						return zone < 0 ? address : address.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}

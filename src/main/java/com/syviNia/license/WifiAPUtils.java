/*
 * Turns the device's Wi-Fi hotspot on or off by calling WifiManager's setWifiApEnabled through
 * reflection, since that method is not part of the public SDK. Both methods build an open
 * configuration with the SSID DEFAULT_SSID and differ only in the boolean they pass. securityType
 * is reset to SECURE_OPEN each time, so the open-authentication branch always runs. IllegalAccess
 * and InvocationTarget errors are printed rather than rethrown.
 */
package com.syviNia.license;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WifiAPUtils {
  public static final String DEFAULT_SSID = "Free WiFi Hotspot";
  public static final String SECURE_OPEN = "Open";
  public String securityType;
  WifiManager mWifiManager;
  Context context;

 public  WifiAPUtils(Context context) {
  this.context = context;
  // The system WifiManager is fetched once here and reused by both toggles.
  mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  securityType = SECURE_OPEN;
 }

  public void setHotspotOn() {
    WifiConfiguration config = new WifiConfiguration();
    config.SSID = DEFAULT_SSID;
    securityType = SECURE_OPEN;
    if (SECURE_OPEN.equals(securityType)) {
      config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
    }

    Method method = null;
    try {
      // Looks the method up by name and by parameter types (WifiConfiguration, boolean) on the
      // runtime class of the manager.
      method = mWifiManager.getClass().getMethod("setWifiApEnabled",
              WifiConfiguration.class, boolean.class);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
    try {
      method.invoke(mWifiManager, config, true);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }

  public void setHotspotOff() {
    WifiConfiguration config = new WifiConfiguration();
    config.SSID = DEFAULT_SSID;
    securityType = SECURE_OPEN;
    if (SECURE_OPEN.equals(securityType)) {
      config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
    }

    Method method = null;
    try {
      method = mWifiManager.getClass().getMethod("setWifiApEnabled",
              WifiConfiguration.class, boolean.class);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
    try {
      method.invoke(mWifiManager, config, false);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }
}

/*
 * Declares the checks of a connection test tool: server reach, network and Wi-Fi details, device
 * identifiers, stored settings and cached events.
 */
package com.syviNia.communication;

public interface TestConnection {
    boolean isInManage();
    String GroupName();
    boolean checkServerConnection();
    String networkType();
    String wifiStrenth();

    String wifiSSID();
    boolean GCMID();
    String googleAccountDetails();
    boolean printCachedEvents();
    String ipAdrress();
    boolean checkInternetConnection();
    String userMobileNumber();
    String androidId();
    String IMEI();
    boolean sendLogByEmail();


}

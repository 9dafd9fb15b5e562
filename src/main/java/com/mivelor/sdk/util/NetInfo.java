/*
 * Looks up an address for this host that is not loopback. It walks each network interface and each
 * of its addresses, and returns the text form of the first match. It returns null when there is no
 * such address or when the interfaces can't be listed.
 */
package com.mivelor.sdk.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetInfo
{
    static public String getLocalIpAddress()
    {
        try
        {
            for (Enumeration netIfEnum = NetworkInterface.getNetworkInterfaces(); netIfEnum.hasMoreElements();)
                for (Enumeration addrEnum = ((NetworkInterface)netIfEnum.nextElement()).getInetAddresses(); addrEnum.hasMoreElements();)
                {
                    InetAddress addr = (InetAddress)addrEnum.nextElement();
                    // The first non-loopback address in enumeration order wins, and it may be IPv4
                    // or IPv6.
                    if (!addr.isLoopbackAddress())
                        return addr.getHostAddress().toString();
                }
        }
        catch (SocketException se)
        {
            // The failure is logged at info level and then falls through to the null return.
            LogRouter.getInstance().info("CTUrlfSdk", "[NetInfo.getLocalIpAddress()] " + se.toString());
        }
        return null;
    }
}

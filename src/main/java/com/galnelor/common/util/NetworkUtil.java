/*
 * Classifies an address string as local or remote. An address counts as local if it is null, if it
 * starts with one of the prefixes built in the static block, or if it shares its first three
 * dotted octets with an IPv4 address of this machine. getLocalAddresses collects those machine
 * addresses from the network interfaces on every such check.
 */
package com.galnelor.common.util;

import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtil {
    private static final List<String> localNetworkAddressPrefixes = new ArrayList<String>();

    static {
        // These prefixes cover the private 10/8, 172.16/12 and 192.168/16 ranges and the 169.254
        // link-local range.
        localNetworkAddressPrefixes.add("10.");
        localNetworkAddressPrefixes.add("169.254");
        for (int i = 16; i <= 31; i++) {
            localNetworkAddressPrefixes.add("172." + i + ".");
        }
        localNetworkAddressPrefixes.add("192.168.");
    }

    public static boolean isLocalNetworkAddress(String address) {
        if (address == null) {
            // A missing address is treated as local.
            return true;
        }

        for (String prefix : localNetworkAddressPrefixes) {
            if (address.startsWith(prefix)) {
                return true;
            }
        }

        List<String> local = getLocalAddresses();
        for (String localAddress : local) {
            if (isOnSameSubnet(localAddress, address)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isOnSameSubnet(String ip1, String ip2) {
        try {
            // IPv6 text contains colons and never matches, because only dotted IPv4 is compared.
            if (ip1.contains(":") || ip2.contains(":")) {
                return false;
            }
            ip1 = ip1.substring(0, ip1.lastIndexOf('.'));
            ip2 = ip2.substring(0, ip2.lastIndexOf('.'));
            return ip1.equalsIgnoreCase(ip2);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public static List<String> getLocalAddresses() {
        List<String> res = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(nets)) {
                Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                    if (!inetAddress.isLoopbackAddress() &&
                            !inetAddress.isMulticastAddress() &&
                            inetAddress instanceof Inet4Address) {
                        res.add(inetAddress.getHostAddress());
                    }
                }
            }
        }
        catch (SocketException e) {
            // On failure, the addresses found so far, possibly none, are still returned.
            getLogger().logNewLine("Error enumerating network interfaces: " + e.getMessage());
        }

        return res;
    }

    private static Logger getLogger() {
        return LoggerManager.getInstance().getLogger("remote", "Network");
    }


}

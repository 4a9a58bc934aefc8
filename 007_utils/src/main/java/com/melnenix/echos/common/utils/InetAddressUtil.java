package com.melnenix.echos.common.utils;

/**
 * Helpers for IP addresses written into URLs.
 */
public class InetAddressUtil {

    private InetAddressUtil() {}

    /**
     * @return the address as a URL's host part takes it: an IPv6 literal in brackets, any other unchanged
     */
    public static String getUrlFriendlyIpAddress(String ipAddress) {
        if (ipAddress != null && ipAddress.indexOf(':') >= 0 && !ipAddress.startsWith("[")) {
            return "[" + ipAddress + "]";
        }
        return ipAddress;
    }
}

package com.melnenix.echos.server.api.domain.model.host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides additional functionality to inetaddress used in 
 * app server communication.
 * 
 */
public class InetUtil {

    private static final Logger logger = LoggerFactory.getLogger(InetUtil.class);
    
    /**
     * Milliseconds, as InetAddress.isReachable expects; name resolution before it is not covered
     * by this limit.
     */
    private static final int PING_TIMEOUT = 5000;

    /**
     * Attempt to determine whether the host at hostname/ipaddress is reachable using an ICMP Echo request.
     * "A typical implementation will use ICMP ECHO REQUESTs if the operating system allows for non-privileged ICMP socket, 
     * otherwise it can use TCP on port 7 (Echo) to the target host"
     * 
     * @param hostnameOrIpAddress the name of the host or its IP address
     * @return whether hostname/ipaddress ping (or equivalent reachability check) is successful
     */
    public static boolean isHostReachable(final String hostnameOrIpAddress) {

        // An unresolvable name returns false, but any other I/O failure is rethrown unchecked, so
        // callers must handle both outcomes.
        try {
            final InetAddress address = InetAddress.getByName(hostnameOrIpAddress);

            logger.debug("hostname: " + hostnameOrIpAddress + ", host address: " + address.getHostAddress());

            return address.isReachable(PING_TIMEOUT);
        } catch (UnknownHostException e) {
            logger.debug("unknown host: " + hostnameOrIpAddress);
            return false;
        } catch (IOException e) {
            throw new RuntimeException("failed to check if host is reachable: " + hostnameOrIpAddress, e);
        }
    }
}

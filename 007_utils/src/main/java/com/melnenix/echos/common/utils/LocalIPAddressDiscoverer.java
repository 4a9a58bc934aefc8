package com.melnenix.echos.common.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Util class to discover local IP address of the current host.
 * 
 * This class is supposed to:
 * <OL>
 * <LI> enumerate all IP addresses (interfaces) of the host (machine), obtaining list of all IPs that the host listens/binds to;
 * <LI> select one IP address/interface for the node/host.
 * </OL>
 * 
 * <ul>
 * The ECHOS_BIND_IP environment variables is also considered.  
 * The rules are:
 *  <li> Any bind address specified in the environment variable has highest preference.
 *  <li> IPv4 addresses are preferred in general.
 *  <li> Loopback address is used as a last resort.
 *  <li> If algorithm is unable to differentiate between 2 IP addresses,
 *  it will determine the best by comparing the IP address alphabetically, 
 *  so we will get a consistent IP address on restarts.
 *  <li> In case that environment variable ECHOS_BIND_IP is specified to a bad address,
 *  default algorithm will be (eventually) used to discover local IP address. 
 *  </ul>
 *  
 * However, if no preferred address is specified, algorithm will a find less random IP address.
 *
 */
public class LocalIPAddressDiscoverer {
	
    private static Logger logger = LoggerFactory.getLogger(LocalIPAddressDiscoverer.class);
	
    /**
     * One strategy is reused across calls, and setAll replaces its candidate list each time.
     */
    private InetAddressSelectionStrategy addressSelectionStrategy = new InetAddressSelectionStrategy();
	
	/**
	 * Method to find inetaddress on the nodes of the current host (machine).
	 * 
	 * @return the selected address, or null if none was found
	 */
	public InetAddress findInetAddress() {
		// Every address on every interface is a candidate, including loopback. Interface state and
		// reachability are not checked.
		List<CustomInetAddress> all = discoverAllInetAddressesForCurrentNode();
		addressSelectionStrategy.setAll(all);
		
		CustomInetAddress addr = addressSelectionStrategy.selectInetAddress();
		// Null when no interface reported any address.
		return addr != null ? addr.getInetAddress() : null;
	}
    
    private List<CustomInetAddress> discoverAllInetAddressesForCurrentNode() {
    	
    	ArrayList<CustomInetAddress> all = new ArrayList<CustomInetAddress>();
    	
        Enumeration<NetworkInterface> allInterfaces = null;
        try {
        	allInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            // Wrapped as unchecked, so the failure reaches generateKey callers as an exception
            // rather than as a null IP.
            throw new RuntimeException("Failed to obtain list of Network Interfaces on this node (machine): ", e);
        }
        // getNetworkInterfaces can return null when the host has no interfaces. That case is a
        // hard failure, not an empty candidate list.
        if (allInterfaces == null) {
            throw new RuntimeException("No Network Interfaces were found for this node (machine)");
        }
        
        while (allInterfaces.hasMoreElements()) {
            NetworkInterface ni = allInterfaces.nextElement();
            Enumeration<InetAddress> addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements()) {
            	InetAddress addr = addresses.nextElement();
                logger.debug("Node has IP address: " + addr.toString() + " on network interface: " + ni.getDisplayName());
                all.add(new InetAddressAdapter(addr));
            }
        }
        return all;
    }
}

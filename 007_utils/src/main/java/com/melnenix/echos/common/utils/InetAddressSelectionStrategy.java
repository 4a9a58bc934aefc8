package com.melnenix.echos.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Helper class designate to pick the most relevant InetAddress from the 
 * list of possible addresses.  
 * 
 * The algorithm has few simple steps:
 * <UL>
 * <LI> Look if we have "ECHOS_BIND_IP" environment variable (or "echos.bind.ip" system property) set.  If it is set,
 * we will see if we can find an address matching the specified IP.
 * <LI> We will prefer IPv4 rather than IPv6. 
 * <LI> We will use only last resort loopback address.  i.e. we will not use
 * loopback address unless all other choices are not available. 
 * <LI> We will compare IPs alphabetically to reduce variation (i.e. reduce moving around) for the service.
 * </UL>      
 *
 */
class InetAddressSelectionStrategy {
	
	private static String preferredAddress = null;
	
	static{
		  preferredAddress = System.getenv("ECHOS_BIND_IP");
		  // The system property wins over the environment variable when both are set. Both are
		  // read once at class load, so later changes have no effect.
		  String propPrefAddr = System.getProperty("echos.bind.ip");
		  preferredAddress = propPrefAddr != null ? propPrefAddr : preferredAddress;
	 }

	private List<CustomInetAddress> addrList = null;

	public InetAddressSelectionStrategy() {
		
	}

	public void setAll(List<CustomInetAddress> addrList) {
		// Copies the list, so later changes by the caller do not affect selection.
		this.addrList = new ArrayList<CustomInetAddress>(addrList);
	}

	/**
	 * This is the main method to select one IP from the list.
	 */
	public CustomInetAddress selectInetAddress() {

		CustomInetAddress selectedAddr = null;
		// Folds pickTheBestOne over the candidates in list order. An empty list gives null. setAll
		// must be called first, since addrList starts out null.
		for (CustomInetAddress candidateAddr : this.addrList) {
			selectedAddr = pickTheBestOne(selectedAddr, candidateAddr);
		}

		return selectedAddr;
	}

	/**
	 * This method takes in two IPs, compares and returns the best one.
	 */
	private CustomInetAddress pickTheBestOne(CustomInetAddress addr1, CustomInetAddress addr2) {

		CustomInetAddress selectedAddr = null;

		if (addr1 == null) {
			selectedAddr = addr2;
		} else if (addr2 == null) {
			selectedAddr = addr1;
		} else {

			// Check if we have the preferred address set up. If found we will use it anyway.
			if(preferredAddress != null){
				// This is an exact text match on the host address. A match wins over the loopback
				// and IPv4 rules, and it keeps winning in every later comparison of the fold.
				if(addr1.getHostAddress() != null && addr1.getHostAddress().equals(preferredAddress)){
					selectedAddr = addr1;
				}else if(addr2.getHostAddress() != null && addr2.getHostAddress().equals(preferredAddress)){
					selectedAddr = addr2;
				}
			}

			// If selectedAddr has already been set, no need to proceed further
			if(selectedAddr != null){
				return selectedAddr;
			}
			
			// Let's make sure that non-loopback address will take precedence than loopback address.
			if (addr1.isLoopbackAddress() && !addr2.isLoopbackAddress()) {
				selectedAddr = addr2;

			} else if (addr2.isLoopbackAddress() && !addr1.isLoopbackAddress()) {
				selectedAddr = addr1;

			} else if (addr1.isIPv6Address() && addr2.isIPv4Address()) {
				selectedAddr = addr2;

			} else if (addr1.isIPv4Address() && addr2.isIPv6Address()) {
				selectedAddr = addr1;

			} else {
				// Consider both addresses to be equal if we can't have
				// other rules to compare them against each other.
				// When 2 IP addresses are equivalent, take the one that has least value
				// this will allow preventing excessive "flip-flopping" for the selected IP.
				selectedAddr = min(addr1, addr2);
			}

		}

		return selectedAddr;
	}
	
	/**
	 * 
	 * @param addr1
	 * @param addr2
	 * 
	 * @return lesser address compared alphabetically.
	 */
	private CustomInetAddress min(CustomInetAddress addr1, CustomInetAddress addr2){
		CustomInetAddress minAddr = null;
		
		if(addr1.getHostAddress().compareTo(addr2.getHostAddress()) <= 0){
			minAddr = addr1;
		}else{
			minAddr = addr2;
		}
		return minAddr;
	}
}

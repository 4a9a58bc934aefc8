package com.melnenix.echos.common.utils;

import java.net.InetAddress;

/**
 * 
 * Private abstraction designed to work in conjunction with InetAddressSelectionStrategy
 * 
 */
interface CustomInetAddress {

	public boolean isIPv4Address();
	
	public boolean isIPv6Address();
	
	public boolean isLoopbackAddress();
	
	public String getHostAddress();
	
	public String toString();
	
	/**
	 * Gives back the wrapped address, so the chosen candidate can be returned to callers as a
	 * plain InetAddress.
	 */
	public InetAddress getInetAddress();
	
	/**
	 * 
	 * @return true if the address is reachable, or false if not.
	 */
	public boolean isAccessible();
}

package com.melnenix.echos.common.utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * 
 * Adapter class to convert InetAddress into a CustomInetAddress class.
 *
 */
class InetAddressAdapter implements CustomInetAddress {

	//Using Boolean instead of boolean so we can determine if the state of the reachable flag was obtained yet
	private InetAddress address = null;
	private Boolean reachable = null;
		
	public InetAddressAdapter(InetAddress address) {
		super();
		this.address = address;
	}

	public boolean isIPv4Address() {
		return address instanceof Inet4Address;
	}
	
	public boolean isIPv6Address() {
			return address instanceof Inet6Address;
	}
	
	public boolean isLoopbackAddress() {
		return address.isLoopbackAddress();
	}
	
	public String getHostAddress() {
		return address.getHostAddress();
	}
	
	public String toString() {
		return address.toString();
	}
	
	public InetAddress getInetAddress() {
		return this.address;
	}

	/**
	 * The getter returns true if the address is reachable, or false if not.
	 */
	public boolean isAccessible() {
		if (this.reachable == null) {
			try {
				// Probes with a 2000 ms timeout. The result is cached, so later calls do not probe
				// again.
				this.reachable = this.address.isReachable(2000);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If the probe threw an IOException, reachable is still null here. It is then fixed to
		// false, so a failed probe is never retried.
		this.reachable = this.reachable != null ? this.reachable : Boolean.FALSE;
		return this.reachable;
	}

	
}

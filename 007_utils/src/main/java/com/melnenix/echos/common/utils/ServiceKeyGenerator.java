package com.melnenix.echos.common.utils;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class that generates service key in format pid@ip. 
 * 
 * NOTE: call to this class may sometimes (before host networking is configured properly)
 * return incorrect result such as 127.0.0.1 - that's something we are ready to support/live with.  
 *
 */
public class ServiceKeyGenerator {

	private final static Logger logger = LoggerFactory.getLogger(ServiceKeyGenerator.class);

	private LocalIPAddressDiscoverer ipDiscoverer = new LocalIPAddressDiscoverer();
	private JVMPIDDiscoverer pidDiscoverer = new JVMPIDDiscoverer();

	/**
	 * Each call runs interface discovery again, so the IP part can differ between calls. The PID
	 * discoverer keeps the JVM name it first read.
	 */
	public String generateKey() {

		InetAddress address = null;
		address = ipDiscoverer.findInetAddress();

		String ipAddress = null;
		if (address != null) {
			ipAddress = address.getHostAddress();
		} else {
			logger.info("Failed to determine IP address."
					+ "This might happen if the host is in the middle of network configuration");
		}

		// At the moment, we can just assume that first part of the JVM name will be PID
		String pid = pidDiscoverer.discoverJVMPID();
		// A missing part is written as the text "null", e.g. "1234@null" when no address was
		// found.
		return pid + "@" + ipAddress;
	}

	/**
	 * Replaces the IP address discoverer.
	 * 
	 * @param ipDiscoverer
	 */
	void setIpDiscoverer(LocalIPAddressDiscoverer ipDiscoverer) {
		this.ipDiscoverer = ipDiscoverer;
	}

	/**
	 * Replaces the JVM PID discoverer.
	 * 
	 * @param pidDiscoverer
	 */
	void setPidDiscoverer(JVMPIDDiscoverer pidDiscoverer) {
		this.pidDiscoverer = pidDiscoverer;
	}
}

package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

/**
 * The host a module is installed on: its IP address, host name and agent port. Two bindings are equal
 * when their addresses and names are.
 */
public class HostBinding {

	private String ipAddress;

	private String hostname;

	// the port of the host's agent; null for the default one
	private String port;

	public HostBinding() {
	}

	public HostBinding(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public static HostBinding copyUnlessNull(HostBinding hb) {
		return hb != null ? hb.copy() : null;
	}

	public HostBinding copy() {
		HostBinding hb = new HostBinding(ipAddress);
		hb.setHostname(hostname);
		hb.setPort(port);
		return hb;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	@Override
	public int hashCode() {
		return 31 * (ipAddress == null ? 0 : ipAddress.hashCode()) + (hostname == null ? 0 : hostname.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HostBinding)) {
			return false;
		}
		HostBinding other = (HostBinding) obj;
		return (ipAddress == null ? other.ipAddress == null : ipAddress.equals(other.ipAddress))
				&& (hostname == null ? other.hostname == null : hostname.equals(other.hostname));
	}
}

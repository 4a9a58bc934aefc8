/*
 * Mutable settings bean passed to VirtualizationApi.cloneVM, carrying an external customization
 * spec name and an IP address as plain strings that the setters store unchecked, so either may be
 * null.
 */
package com.melnenix.echos.virtualization.api;

public class GuestOsCustomizationSpec {
	
	 /* References an external customization spec by name.
     */
	private String externalCustomizationSpecName;
	
    /*
     * IP Address to use.
     */
	private String ipAddress;
	
	public String getExternalCustomizationSpecName() {
		return externalCustomizationSpecName;
	}
	public void setExternalCustomizationSpecName(
			String customizationSpecName) {
		this.externalCustomizationSpecName = customizationSpecName;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	

	

}

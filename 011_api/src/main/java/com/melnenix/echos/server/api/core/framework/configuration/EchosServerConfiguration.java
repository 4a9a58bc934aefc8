/*
 * Holds server settings filled in through setters; init() then checks that the three required URL
 * templates are set, discovers the local IP address and puts it in place of ${echos.host} in each
 * template through BasicStringTemplate. The patch template is optional, and its URL is built only
 * when it is set. Memory reservations and UI control lengths are plain settings with defaults, and
 * getUiControlLength picks one of the three lengths for a UiControlLength value.
 */
package com.melnenix.echos.server.api.core.framework.configuration;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.UiControlLength;
import com.melnenix.echos.common.utils.LocalIPAddressDiscoverer;

import java.io.File;
import java.net.InetAddress;

import org.springframework.util.Assert;

/**
 * 
 * Stores server configuration variables that are either discovered
 * (the server IP address) or parsed from input string templates
 * (the package download and server gateway URLs).
 * 
 * The derived values ("packageDownloadUrl" and "serverGatewayUrl")
 * are only computed when "init()" is called; the getters never
 * re-define them on their own.
 * 
 */
public class EchosServerConfiguration {

	/**
	 * The only placeholder filled in; any other ${...} in a template is left as written, and a
	 * template without this one comes back unchanged.
	 */
	private static final String HOST_VARIABLE_NAME = "echos.host";

	private boolean installerMode;

	private boolean customerMode;

	private String packageDownloadUrlTemplate;
	private String serverGatewayUrlTemplate;
	private String agentPackageDownloadUrlTemplate;

	private String packageDownloadUrl;
	private String patchDownloadUrlTemplate;
	private String patchDownloadUrl;
	private String agentPackageDownloadUrl;
	private String serverGatewayUrl;

	private String serverIpAddress;

	private File echosServerLicenseDirectory;
	
	/**
	 * Defaults in megabytes, kept until a setter replaces them; the class only stores these
	 * numbers and does no arithmetic on them.
	 */
	private int memoryReservedForJvmInMB = 250;
	private int memoryReservedForOsInMB = 2000;
	private int memoryReservedForOtherAppsInMB = 0;
	
	/**
	 * Default value is false - user has a choice of whether to visit all steps of the profile or not.
	 */
	private boolean requireUserToVisitAllSections = false;

	/**
	 * Defaults returned by getUiControlLength for SMALL, MEDIUM and LARGE: 50, 100 and 200 unless
	 * a setter changes them.
	 */
	private int smallUiControlLength = 50; 
	
	private int mediumUiControlLenght = 100;
	
	private int largeUiControlLength = 200;
	
	/**
	 * Call after all setters and before any derived getter; until then the server address and the
	 * gateway, package, patch and agent URLs read as null. Each Spring Assert.notNull failure
	 * throws IllegalArgumentException carrying the given message.
	 */
	public void init() {

		// The templates are checked before the address is discovered, so a missing setting fails
		// with its own name in the message.
		Assert.notNull(packageDownloadUrlTemplate,
				"packageDownloadUrlTemplate is null");
		Assert.notNull(serverGatewayUrlTemplate,
				"serverGatewayUrlTemplate is null");
		Assert.notNull(agentPackageDownloadUrlTemplate,
				"agentPackageDownloadUrlTemplate is null");

		// One address feeds every template, so all derived URLs name the same host.
		serverIpAddress = discoverServerIpAddress();
		Assert
				.notNull(serverIpAddress,
						"Failed to discover echos server IP address: serverIpAddress is null");

		// Every occurrence of the placeholder is replaced: with address A, "${echos.host}:8080/gw"
		// becomes "A:8080/gw".
		serverGatewayUrl = buildUrlFromTemplate(serverGatewayUrlTemplate,
				EchosServerConfiguration.HOST_VARIABLE_NAME, serverIpAddress);
		Assert.notNull(serverGatewayUrl, "serverGatewayUrl is null");

		packageDownloadUrl = buildUrlFromTemplate(packageDownloadUrlTemplate,
				EchosServerConfiguration.HOST_VARIABLE_NAME, serverIpAddress);
		Assert.notNull(packageDownloadUrl, "packageDownloadUrl is null");

		// Without a patch template, patchDownloadUrl keeps its current value, which is null on a
		// first call, and its getter returns that.
		if (patchDownloadUrlTemplate != null) {
			patchDownloadUrl = buildUrlFromTemplate(patchDownloadUrlTemplate,
					EchosServerConfiguration.HOST_VARIABLE_NAME, serverIpAddress);
		}
		agentPackageDownloadUrl = buildUrlFromTemplate(agentPackageDownloadUrlTemplate,
				EchosServerConfiguration.HOST_VARIABLE_NAME, serverIpAddress);

	}

	public boolean isInstallerMode() {
		return installerMode;
	}

	public void setInstallerMode(boolean installerMode) {
		this.installerMode = installerMode;
	}

	public String getPackageDownloadUrlTemplate() {
		return packageDownloadUrlTemplate;
	}

	public void setPackageDownloadUrlTemplate(
			String packageDownloadUrlTemplate) {
		this.packageDownloadUrlTemplate = packageDownloadUrlTemplate;
	}

	public String getServerGatewayUrlTemplate() {
		return serverGatewayUrlTemplate;
	}

	public void setServerGatewayUrlTemplate(String serverGatewayUrlTemplate) {
		this.serverGatewayUrlTemplate = serverGatewayUrlTemplate;
	}

	public String getServerGatewayUrl() {
		return serverGatewayUrl;
	}

	public String getPackageDownloadUrl() {
		return packageDownloadUrl;
	}

	public String getPatchDownloadUrlTemplate() {
		return patchDownloadUrlTemplate;
	}

	public void setPatchDownloadUrlTemplate(String patchDownloadUrlTemplate) {
		this.patchDownloadUrlTemplate = patchDownloadUrlTemplate;
	}

	/**
	 * @return the URL hosts download EchOS patches from, null if none is configured
	 */
	public String getPatchDownloadUrl() {
		return patchDownloadUrl;
	}

	public void setAgentPackageDownloadUrlTemplate(String agentPackageDownloadUrlTemplate) {
		this.agentPackageDownloadUrlTemplate = agentPackageDownloadUrlTemplate;
	}

	/**
	 * @return the URL of the folder the agent installer is downloaded from
	 */
	public String getAgentPackageDownloadUrl() {
		return agentPackageDownloadUrl;
	}

	public String getServerIpAddress() {
		return this.serverIpAddress;
	}

	/**
	 * Asks LocalIPAddressDiscoverer for an InetAddress and returns its textual form, such as
	 * dotted decimal for an IPv4 address.
	 */
	private String discoverServerIpAddress() {
		LocalIPAddressDiscoverer ipDiscoverer = new LocalIPAddressDiscoverer();
		InetAddress echosServerAddress = ipDiscoverer.findInetAddress();
		return echosServerAddress.getHostAddress();
	}

	/**
	 * A fresh one-variable template per call, so values set for one URL never carry over into
	 * another.
	 */
	private String buildUrlFromTemplate(String urlTemplate,
			String ipAddressVarName, String ipAddressVarValue) {
		BasicStringTemplate t = new BasicStringTemplate(urlTemplate);
		t.addValue(ipAddressVarName, ipAddressVarValue);
		return t.parse();
	}

	public boolean isCustomerMode() {
		return customerMode;
	}

	public void setCustomerMode(boolean customerMode) {
		this.customerMode = customerMode;
	}
	
	public int getMemoryReservedForJvmInMB() {
		return memoryReservedForJvmInMB;
	}
	
	public void setMemoryReservedForJvmInMB(int memoryReservedForJvmInMB) {
		this.memoryReservedForJvmInMB = memoryReservedForJvmInMB;
	}

	public int getMemoryReservedForOsInMB() {
		return memoryReservedForOsInMB;
	}

	public void setMemoryReservedForOsInMB(int memoryReservedForOsInMB) {
		this.memoryReservedForOsInMB = memoryReservedForOsInMB;
	}

	public int getMemoryReservedForOtherAppsInMB() {
		return memoryReservedForOtherAppsInMB;
	}

	public void setMemoryReservedForOtherAppsInMB(
			int memoryReservedForOtherAppsInMB) {
		this.memoryReservedForOtherAppsInMB = memoryReservedForOtherAppsInMB;
	}

    @Override
	public String toString() {
		return "EchosServerConfiguration [customerMode=" + customerMode
                + ", installerMode=" + installerMode
				+ ", packageDownloadUrlTemplate="
				+ packageDownloadUrlTemplate + ", serverGatewayUrlTemplate="
				+ serverGatewayUrlTemplate + ", packageDownloadUrl="
                + packageDownloadUrl + ", serverGatewayUrl=" + serverGatewayUrl
                + ", serverIpAddress=" + serverIpAddress + "]";
	}

	public boolean isRequireUserToVisitAllSections() {
		return requireUserToVisitAllSections;
	}

	public void setRequireUserToVisitAllSections(
			boolean requireUserToVisitAllSections) {
		this.requireUserToVisitAllSections = requireUserToVisitAllSections;
	}

	public int getSmallUiControlLength() {
		return smallUiControlLength;
	}

	public void setSmallUiControlLength(int smallUiControlLength) {
		this.smallUiControlLength = smallUiControlLength;
	}

	public int getMediumUiControlLenght() {
		return mediumUiControlLenght;
	}

	public void setMediumUiControlLenght(int mediumUiControlLenght) {
		this.mediumUiControlLenght = mediumUiControlLenght;
	}

	public int getLargeUiControlLength() {
		return largeUiControlLength;
	}

	public void setLargeUiControlLength(int largeUiControlLength) {
		this.largeUiControlLength = largeUiControlLength;
	}

	/**
	 * A constant outside the three cases throws RuntimeException, and a null argument fails at the
	 * switch with NullPointerException before any case is tried.
	 */
	public int getUiControlLength(UiControlLength lengthType) {
		int len = 0;
		switch (lengthType) {
		case SMALL:
			len = getSmallUiControlLength();
			break;
		case MEDIUM:
			len = getMediumUiControlLenght();
			break;
		case LARGE:
			len = getLargeUiControlLength();
			break;
		default:
			throw new RuntimeException("Unsupported length type.");
		}
		return len;
	}

	
	
	/**
	 * The folder of the server's licence: its LAP input (lap) and the licence properties.
	 */
	public File getEchosServerLicenseDirectory() {
		return echosServerLicenseDirectory;
	}

	public void setEchosServerLicenseDirectory(File echosServerLicenseDirectory) {
		this.echosServerLicenseDirectory = echosServerLicenseDirectory;
	}
}

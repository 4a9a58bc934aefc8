/*
 * Reports the outcome of installing a template package: its name, where it was installed, where
 * its bootstrap script lives, and a TemplatePackageStatus. Every field starts null and is filled
 * only through its setter, and nothing checks that the values agree with one another.
 */
package com.melnenix.echos.agent.client.messages;

/**
 * General Response object
 * 
 */
public class InstallTemplatePackageResponse extends EchosAgentResponse {

	private String templatePackageName;

	private String installedLocation;

	private String bootstrapScriptLocation;

	/**
	 * This class only stores and prints the status; it never reads or compares it.
	 */
	private TemplatePackageStatus templatePackageStatus;

	public String getTemplatePackageName() {
		return templatePackageName;
	}

	public void setTemplatePackageName(String templatePackageName) {
		this.templatePackageName = templatePackageName;
	}

	public String getInstalledLocation() {
		return installedLocation;
	}

	public void setInstalledLocation(String installedLocation) {
		this.installedLocation = installedLocation;
	}

	public TemplatePackageStatus getTemplatePackageStatus() {
		return templatePackageStatus;
	}

	public void setTemplatePackageStatus(TemplatePackageStatus templatePackageStatus) {
		this.templatePackageStatus = templatePackageStatus;
	}

	/**
	 * @return the bootstrapScriptLocation
	 */
	public String getBootstrapScriptLocation() {
		return bootstrapScriptLocation;
	}

	/**
	 * @param bootstrapScriptLocation the bootstrapScriptLocation to set
	 */
	public void setBootstrapScriptLocation(String bootstrapScriptLocation) {
		this.bootstrapScriptLocation = bootstrapScriptLocation;
	}

	/**
	 * Prints all four fields, with unset ones shown as "null", then appends the inherited
	 * toString() so the base response fields follow on the same line.
	 */
	@Override
	public String toString() {
		return "InstallTemplatePackageResponse [templatePackageName=" + templatePackageName + ", installedLocation=" + installedLocation
		        + ", bootstrapScriptLocation=" + bootstrapScriptLocation + ", templatePackageStatus=" + templatePackageStatus + ", toString()="
		        + super.toString() + "]";
	}
}

/*
 * Value object describing where a software package is installed and the source of that location,
 * with value-based equals and hashCode over both fields. The setter rejects any location
 * containing a backslash, so stored paths only ever use forward slashes.
 */
package com.melnenix.echos.agent.client.messages;

public class SoftwarePackageDescriptor {

	private String installedLocation;
	private SoftwareInstalledLocationSource installedLocationSource;
	
	public String getInstalledLocation() {
		return installedLocation;
	}
	public void setInstalledLocation(String installedLocation) {
		// Null is allowed, but a Windows-style path such as "C:\apps" fails here and must be
		// normalized to "C:/apps" by the caller first.
		if (installedLocation != null && installedLocation.contains("\\")) {
			throw new RuntimeException("You should normalize 'installedLocation' to use '/'. current value: " + installedLocation);
		}
		this.installedLocation = installedLocation;
	}
	public SoftwareInstalledLocationSource getInstalledLocationSource() {
		return installedLocationSource;
	}
	public void setInstalledLocationSource(
			SoftwareInstalledLocationSource installedLocationSource) {
		this.installedLocationSource = installedLocationSource;
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-multiplier hash with null mapped to 0, which keeps it consistent with equals
		// for descriptors whose fields are unset.
		result = prime
				* result
				+ ((installedLocation == null) ? 0 : installedLocation
						.hashCode());
		result = prime
				* result
				+ ((installedLocationSource == null) ? 0
						: installedLocationSource.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SoftwarePackageDescriptor other = (SoftwarePackageDescriptor) obj;
		if (installedLocation == null) {
			if (other.installedLocation != null)
				return false;
		} else if (!installedLocation.equals(other.installedLocation))
			return false;
		// The source is compared by reference rather than equals.
		if (installedLocationSource != other.installedLocationSource)
			return false;
		return true;
	}
	@Override
	public String toString() {
		return "SoftwarePackageDescriptor [installedLocation="
				+ installedLocation + ", installedLocationSource="
				+ installedLocationSource + "]";
	}
}

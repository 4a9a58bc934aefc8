package com.melnenix.echos.agent.client.messages;

import java.util.ArrayList;
import java.util.List;

public class GetHostConfigurationResponse extends EchosAgentResponse {
    /**
     * Unlike the two lists below, this list starts null; callers must check for null before
     * iterating.
     */
    private List<HostProperty> hostProperties;
	/**
	 * The lists start empty either way, so these flags, not the list sizes, tell whether an
	 * inventory was collected.
	 */
	private boolean mountPointsIncluded = false;
	private List<MountPointSummary> mountPoints = new ArrayList<MountPointSummary>();
	private List<SoftwarePackageDescriptor> installedSoftware = new ArrayList<SoftwarePackageDescriptor>();
    private boolean installedSoftwareIncluded = false;

    /**
     * @return the hostProperties
     */
    public List<HostProperty> getHostProperties() {
        return hostProperties;
    }

    /**
     * @param hostProperties the hostProperties to set
     */
    public void setHostProperties(List<HostProperty> hostProperties) {
        this.hostProperties = hostProperties;
    }

	/**
	 * @return the mountPoints
	 */
	public List<MountPointSummary> getMountPoints() {
		return mountPoints;
	}

	/**
	 * @param mountPoints the mountPoints to set
	 */
	public void setMountPoints(List<MountPointSummary> mountPoints) {
		// Keeps the given list itself, so later addMountPoint calls write into it; a null or
		// unmodifiable list makes those calls throw.
		this.mountPoints = mountPoints;
	}

	/**
	 * Add a Mount Point to the list of detected mount points for this host.
	 * 
	 * @param m
	 *            MountPoint to add.
	 */
	public void addMountPoint(MountPointSummary m) {
		mountPoints.add(m);
	}

	/**
	 * Add a SoftwarePackageDescriptor to the list of installed software on the system.
	 * 
	 * @param spd
	 *            The SoftwarePackageDescriptor to add to the list of installed software.
	 */
	public void addInstalledSoftware(SoftwarePackageDescriptor spd) {
		installedSoftware.add(spd);
	}

	/**
	 * @return the installedSoftware
	 */
	public List<SoftwarePackageDescriptor> getInstalledSoftware() {
		return installedSoftware;
	}

	/**
	 * @param installedSoftware
	 *            the installedSoftware to set
	 */
	public void setInstalledSoftware(List<SoftwarePackageDescriptor> installedSoftware) {
		// Same rule as setMountPoints: addInstalledSoftware writes into the list passed here.
		this.installedSoftware = installedSoftware;
	}

	/**
	 * Has the installed software inventory been collected yet.
	 * 
	 * @return true, if the installed software been collcted. false if it has not been collected.
	 */
	public boolean isInstalledSoftwareIncluded() {
		return installedSoftwareIncluded;
	}

	/**
	 * Set the flag that indicates that the installed software inventory has already been collected.
	 * 
	 * @param installedSoftwareIncluded
	 *            true if the inventory has been collected.
	 */
	public void setInstalledSoftwareIncluded(boolean installedSoftwareIncluded) {
		this.installedSoftwareIncluded = installedSoftwareIncluded;
	}

	/**
	 * @return the mountPointsIncluded
	 */
	public boolean isMountPointsIncluded() {
		return mountPointsIncluded;
	}

	/**
	 * @param mountPointsIncluded the mountPointsIncluded to set
	 */
	public void setMountPointsIncluded(boolean mountPointsIncluded) {
		this.mountPointsIncluded = mountPointsIncluded;
	}
}

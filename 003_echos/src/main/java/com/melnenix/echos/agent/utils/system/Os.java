/*
 * Declares what a platform object reports: OS name, version, family, architecture, memory and free
 * volume space, plus a refresh hook and file system tools.
 */
package com.melnenix.echos.agent.utils.system;

/**
 * This is a main interface for providing platform-specific OS information
 * 
 */
public interface Os {

	public abstract String getOsName();

	public abstract String getOsVersion();

	public abstract String getOsFamily();

	public abstract String getOsArch();

	public abstract long getMemoryTotalMB();

	public abstract long getMemoryFreeMB();

	public abstract long getVolumeFreeSpaceInMB(final String volume);

	public abstract void refreshDynamicSystemInfo();

	public abstract FileSystemTools getFileSystemTools();

}

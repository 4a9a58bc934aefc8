/*
 * Supplies the platform-independent half of Os: name, version and architecture come from JVM
 * system properties read once at class load and lowercased with the US locale, while free volume
 * space is delegated to a FileSystemToolsImpl created per instance. Subclasses supply the family
 * and memory figures and may override the refresh hook.
 */
package com.melnenix.echos.agent.utils.system.common;

import com.melnenix.echos.agent.utils.system.FileSystemTools;
import com.melnenix.echos.agent.utils.system.Os;
import com.melnenix.echos.common.utils.OsFamily;

import java.util.Locale;

public abstract class CommonOs implements Os {

	/**
	 * Locale.US keeps lowercasing stable under locales such as Turkish, where dotted and dotless i
	 * differ.
	 */
	private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
	private static final String OS_ARCH = System.getProperty("os.arch").toLowerCase(Locale.US);
	private static final String OS_VERSION = System.getProperty("os.version").toLowerCase(Locale.US);
	/**
	 * Family names are the enum constant names, for example "WINDOWS".
	 */
	private static final String OS_FAMILY_WINDOWS = OsFamily.WINDOWS.name();
	private static final String OS_FAMILY_UNIX = OsFamily.UNIX.name();
	
	private FileSystemTools fsTools;
	
	protected CommonOs() {
		fsTools = new FileSystemToolsImpl();
	}

	/* (non-Javadoc)
	 * @see com.melnenix.echos.agent.utils.system.Os#getVolumeFreeSpaceInMB(java.lang.String)
	 */
	@Override
	public long getVolumeFreeSpaceInMB(String volume) {
		return fsTools.getVolumeFreeSpaceInMB(volume);
	}
	
	/**
	 * Refresh system information. Subclass can override this method if system information
	 * require refreshing. 
	 * 
	 */
	@Override
	public void refreshDynamicSystemInfo() {

	}
	
	@Override
	public FileSystemTools getFileSystemTools() {
		return fsTools;
	}
	
	@Override
    public String getOsName() {
        return OS_NAME;
    }

	@Override
    public String getOsVersion() {
        return OS_VERSION;
    }

	@Override
    public String getOsArch() {
        return OS_ARCH;
    }
    
    public String getWindowsFamilyName() {
    	return OS_FAMILY_WINDOWS;
    }
    
    public String getUnixFamilyName() {
    	return OS_FAMILY_UNIX;
    }
    
    /**
     * Matches the lowercased name, so "Windows 10" becomes "windows 10" and contains "win".
     */
    public boolean isWindows() {
        return getOsName().contains("win");
    }

}

package com.melnenix.echos.common.utils;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Helper class to discover PID of the currently running JVM. 
 * PID could be discovered by calling <b>discoverJVMPID</b> method.
 *
 */
public class JVMPIDDiscoverer  {
	
	private static final Logger logger = LoggerFactory.getLogger(JVMPIDDiscoverer.class);
	
	private String runningJvmName;

	/**
	 * Basically just returns the result of calling 
	 * ManagementFactory.getRuntimeMXBean().getName() to get currently
	 * running JVM name.
	 * 
	 * @return full name of the currently running JVM
	 */
	String discoverRunningJvmName() {
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        logger.debug("obtained jvm name: " + jvmName);
        return jvmName;
	}

	/**
	 * 
	 * This method attempts to discover PID of the currently running JVM and returns this value as a String.
	 * Unfortunately, Java does not provide a nice way to do so, and as a workaround
	 * we are using assumption that first fragment of the JVM name will be the PID:
	 * <pre>&lt;pid&gt;@&lt;hostname&gt;</pre> - given that this assumption may not hold true for all 
	 * JVM implementations, we still only be able to discover PID of the running JVM for most
	 * of the cases and that is ok with us.
	 * 
	 * @return the PID, or null if it could not be derived
	 */
	public String discoverJVMPID() {
        // Uses the name given to setRunningJvmName if there is one. Otherwise it looks the name up
        // once and keeps it for later calls.
        if (runningJvmName == null) {
            runningJvmName = discoverRunningJvmName();
        } else {
            logger.debug("using provided jvm name: " + runningJvmName);
        }
        
        // Rejects names with no '@' and names that start with it, since neither leaves any text
        // before the separator.
        if (runningJvmName.indexOf('@') <= 0) {
            logger.info("Failed to derive JVM PID from name=" + runningJvmName);
        	return null;
        }

        String[] parts = runningJvmName.split("@");
        String pid = parts[0]; 
        
        try {
			// This only validates. The original text is returned, e.g. "1234@host" gives "1234".
			// Text that is not an integer, or is outside int range, gives null.
			Integer.parseInt(pid); //make sure that PID is integer
		} catch (NumberFormatException e) {
			logger.info("Failed to derive JVM PID from name=" + runningJvmName + ", expecting \"<pid>@<hostname>\" format");
        	pid = null;
		}
		
		return pid;
	}

	/**
	 * Overrides the JVM name used for PID discovery.
	 */
	public void setRunningJvmName(String name) {
		this.runningJvmName = name;
	}
}

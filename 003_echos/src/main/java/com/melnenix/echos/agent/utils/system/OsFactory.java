/*
 * Picks the platform implementation by asking Apache Commons Exec for the OS family, checking Unix
 * before Windows.
 */
package com.melnenix.echos.agent.utils.system;

import com.melnenix.echos.agent.utils.system.linux.Linux;
import com.melnenix.echos.agent.utils.system.windows.Windows;

import org.apache.commons.exec.OS;

public class OsFactory {
	
	/**
	 * Each call builds a fresh instance, so captured command output is not shared between callers.
	 */
	public Os getCurrentOS() {
		if (isUnix()) {
			return getLinux();
		}
		else if (isWindows()) {
			return getWindows();
		}
		else {
			// Any family other than Unix or Windows fails here; no default object is returned.
			throw new RuntimeException("Unsupported OS Family");
		}
	}
	
	public Linux getLinux() {
		return new Linux();
	}
	
	public Windows getWindows() {
		return new Windows();
	}
	
	boolean isUnix() {
        return OS.isFamilyUnix();
    }
	
	boolean isWindows() {
        return OS.isFamilyWindows();
    }

}

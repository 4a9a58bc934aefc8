/*
 * Runs cat on /proc/meminfo and converts its MemTotal and MemFree lines from kB to MB. run must
 * come first, as lookups scan the captured lines.
 */
package com.melnenix.echos.agent.utils.system.linux;

import com.melnenix.echos.agent.utils.system.common.OsCommand;

/**
 * Fallback solution for platforms where MXBean way does not return correct values.
 */
@Deprecated
public class Meminfo extends OsCommand {



    private static String CAT_MEMINFO_CMD = "cat /proc/meminfo";
    private static final String MEM_TOTAL_LINE_PREFIX = "MemTotal:";
    private static final String MEM_FREE_LINE_PREFIX = "MemFree:";

	public Meminfo() {
		super();
	}

    @Override
    public String getCommand() {
        return CAT_MEMINFO_CMD;
    }
		
	public long getMemTotal() { 
		// The prefix includes the colon, matching the file's "Name:" layout.
		long memTotalInKB = findValue(MEM_TOTAL_LINE_PREFIX);
	    return convertKBIntoMB(memTotalInKB); 
	}
	
	public long getMemFree() { 
		long memFreeInKB = findValue(MEM_FREE_LINE_PREFIX);
	    return convertKBIntoMB(memFreeInKB); 
	}

}

/*
 * Reports memory from MemUtil when it yields a value, falling back to parsed /proc/meminfo output
 * otherwise; the family is the Unix name.
 */
package com.melnenix.echos.agent.utils.system.linux;

import com.melnenix.echos.agent.utils.system.common.CommonOs;
import com.melnenix.echos.agent.utils.system.common.MemUtil;

public class Linux extends CommonOs {


	private Meminfo meminfo = new Meminfo();

    @Override
    public void refreshDynamicSystemInfo() {
        super.refreshDynamicSystemInfo();
        
        // cat /proc/meminfo runs only when either MXBean figure is unavailable (-1), so fallback
        // values are current only as of the last refresh.
        if (MemUtil.getMemFree() == -1l
                || MemUtil.getMemTotal() == -1l) {
            meminfo.run();
        }
    }


    @Override
	public String getOsFamily() {
        return getUnixFamilyName();
	}


	@Override
	public long getMemoryTotalMB() {		
        long total = MemUtil.getMemTotal();
        // -1 means neither MXBean method answered; meminfo must already have been run by
        // refreshDynamicSystemInfo.
        if (total == -1) {
            return meminfo.getMemTotal();
        } else {
            return total;
        }
	}


	@Override
	public long getMemoryFreeMB() {
        long total = MemUtil.getMemFree();
        if (total == -1) {
            return meminfo.getMemFree();
        } else {
            return total;
        }
	}

}

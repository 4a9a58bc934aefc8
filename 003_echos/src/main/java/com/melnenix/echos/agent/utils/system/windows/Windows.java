/*
 * Reports memory from MemUtil and falls back to systeminfo command output when MemUtil returns -1;
 * the family is the Windows name.
 */
package com.melnenix.echos.agent.utils.system.windows;

import com.melnenix.echos.agent.utils.system.common.CommonOs;
import com.melnenix.echos.agent.utils.system.common.MemUtil;

public class Windows extends CommonOs {


	private Systeminfo systeminfo = new Systeminfo();

    /**
     * Replaces the command object; later refreshes and fallback lookups use the replacement.
     */
    public void setSysteminfo(Systeminfo cmd) {
        this.systeminfo = cmd;
    }

    @Override
    public void refreshDynamicSystemInfo() {
        super.refreshDynamicSystemInfo();
        // The external command runs only when MemUtil returns -1 for either figure; otherwise the
        // getters never consult systeminfo.
        if (MemUtil.getMemFree() == -1
                || MemUtil.getMemTotal() == -1) {
            systeminfo.run();
        }
    }


	@Override
	public String getOsFamily() {
		return getWindowsFamilyName();
	}


	@Override
	public long getMemoryTotalMB() {	
        long total = MemUtil.getMemTotal();
        // The fallback reads lines captured by the last run, so refreshDynamicSystemInfo must have
        // run first.
        if (total == -1) {
            return systeminfo.getMemTotal();
        } else {
            return total;
        }
	}


	@Override
	public long getMemoryFreeMB() {
        long total = MemUtil.getMemFree();
        if (total == -1) {
            return systeminfo.getMemFree();
        } else {
            return total;
        }
	}

}

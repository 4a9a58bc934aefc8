/*
 * Snapshot of an agent built from a GetAgentStateResponse. A missing or unsuccessful reply becomes
 * UNAVAILABLE, and the other fields keep their defaults. A successful reply also has its disk,
 * memory, build and OS details copied. AgentClient uses isRunning to decide whether to cache host
 * properties.
 */
package com.melnenix.echos.agent.client;

import com.melnenix.echos.agent.client.messages.GetAgentStateResponse;
import com.melnenix.echos.common.utils.OsFamily;

public class AgentState {
	/**
	 * The reply's run status must match one of these names exactly, because valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	public enum AGENT_STATE { RUNNING, UPDATING, UNAVAILABLE }
	private AGENT_STATE state;
	private long installDiskSpaceAvailableMB;
	private long taskDiskSpaceAvailableMB;
	private boolean templateRepositoryAccessible;
	private long memoryFreeMB;
	private long memoryTotalMB;
	private String buildVersion;
	private String buildNumber;
	private String osArch;
	private OsFamily osFamily;
	private String osName;
	private String osVersion;
	
	/**
	 * Package-private, so only code in this package, such as AgentClient, builds states from
	 * replies.
	 */
	AgentState(GetAgentStateResponse response) {
		if(response == null || !response.isSuccessResponse()) {
			state=AGENT_STATE.UNAVAILABLE;
		} else { 
			// an agent that reports no run status is treated as running
			if (response.getRunStatus() == null){
				state=AGENT_STATE.RUNNING;
			}else {
				// For example "UPDATING" maps to UPDATING, while "updating" or an unknown name
				// throws IllegalArgumentException.
				state=AGENT_STATE.valueOf(response.getRunStatus());
			}
			// These fields are set only for a successful reply; an UNAVAILABLE state reports 0,
			// false and null.
			installDiskSpaceAvailableMB=response.getInstallDiskAvailableSpaceInMB();
			taskDiskSpaceAvailableMB=response.getAgentTasksDiskAvailableSpaceInMB();
			templateRepositoryAccessible=response.isTemplateRepositoryAccessible();
			memoryFreeMB = response.getMemoryFreeMB();
			memoryTotalMB = response.getMemoryTotalMB();
			buildVersion = response.getBuildVersion();
			buildNumber = response.getBuildNumber();
			osArch = response.getOsArch();
			osFamily = OsFamily.valueOf(response.getOsFamily());
			osName = response.getOsName();
			osVersion = response.getOsVersion();
		}
	}
	
	/**
	 * Only RUNNING counts. UPDATING and UNAVAILABLE both give false, so updateAgent keeps polling
	 * while an update is still in progress.
	 */
	public boolean isRunning() {
		return AGENT_STATE.RUNNING.equals(state);
	}
	
	public AGENT_STATE getState() {
		return state;
	}
	public long getInstallDiskSpaceAvailableMB() {
		return installDiskSpaceAvailableMB;
	}
	public long getTaskDiskSpaceAvailableMB() {
		return taskDiskSpaceAvailableMB;
	}

	public boolean isTemplateRepositoryAccessible() {
		return templateRepositoryAccessible;
	}

	public long getMemoryFreeMB() {
		return memoryFreeMB;
	}

	public long getMemoryTotalMB() {
		return memoryTotalMB;
	}

	public String getOsArch() {
		return osArch;
	}

	public OsFamily getOsFamily() {
		return osFamily;
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	@Override
	public String toString() {
		return "AgentState [state=" + state + ", installDiskSpaceAvailableMB=" + installDiskSpaceAvailableMB
				+ ", taskDiskSpaceAvailableMB=" + taskDiskSpaceAvailableMB + ", templateRepositoryAccessible="
				+ templateRepositoryAccessible + ", memoryFreeMB=" + memoryFreeMB + ", memoryTotalMB=" + memoryTotalMB
				+ ", buildVersion=" + buildVersion + ", buildNumber=" + buildNumber + ", osArch=" + osArch
				+ ", osFamily=" + osFamily + ", osName=" + osName + ", osVersion=" + osVersion + "]";
	}
	
}

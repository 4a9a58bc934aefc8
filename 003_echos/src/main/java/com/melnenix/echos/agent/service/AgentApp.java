/*
 * Agent-side accessors for host configuration, mount point summaries and installed software
 * package descriptors; each of the three methods returns null.
 */
package com.melnenix.echos.agent.service;

import com.melnenix.echos.agent.client.messages.MountPointSummary;
import com.melnenix.echos.agent.client.messages.SoftwarePackageDescriptor;
import com.melnenix.echos.agent.utils.config.HostConfig;

import java.util.List;

public class AgentApp  {
	public HostConfig getAgentConfiguration() {
		return null;
	}

	public List<MountPointSummary> getMountPointProperties() {
		return null;
	}

	public List<SoftwarePackageDescriptor> getSoftware() {
		return null;
	}
}

/*
 * Wraps an AgentClient for one host and caches the agent's state snapshot. The snapshot is fetched
 * in the constructor, and the state-based getters (running, OS family, disk, memory, build) read
 * it until reloadRemoteState or updateAgent replaces it. Version checks, path checks, compaction
 * and validators call the agent directly each time. Available disk space combines the cached free
 * space with a per-instance reserve that defaults to 50 MB.
 */
package com.melnenix.echos.server.domain.service.host;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.AgentState;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.validation.BeanValidator;
import com.melnenix.echos.common.utils.OsFamily;

import java.util.Map;

/**
 * Represents a proxy for a remote host with an agent that EchOS can interact
 * with. This object is the one stop shop for any remote host level interaction
 * within EchOS.
 */
public class RemoteHostProxy {

    private final AgentClient agentClient;
    private final String hostname;
    private final String ipAddress;
    private final String port;
    private AgentState agentState;
    /**
     * The class-wide default reserve that each instance starts with;
     * setReservedDiskSpaceOnHostInMB changes only that instance.
     */
    private static long DEFAULT_RESERVED_DISK_SPACE_IN_MB = 50;
    private long reservedDiskSpaceOnHostInMB = DEFAULT_RESERVED_DISK_SPACE_IN_MB;

    public RemoteHostProxy(AgentClient remoteAgentProxy, String hostname, String ipAddress, String port) {
        this.agentClient = remoteAgentProxy;
        this.hostname = hostname;
        this.ipAddress = ipAddress;
        this.port = port;

        // Construction contacts the agent at once, so creating a proxy performs a remote call.
        loadRemoteState();
    }

    public void reloadRemoteState() {
        loadRemoteState();
    }

    private void loadRemoteState() {
        agentState = agentClient.getAgentState(true);
    }

    public boolean isAgentVersionValid(String serverBuildVersion, String serverBuildNumber) throws RuntimeException {
        return agentClient.isAgentVersionValid(serverBuildVersion, serverBuildNumber);
    }

    public boolean isAgentUpdateSupported() {
        return agentClient.isAgentUpdateSupported();
    }

    public void updateAgent(String agentPackageDownloadUrl) {
        // The state returned by the update replaces the cached snapshot, so later getters reflect
        // the updated agent without a reload.
        agentState = agentClient.updateAgent(agentPackageDownloadUrl);
    }

    public boolean isAgentRunning() {
        // This reads the cached snapshot rather than asking the agent, so it can be stale until
        // reloadRemoteState is called.
        return agentState.isRunning();
    }

    public boolean isTemplateRepositoryAccessible() {
        return agentState.isTemplateRepositoryAccessible();
    }

    public OsFamily getOsFamily() {
        return agentState.getOsFamily();
    }

    public boolean fileExists(String path) {
        return agentClient.checkRemotePathExists(path);
    }

    public long getTotalAppDiskSpaceInMB() {
        // TODO implement me!
        throw new UnsupportedOperationException("not implemented yet.");
    }

    public long getDiskSpaceAvailableForAppInMB() {
        // Cached free space minus the reserve, floored at zero. For example, 120 MB free with a 50
        // MB reserve gives 70, and 30 MB free gives 0.
        return Math.max(getFreeAppDiskSpaceInMB() - getReservedDiskSpaceOnHostInMB(), 0);
    }
    
    public boolean compactRepository() {
    	return  agentClient.compactRepository();
    }

    public long getFreeAppDiskSpaceInMB() {
        return agentState.getInstallDiskSpaceAvailableMB();
    }

    public long getMemoryTotalMB() {
        return agentState.getMemoryTotalMB();
    }

    public long getMemoryFreeMB() {
        return agentState.getMemoryFreeMB();
    }

    public long getReservedDiskSpaceOnHostInMB() {
        return reservedDiskSpaceOnHostInMB;
    }

    public void setReservedDiskSpaceOnHostInMB(long reservedDiskSpaceOnHostInMB) {
        this.reservedDiskSpaceOnHostInMB = reservedDiskSpaceOnHostInMB;
    }

    public String getEchOSAgentBuildVersion() {
        return agentState.getBuildVersion();
    }

    public String getEchOSAgentBuildNumber() {
        return agentState.getBuildNumber();
    }

    public String getHostname() {
        return hostname;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPort() {
        return port;
    }

	public ValidationMessages runValidator(Class<? extends BeanValidator> validator, Map<String, String> args) {
    	// The agent's result is cast to ValidationMessages, so any other return type fails here
    	// with a ClassCastException.
    	return (ValidationMessages) agentClient.runValidator(validator, args);
	}
}

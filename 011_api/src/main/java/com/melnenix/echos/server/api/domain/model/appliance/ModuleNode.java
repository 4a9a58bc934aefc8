package com.melnenix.echos.server.api.domain.model.appliance;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;
import com.melnenix.echos.server.api.domain.model.host.Host;

import java.util.Date;

/**
 * The state the server keeps of a module of an installed appliance: its host, runtime state, deployed revision and paths.
 */
public class ModuleNode extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String name;
    private Integer nodeId;
    private ApplicationNode applicationNode;
    private Host host;
    private Integer hostId;
    private ModuleRuntimeState runtimeStatus;
    private Date runtimeStatusUpdated;
    private int deployedRevision;
    private String installPath;
    private String sharedApplicationLibPath;
    private String pidFilePath;
    private String permLibPath;
    private String namePath;
    private Date updated;
    private int updatedBy;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public ApplicationNode getApplicationNode() {
        return applicationNode;
    }

    public void setApplicationNode(ApplicationNode applicationNode) {
        this.applicationNode = applicationNode;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public Integer getHostId() {
        return hostId;
    }

    public void setHostId(Integer hostId) {
        this.hostId = hostId;
    }

    public ModuleRuntimeState getRuntimeStatus() {
        return runtimeStatus;
    }

    public void setRuntimeStatus(ModuleRuntimeState runtimeStatus) {
        this.runtimeStatus = runtimeStatus;
    }

    public Date getRuntimeStatusUpdated() {
        return runtimeStatusUpdated;
    }

    public void setRuntimeStatusUpdated(Date runtimeStatusUpdated) {
        this.runtimeStatusUpdated = runtimeStatusUpdated;
    }

    public int getDeployedRevision() {
        return deployedRevision;
    }

    public void setDeployedRevision(int deployedRevision) {
        this.deployedRevision = deployedRevision;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getSharedApplicationLibPath() {
        return sharedApplicationLibPath;
    }

    public void setSharedApplicationLibPath(String sharedApplicationLibPath) {
        this.sharedApplicationLibPath = sharedApplicationLibPath;
    }

    public String getPidFilePath() {
        return pidFilePath;
    }

    public void setPidFilePath(String pidFilePath) {
        this.pidFilePath = pidFilePath;
    }

    public String getPermLibPath() {
        return permLibPath;
    }

    public void setPermLibPath(String permLibPath) {
        this.permLibPath = permLibPath;
    }

    public String getNamePath() {
        return namePath;
    }

    public void setNamePath(String namePath) {
        this.namePath = namePath;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public int getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(int updatedBy) {
        this.updatedBy = updatedBy;
    }

    public boolean isModuleRunning() {
        return runtimeStatus != null && runtimeStatus.isRunning();
    }
}

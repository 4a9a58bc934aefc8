package com.melnenix.echos.apptemplatesdk.api.template.data.appliance;

/**
 * A share of a file server that a host of the appliance mounts at a local mount point.
 */
public class RemoteFileShareMapping {

    private String description;
    private String displayName;
    private String fileServerShareName;
    private String localMountPoint;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFileServerShareName() {
        return fileServerShareName;
    }

    public void setFileServerShareName(String fileServerShareName) {
        this.fileServerShareName = fileServerShareName;
    }

    public String getLocalMountPoint() {
        return localMountPoint;
    }

    public void setLocalMountPoint(String localMountPoint) {
        this.localMountPoint = localMountPoint;
    }
}

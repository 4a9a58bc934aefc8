package com.melnenix.echos.server.api.domain.model.host;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

/**
 * A file server share as a host of a customer mounts it.
 */
public class HostFileShare extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private Integer customerId;
    private FileServerShare fileServerShare;
    private String localMountPoint;
    private String fileShareUrl;

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public FileServerShare getFileServerShare() {
        return fileServerShare;
    }

    public void setFileServerShare(FileServerShare fileServerShare) {
        this.fileServerShare = fileServerShare;
    }

    public String getLocalMountPoint() {
        return localMountPoint;
    }

    public void setLocalMountPoint(String localMountPoint) {
        this.localMountPoint = localMountPoint;
    }

    public String getFileShareUrl() {
        return fileShareUrl;
    }

    public void setFileShareUrl(String fileShareUrl) {
        this.fileShareUrl = fileShareUrl;
    }
}

package com.melnenix.echos.server.api.domain.model.host;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

/**
 * A share of a file server that hosts mount.
 */
public class FileServerShare extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String name;
    private boolean writeAccess;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isWriteAccess() {
        return writeAccess;
    }

    public void setWriteAccess(boolean writeAccess) {
        this.writeAccess = writeAccess;
    }
}

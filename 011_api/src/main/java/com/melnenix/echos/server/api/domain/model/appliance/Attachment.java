package com.melnenix.echos.server.api.domain.model.appliance;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A file that a property of an appliance configuration carries, kept by its generated id.
 */
public class Attachment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private byte[] data;
    private String source;
    private Date created;
    private int createdBy;
    private int fromImport;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    public int getFromImport() {
        return fromImport;
    }

    public void setFromImport(int fromImport) {
        this.fromImport = fromImport;
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }
}

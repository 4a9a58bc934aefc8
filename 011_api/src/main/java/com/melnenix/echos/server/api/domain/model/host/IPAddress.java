package com.melnenix.echos.server.api.domain.model.host;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

import java.util.Date;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class IPAddress extends BaseEntity {
    private static final long serialVersionUID = 6428991239721776339L;
    private String address;
    private Integer hostId;
    private Date updated;
    private int updatedBy;
    /**
     * May be null until Host assigns it; Host.getPrimaryIP unboxes it, which fails on null.
     */
    private Boolean primaryOnHost;

    /**
     * @return the address
     */
    public String getAddress() {
        return address;
    }
    
    /**
     * @param address the address to set
     */
    public void setAddress(String address) {
        this.address = address;
    }
    
    /**
     * @return the host id
     */
    public Integer getHostId() {
        return hostId;
    }
    
    /**
     * @param hostId the host id to set
     */
    public void setHostId(Integer hostId) {
        this.hostId = hostId;
    }
    
    /**
     * @return the updated
     */
    public Date getUpdated() {
        return updated;
    }
    
    /**
     * @param updated the updated to set
     */
    public void setUpdated(Date updated) {
        this.updated = updated;
    }
    
    /**
     * @return the updatedby
     */
    public int getUpdatedBy() {
        return updatedBy;
    }

    /**
     * @param updatedby the updatedby to set
     */
    public void setUpdatedBy(int updatedby) {
        this.updatedBy = updatedby;
    }
    
    public Boolean getPrimaryOnHost() {
        return primaryOnHost;
    }

    public void setPrimaryOnHost(Boolean primaryOnHost) {
        this.primaryOnHost = primaryOnHost;
    }

    /**
     * Uses id alone. Every unsaved address hashes to 31 (31 * 1 + 0). Once an id is assigned, the
     * hash changes, so re-add the address to any hash-based set.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof IPAddress))
            return false;
        final IPAddress otherAddress = (IPAddress) other;
        // distinct unsaved addresses (no id yet) are never equal
        return id != null && id.equals(otherAddress.id);
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder(this).toString();
    }
}

/*
 * Health information entity for a host, with RAM, disk, blade and LUN status strings plus audit
 * fields. equals and hashCode build on BaseEntity's versions over the same seven fields, so
 * instances that compare equal also hash alike whenever the base versions agree.
 */
package com.melnenix.echos.server.api.domain.model.host;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

import java.util.Date;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class HostInfo extends BaseEntity {

    private static final long serialVersionUID = -7952670670707099875L;
    private String ramstatus;
    private String diskstatus;
    private String bladeinfo;
    private String luninfo;
    private Date updated;
    private int updatedBy;
    private Date statusupdated;
    
    public String getRamstatus() {
        return ramstatus;
    }
    public void setRamstatus(String ramstatus) {
        this.ramstatus = ramstatus;
    }
    public String getDiskstatus() {
        return diskstatus;
    }
    public void setDiskstatus(String diskstatus) {
        this.diskstatus = diskstatus;
    }
    public String getBladeinfo() {
        return bladeinfo;
    }
    public void setBladeinfo(String bladeinfo) {
        this.bladeinfo = bladeinfo;
    }
    public String getLuninfo() {
        return luninfo;
    }
    public void setLuninfo(String luninfo) {
        this.luninfo = luninfo;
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
    public void setUpdatedBy(int updatedBy) {
        this.updatedBy = updatedBy;
    }
    
    /**
     * @return the statusupdated
     */
    public Date getStatusupdated() {
        return statusupdated;
    }
    
    /**
     * @param statusupdated the statusupdated to set
     */
    public void setStatusupdated(Date statusupdated) {
        this.statusupdated = statusupdated;
    }
    @Override
    public String toString() {
        // Builds a reflective string of all fields, in the same way as Host.toString.
        return new ReflectionToStringBuilder(this).toString();
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from BaseEntity's hash, then folds in each field using the multiplier 31.
        int result = super.hashCode();
        result = prime * result
        + ((bladeinfo == null) ? 0 : bladeinfo.hashCode());
        result = prime * result
        + ((diskstatus == null) ? 0 : diskstatus.hashCode());
        result = prime * result + ((luninfo == null) ? 0 : luninfo.hashCode());
        result = prime * result
        + ((ramstatus == null) ? 0 : ramstatus.hashCode());
        result = prime * result
        + ((statusupdated == null) ? 0 : statusupdated.hashCode());
        result = prime * result + ((updated == null) ? 0 : updated.hashCode());
        result = prime * result + updatedBy;
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        // An identity match returns true before the inherited comparison runs.
        if (this == obj)
            return true;
        // The base equality must hold first, and the type check comes after it.
        if (!super.equals(obj))
            return false;
        // Objects of other types are rejected here; instanceof is also false for null.
        if (!(obj instanceof HostInfo))
            return false;
        final HostInfo other = (HostInfo) obj;
        // Each pair of fields counts as equal when both are null or when equals holds; a null on
        // only one side makes the objects unequal.
        if (bladeinfo == null) {
            if (other.bladeinfo != null)
                return false;
        } else if (!bladeinfo.equals(other.bladeinfo))
            return false;
        if (diskstatus == null) {
            if (other.diskstatus != null)
                return false;
        } else if (!diskstatus.equals(other.diskstatus))
            return false;
        if (luninfo == null) {
            if (other.luninfo != null)
                return false;
        } else if (!luninfo.equals(other.luninfo))
            return false;
        if (ramstatus == null) {
            if (other.ramstatus != null)
                return false;
        } else if (!ramstatus.equals(other.ramstatus))
            return false;
        if (statusupdated == null) {
            if (other.statusupdated != null)
                return false;
        } else if (!statusupdated.equals(other.statusupdated))
            return false;
        if (updated == null) {
            if (other.updated != null)
                return false;
        } else if (!updated.equals(other.updated))
            return false;
        // updatedBy is a primitive, so it is compared with ==.
        if (updatedBy != other.updatedBy)
            return false;
        return true;
    }



    
}

/*
 * Entity for one stored configuration revision of an appliance: the appliance id, a revision
 * number, the configuration text, and when and by which user id it was updated. Identity is the
 * inherited id alone, so equality and hashing ignore every other field.
 */
package com.melnenix.echos.server.api.domain.model.appliance;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

import java.util.Date;

public class ApplianceConfiguration extends BaseEntity {
    private static final long serialVersionUID = 1L;

    private int applianceId;
    private int revision;
    private String configuration;
    private Date updated;
    private int updatedBy;

    /**
     * Deprecated link to the SDK Appliance object; the applianceId field also identifies the
     * appliance.
     */
    @Deprecated
    private Appliance appliance;

    public int getApplianceId() {
        return applianceId;
    }

    public void setApplianceId(int applianceId) {
        this.applianceId = applianceId;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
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

    @Deprecated
    public Appliance getAppliance() {
        return appliance;
    }

    @Deprecated
    public void setAppliance(Appliance appliance) {
        this.appliance = appliance;
    }

    @Override
    public int hashCode() {
        // With a null id the hash is the constant 31 (31 * 1 + 0); otherwise it is 31 plus the
        // id's hash.
        int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof ApplianceConfiguration))
            return false;
        ApplianceConfiguration otherObject = (ApplianceConfiguration) other;
        // Two distinct instances without an id are never equal, so unsaved configurations in a
        // HashSet stay separate even when their content is identical.
        return id != null && id.equals(otherObject.id);
    }

}

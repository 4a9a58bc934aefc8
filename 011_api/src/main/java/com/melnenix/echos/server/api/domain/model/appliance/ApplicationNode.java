/*
 * Entity for one application inside an appliance, holding its module set, a back-reference to its
 * ApplianceNode alongside the plain appliance id, and integer flags for enabled, active, undo
 * allowed and baked. ApplianceNode selects active or inactive applications by testing the active
 * flag for 1 or 0. An application without an id is identified by its name.
 */
package com.melnenix.echos.server.api.domain.model.appliance;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ApplicationNode extends BaseEntity {
    private static final long serialVersionUID = 4463523014470619458L;

    private String name;
    private int applianceId;
    private Date updated;
    private int updatedBy;
    private Set<ModuleNode> moduleSet;
    private ApplianceNode applianceNode;

    private Integer upgradedFrom;

    /**
     * New nodes start enabled and active (1), with undo and baked off (0); these ints act as
     * flags.
     */
    private int enabled = 1;
    private int active = 1;
    private String applicationType;
    private int undoAllowed = 0;
    private int baked = 0;
    private Date bakedLastUpdated;
    private String pathId;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getApplianceId() {
        return applianceId;
    }

    public void setApplianceId(int applianceId) {
        this.applianceId = applianceId;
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

    public Set<ModuleNode> getModuleSet() {
        return moduleSet;
    }

    /**
     * Collects the names into a new set, so duplicate module names collapse into one entry;
     * moduleSet must be non-null.
     */
    public Set<String> getModuleNames() {
        Set<String> names = new HashSet<String>();
        for (ModuleNode m : moduleSet) {
            names.add(m.getName());
        }
        return names;
    }

    public void setModuleSet(Set<ModuleNode> moduleSet) {
        this.moduleSet = moduleSet;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // Hashes the name until an id exists and the id afterwards, so assigning an id changes the
        // hash, and a node held in a HashSet at that moment is no longer found by contains or
        // remove.
        if (id == null) {
            result = prime * result + ((name == null) ? 0 : name.hashCode());
        } else {
            result = prime * result + ((id == null) ? 0 : id.hashCode());
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof ApplicationNode))
            return false;
        ApplicationNode otherObject = (ApplicationNode) other;
        // When both ids are null, nodes with equal non-null names are equal, as with two unsaved
        // "billing" nodes. If this node's name is null, or only one side has an id, the result
        // falls to the id test and is false unless both ids match.
        if (id == null && otherObject.id == null) {
            if (name != null) {
                return name.equals(otherObject.name);
            }
        }
        return id != null && id.equals(otherObject.id);
    }

    public ApplianceNode getApplianceNode() {
        return applianceNode;
    }

    public void setApplianceNode(ApplianceNode applianceNode) {
        this.applianceNode = applianceNode;
    }

    public void setUpgradedFrom(Integer upgradedFrom) {
        this.upgradedFrom = upgradedFrom;
    }

    public Integer getUpgradedFrom() {
        return upgradedFrom;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getActive() {
        return active;
    }

    public void setUndoAllowed(int undoAllowed) {
        this.undoAllowed = undoAllowed;
    }

    public int getUndoAllowed() {
        return undoAllowed;
    }

    public void setBaked(int baked) {
        this.baked = baked;
    }

    public int getBaked() {
        return baked;
    }

    public void setBakedLastUpdated(Date bakedLastUpdated) {
        this.bakedLastUpdated = bakedLastUpdated;
    }

    public Date getBakedLastUpdated() {
        return bakedLastUpdated;
    }

    /**
     * Returns the first module with exactly this name, or null when none matches; moduleSet must
     * be set and every module must have a non-null name.
     */
    public ModuleNode findModuleNodeByName( String moduleName )
    {
        for( ModuleNode moduleNode : moduleSet )
        {
            if ( moduleNode.getName().equals( moduleName ) )
            {
                return moduleNode;
            }
        }
        return null;
    }

    public String getPathId() {
        return pathId;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }
}

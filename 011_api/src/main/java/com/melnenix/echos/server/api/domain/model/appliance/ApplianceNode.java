/*
 * Entity for an appliance: its customer, name, revision counters, configuration status, a lock
 * flag with message, and a set of ApplicationNode children that each hold ModuleNode entries. The
 * finder methods walk applicationSet and then each application's module set, selecting by name,
 * id, type or the active flag. The host and runtime-state helpers collect data from the modules
 * reached that way. Equality and hashing use only the inherited id.
 */
package com.melnenix.echos.server.api.domain.model.appliance;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;
import com.melnenix.echos.server.api.domain.model.customer.Customer;
import com.melnenix.echos.server.api.domain.model.host.Host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplianceNode extends BaseEntity {
    private Customer customer;
    private int currentRevision;
    private int activeRevision;
    private String configStatus;
    private Date configStatusUpdated;
    private Date updated;
    private int updatedBy;
    private boolean locked;
    private String lockMessage;
    private String name;
    /**
     * Most methods iterate this set without a null check, so it must be set before they are
     * called; only findApplicationNodeByName tolerates null.
     */
    private Set<ApplicationNode> applicationSet;

    public int getCurrentRevision() {
        return currentRevision;
    }

    public void setCurrentRevision(int currentVersion) {
        this.currentRevision = currentVersion;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<ApplicationNode> getApplicationSet() {
        return applicationSet;
    }

    public void setApplicationSet(Set<ApplicationNode> applicationSet) {
        this.applicationSet = applicationSet;
    }

    /**
     * Stops at the first application whose name matches; if that application lacks the module, the
     * result is null even when a later application with the same name has it. A null
     * applicationName throws NullPointerException, and so does a null moduleName once a matching
     * application has modules.
     */
    public ModuleNode findModuleNode(String applicationName, String moduleName) {
        ModuleNode match = null;
        for (ApplicationNode aN : applicationSet) {
            if (applicationName.equals(aN.getName())) {
                for (ModuleNode mN : aN.getModuleSet()) {
                    if (moduleName.equals(mN.getName())) {
                        match = mN;
                        break;
                    }
                }
                break;
            }
        }
        return match;
    }

    /**
     * Same lookup as findModuleNode, but a missing module raises a RuntimeException whose message
     * names the appliance, application and module.
     */
    public ModuleNode getModuleNode(String applicationName, String moduleName) {
        ModuleNode moduleNode = findModuleNode(applicationName, moduleName);
        if (moduleNode == null) {
            throw new RuntimeException("Module node is missing: applianceName=" + getName() + ", applicationName=" + applicationName
                    + ", moduleName=" + moduleName);
        }
        return moduleNode;
    }
    
    public ApplicationNode findApplicationNodeById( Integer applicationId )
    {
        ApplicationNode match = null;
        // A null id returns null without touching applicationSet.
        if ( applicationId != null )
        {
            for (ApplicationNode aN : applicationSet) {
                if (applicationId.equals(aN.getId())) {                
                    match = aN;
                    break;
                }
            }
        }
        return match;
    }
    
    public ApplicationNode findApplicationNodeByName( String applicationName )
    {
        if ( applicationName != null && applicationSet != null )
        {
            for( ApplicationNode applicationNode : applicationSet )
            {
                // Calls getName on each node, so every node in the set must have a non-null name.
                if ( applicationNode.getName().equals( applicationName ) )
                {
                    return applicationNode;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new set on each call, and no match gives an empty set; each node's type must be
     * non-null because equals is called on it.
     */
    public Set<ApplicationNode> findApplicationNodeByType(String applicationType) {
        Set<ApplicationNode> applicationNodes = new HashSet<ApplicationNode>();

        for (ApplicationNode applicationNode : getApplicationSet()) {
            if (applicationNode.getApplicationType().equals(applicationType)) {
                applicationNodes.add(applicationNode);
            }
        }
        return applicationNodes;
    }

    /**
     * Active means exactly 1 and getAllInActiveApplicationNode takes exactly 0, so a node with any
     * other value appears in neither set.
     */
    public Set<ApplicationNode> getAllActiveApplicationNode() {
        Set<ApplicationNode> activeNodes = new HashSet<ApplicationNode>();

        for (ApplicationNode applicationNode : getApplicationSet()) {
            if (applicationNode.getActive() == 1) {
                activeNodes.add(applicationNode);
            }
        }
        return activeNodes;
    }

    public Set<ApplicationNode> getAllInActiveApplicationNode() {
        Set<ApplicationNode> activeNodes = new HashSet<ApplicationNode>();

        for (ApplicationNode applicationNode : getApplicationSet()) {
            if (applicationNode.getActive() == 0) {
                activeNodes.add(applicationNode);
            }
        }
        return activeNodes;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 31; any id gives 31 plus the id's hash.
        int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof ApplianceNode))
            return false;
        ApplianceNode otherObject = (ApplianceNode) other;
        // Nodes without an id are equal only to themselves.
        return id != null && id.equals(otherObject.id);
    }

    public int getActiveRevision() {
        return activeRevision;
    }

    public void setActiveRevision(int activeRevision) {
        this.activeRevision = activeRevision;
    }

    public String getConfigStatus() {
        return configStatus;
    }

    public void setConfigStatus(String configState) {
        this.configStatus = configState;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Date getConfigStatusUpdated() {
        return configStatusUpdated;
    }

    public void setConfigStatusUpdated(Date configStatusUpdated) {
        this.configStatusUpdated = configStatusUpdated;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLockMessage(String lockMessage) {
        this.lockMessage = lockMessage;
    }

    public String getLockMessage() {
        return lockMessage;
    }

    /**
     * A missing customer prints as customer=null, as in "applianceId=7, applianceName=edge,
     * customer=null".
     */
    public String getIdSummary() {
        return "applianceId=" + this.id + ", applianceName=" + this.name + ", customer="
                + ((customer != null) ? customer.getName() : null);
    }

    public List<Host> findHostsUsedByAppliance() {
        // Keyed by host id so a host serving several modules is listed once; for a repeated id the
        // last Host instance seen is kept, and the list order follows the HashMap rather than the
        // application order.
        Map<Integer,Host> hosts = new HashMap<Integer, Host>();
        for (ApplicationNode aN : getApplicationSet()) {
            for (ModuleNode mN : aN.getModuleSet()) {
                Host host = mN.getHost();
                if (host != null) {
                    hosts.put(host.getId(),host);
                }
            }
        }
        return new ArrayList<Host>(hosts.values());
    }

    /**
     * Only active applications contribute, and each module's name maps to its runtime status;
     * modules with the same name in different active applications are put under the same key.
     */
    public ModuleStateMap getModuleNameToRuntimeStateMapping() {
        ModuleStateMap map = new ModuleStateMap();
        for (ApplicationNode aN : getAllActiveApplicationNode()) {
            for (ModuleNode mN : aN.getModuleSet()) {
                map.put(mN.getName(),mN.getRuntimeStatus());
            }
        }
        return map;
    }
}

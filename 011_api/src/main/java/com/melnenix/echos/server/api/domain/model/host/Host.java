/*
 * Host entity with a name, a status string, audit dates, health info, IP addresses, installed
 * software, environment, type, source VM template, file shares, appliance assignment and
 * customization state. The creation-in-progress and availability checks combine the status string
 * with the assignment id and the customization state. Storing an address set also marks one
 * address as primary, and getPrimaryIP, getPrimaryIPAddressString and isDebugHost then read that
 * flag.
 */
package com.melnenix.echos.server.api.domain.model.host;

import com.melnenix.echos.server.api.core.framework.entity.BaseEntity;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * The model class to represent an installed host. 
 */
public class Host extends BaseEntity {
    private static final long serialVersionUID = 933734692374572678L;
    /**
     * These status values are compared with equals in the checks below; new, init(copy) and
     * init(customization) count as creation still in progress.
     */
    public static final String STATUS_NEW = "new";
    public static final String STATUS_INIT_COPY = "init(copy)";
    public static final String STATUS_INIT_CUSTOMIZATION = "init(customization)";
    public static final String STATUS_RUNNING = "running";
    public static final String STATUS_MISSING = "missing";
    public static final String STATUS_ERROR = "error";
    
    private String name;
    private String status;
    private boolean managed;
    private Date updated;
    private int updatedBy;
    private Date statusupdated;
    private HostInfo hostinfo;
    private Set<IPAddress> ipaddressSet;
    private InstalledSoftware installedSoftware;
    private HostEnvironment hostEnvironment; // environment - which can be assigned to an appliance  
    private HostType hostType;
    private VMTemplate createdFromVMTemplate;
    private Set<HostFileShare> hostFileShares;
    private Integer assignedToApplianceId; // this is set when some appliance (uses this host)
    private String port; // the port of the host's agent; null for the default one
    														// don't use getter or setter to determine if host is assigned to an appliance - use isAssignedToAppliance
    private CustomizationForApplianceHostStatus customizationForApplianceStatus;
    
    public boolean isHostCreationInProgress() {
        // Calling equals on the constants means a null status simply yields false.
        return STATUS_NEW.equals(getStatus()) || STATUS_INIT_COPY.equals(getStatus()) ||
                    STATUS_INIT_CUSTOMIZATION.equals(getStatus());
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }
    
    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }
    
    /**
     * @return the managed
     */
    public boolean isManaged() {
        return managed;
    }
    
    /**
     * @param managed the managed to set
     */
    public void setManaged(boolean managed) {
        this.managed = managed;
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
    
    /**
     * @return the combined info (health monitoring).
     */
    public HostInfo getHostinfo() {
        return hostinfo;
    }
    
    /**
     * @param hostinfo
     */
    public void setHostinfo(HostInfo hostinfo) {
        this.hostinfo = hostinfo;
    }
    
    /**
     * @return the ip addresses
     */
    public Set<IPAddress> getIpaddressSet() {
        // Returns the stored set itself, so changes made to it bypass primary selection.
        return ipaddressSet;
    }
    
    public void setIPAddress(IPAddress ipAddress) {
        // Replaces any existing addresses with a new one-element set, and that single address then
        // becomes primary through setIpaddressSet.
        Set<IPAddress> all = new HashSet<IPAddress>();
        all.add(ipAddress);
        setIpaddressSet(all);   
    }
    /**
     * @param ipaddressSet the ip addresses to set
     */
    public void setIpaddressSet(Set<IPAddress> ipaddressSet) {
        this.ipaddressSet = ipaddressSet;
        // Primary flags are reset whenever a set is stored through this setter. The set is kept by
        // reference, and its elements are changed in place.
        pickPrimaryAddress(this.ipaddressSet);
    }
    
    /**
     * Marks the first address as primary and all others as not primary.
     */
    private void pickPrimaryAddress(Set<IPAddress> all) {
        // The first element in the set's iteration order becomes primary. For a HashSet that order
        // is not defined, so when there are several addresses, which one becomes primary is not
        // fixed.
        boolean primaryExists = false;
        for (IPAddress a : all) {
            if (primaryExists) {
                a.setPrimaryOnHost(Boolean.FALSE);
            } else{
                a.setPrimaryOnHost(Boolean.TRUE);
                primaryExists = true;
            }
        }
    }
    
    public boolean isDebugHost() {
        // Only the primary address is checked, and a host without one is never a debug host.
        IPAddress primaryIP = getPrimaryIP();
        if (primaryIP == null) {
            return false;
        } else if (primaryIP.getAddress().startsWith("0.0.0.")) { 
            return true;
        }
        return false;
    }
    
    public String getPrimaryIPAddressString() {
        IPAddress primaryIP = getPrimaryIP();
        // Returns the literal "NA" when no address is marked primary.
        return (primaryIP != null) ? (primaryIP.getAddress()) : "NA";
    }

    public IPAddress getPrimaryIP() {
        IPAddress primary = null;
        // Returns the first element flagged as primary, or null if none is flagged.
        for (IPAddress ip: ipaddressSet) {
            if (ip.getPrimaryOnHost()) {
                primary = ip;
                break;
            }
        }
        return primary;
    }
    @Override
    public String toString() {
        // Builds the string reflectively from this object's fields.
        return new ReflectionToStringBuilder(this).toString();
    }
        
    public boolean isAssignedToAppliance() {
    	// Assignment is decided by whether the id is present, whatever its value.
    	return (assignedToApplianceId != null);
    }

	public InstalledSoftware getInstalledSoftware() {
		return installedSoftware;
	}

	public void setInstalledSoftware(InstalledSoftware installedSoftware) {
		this.installedSoftware = installedSoftware;
	}

	public HostEnvironment getHostEnvironment() {
		return hostEnvironment;
	}
	public void setHostEnvironment(HostEnvironment hostEnvironment) {
		this.hostEnvironment = hostEnvironment;
	}
	
	public HostType getHostType() {
	    return hostType;
	}
	public void setHostType(HostType hostType) {
	    this.hostType = hostType;
	}



	public VMTemplate getCreatedFromVMTemplate() {
		return createdFromVMTemplate;
	}

	public void setCreatedFromVMTemplate(VMTemplate createdFromVMTemplate) {
		this.createdFromVMTemplate = createdFromVMTemplate;
	}

	public void setHostFileShares(Set<HostFileShare> hostFileShares) {
		this.hostFileShares = hostFileShares;
	}

	public Set<HostFileShare> getHostFileShares() {
		return hostFileShares;
	}

	public CustomizationForApplianceHostStatus getCustomizationForApplianceStatus() {
		return customizationForApplianceStatus;
	}

	public void setCustomizationForApplianceStatus(
			CustomizationForApplianceHostStatus customizationForApplianceStatus) {
		this.customizationForApplianceStatus = customizationForApplianceStatus;
	}

	public Integer getAssignedToApplianceId() {
		return assignedToApplianceId;
	}

	public void setAssignedToApplianceId(Integer assignedToApplianceId) {
		this.assignedToApplianceId = assignedToApplianceId;
	}
	
	public boolean isClean(){
		// Only UNCUSTOMIZED counts as clean; a null customization status gives false.
		return (CustomizationForApplianceHostStatus.UNCUSTOMIZED.equals(customizationForApplianceStatus));
	}
	
	public boolean isAvailableForAssignment(){
		// A host can be assigned only if it is unassigned, uncustomized and in status running. For
		// example, an unassigned, uncustomized host still in status new is not available.
		return (!isAssignedToAppliance() && isClean() && STATUS_RUNNING.equals(status));
	}

	public String getCreatedFromVMTemplateName() {
		// Yields null when the host was not created from a VM template.
		return (createdFromVMTemplate != null)?createdFromVMTemplate.getTemplateName():null;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}

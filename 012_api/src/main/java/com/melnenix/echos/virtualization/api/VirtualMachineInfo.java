/*
 * Plain data carrier for one virtual machine or template, returned in lists by
 * VirtualizationApi.findVirtualMachines and findVirtualMachineTemplates. Every field is a boxed
 * type or String with no initializer, so it starts as null, and readers must expect null for
 * anything no setter filled. Value semantics come from equals and hashCode, which both cover all
 * eighteen fields in the same order, while toString lists fields by reflection. A new field must
 * be added to equals and hashCode by hand; toString picks it up automatically.
 */
package com.melnenix.echos.virtualization.api;

import org.apache.commons.lang.builder.ToStringBuilder;

public class VirtualMachineInfo {

    /**
     * Compared like every other field, so two records with the same name but different state are
     * not equal.
     */
    private String name;

    /**
     * Whether the entry is a template; both lookup methods return this type, and null means the
     * flag was never set.
     */
    private Boolean template;

    /**
     * Null when not set; enum hashCode is identity-based, so this class's hashCode can differ
     * between JVM runs and should not be persisted.
     */
    private PowerState powerState;

    /**
     * Integer, while the memory reservation and limit below are Long, so compare them by numeric
     * value: Integer.valueOf(512).equals(Long.valueOf(512L)) is false.
     */
    private Integer memoryInMB;

    /**
     * No unit in the name, unlike the memory fields; null when not set.
     */
    private Long cpuReservation;

    private Long cpuLimit;

    /**
     * Null when not set, which equals and hashCode keep distinct from zero.
     */
    private Integer numCpu;

    /**
     * The four hot-plug flags are tri-state Boolean values; unboxing a null one in an if throws
     * NullPointerException, so test with Boolean.TRUE.equals(flag).
     */
    private Boolean cpuHotAddEnabled;

    private Boolean cpuHotRemoveEnabled;

    private Boolean memoryHotAddEnabled;

    private Boolean memoryHotRemoveEnabled;

    /**
     * Reservation and limit are Long values in MB; null when not set.
     */
    private Long memoryReservationInMB;

    private Long memoryLimitInMB;

    /**
     * Guest-side details; all three stay null until a setter assigns them, so treat null as
     * unknown.
     */
    private String guestHostName;

    private String guestIpAddress;

    private String guestOsName;

    /**
     * A single String rather than a collection; whatever separator joins several datastores is
     * chosen by the code that sets it.
     */
    private String datastores;
    
    /**
     * Declared with the other fields, though its accessors sit at the end of the class; it is part
     * of equals and hashCode.
     */
    private String host;

    /**
     * Accessors below only read or assign the field, with no null, range or copy handling, so any
     * value, including null, is stored as given.
     */
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Boolean getTemplate() {
        return template;
    }

    public void setTemplate(final Boolean template) {
        this.template = template;
    }

    public PowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(final PowerState powerState) {
        this.powerState = powerState;
    }

    public Integer getMemoryInMB() {
        return memoryInMB;
    }

    public void setMemoryInMB(final Integer memoryInMB) {
        this.memoryInMB = memoryInMB;
    }

    public Long getCpuReservation() {
        return cpuReservation;
    }

    public void setCpuReservation(final Long cpuReservation) {
        this.cpuReservation = cpuReservation;
    }

    public Long getCpuLimit() {
        return cpuLimit;
    }

    public void setCpuLimit(final Long cpuLimit) {
        this.cpuLimit = cpuLimit;
    }

    public Integer getNumCpu() {
        return numCpu;
    }

    public void setNumCpu(final Integer numCpu) {
        this.numCpu = numCpu;
    }

    public Boolean getCpuHotAddEnabled() {
        return cpuHotAddEnabled;
    }

    public void setCpuHotAddEnabled(final Boolean cpuHotAddEnabled) {
        this.cpuHotAddEnabled = cpuHotAddEnabled;
    }

    public Boolean getCpuHotRemoveEnabled() {
        return cpuHotRemoveEnabled;
    }

    public void setCpuHotRemoveEnabled(final Boolean cpuHotRemoveEnabled) {
        this.cpuHotRemoveEnabled = cpuHotRemoveEnabled;
    }

    public Boolean getMemoryHotAddEnabled() {
        return memoryHotAddEnabled;
    }

    public void setMemoryHotAddEnabled(final Boolean memoryHotAddEnabled) {
        this.memoryHotAddEnabled = memoryHotAddEnabled;
    }

    public Boolean getMemoryHotRemoveEnabled() {
        return memoryHotRemoveEnabled;
    }

    public void setMemoryHotRemoveEnabled(final Boolean memoryHotRemoveEnabled) {
        this.memoryHotRemoveEnabled = memoryHotRemoveEnabled;
    }

    public Long getMemoryReservationInMB() {
        return memoryReservationInMB;
    }

    public void setMemoryReservationInMB(final Long memoryReservationInMB) {
        this.memoryReservationInMB = memoryReservationInMB;
    }

    public Long getMemoryLimitInMB() {
        return memoryLimitInMB;
    }

    public void setMemoryLimitInMB(final Long memoryLimitInMB) {
        this.memoryLimitInMB = memoryLimitInMB;
    }

    public String getGuestHostName() {
        return guestHostName;
    }

    public void setGuestHostName(final String guestHostName) {
        this.guestHostName = guestHostName;
    }

    public String getGuestIpAddress() {
        return guestIpAddress;
    }

    public void setGuestIpAddress(final String guestIpAddress) {
        this.guestIpAddress = guestIpAddress;
    }

    public String getGuestOsName() {
        return guestOsName;
    }

    public void setGuestOsName(final String guestOsName) {
        this.guestOsName = guestOsName;
    }

    public String getDatastores() {
        return datastores;
    }

    public void setDatastores(final String datastores) {
        this.datastores = datastores;
    }

    /**
     * Built by reflection over the declared fields, giving output of the form
     * VirtualMachineInfo@<identity hash>[name=...,template=...,...] that includes host and any
     * future field without edits here.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Combines the eighteen field hashes with the usual 31-multiplier scheme, in the same field
     * order as equals, so objects equal under equals get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Start at 1 and, for each field, multiply by 31 then add the field's hash, or 0 when
        // null; int overflow wraps silently and does no harm.
        int result = 1;
        // Example: with cpuHotAddEnabled = Boolean.TRUE (hash 1231) the first step gives 31 * 1 +
        // 1231 = 1262; if cpuHotRemoveEnabled is null the next gives 1262 * 31 + 0 = 39122.
        result = prime * result
                + (cpuHotAddEnabled == null ? 0 : cpuHotAddEnabled.hashCode());
        result = prime
                * result
                + (cpuHotRemoveEnabled == null ? 0 : cpuHotRemoveEnabled
                        .hashCode());
        result = prime * result + (cpuLimit == null ? 0 : cpuLimit.hashCode());
        result = prime * result
                + (cpuReservation == null ? 0 : cpuReservation.hashCode());
        result = prime * result
                + (guestHostName == null ? 0 : guestHostName.hashCode());
        result = prime * result
                + (guestIpAddress == null ? 0 : guestIpAddress.hashCode());
        result = prime * result
                + (guestOsName == null ? 0 : guestOsName.hashCode());
        result = prime
                * result
                + (memoryHotAddEnabled == null ? 0 : memoryHotAddEnabled
                        .hashCode());
        result = prime
                * result
                + (memoryHotRemoveEnabled == null ? 0 : memoryHotRemoveEnabled
                        .hashCode());
        result = prime * result
                + (memoryInMB == null ? 0 : memoryInMB.hashCode());
        result = prime * result
                + (memoryLimitInMB == null ? 0 : memoryLimitInMB.hashCode());
        result = prime
                * result
                + (memoryReservationInMB == null ? 0 : memoryReservationInMB
                        .hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + (numCpu == null ? 0 : numCpu.hashCode());
        result = prime * result
                + (powerState == null ? 0 : powerState.hashCode());
        result = prime * result + (template == null ? 0 : template.hashCode());
        // datastores and host come last; a new field needs a line here and a matching block in
        // equals.
        result = prime * result + (datastores == null ? 0 : datastores.hashCode());
        result = prime * result + (host == null ? 0 : host.hashCode());
        return result;
    }

    /**
     * Field-by-field comparison that returns false at the first mismatch; two null fields count as
     * equal, a null and a non-null do not.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof VirtualMachineInfo))
            return false;
        final VirtualMachineInfo other = (VirtualMachineInfo) obj;
        // Every block below has the same shape: if this field is null the other's must be null
        // too, otherwise the field's own equals decides.
        if (cpuHotAddEnabled == null) {
            if (other.cpuHotAddEnabled != null)
                return false;
        }
        else if (!cpuHotAddEnabled.equals(other.cpuHotAddEnabled))
            return false;
        if (cpuHotRemoveEnabled == null) {
            if (other.cpuHotRemoveEnabled != null)
                return false;
        }
        else if (!cpuHotRemoveEnabled.equals(other.cpuHotRemoveEnabled))
            return false;
        if (cpuLimit == null) {
            if (other.cpuLimit != null)
                return false;
        }
        else if (!cpuLimit.equals(other.cpuLimit))
            return false;
        if (cpuReservation == null) {
            if (other.cpuReservation != null)
                return false;
        }
        else if (!cpuReservation.equals(other.cpuReservation))
            return false;
        if (guestHostName == null) {
            if (other.guestHostName != null)
                return false;
        }
        else if (!guestHostName.equals(other.guestHostName))
            return false;
        if (guestIpAddress == null) {
            if (other.guestIpAddress != null)
                return false;
        }
        else if (!guestIpAddress.equals(other.guestIpAddress))
            return false;
        if (guestOsName == null) {
            if (other.guestOsName != null)
                return false;
        }
        else if (!guestOsName.equals(other.guestOsName))
            return false;
        if (memoryHotAddEnabled == null) {
            if (other.memoryHotAddEnabled != null)
                return false;
        }
        else if (!memoryHotAddEnabled.equals(other.memoryHotAddEnabled))
            return false;
        if (memoryHotRemoveEnabled == null) {
            if (other.memoryHotRemoveEnabled != null)
                return false;
        }
        else if (!memoryHotRemoveEnabled.equals(other.memoryHotRemoveEnabled))
            return false;
        if (memoryInMB == null) {
            if (other.memoryInMB != null)
                return false;
        }
        else if (!memoryInMB.equals(other.memoryInMB))
            return false;
        if (memoryLimitInMB == null) {
            if (other.memoryLimitInMB != null)
                return false;
        }
        else if (!memoryLimitInMB.equals(other.memoryLimitInMB))
            return false;
        if (memoryReservationInMB == null) {
            if (other.memoryReservationInMB != null)
                return false;
        }
        else if (!memoryReservationInMB.equals(other.memoryReservationInMB))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        if (numCpu == null) {
            if (other.numCpu != null)
                return false;
        }
        else if (!numCpu.equals(other.numCpu))
            return false;
        if (powerState == null) {
            if (other.powerState != null)
                return false;
        }
        else if (!powerState.equals(other.powerState))
            return false;
        if (template == null) {
            if (other.template != null)
                return false;
        }
        else if (!template.equals(other.template))
            return false;
        if (datastores == null) {
            if (other.datastores != null)
                return false;
        }
        else if (!datastores.equals(other.datastores))
            return false;
        if (host == null) {
            if (other.host != null)
                return false;
        }
        else if (!host.equals(other.host))
            return false;
        // Reached only when all eighteen fields matched.
        return true;
    }

    /**
     * Like the other accessors, these store and return the reference unchanged.
     */
    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

}

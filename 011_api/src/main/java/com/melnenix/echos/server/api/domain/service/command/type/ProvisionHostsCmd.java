/*
 * Collects the hosts to provision together with the appliance and two flags, parallel execution
 * and preview; hosts are added one at a time through addHostToProvision, which rejects any host
 * that has no IP address.
 */
package com.melnenix.echos.server.api.domain.service.command.type;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.api.domain.service.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

public class ProvisionHostsCmd extends Command {

    // ip, port, admin user and admin password of each host
    private final List<ProvisionHostData> hostsToProvision = new ArrayList<ProvisionHostData>();

    private Appliance appliance = null;
    private boolean executeInParallel = true;

    private boolean isPreview = false;

    public ProvisionHostsCmd() {
    }

    public List<ProvisionHostData> getHostsToProvision() {
        // Returns a fresh list on each call, so changing it leaves the command's hosts untouched,
        // though the host objects in it are the same ones.
        return new ArrayList(this.hostsToProvision);
    }

    public Appliance getAppliance() {
        return appliance;
    }

    public void setAppliance(Appliance appliance) {
        this.appliance = appliance;
    }

    public void addHostToProvision(ProvisionHostData hostToProvision) {
        // Spring Assert throws IllegalArgumentException for a null host or a null address; an
        // empty address still passes.
        Assert.notNull(hostToProvision);
        Assert.notNull(hostToProvision.getHostIpAddress(), "ip address is required");
        this.hostsToProvision.add(hostToProvision);
    }

    @Override
    public String toString() {
        return "ProvisionHostsCmd [hostsToProvision=" + hostsToProvision + "]";
    }

    public void setExecuteInParallel(boolean executeInParallel) {
        this.executeInParallel = executeInParallel;
    }

    public boolean isExecuteInParallel() {
        return executeInParallel;
    }

    /**
     * Get the isPreview
     * 
     * @return the isPreview
     */
    public boolean isPreview() {
        return isPreview;
    }

    /**
     * Set the isPreview field to the argument value
     * 
     * @param isPreview
     *            the isPreview to set
     */
    public void setPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

}

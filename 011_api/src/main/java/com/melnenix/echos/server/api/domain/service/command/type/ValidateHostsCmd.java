/*
 * Carries the hosts to validate, plus an appliance and a module state map. Hosts enter only
 * through addHostToValidate, called directly or from setHostsToValidate, so each entry held has
 * passed its null checks.
 */
package com.melnenix.echos.server.api.domain.service.command.type;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleStateMap;
import com.melnenix.echos.server.api.domain.service.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Command to validate a list of hosts.
 * 
 * 
 */
public class ValidateHostsCmd extends Command {

    private List<ValidateHostData> hostsToValidate = new ArrayList<ValidateHostData>();
    private Appliance appliance = null;
    private ModuleStateMap moduleNameToRuntimeStatusMap = null;

    public List<ValidateHostData> getHostsToValidate() {
        // Returns a copy, so editing the result does not change the command's list; the entries
        // themselves are shared.
        return new ArrayList<ValidateHostData>(hostsToValidate);
    }

    public void setHostsToValidate(List<ValidateHostData> hosts) {
        // The old list is cleared first; if an entry fails its check, the entries before it stay
        // and those after it are never added.
        hostsToValidate.clear();
        for (ValidateHostData v : hosts) {
            this.addHostToValidate(v);
        }
    }
    
    public Appliance getAppliance() {
        return appliance;
    }
    
    public void setAppliance(Appliance appliance) {
        this.appliance = appliance;
    }

    public ModuleStateMap getModuleNameToRuntimeStatusMap() {
        return moduleNameToRuntimeStatusMap;
    }

    public void setModuleNameToRuntimeStatusMap(ModuleStateMap moduleNameToRuntimeStatusMap) {
        this.moduleNameToRuntimeStatusMap = moduleNameToRuntimeStatusMap;
    }

    public void addHostToValidate(ValidateHostData v) {
        // Spring's Assert throws IllegalArgumentException for a null entry or a null address; an
        // empty address string passes.
        Assert.notNull(v);
        Assert.notNull(v.getHostIpAddress(), "ip address is required");
        hostsToValidate.add(v);
    }



    @Override
    public String toString() {
        // Prints only the hosts, not the appliance or the state map.
        return "ValidateHostsCmd [hostsToValidate=" + hostsToValidate + "]";
    } 
    
    
}

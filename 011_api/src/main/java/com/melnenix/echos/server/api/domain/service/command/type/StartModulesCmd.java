package com.melnenix.echos.server.api.domain.service.command.type;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.domain.service.command.Command;

import java.util.Collection;
import java.util.HashSet;

/**
 * Command to start a collection of modules of an appliance.
 */
public class StartModulesCmd extends Command {

    private Appliance appliance;
    private Collection<Module> modulesToStart;

    public StartModulesCmd() {
    }

    public Appliance getAppliance() {
        return appliance;
    }

    public void setAppliance(Appliance appliance) {
        this.appliance = appliance;
    }

    public Collection<Module> getModulesToStart() {
        return modulesToStart;
    }

    public void setModulesToStart(Collection<Module> modulesToStart) {
        this.modulesToStart = new HashSet<Module>();
        this.modulesToStart.addAll(modulesToStart);
    }

    @Override
    public String toString() {
        return "StartModulesCmd [modulesToStart=" + modulesToStart + "]";
    }
}

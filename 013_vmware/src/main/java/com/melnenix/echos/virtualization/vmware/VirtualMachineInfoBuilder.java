/*
 * Flattens a vim VirtualMachine into the API's VirtualMachineInfo. It copies the template flag,
 * name, power state, guest details, memory and CPU settings and datastore names, and resolves the
 * VM's host reference to a host name using the host list given by the caller.
 */
package com.melnenix.echos.virtualization.vmware;

import com.melnenix.echos.virtualization.api.PowerState;
import com.melnenix.echos.virtualization.api.VirtualMachineInfo;
import com.vmware.vim25.VirtualMachineConfigInfoDatastoreUrlPair;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

public class VirtualMachineInfoBuilder {

    public VirtualMachineInfo create(VirtualMachine vm, HostSystem[] hosts) {
        VirtualMachineInfo vmInfo = new VirtualMachineInfo();
        vmInfo.setTemplate(isTemplate(vm));
        vmInfo.setName(vm.getName());
        // Mapped by constant name, so PowerState must have a constant matching each vim power
        // state name, or valueOf throws IllegalArgumentException.
        vmInfo.setPowerState(PowerState.valueOf(vm.getRuntime().getPowerState().name()));
        vmInfo.setGuestHostName(vm.getGuest().getHostName());
        vmInfo.setGuestIpAddress(vm.getGuest().getIpAddress());
        vmInfo.setGuestOsName(vm.getGuest().getGuestFullName());
        vmInfo.setMemoryInMB(vm.getSummary().getConfig().getMemorySizeMB());

        vmInfo.setMemoryHotAddEnabled(vm.getConfig().getMemoryHotAddEnabled());
        // Always reported as off, not read from the VM's configuration.
        vmInfo.setMemoryHotRemoveEnabled(Boolean.FALSE);
        // memory reservation is in MegaBytes
        vmInfo.setMemoryReservationInMB(vm.getConfig().getMemoryAllocation().getReservation());
        // memory limit is is MegaBytes
        vmInfo.setMemoryLimitInMB(vm.getConfig().getMemoryAllocation().getLimit());
        vmInfo.setCpuHotAddEnabled(vm.getConfig().getCpuHotAddEnabled());
        vmInfo.setCpuHotRemoveEnabled(vm.getConfig().getCpuHotRemoveEnabled());
        vmInfo.setCpuLimit(vm.getConfig().getCpuAllocation().getLimit());
        vmInfo.setCpuReservation(vm.getConfig().getCpuAllocation().getReservation());
        // cpu - number of CPUs
        vmInfo.setNumCpu(vm.getSummary().getConfig().getNumCpu());

        // string, because comma delimited
        StringBuffer ds = new StringBuffer();
        VirtualMachineConfigInfoDatastoreUrlPair[] stores = vm.getConfig().datastoreUrl;
        // Datastore names are joined with commas in the order vCenter lists them: "ds1" and "ds2"
        // give "ds1,ds2", and no datastores give "".
        for (int i = 0; i < stores.length; i++) {
            if (i > 0) {
                ds.append(",");
            }
            ds.append(stores[i].name);
        }
        vmInfo.setDatastores(ds.toString());
        vmInfo.setHost(getHostNameFromVal(vm.getRuntime().getHost().getVal(), hosts));

        return vmInfo;
    }

    private boolean isTemplate(VirtualMachine vm) {
        return (vm.getSummary().getConfig()).template;
    }

    /**
     * Matches the VM's host reference value against each host's MOR value, so a VM on "host-12"
     * gets the name of the host whose MOR value is "host-12". Returns "" for null input or no
     * match.
     */
    private static String getHostNameFromVal(String val, HostSystem[] hosts) {
        if (hosts == null || val == null) {
            return "";
        }

        for (int i = 0; i < hosts.length; i++) {
            if (val.equals(hosts[i].getMOR().val)) {
                return hosts[i].getName();
            }
        }
        return "";
    }
}

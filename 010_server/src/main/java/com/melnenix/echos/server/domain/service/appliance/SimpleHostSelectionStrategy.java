/*
 * Chooses the host for a host configuration from a list of candidates and returns null when no
 * candidate matches.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.server.api.domain.model.host.Host;

import java.util.List;

public class SimpleHostSelectionStrategy implements HostSelectionStrategy {

    
    
    // picks the first running host of the desired host type from the candidates
    @Override
    public Host pickHost(HostConfiguration hostConfig, List<Host> hostCandidates) {
        Host ret = null;
        
        String desiredHostTypeName = hostConfig.getHostType();
        for (Host host : hostCandidates) {
            String hostTypeName = host.getHostType().getHostTypeName();
            // equals is called on the configured name, so a null configured host type throws
            // NullPointerException. A null candidate type name or status simply fails to match.
            if (desiredHostTypeName.equals(hostTypeName) && "running".equals(host.getStatus())) {
                ret = host;
                break;
            }
        }
        
        return ret;
    }

    
    
    
    
}

package com.melnenix.echos.server.api.domain.service.host;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostSummary;
import com.melnenix.echos.server.api.domain.model.host.HostType;
import com.melnenix.echos.server.api.domain.model.host.IPAddress;

import java.util.List;

/**
 * Registers the hosts appliances run on, assigns them to appliances and keeps their state.
 */
public interface HostService {

    Host findHostById(Integer hostId);

    Host findHostByIPAddress(String ipAddress);

    List<Host> findUnusedHosts();

    List<Integer> findAllHostIds();

    List<HostSummary> findAllHostSummaries();

    List<Host> findHostsToCustomizeForAppliance();

    List<Host> findHostsToUncustomizeForAppliance();

    void updateHost(Host host, UserContext uc);

    Host registerHost(String hostName, HostType hostType, IPAddress ipAddress, boolean managed);

    Host registerHost(String hostName, HostType hostType, IPAddress ipAddress, String port, boolean managed);

    void assignHost(Host host, Appliance appliance, HostConfiguration hostConfiguration, UserContext uc);

    void unassignHost(Host host, String applianceName, String applicationName, String moduleName, String reason,
            UserContext uc);

    void deleteHost(Integer hostId, UserContext uc);

    void startHostCustomizationForAppliance(Integer hostId, UserContext uc);

    void startHostUncustomizationAfterAppliance(Integer hostId, UserContext uc);

    boolean isDevMode();
}

package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.server.api.domain.model.host.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostSelectionUtils {

  /**
   * Select the hosts, based on mapping requirements.
   */
  private static Map<HostConfiguration, Host> selectHosts(List<HostConfiguration> hostSpecs, List<Host> availableHosts) {
    HostSelectionStrategy defaultStrategy = new SimpleHostSelectionStrategy();
    return selectHosts(hostSpecs, availableHosts, defaultStrategy);
  }

  /**
   * Select the hosts, based on mapping requirements.
   */
  private static Map<HostConfiguration, Host> selectHosts(List<HostConfiguration> hostSpecs, List<Host> availableHosts,
                                                          HostSelectionStrategy hostSelectionStrategy) {
    // Works on a copy so the caller's list is untouched; removing picked hosts keeps one host from
    // serving two configurations.
    List<Host> hosts = new ArrayList<Host>(availableHosts);
    Map<HostConfiguration, Host> map = new HashMap<HostConfiguration, Host>();
    for (HostConfiguration hc : hostSpecs) {
      // A repeated configuration keeps its first host, but one whose first pick was null is
      // offered the remaining hosts again.
      if (map.get(hc) != null) {
        continue; // host configuration already has a host assigned
      }
      Host host = hostSelectionStrategy.pickHost(hc, hosts);
      if (host != null)
        hosts.remove(host);
      map.put(hc, host);
    }
    return map;
  }

  /**
   * Build mapping of
   * key: moduleName
   * value: target host.
   */
  private static Map<String, Host> buildModuleNameToHostMapping(List<ModuleConfiguration> configuredModules, Map<HostConfiguration, Host> hosts) {
    // build moduleName to target host map
    Map<String, Host> m2hMap = new HashMap<String, Host>();
    for (ModuleConfiguration mc : configuredModules) {
      String moduleName = mc.getModuleName();
      String hostConfigurationName = mc.getTargetHostConfigurationName();
      // Modules without a target name are left out of the map. A module mapped to null means no
      // configuration matched its name or no host was picked for it.
      if (hostConfigurationName != null) {  // only modules with a target host configuration name are mapped
        Host host = null;
        for (HostConfiguration hc : hosts.keySet()) {
          // The first configuration with the same name wins. A configuration with a null name
          // throws NullPointerException here.
          if (hc.getHostConfigurationName().equals(hostConfigurationName)) {
            host = hosts.get(hc);
            break;
          }
        }
        m2hMap.put(moduleName, host);
      }
    }
    return m2hMap;
  }

  /**
   * Builds the map of moduleName to host
   *
   * @param availableHosts    the hosts to use to host the modules.
   * @param configuredHosts   the host configurations to select hosts for.
   * @param configuredModules the modules to map to the selected hosts.
   * @return the string name of the module mapped to the host on which to
   *         host.
   */
  public static Map<String, Host> buildModuleNameToHostMapping(List<Host> availableHosts, List<HostConfiguration> configuredHosts, List<ModuleConfiguration> configuredModules) {
    Map<HostConfiguration, Host> selectedHosts = HostSelectionUtils.selectHosts(configuredHosts, availableHosts);
    return HostSelectionUtils.buildModuleNameToHostMapping(configuredModules, selectedHosts);
  }
}

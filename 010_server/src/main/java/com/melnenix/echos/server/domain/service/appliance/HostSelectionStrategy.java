/*
 * Chooses one host from a list of candidate hosts to serve a given host configuration.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.server.api.domain.model.host.Host;

import java.util.List;

public interface HostSelectionStrategy {

  Host pickHost(HostConfiguration hostSpec, List<Host> hosts);
}

/*
 * Declares Host queries keyed by Integer: a single host by name or by IP address, lists of hosts
 * by state, by customization status or as unused, and projections that return only the names, ids
 * or id-name summaries of every host.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.host.CustomizationForApplianceHostStatus;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostSummary;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

import java.util.List;

public interface HostDao extends GenericDAO<Host, Integer> {

	Host findHostByName(String name);

	List<Host> findUnusedHosts();

	List<Host> findHostsByState(String state);

	List<Host> findHostsByCustomizationStatus(
			CustomizationForApplianceHostStatus customized);

	List<String> findAllHostNames();

	List<Integer> findAllHostIds();

	List<HostSummary> findAllHostSummaries();

	Host findByIpAddress(String ipAddress);
	
	

}

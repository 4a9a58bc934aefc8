/*
 * Declares ApplicationNode queries for one appliance, its upgraded and its current nodes, and a
 * listing across all appliances of active nodes filtered by the baked flag.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

import java.util.List;

public interface ApplicationNodeDao extends GenericDAO<ApplicationNode, Integer> {

	List<ApplicationNode> getUpgradedApplicationNode(int applianceId);

	List<ApplicationNode> getCurrenApplicationNode(int applianceId);

	List<ApplicationNode> findAllActiveApplicationNode(boolean bakedApp);
}

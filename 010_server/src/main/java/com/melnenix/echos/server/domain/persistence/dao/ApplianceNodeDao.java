/*
 * Declares ApplianceNode lookups keyed by Integer, by customer name, by name or by name and
 * customer id, plus lock handling: setting a lock flag with a message, clearing it and listing
 * locked appliance ids.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

import java.util.List;

public interface ApplianceNodeDao extends GenericDAO<ApplianceNode, Integer> {

	List<ApplianceNode> findApplianceNodesForCustomer(String customer);

	ApplianceNode findByName(String name);

	ApplianceNode findByNameAndCustomerId(String applianceName, Integer customerId);

	int setApplianceLockFlag(int applianceId, String message);

	int clearApplianceLockFlag(int applianceId);

	List<Integer> findLockedApplianceIds();

}

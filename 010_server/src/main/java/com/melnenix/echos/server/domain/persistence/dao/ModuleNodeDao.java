/*
 * Declares ModuleNode queries keyed by Integer: a Host looked up by an int id, and the module
 * nodes that belong to a host id.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

import java.util.List;

public interface ModuleNodeDao extends GenericDAO<ModuleNode, Integer> {

	Host findHost(int id);

	List<ModuleNode> findModuleNodeByHostId(int hostId);

}

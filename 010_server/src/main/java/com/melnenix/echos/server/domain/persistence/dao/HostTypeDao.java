/*
 * Declares the HostType DAO, keyed by Integer, with a single lookup by name.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.host.HostType;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

public interface HostTypeDao extends GenericDAO<HostType, Integer> {

	HostType findByName(String name);

}

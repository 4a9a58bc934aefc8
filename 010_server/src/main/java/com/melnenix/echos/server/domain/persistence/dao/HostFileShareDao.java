/*
 * Declares the HostFileShare DAO, keyed by Integer, with nothing beyond GenericDAO.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.host.HostFileShare;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

public interface HostFileShareDao extends GenericDAO<HostFileShare, Integer> {

}

/*
 * Declares the PropertyGroup DAO, keyed by String, with nothing beyond GenericDAO.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.environment.PropertyGroup;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

public interface PropertyGroupDao extends GenericDAO<PropertyGroup, String> {

}

/*
 * Declares Properties queries that list entries by key alone or by key and value, as two overloads
 * of findAllProperties.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.environment.Properties;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

import java.util.List;

public interface PropertiesDao extends GenericDAO<Properties, Integer> {

	List<Properties> findAllProperties(String key);

	List<Properties> findAllProperties(String key, String value);

}

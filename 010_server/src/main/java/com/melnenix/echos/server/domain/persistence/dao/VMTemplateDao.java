/*
 * Declares the VMTemplate DAO, keyed by String, with one lookup by name.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.host.VMTemplate;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

public interface VMTemplateDao extends GenericDAO<VMTemplate, String> {

	VMTemplate findByName(String name);

}

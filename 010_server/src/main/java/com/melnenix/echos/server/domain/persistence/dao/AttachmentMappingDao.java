/*
 * Declares the AttachmentMapping DAO, keyed by the entity's nested ID type, with one lookup of all
 * mappings for an appliance configuration id.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.appliance.AttachmentMapping;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

import java.util.List;

public interface AttachmentMappingDao extends
		GenericDAO<AttachmentMapping, AttachmentMapping.ID> {

	List<AttachmentMapping> findAttachmentMappingByConfigId(int configId);

}

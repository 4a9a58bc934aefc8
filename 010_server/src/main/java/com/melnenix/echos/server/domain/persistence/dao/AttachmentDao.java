/*
 * Declares the DAO for Attachment entities, keyed by String, with no methods beyond GenericDAO.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

public interface AttachmentDao extends GenericDAO<Attachment, String> {

}

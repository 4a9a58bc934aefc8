/*
 * Implements AttachmentMappingDao with one HQL query that selects mappings through a field of
 * their composite key.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.appliance.AttachmentMapping;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentMappingDao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class AttachmentMappingHibernateDAO extends
		GenericHibernateDAO<AttachmentMapping, AttachmentMapping.ID> implements
		AttachmentMappingDao {

	public AttachmentMappingHibernateDAO(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

	@Override
	public List<AttachmentMapping> findAttachmentMappingByConfigId(int configId) {
		// applianceConfigId sits inside the embedded id, so the path goes through am.id; a config
		// id with no mappings yields an empty list.
		String strQuery = "from AttachmentMapping am where am.id.applianceConfigId=:configId";
		Query query = getSession().createQuery(strQuery);
		query.setParameter("configId", configId);
		List<AttachmentMapping> attachmentMapping = query.list();
		return attachmentMapping;
	}

}

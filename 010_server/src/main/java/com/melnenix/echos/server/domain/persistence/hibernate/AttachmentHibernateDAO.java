/*
 * Binds the Attachment entity, keyed by String, to the generic Hibernate DAO by passing the
 * SessionFactory up; it adds no queries of its own.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentDao;

import org.hibernate.SessionFactory;

public class AttachmentHibernateDAO extends GenericHibernateDAO<Attachment, String>
		implements AttachmentDao {

	public AttachmentHibernateDAO(SessionFactory sessionFactory){
		super(sessionFactory);
	}

}

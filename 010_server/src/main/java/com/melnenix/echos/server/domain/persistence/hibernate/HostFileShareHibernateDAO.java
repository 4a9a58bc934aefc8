/*
 * Binds HostFileShare, keyed by Integer, to the generic Hibernate DAO through the SessionFactory
 * constructor and declares no operations of its own.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.host.HostFileShare;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.HostFileShareDao;

import org.hibernate.SessionFactory;

public class HostFileShareHibernateDAO extends GenericHibernateDAO<HostFileShare, Integer>
		implements HostFileShareDao {

	public HostFileShareHibernateDAO(SessionFactory sessionFactory) {
		super(sessionFactory);
	}
}

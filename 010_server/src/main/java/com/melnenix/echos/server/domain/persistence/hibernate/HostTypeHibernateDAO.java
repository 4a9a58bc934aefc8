/*
 * Implements HostTypeDao with one HQL lookup of a host type by name.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.host.HostType;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.HostTypeDao;

import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class HostTypeHibernateDAO extends GenericHibernateDAO<HostType, Integer>
		implements HostTypeDao {

	public HostTypeHibernateDAO(SessionFactory sessionFactory){
		super(sessionFactory);
	}

	@Override
	public HostType findByName(String name) {
		// The argument is compared with the hostTypeName property; no match returns null, and
		// duplicate names make uniqueResult throw.
		Query q = getSession().createQuery("from HostType h where h.hostTypeName = :name");
		q.setParameter("name", name);
		return (HostType)q.uniqueResult();
	}

}

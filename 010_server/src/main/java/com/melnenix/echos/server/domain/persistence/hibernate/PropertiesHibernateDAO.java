/*
 * Reads Properties entities by group, or by group and subgroup, through HQL queries whose values
 * are bound as named parameters. Both overloads return every matching row as a list.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.environment.Properties;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.PropertiesDao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class PropertiesHibernateDAO extends GenericHibernateDAO<Properties, Integer> implements PropertiesDao {

	public PropertiesHibernateDAO(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Properties> findAllProperties(String propGroup) {
		// A null propGroup is compared with "=", which is never true in SQL, so it yields an empty
		// list rather than the properties with no group.
		Query q = getSession().createQuery("from Properties p where p.group=:propgroup");
		q.setParameter("propgroup", propGroup);
		return q.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Properties> findAllProperties(String propGroup,
		String propSubGroup) {
		// Both conditions must hold, so this returns a subset of what the one-argument overload
		// returns for the same group.
		Query q = getSession().createQuery("from Properties p where p.group=:propgroup and p.subGroup=:propsubgroup");
		q.setParameter("propgroup", propGroup);
		q.setParameter("propsubgroup", propSubGroup);
		return q.list();
	}

}

/*
 * Hibernate data access for PropertyGroup entities with String ids; it adds no queries and relies
 * on the inherited generic operations alone.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.environment.PropertyGroup;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.PropertyGroupDao;

import org.hibernate.SessionFactory;

public class PropertyGroupHibernateDAO extends GenericHibernateDAO<PropertyGroup, String> implements PropertyGroupDao {

	public PropertyGroupHibernateDAO(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

}

/*
 * Hibernate data access for ModuleNode entities with Integer ids, adding a lookup of module nodes
 * by the id of the host they belong to.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.ModuleNodeDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;

public class ModuleNodeHibernateDao extends GenericHibernateDAO<ModuleNode, Integer> implements ModuleNodeDao {
	public ModuleNodeHibernateDao(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

	@Override
	public Host findHost(int moduleId) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ModuleNode> findModuleNodeByHostId(int hostId) {
		Criteria criteria = getSession().createCriteria(ModuleNode.class)
				.createAlias("host", "host").add(Restrictions.eq("host.id", hostId));
		return criteria.list();
	}
}

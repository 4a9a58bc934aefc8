/*
 * Implements ApplicationNodeDao with HQL queries over one appliance's ApplicationNode rows, which
 * select upgraded, active or undoable nodes, plus a Criteria query across appliances for active
 * nodes by baked flag. The active, undoAllowed and baked properties are compared with the integers
 * 1 and 0.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.ApplicationNodeDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;

public class ApplicationNodeHibernateDAO extends
		GenericHibernateDAO<ApplicationNode, Integer> implements
		ApplicationNodeDao {

	public ApplicationNodeHibernateDAO(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

	@Override
	public List<ApplicationNode> getUpgradedApplicationNode(int applianceId) {
		String strQuery = "from ApplicationNode an where an.applianceId=:applianceId and an.upgradedFrom is not null";
		Query query = getSession().createQuery(strQuery);
		query.setParameter("applianceId", applianceId);
		List<ApplicationNode> appNodes = query.list();
		return appNodes;
	}

	@Override
	public List<ApplicationNode> getCurrenApplicationNode(int applianceId) {
		String strQuery = "from ApplicationNode an where an.applianceId=:applianceId and an.active = 1";
		Query query = getSession().createQuery(strQuery);
		query.setParameter("applianceId", applianceId);
		List<ApplicationNode> appNodes = query.list();
		return appNodes;
	}

	/**
	 * Not part of ApplicationNodeDao, so callers must hold this concrete class to reach it; it
	 * narrows the active nodes to those with undoAllowed set to 1.
	 */
	public List<ApplicationNode> getApplicationNodesForUndo(int applianceId) {
		String strQuery = "from ApplicationNode an where an.applianceId=:applianceId and an.active = 1 and an.undoAllowed = 1";
		Query query = getSession().createQuery(strQuery);
		query.setParameter("applianceId", applianceId);
		return query.list();
	}

	@Override
	public List<ApplicationNode> findAllActiveApplicationNode(boolean bakedApplication) {
		// The boolean becomes the integer stored in baked: true gives 1 and false stays 0, so
		// passing false returns the active nodes that are not baked.
		int backed = 0;
		if (bakedApplication)
			backed=1;
		
		Criteria criteria = getSession().createCriteria(ApplicationNode.class); 
		criteria.add(Restrictions.eq("baked", backed));
		criteria.add(Restrictions.eq("active", 1));
		return criteria.list();
	}

}

/*
 * Implements ApplianceConfigurationDao with HQL queries run on the session returned by the
 * inherited getSession, built from the SessionFactory passed to the constructor.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.appliance.ApplianceConfiguration;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceConfigurationDao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class ApplianceConfigurationHibernateDao extends
		GenericHibernateDAO<ApplianceConfiguration, Integer> implements
		ApplianceConfigurationDao {

	public ApplianceConfigurationHibernateDao(SessionFactory sessionFactory){
		super(sessionFactory);
	}
	
	@Override
	public ApplianceConfiguration findByApplianceIdAndRevision(int appId,
			int revision) {
		Query q = getSession().createQuery("from ApplianceConfiguration ac where ac.applianceId=:appId and ac.revision=:revision");
		q.setParameter("appId", appId);
		q.setParameter("revision", revision);
	    // uniqueResult returns null when no configuration has this appliance id and revision, and
	    // it throws if more than one does, so the pair is expected to be unique.
	    return (ApplianceConfiguration)q.uniqueResult();
	}

	@Override
	public List<ApplianceConfiguration> findAllConfigurationRevisions(int applianceId){
		Query q = getSession().createQuery("from ApplianceConfiguration ac where ac.applianceId=:appId");
		q.setParameter("appId", applianceId);
	    // list returns a raw List, unchecked against the declared generic type; an appliance with
	    // no configurations yields an empty list, and no ordering of revisions is requested.
	    return q.list(); 
	}

	
}

/*
 * Hibernate data access for VMTemplate entities with String ids, adding a lookup of a template by
 * its templateName property.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.host.VMTemplate;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.VMTemplateDao;

import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class VMTemplateHibernateDAO extends GenericHibernateDAO<VMTemplate, String> implements VMTemplateDao {

	public VMTemplateHibernateDAO(SessionFactory sessionFactory) {
		super(sessionFactory);
	}
	
	@Override
	public VMTemplate findByName(String name){
		Query q = getSession().createQuery("from VMTemplate v where v.templateName = :name");
		q.setParameter("name", name);
		// Returns null when no template has that name, and throws if several share it.
		return (VMTemplate) q.uniqueResult();
	}


}

/*
 * Implements FileServerShareDao with a single Criteria lookup of a share by its exact name.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.host.FileServerShare;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.FileServerShareDao;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;

public class FileServerShareHibernateDAO extends
		GenericHibernateDAO<FileServerShare, Integer> implements
		FileServerShareDao {

	public FileServerShareHibernateDAO(SessionFactory sessionFactory){
		super(sessionFactory);
	}

	@Override
	public FileServerShare findByName(String shareName) {
		Criteria criteria = getSession().createCriteria(FileServerShare.class);
		criteria.add(Restrictions.eq("name", shareName));
		// Returns null when no share carries the name; two shares with one name make uniqueResult
		// throw rather than pick one of them.
		return (FileServerShare) criteria.uniqueResult();
	}

}

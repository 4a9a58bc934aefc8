/*
 * Hibernate data access for IPAddress entities with Integer ids. It adds three address queries on
 * top of the generic DAO, and each query runs in the session that getSession() supplies.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.host.IPAddress;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.IPAddressDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;

public class IPAddressHibernateDAO extends GenericHibernateDAO<IPAddress, Integer> implements IPAddressDao {
	
	public IPAddressHibernateDAO(SessionFactory sessionFactory) {
		super(sessionFactory);
	}
	
	@Override
	public IPAddress findByAddress(String address){
		Query q = getSession().createQuery("from IPAddress a where a.address = :address");
		q.setParameter("address", address);
		// uniqueResult returns null when no address matches and throws if more than one row
		// matches, so the address value is expected to be unique.
		return (IPAddress) q.uniqueResult();
	}
	
	@Override
	public List<IPAddress> findAddressesWithoutHost() {
		// HQL "is null" is needed here because "= null" would never match; the result is addresses
		// with no host id set.
		Query q = getSession().createQuery("from IPAddress a where a.hostId is null");
		return q.list();
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<IPAddress> findAddressesOrderByIPAddress() {
		Criteria criteria = getSession()
			.createCriteria(IPAddress.class)
			.addOrder(Order.desc("address"));
		return criteria.list();
	}
}

/*
 * Implements CustomerDao with a Criteria lookup of one customer by exact name.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.customer.Customer;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.CustomerDao;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;

public class CustomerHibernateDAO extends GenericHibernateDAO<Customer, Integer>
		implements CustomerDao {

	public CustomerHibernateDAO(SessionFactory sessionFactory){
		super(sessionFactory);
	}

	@Override
	public Customer getCustomerByName(String customerName) {
		Criteria criteria = getSession().createCriteria(Customer.class);
		criteria.add(Restrictions.eq("name", customerName));
		// uniqueResult returns null when no customer has the name and throws if several do, so
		// customer names are expected to be unique.
		return (Customer) criteria.uniqueResult();
	}

}

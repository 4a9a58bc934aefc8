/*
 * Implements ApplianceNodeDao on the Hibernate session: lookups by name and customer use HQL or
 * Criteria, and the lock operations run named queries registered with the session factory,
 * returning update counts or id lists.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceNodeDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;

public class ApplianceNodeHibernateDao extends
		GenericHibernateDAO<ApplianceNode, Integer> implements
		ApplianceNodeDao {

	public ApplianceNodeHibernateDao(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

	@Override
	public List<ApplianceNode> findApplianceNodesForCustomer(String customer) {
		// The subquery turns the customer name into its id; if no customer has that name, the
		// comparison matches nothing and the list is empty.
		Query q = getSession().createQuery(
				"from ApplianceNode an where an.customer.id = (select c.id from Customer c where c.name=:name)");
		q.setParameter("name", customer);
		
	    return q.list(); 
	}

	@Override
	public ApplianceNode findByNameAndCustomerId(String applianceName,
			Integer customerId) {

		// The alias joins customer so that its id can be compared; name and customer id together
		// should pick at most one node, since uniqueResult throws on more.
		Criteria criteria = getSession()
				.createCriteria(getPersistentClass())
				.createAlias("customer", "customer")
				.add(Restrictions.eq("name", applianceName))
				.add(Restrictions.eq("customer.id", customerId));
		
		return (ApplianceNode) criteria.uniqueResult();
	}

	@Override
	public ApplianceNode findByName(String name) {
		Query q = getSession().createQuery(
				"from ApplianceNode an where an.name=:name");
		q.setParameter("name", name);
		
	    // Matches on name alone across all customers; uniqueResult returns null when nothing
	    // matches and throws if two nodes share the name.
	    return (ApplianceNode)q.uniqueResult(); 
	}

	@Override
	public int setApplianceLockFlag(int applianceId, String message) {
		Query q = getSession().getNamedQuery("setApplianceLockFlag");
		q.setInteger("applianceId", applianceId);
		q.setString("message", message);
		q.setInteger("userId", 1);
		// executeUpdate returns the number of rows the named update changed, so 0 means that no
		// row matched the appliance id.
		return q.executeUpdate(); 		
	}

	@Override
	public int clearApplianceLockFlag(int applianceId) {
		Query q = getSession().getNamedQuery("clearApplianceLockFlag");
		q.setInteger("applianceId", applianceId);
		q.setInteger("userId", 1);
		return q.executeUpdate(); 		
	}

	@Override
	public List<Integer> findLockedApplianceIds() {
		Query q = getSession().getNamedQuery("findLockedApplianceIds");
		return q.list(); 		
	}
	
}

/*
 * Implements HostDao with HQL for the name, state and status filters, Criteria for the unused-host
 * and IP-address lookups, and projections that return only names, ids or id-name summaries rather
 * than whole Host entities.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.host.CustomizationForApplianceHostStatus;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostSummary;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.HostDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;

public class HostHibernateDAO extends GenericHibernateDAO<Host, Integer>
		implements HostDao {

	public HostHibernateDAO(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

	@Override
	public Host findHostByName(String name) {
		Query q = getSession().createQuery("from Host h where h.name = :name");
		q.setParameter("name", name);
		return (Host)q.uniqueResult();
	}

	@Override
	public List<Host> findUnusedHosts() {
		Criteria criteria = getSession().createCriteria(Host.class);
		// A host counts as unused only if no appliance is assigned to it and its status is still
		// UNCUSTOMIZED; a host that fails either test is left out.
		criteria.add(Restrictions.isNull("assignedToApplianceId"));
		criteria.add(Restrictions.eq("customizationForApplianceStatus", CustomizationForApplianceHostStatus.UNCUSTOMIZED));
		return criteria.list();
	}

	@Override
	public List<Host> findHostsByState(String state) {
		Query q = getSession().createQuery("from Host h where h.status = :state");
		q.setParameter("state", state);
		return q.list();
	}

	@Override
	public List<Host> findHostsByCustomizationStatus(
			CustomizationForApplianceHostStatus status) {
		Query q = getSession().createQuery("from Host h where h.customizationForApplianceStatus = :status");
		q.setParameter("status", status);
		return q.list();
	}
	
	
	@Override
	public List<String> findAllHostNames() {
		// Selecting a single property makes each row a String rather than a Host entity.
		Query q = getSession().createQuery("select h.name from Host h");
		return q.list();
		
	}
	
	@Override
	public List<HostSummary> findAllHostSummaries() {
		// aliasToBean copies each row's id and name aliases onto the HostSummary properties of the
		// same names, so the aliases must match those property names.
		Query q = getSession().createQuery("select h.id as id, h.name as name from Host h").setResultTransformer(Transformers.aliasToBean(HostSummary.class));
		return  q.list();
	}
	
	@Override
	public List<Integer> findAllHostIds() {
		Query q = getSession().createQuery("select h.id from Host h");
		return q.list();
		
	}


	@Override
	public Host findByIpAddress(String ipAddress) {
		// The nested createCriteria joins the host's ipaddressSet and applies the address test to
		// the joined rows; uniqueResult returns the one owning host, null if there is none, and
		// throws if more than one host matches.
		Criteria c = getSession().createCriteria(Host.class).createCriteria("ipaddressSet").add(Restrictions.eq("address", ipAddress));
		return (Host) c.uniqueResult();
	}

}

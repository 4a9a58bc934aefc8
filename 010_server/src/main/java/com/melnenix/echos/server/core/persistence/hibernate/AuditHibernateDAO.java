package com.melnenix.echos.server.core.persistence.hibernate;

import com.melnenix.echos.server.api.core.framework.query.PageableResult;
import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.core.persistence.dao.AuditDao;

import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class AuditHibernateDAO extends GenericHibernateDAO<Audit, Integer> implements AuditDao {

	public AuditHibernateDAO(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

	private Criteria restricted(List<Criterion> restrictions) {
		Criteria criteria = getSession().createCriteria(Audit.class);
		for (Criterion c : restrictions) {
			criteria.add(c);
		}
		return criteria;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Audit> findAll(List<Criterion> restrictions) {
		return restricted(restrictions).addOrder(Order.desc("eventDate")).addOrder(Order.desc("id")).list();
	}

	@Override
	public PageableResult findAll(PageableResult result, List<Criterion> restrictions) {
		Number count = (Number) restricted(restrictions).setProjection(Projections.rowCount()).uniqueResult();
		result.setTotalRecordCount(count.intValue());
		Criteria criteria = restricted(restrictions);
		if (result.hasSortColumns()) {
			for (Map.Entry<String, Boolean> sort : result.getSortColumns().entrySet()) {
				criteria.addOrder(sort.getValue() ? Order.asc(sort.getKey()) : Order.desc(sort.getKey()));
			}
		} else {
			criteria.addOrder(Order.desc("eventDate")).addOrder(Order.desc("id"));
		}
		criteria.setFirstResult(result.getFirstRecordNumber() - 1);
		criteria.setMaxResults(result.getPageLength());
		result.setData(criteria.list());
		return result;
	}
}

package com.melnenix.echos.server.core.persistence.dao;

import com.melnenix.echos.server.api.core.framework.query.PageableResult;
import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

import java.util.List;

import org.hibernate.criterion.Criterion;

public interface AuditDao extends GenericDAO<Audit, Integer> {

	/**
	 * @return the audit entries that meet all restrictions, the newest first
	 */
	List<Audit> findAll(List<Criterion> restrictions);

	/**
	 * Fills the result with the page it asks for of the entries that meet all restrictions, and
	 * with their total count.
	 */
	PageableResult findAll(PageableResult result, List<Criterion> restrictions);
}

/*
 * Implements ApplianceImportDao with one HQL filter on template name and version, and one Criteria
 * projection that flattens each import and its user's username into a plain row for listing.
 */
package com.melnenix.echos.server.domain.persistence.hibernate;

import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.core.framework.hibernate.GenericHibernateDAO;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceImportDao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;

public class ApplianceImportHibernateDAO extends
		GenericHibernateDAO<ApplianceImport, Integer> implements
		ApplianceImportDao {

	public ApplianceImportHibernateDAO(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

	@Override
	public List<ApplianceImport> findAllByTemplateNameAndVersion(
			String templateName, String templateVersion) {
		String strQuery = "from ApplianceImport ai where ai.applianceTemplateName=:templateName and ai.applianceTemplateVersion=:templateVersion";
		Query query = getSession().createQuery(strQuery);
		query.setParameter("templateName", templateName);
		query.setParameter("templateVersion", templateVersion);
		// Both parameters must match exactly; a null argument is compared with equality, which in
		// SQL matches no rows, so it gives an empty list.
		List<ApplianceImport> applianceImports = query.list();
		return applianceImports;
	}

	@Override
	public List<?> findAllForDisplay() {
		// createAlias joins user as an inner join, so imports without a user are left out; each
		// result row is an Object[] of seven values in the order they are added: id, name,
		// template name, template version, comment, created and username.
		Criteria criteria = getSession().createCriteria(ApplianceImport.class).createAlias("user", "user")
				.setProjection(
					Projections.projectionList()
						.add(Projections.property("id"))
						.add(Projections.property("name"))
						.add(Projections.property("applianceTemplateName"))
						.add(Projections.property("applianceTemplateVersion"))
						.add(Projections.property("comment"))
						.add(Projections.property("created"))
						.add(Projections.property("user.username"))
				);
		return criteria.list();
	}

}

/*
 * Declares ApplianceImport queries keyed by Integer: imports filtered by template name and
 * version, and a display listing whose rows come back untyped.
 */
package com.melnenix.echos.server.domain.persistence.dao;

import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.core.framework.dao.GenericDAO;

import java.util.List;

public interface ApplianceImportDao extends
		GenericDAO<ApplianceImport, Integer> {

	List<ApplianceImport> findAllByTemplateNameAndVersion(String templateName,
			String templateVersion);

	List<?> findAllForDisplay();

}

package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchive;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchiveManifest;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceImportService;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentSourceEnum;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import com.melnenix.echos.server.domain.persistence.dao.ApplianceImportDao;
import com.melnenix.echos.server.domain.persistence.dao.AttachmentDao;
import com.melnenix.echos.server.domain.persistence.hibernate.ApplianceImportHibernateDAO;
import com.melnenix.echos.server.domain.persistence.hibernate.AttachmentHibernateDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("applianceImportService")
@Transactional
public class ApplianceImportServiceImpl extends EntityService implements ApplianceImportService {

	private ApplianceImportDao applianceImportDao;

	private AttachmentDao attachmentDao;

	public void init() {
		applianceImportDao = new ApplianceImportHibernateDAO(sessionFactory);
		attachmentDao = new AttachmentHibernateDAO(sessionFactory);
	}

	public List<ApplianceImport> getAvailableImportForCreation(TemplateKey templateKey) {
		return applianceImportDao.findAllByTemplateNameAndVersion(templateKey.getName(), templateKey.getVersion());
	}

	public List<ApplianceImport> getAvailableImportForUpgrade(TemplateKey templateKey) {
		// the imports of other versions of the same appliance template
		List<ApplianceImport> available = new ArrayList<ApplianceImport>();
		for (ApplianceImport ai : applianceImportDao.findAll()) {
			if (templateKey.getName().equals(ai.getApplianceTemplateName())
					&& !templateKey.getVersion().equals(ai.getApplianceTemplateVersion())) {
				available.add(ai);
			}
		}
		return available;
	}

	public List<ApplianceImport> findAll() {
		return applianceImportDao.findAll();
	}

	public void deleteImportedConfiguration(List<ApplianceImport> imported) {
		for (ApplianceImport ai : imported) {
			ApplianceImport persistent = applianceImportDao.findById(ai.getId(), false);
			if (persistent != null) {
				applianceImportDao.makeTransient(persistent);
			}
		}
	}

	public ApplianceImport findApplianceImportById(Integer id) {
		return applianceImportDao.findById(id, false);
	}

	public ApplianceImport createApplianceImport(String name, ApplianceArchive archive, UserContext userContext) {
		Date now = new Date();
		int userId = UserContextUtils.getCurrentUserId(userContext);
		// the archive's attachments, which its configuration names by id
		if (archive.getAttachments() != null) {
			for (Map.Entry<String, byte[]> e : archive.getAttachments().entrySet()) {
				if (attachmentDao.findById(e.getKey(), false) == null) {
					Attachment attachment = new Attachment();
					attachment.setId(e.getKey());
					attachment.setData(e.getValue());
					attachment.setSource(AttachmentSourceEnum.IMPORT.toString());
					attachment.setCreated(now);
					attachment.setCreatedBy(userId);
					attachment.setFromImport(1);
					attachmentDao.makePersistent(attachment);
				}
			}
		}
		ApplianceArchiveManifest manifest = archive.getManifest();
		ApplianceImport ai = new ApplianceImport();
		ai.setName(name);
		ai.setApplianceTemplateName(manifest.getApplianceTemplateName());
		ai.setApplianceTemplateVersion(manifest.getApplianceTemplateVersion());
		ai.setComment(archive.getComment());
		ai.setCreated(now);
		ai.setUser(userContext.getUser());
		ai.setConfigData(archive.getConfiguration());
		return applianceImportDao.makePersistent(ai);
	}
}

/*
 * Serves VMTemplate records through a Hibernate-backed DAO that init() builds from the session
 * factory inherited from EntityService. init() must run before any lookup, because every query
 * method reads the DAO field, which stays null until then.
 */
package com.melnenix.echos.server.domain.service.host;

import com.melnenix.echos.server.api.domain.model.host.VMTemplate;
import com.melnenix.echos.server.api.domain.service.host.VMTemplateService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.domain.persistence.dao.VMTemplateDao;
import com.melnenix.echos.server.domain.persistence.hibernate.VMTemplateHibernateDAO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides access to {@code VMTemplate} entities.
 * 
 */
@Service("vmtemplateService")
@Transactional
public class VMTemplateServiceImpl extends EntityService implements VMTemplateService {

    private VMTemplateDao vmtemplateDao;

    /**
     * Creates the DAO that findAllVMTemplates and findVMTemplateByName delegate to, so it has to
     * run before either of them.
     */
    public void init() {
        vmtemplateDao = new VMTemplateHibernateDAO(sessionFactory);
    }

    public List<VMTemplate> findAllVMTemplates() {
        return vmtemplateDao.findAll();
    }

    /**
     * Maps each template from findAllVMTemplates to its name, in the order the DAO returns them.
     * Duplicate names are kept, and no templates gives an empty list.
     */
    public List<String> getVMTemplateNames() {
        List<String> templateList = new ArrayList<String>();
        for (VMTemplate vmT : this.findAllVMTemplates()) {
            templateList.add(vmT.getTemplateName());
        }
        return templateList;
    }

    @Override
    public VMTemplate findVMTemplateByName(String name) {
        return vmtemplateDao.findByName(name);
    }
}

/*
 * Looks up one module node by id through a DAO, inside a Spring service whose calls each run in a
 * new transaction of their own. The DAO is built in init from the inherited session factory or
 * supplied through the setter, and one of the two must happen before getModule is called.
 */
package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.domain.persistence.dao.ModuleNodeDao;
import com.melnenix.echos.server.domain.persistence.hibernate.ModuleNodeHibernateDao;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional ( propagation = Propagation.REQUIRES_NEW )
public class ModuleServiceUtils extends EntityService {

    
    private ModuleNodeDao moduleNodeDao;
    
    
    // Must run before getModule unless setModuleNodeDao was used, because moduleNodeDao starts out
    // null.
    public void init() {
        moduleNodeDao = new ModuleNodeHibernateDao(sessionFactory);
    }

    public ModuleNodeDao getModuleNodeDao() {
        return moduleNodeDao;
    }

    public void setModuleNodeDao(ModuleNodeDao moduleNodeDao) {
        this.moduleNodeDao = moduleNodeDao;
    }
    
    
    public ModuleNode getModule(Integer moduleId) {
        ModuleNode ret = moduleNodeDao.findById(moduleId, false);
        return ret;
    }
    
    
}

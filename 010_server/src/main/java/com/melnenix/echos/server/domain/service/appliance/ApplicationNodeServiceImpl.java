package com.melnenix.echos.server.domain.service.appliance;

import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.service.appliance.ApplicationNodeService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import com.melnenix.echos.server.domain.persistence.dao.ApplicationNodeDao;
import com.melnenix.echos.server.domain.persistence.hibernate.ApplicationNodeHibernateDAO;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("applicationNodeService")
@Transactional
public class ApplicationNodeServiceImpl extends EntityService implements ApplicationNodeService {

	private ApplicationNodeDao applicationNodeDao;

	public void init() {
		applicationNodeDao = new ApplicationNodeHibernateDAO(sessionFactory);
	}

	public List<ApplicationNode> findAllActiveApplicationNode(boolean isUpgrade) {
		return applicationNodeDao.findAllActiveApplicationNode(isUpgrade);
	}

	public void saveApplicationNode(ApplicationNode applicationConfig) {
		applicationNodeDao.makePersistent(applicationConfig);
	}

	public void changeBakedFlag(int applianceId, String applicationNodeName, boolean flag, UserContext usercontext) {
		for (ApplicationNode applicationNode : applicationNodeDao.getCurrenApplicationNode(applianceId)) {
			if (applicationNode.getName().equals(applicationNodeName)) {
				Date now = new Date();
				applicationNode.setBaked(flag ? 1 : 0);
				applicationNode.setBakedLastUpdated(now);
				applicationNode.setUpdated(now);
				applicationNode.setUpdatedBy(UserContextUtils.getCurrentUserId(usercontext));
				applicationNodeDao.makePersistent(applicationNode);
			}
		}
	}
}

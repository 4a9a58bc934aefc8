package com.melnenix.echos.server.domain.service.host;

import com.melnenix.echos.server.api.domain.model.host.HostType;
import com.melnenix.echos.server.api.domain.model.host.VMTemplate;
import com.melnenix.echos.server.api.domain.service.host.HostTypeService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.domain.persistence.dao.HostTypeDao;
import com.melnenix.echos.server.domain.persistence.hibernate.HostTypeHibernateDAO;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("hostTypeService")
@Transactional
public class HostTypeServiceImpl extends EntityService implements HostTypeService {

	private HostTypeDao hostTypeDao;

	public void init() {
		hostTypeDao = new HostTypeHibernateDAO(sessionFactory);
	}

	public HostType findHostTypeByName(String name) {
		return hostTypeDao.findByName(name);
	}

	public HostType addHostType(String name, String osFamily, VMTemplate vmTemplate) {
		HostType hostType = new HostType();
		hostType.setHostTypeName(name);
		hostType.setOsFamily(osFamily);
		hostType.setVmTemplate(vmTemplate);
		return hostTypeDao.makePersistent(hostType);
	}

	public List<HostType> findHostTypes() {
		return hostTypeDao.findAll();
	}

	public void deleteHostType(Integer id) {
		HostType hostType = hostTypeDao.findById(id, false);
		if (hostType != null) {
			hostTypeDao.makeTransient(hostType);
		}
	}
}

package com.melnenix.echos.server.domain.service.host;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.RemoteFileShareMapping;
import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.api.core.service.audit.AuditService;
import com.melnenix.echos.server.api.core.service.audit.EventCategoryEnum;
import com.melnenix.echos.server.api.core.service.audit.EventEnum;
import com.melnenix.echos.server.api.core.service.audit.EventSourceEnum;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.domain.model.host.CustomizationForApplianceHostStatus;
import com.melnenix.echos.server.api.domain.model.host.FileServerShare;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostFileShare;
import com.melnenix.echos.server.api.domain.model.host.HostSummary;
import com.melnenix.echos.server.api.domain.model.host.HostType;
import com.melnenix.echos.server.api.domain.model.host.IPAddress;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.core.framework.entity.EntityService;
import com.melnenix.echos.server.core.service.audit.AuditUtil;
import com.melnenix.echos.server.core.service.audit.CommonEvent;
import com.melnenix.echos.server.core.service.user.UserContextUtils;
import com.melnenix.echos.server.domain.persistence.dao.FileServerShareDao;
import com.melnenix.echos.server.domain.persistence.dao.HostDao;
import com.melnenix.echos.server.domain.persistence.hibernate.FileServerShareHibernateDAO;
import com.melnenix.echos.server.domain.persistence.hibernate.HostHibernateDAO;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("hostService")
@Transactional
public class HostServiceImpl extends EntityService implements HostService {

	private static final Logger logger = Logger.getLogger(HostServiceImpl.class);

	@Autowired(required = true)
	private HostTasks hostTasks;

	@Autowired(required = true)
	private AuditService auditService;

	private HostDao hostDao;

	private FileServerShareDao fileServerShareDao;

	private boolean devMode;

	public void init() {
		hostDao = new HostHibernateDAO(sessionFactory);
		fileServerShareDao = new FileServerShareHibernateDAO(sessionFactory);
	}

	public Host findHostById(Integer hostId) {
		return hostDao.findById(hostId, false);
	}

	public Host findHostByIPAddress(String ipAddress) {
		return hostDao.findByIpAddress(ipAddress);
	}

	public List<Host> findUnusedHosts() {
		return hostDao.findUnusedHosts();
	}

	public List<Integer> findAllHostIds() {
		return hostDao.findAllHostIds();
	}

	public List<HostSummary> findAllHostSummaries() {
		return hostDao.findAllHostSummaries();
	}

	public List<Host> findHostsToCustomizeForAppliance() {
		return hostDao.findHostsByCustomizationStatus(CustomizationForApplianceHostStatus.CUSTOMIZATION_REQUIRED);
	}

	public List<Host> findHostsToUncustomizeForAppliance() {
		return hostDao.findHostsByCustomizationStatus(CustomizationForApplianceHostStatus.UNCUSTOMIZATION_REQUIRED);
	}

	public void updateHost(Host host, UserContext uc) {
		host.setUpdated(new Date());
		if (uc != null) {
			host.setUpdatedBy(uc.getUser().getId());
		}
		hostDao.makePersistent(host);
	}

	public Host registerHost(String hostName, HostType hostType, IPAddress ipAddress, boolean managed) {
		return registerHost(hostName, hostType, ipAddress, null, managed);
	}

	/**
	 * Registers a host that runs already (its agent answers at the address and port), free for
	 * appliances.
	 */
	public Host registerHost(String hostName, HostType hostType, IPAddress ipAddress, String port, boolean managed) {
		Date now = new Date();
		Host host = new Host();
		host.setName(hostName);
		host.setHostType(hostType);
		host.setIPAddress(ipAddress);
		host.setPort(port);
		host.setManaged(managed);
		host.setStatus(Host.STATUS_RUNNING);
		host.setStatusupdated(now);
		host.setUpdated(now);
		host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.UNCUSTOMIZED);
		hostDao.makePersistent(host);
		ipAddress.setHostId(host.getId());
		logger.info("registered host " + hostName + " (" + ipAddress.getAddress() + (port != null ? ":" + port : "") + ")");
		return host;
	}

	/**
	 * Assigns the host to the appliance; the file shares that the host configuration maps are
	 * mounted on the host by its customization.
	 */
	public void assignHost(Host host, Appliance appliance, HostConfiguration hostConfiguration, UserContext uc) {
		host.setAssignedToApplianceId(appliance.getApplianceId() != null ? appliance.getApplianceId().intValue() : null);
		if (hostConfiguration.getRemoteFileShareMappings() != null) {
			for (RemoteFileShareMapping mapping : hostConfiguration.getRemoteFileShareMappings()) {
				FileServerShare share = fileServerShareDao.findByName(mapping.getFileServerShareName());
				if (share == null) {
					logger.warn("file server share " + mapping.getFileServerShareName() + " is not configured; host "
							+ host.getName() + " will not mount it on " + mapping.getLocalMountPoint());
					continue;
				}
				HostFileShare hostFileShare = new HostFileShare();
				hostFileShare.setCustomerId(UserContextUtils.getCustomerId(uc));
				hostFileShare.setFileServerShare(share);
				hostFileShare.setLocalMountPoint(mapping.getLocalMountPoint());
				if (host.getHostFileShares() == null) {
					host.setHostFileShares(new HashSet<HostFileShare>());
				}
				host.getHostFileShares().add(hostFileShare);
				host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.CUSTOMIZATION_REQUIRED);
			}
		}
		updateHost(host, uc);
	}

	/**
	 * Frees the host of its appliance; the file shares mounted for the appliance are removed by the
	 * host's uncustomization.
	 */
	public void unassignHost(Host host, String applianceName, String applicationName, String moduleName, String reason,
			UserContext uc) {
		host.setAssignedToApplianceId(null);
		if (host.getHostFileShares() != null && !host.getHostFileShares().isEmpty()) {
			host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.UNCUSTOMIZATION_REQUIRED);
		}
		updateHost(host, uc);

		LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		keyValue.put("Action", "Host Unassigned");
		keyValue.put("Host", host.getName());
		keyValue.put("Host IP", host.getPrimaryIPAddressString());
		keyValue.put("Reason", reason);
		CommonEvent event = new CommonEvent();
		event.logEvent(keyValue);
		Audit audit = AuditUtil.createAuditObjectForHost(host, uc);
		audit.setAppliance(applianceName);
		audit.setApplication(applicationName);
		audit.setModule(moduleName);
		auditService.saveAuditData(audit, event, EventEnum.HOST_UNASSIGNED, EventCategoryEnum.INFO, EventSourceEnum.SERVER);
	}

	public void deleteHost(Integer hostId, UserContext uc) {
		Host host = hostDao.findById(hostId, false);
		if (host != null) {
			hostDao.makeTransient(host);
		}
	}

	public void startHostCustomizationForAppliance(Integer hostId, UserContext uc) {
		Host host = hostDao.findById(hostId, false);
		host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.CUSTOMIZATION_RUNNING);
		updateHost(host, uc);
		hostTasks.submitCustomizeHostTask(host, uc);
	}

	public void startHostUncustomizationAfterAppliance(Integer hostId, UserContext uc) {
		Host host = hostDao.findById(hostId, false);
		host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.UNCUSTOMIZATION_RUNNING);
		updateHost(host, uc);
		hostTasks.submitUncustomizeHostTask(host, uc);
	}

	public boolean isDevMode() {
		return devMode;
	}

	public void setDevMode(boolean devMode) {
		this.devMode = devMode;
	}
}

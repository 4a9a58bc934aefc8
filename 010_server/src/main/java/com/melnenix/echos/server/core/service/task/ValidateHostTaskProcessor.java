package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.common.EchosSecureFieldEncryptor;
import com.melnenix.echos.common.utils.OsFamily;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleStateMap;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxy;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxyProvider;
import com.melnenix.echos.server.domain.service.validator.AntiVirusConnectivityValidator;
import com.melnenix.echos.server.domain.service.validator.HostAdministrativeUserValidator;
import com.melnenix.echos.server.domain.service.validator.HostAgentValidator;
import com.melnenix.echos.server.domain.service.validator.HostDiskSpaceValidator;
import com.melnenix.echos.server.domain.service.validator.HostMemoryValidator;
import com.melnenix.echos.server.domain.service.validator.HostSoftwareValidator;
import com.melnenix.echos.server.domain.service.validator.HostValidator;
import com.melnenix.echos.server.domain.service.validator.SmtpConnectivityValidator;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the host validators (agent, administrative user, software, memory, disk space, SMTP and
 * anti-virus connectivity) on the host of the task for the modules the appliance assigns to it.
 */
public class ValidateHostTaskProcessor extends BaseTaskProcessor {

	private static final Logger logger = LoggerFactory.getLogger(ValidateHostTaskProcessor.class);

	private String ipAddress;
	private String osFamily;
	private String adminUser;
	private String adminPwd;
	private String applianceXml;
	private ModuleStateMap moduleNameToRuntimeStateMap = new ModuleStateMap();
	private RemoteHostProxy remoteHostProxy;

	@Override
	public void init() {
		TaskProperties props = task.getTaskProperties();
		ipAddress = props.getString("ipAddress");
		osFamily = props.getString("osFamily");
		adminUser = props.getString("adminUser");
		String encryptedPwd = props.getString("adminPwd");
		adminPwd = encryptedPwd != null ? new EchosSecureFieldEncryptor().decrypt(encryptedPwd) : null;
		applianceXml = props.getString("applianceXml");
		String stateMap = props.getString("moduleNameToRuntimeStateMap");
		if (stateMap != null) {
			moduleNameToRuntimeStateMap.loadMapString(stateMap);
		}
		RemoteHostProxyProvider hostProxyProvider = new RemoteHostProxyProvider(getAgentServiceProvider());
		remoteHostProxy = hostProxyProvider.getRemoteHostProxy(null, ipAddress, props.getString("port"));
	}

	@Override
	public ExecutionResult run() {
		logger.info("executing host validation task for IP: " + ipAddress);
		ExecutionResult eR = new ExecutionResult();
		try {
			List<String> errors = new ArrayList<String>();
			for (HostValidator validator : createValidators()) {
				ValidationMessage msg = validator.run();
				if (msg != null) {
					logger.info(validator.getName() + ": " + msg.getMessage());
					errors.add(msg.getMessage());
				}
				if (msg != null && validator instanceof HostAgentValidator) {
					break; // nothing else can be checked without the agent
				}
			}
			if (errors.isEmpty()) {
				eR.setTaskProgressState("host passed validation, host=" + ipAddress);
				eR.setResult(Result.SUCCESS);
			} else {
				StringBuilder text = new StringBuilder();
				for (String error : errors) {
					text.append(text.length() > 0 ? "<BR>" : "").append(error);
				}
				eR.setTaskProgressState(text.toString());
				eR.setErrorMessage(text.toString());
				eR.setResult(Result.ERROR);
			}
		} catch (Throwable t) {
			logger.error("task failed: ipAddress=" + ipAddress, t);
			eR.setTaskProgressState(t.getMessage());
			eR.setErrorMessage(t.getMessage());
			eR.setResult(Result.ERROR);
		}
		return eR;
	}

	private List<HostValidator> createValidators() {
		List<Module> modules = new ArrayList<Module>();
		if (applianceXml != null) {
			Appliance appliance = xmlUtils.load(applianceXml, tR);
			modules = appliance.findModulesAssignedToHostWithIP(ipAddress);
		}
		List<HostValidator> validators = new ArrayList<HostValidator>();
		validators.add(new HostAgentValidator(remoteHostProxy));
		if (adminUser != null) {
			validators.add(new HostAdministrativeUserValidator(remoteHostProxy, adminUser, adminPwd));
		}
		validators.add(new HostSoftwareValidator(remoteHostProxy, modules));
		validators.add(new HostMemoryValidator(remoteHostProxy, modules,
				getHostMemoryEstimatorFactory().create(OsFamily.toOsFamily(osFamily))));
		validators.add(new HostDiskSpaceValidator(remoteHostProxy, modules, moduleNameToRuntimeStateMap));
		validators.add(new SmtpConnectivityValidator(remoteHostProxy, modules));
		validators.add(new AntiVirusConnectivityValidator(remoteHostProxy, modules));
		return validators;
	}

	@Override
	public void onTaskFail() {
	}
}

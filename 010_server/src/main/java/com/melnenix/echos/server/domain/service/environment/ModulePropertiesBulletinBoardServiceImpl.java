package com.melnenix.echos.server.domain.service.environment;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.server.api.domain.service.environment.ModulePropertiesBulletinBoardService;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Keeps in memory the properties that the modules' hosts last reported (the installation.properties
 * of each module), by appliance, application and module name.
 */
@Service("modulePropertiesBulletinBoard")
public class ModulePropertiesBulletinBoardServiceImpl implements ModulePropertiesBulletinBoardService {

	private final Map<String, Properties> board = new ConcurrentHashMap<String, Properties>();

	public void post(String applianceName, String applicationName, String moduleName, String properties) {
		Properties props = new Properties();
		try {
			props.load(new StringReader(properties));
		} catch (IOException e) {
			throw new RuntimeException("Failed to read the properties of module " + moduleName, e);
		}
		board.put(key(applianceName, applicationName, moduleName), props);
	}

	public Properties get(Module module) {
		return board.get(key(module.getAppliance().getName(), module.getApplication().getName(), module.getName()));
	}

	public void clear() {
		board.clear();
	}

	private String key(String applianceName, String applicationName, String moduleName) {
		return applianceName + "/" + applicationName + "/" + moduleName;
	}
}

/*
 * Builds a file-based template repository at the location named in the host configuration, with
 * package unpacking and caching switched on, and reloads it before returning. Each call loads the
 * host configuration again and returns a new, already populated instance.
 */
package com.melnenix.echos.agent.utils;

import com.melnenix.echos.agent.utils.config.HostConfig;
import com.melnenix.echos.agent.utils.config.HostConfigurationUtils;
import com.melnenix.echos.apptemplatesdk.repository.FileBasedTemplateRepository;

public class TemplateRepositoryUtils {

	public static FileBasedTemplateRepository getTemplateRepository() {
		HostConfig hostConfig = HostConfigurationUtils.loadHostConfiguration();
	
		String repoLocation = hostConfig.getEchosRepositoryLocation();
	
		FileBasedTemplateRepository tR =  new FileBasedTemplateRepository();
		tR.setEchosRepositoryLocation(repoLocation);
		tR.setUnpackInstalledPackages(true);
		tR.setUseCache(true);
		
		// load all stuff during the call
		tR.reload();
		return tR;
	}
	
}

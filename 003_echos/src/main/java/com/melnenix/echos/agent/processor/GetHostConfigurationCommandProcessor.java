/*
 * Answers a host-configuration request by loading the current host configuration, turning it into
 * a list of host properties and, when the request asks for it, adding the software packages found
 * under the configured software root directory. The request is captured in the constructor and is
 * read only when getHostConfiguration runs.
 */
package com.melnenix.echos.agent.processor;

import com.melnenix.echos.agent.client.messages.GetHostConfiguration;
import com.melnenix.echos.agent.client.messages.GetHostConfigurationResponse;
import com.melnenix.echos.agent.client.messages.HostProperty;
import com.melnenix.echos.agent.client.messages.SoftwarePackageDescriptor;
import com.melnenix.echos.agent.utils.InstalledSoftwareLocator;
import com.melnenix.echos.agent.utils.config.HostConfig;
import com.melnenix.echos.agent.utils.config.HostConfigurationUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetHostConfigurationCommandProcessor extends BaseCommandProcessor {
	
	private static final Logger logger = LoggerFactory.getLogger(GetHostConfigurationCommandProcessor.class);
	private GetHostConfiguration request;
	
	public GetHostConfigurationCommandProcessor(GetHostConfiguration request) {
		super();
		this.request = request;
	}
	

	public GetHostConfigurationResponse getHostConfiguration(){
		
		GetHostConfigurationResponse response = new GetHostConfigurationResponse();
		
		// get latest host configuration
		HostConfig hostConfig = HostConfigurationUtils.loadHostConfiguration();
		List<HostProperty> hostProps = HostConfigurationUtils.toHostProperties(hostConfig);
		
		response.setHostProperties(hostProps);
		// Both flags start false; the installed-software flag is then overwritten from the
		// request, while the mount-points flag is never set again here and stays false.
		response.setInstalledSoftwareIncluded(false);
		response.setMountPointsIncluded(false);
		
		// include installed software, if needed
		response.setInstalledSoftwareIncluded(request.isIncludeInstalledSoftwareInfo());
		if (request.isIncludeInstalledSoftwareInfo()){
			
			// The software root comes from the same configuration snapshot loaded above, so the
			// property list and the software scan reflect a single load.
			String installedSoftwareDir = hostConfig.getSoftwareRootDir();	
			InstalledSoftwareLocator softLocator = new InstalledSoftwareLocator ();
			List<SoftwarePackageDescriptor> softwarePackages = softLocator.getInstalledSoftware(installedSoftwareDir);
			
			response.setInstalledSoftware(softwarePackages);
		}
			
			
		return response;
		
	}

}

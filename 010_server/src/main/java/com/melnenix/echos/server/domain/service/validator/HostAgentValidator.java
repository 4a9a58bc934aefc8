/*
 * Reports whether a host's remote agent is running and whether it can reach the template package
 * repository. It returns an error message for the first check that fails, or null when both pass.
 */
package com.melnenix.echos.server.domain.service.validator;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// checks that agent is still available and that it can still access the template package repository

public class HostAgentValidator extends HostValidator {
	private static final Logger logger = LoggerFactory.getLogger(HostAgentValidator.class);

	private RemoteHostProxy hostProxy;

 
	public HostAgentValidator(RemoteHostProxy hostProxy) {
		this.hostProxy = hostProxy;
		 
	}

	@Override
	public ValidationMessage run() {
		   
		// Checked first, so a host whose agent is down gets only this message and the repository
		// is never queried.
		if (!this.hostProxy.isAgentRunning()) {
			return createAgentIsNotAvailableValidationMessage();
		}
		
		if (!this.hostProxy.isTemplateRepositoryAccessible()) {
			return createRepositoryIsNotAccessibleValidationMessage();
		}
		return null;
	}

	private ValidationMessage createRepositoryIsNotAccessibleValidationMessage() {
		
		String msg = createRepositoryIsNotAccessibleMessage(this.hostProxy.getHostname(),
															this.hostProxy.getIpAddress(),
															this.hostProxy.getPort());
		return createValidationMessage(msg);
	 
	}
	
	private String createRepositoryIsNotAccessibleMessage(String hostname, String ipAddress, String port) {
		return 
				getHostSummaryForMessage(hostname, ipAddress, port) + 
				" - echos agent doesn't have access to template package repository"
				;
	}
	

	private ValidationMessage createAgentIsNotAvailableValidationMessage() {
		
		// Uses the same host summary format as the repository message, with the agent-unavailable
		// wording.
		String msg = createAgentIsNotAvailableMessage(this.hostProxy.getHostname(),
															this.hostProxy.getIpAddress(),
															this.hostProxy.getPort());
		return createValidationMessage(msg);
	 
	}
	
	private String createAgentIsNotAvailableMessage(String hostname, String ipAddress, String port) {
		return 
				getHostSummaryForMessage(hostname, ipAddress, port) + 
				" - echos agent is not available"
				;
	}
	
	
	@Override
	public String getName() {
		return HostAgentValidator.class.getSimpleName();
	}

}

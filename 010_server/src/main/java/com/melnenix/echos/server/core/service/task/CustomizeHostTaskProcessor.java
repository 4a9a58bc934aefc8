/*
 * Pushes each file share defined for a host to the host's agent, sending one configuration request
 * per share with the owning customer's credentials. It then marks the host's appliance
 * customization as CUSTOMIZED, even when the host has no shares. init() reads hostId and the
 * services that the single pass of run() needs. Any failure makes run() return ERROR, and
 * onTaskFail() reloads the host and sets CUSTOMIZATION_ERROR.
 */
package com.melnenix.echos.server.core.service.task;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.messages.FileShareConfigRequest;
import com.melnenix.echos.server.api.core.service.task.ExecutionResult;
import com.melnenix.echos.server.api.core.service.task.Result;
import com.melnenix.echos.server.api.core.service.task.TaskProperties;
import com.melnenix.echos.server.api.domain.model.customer.Customer;
import com.melnenix.echos.server.api.domain.model.host.CustomizationForApplianceHostStatus;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostFileShare;
import com.melnenix.echos.server.api.domain.service.customer.CustomerService;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;

import java.util.Set;

import org.apache.log4j.Logger;

public class CustomizeHostTaskProcessor extends BaseTaskProcessor {

	private static final Logger logger = Logger.getLogger(CustomizeHostTaskProcessor.class);

	/**
	 * Set at construction and fetched again in init().
	 */
	private AgentServiceProvider agentServiceProvider = getAgentServiceProvider();

	private HostService hostService;
	private CustomerService customerService;

	private Integer hostId;

	public CustomizeHostTaskProcessor() {

	}

	@Override
	public void init() {
		TaskProperties props = task.getTaskProperties();
		hostId = props.getInteger("hostId");
		hostService = getHostService();
		customerService = getCustomerService();
		agentServiceProvider = getAgentServiceProvider();
	}

	@Override
	public ExecutionResult run() {
		logger.info(this.getClass().getSimpleName()+" started for hostId: "+hostId);
		Result result = Result.SUCCESS;
		// Declared outside the try so the result can carry the host after a failure; it stays null
		// if the lookup itself throws.
		Host host = null;
		try{
			host = hostService.findHostById(hostId);
			Set<HostFileShare> hostFileShares = host.getHostFileShares();
			// Null and empty share sets take the else branch and never contact the agent.
			if(hostFileShares!=null && hostFileShares.size()>0){


				// A single agent client serves every share request for this host.
				AgentClient agentClient = agentServiceProvider.getAgentClient(host.getPrimaryIPAddressString(), host.getPort());
				for(HostFileShare fileShare: hostFileShares){
					Integer customerId = fileShare.getCustomerId();
					Customer customer =  customerService.findCustomerById(customerId);
					
					FileShareConfigRequest request = new FileShareConfigRequest();
					request.setFileShare(fileShare.getFileServerShare().getName());
					request.setMountPoint(fileShare.getLocalMountPoint());
					request.setFileShareURL(fileShare.getFileShareUrl());
					// A customer without credentials sends empty strings, not null, as username
					// and password.
					String username = "";
					String password = "";
					if(customer.getCredential()!=null){
						username = customer.getCredential().getUsername();
						password = customer.getCredential().getPassword();
					}
					request.setPassword(password);
					request.setUsername(username);
					request.setWritable(fileShare.getFileServerShare().isWriteAccess());
					// A failing request stops the loop, and requests already sent are not undone
					// here.
					agentClient.customizeHost(request);
				}
			}else{
				logger.info("Nothing to do - Host has not File Shares defined. hostId = "+hostId+", hostname="+host.getName());
			}
			// Reached only after every share was sent, or when there were none.
			host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.CUSTOMIZED);
			hostService.updateHost(host, null);
		}catch(Throwable t){
			logger.error("Unexpected error when customizing/uncustomizing host for appliance. hostId="+hostId+". Error: ", t);
			result = Result.ERROR;
			onTaskFail();
		}
		
		
		
		

		ExecutionResult eR = new ExecutionResult();
		eR.setNextRunAt(null);
		eR.setTaskProgressState(null);
		eR.setResult(result);
		eR.setHost(host);
		return eR;
	}

	
	@Override
	public void onTaskFail() {
		// mark the host's customization as failed
		try {
			// Reloads the host by id, because run() keeps its host only in a local variable.
			Host host = hostService.findHostById(hostId);
			host.setCustomizationForApplianceStatus(CustomizationForApplianceHostStatus.CUSTOMIZATION_ERROR);
			hostService.updateHost(host, null);
			
		} catch (Throwable t2) {
			// log and ignore
			logger.error("Failed to customize host for appliance ( hostId=" + hostId + ") ", t2);
		}
	}
	
}

/*
 * Submits host customization and uncustomization work on a short, fixed interval. Each pass sleeps
 * and builds a system-user UserContext with no customer. It then asks HostService for hosts to
 * customize and starts customization for each, and afterwards does the same for hosts to
 * uncustomize.
 */
package com.melnenix.echos.server.core.service.bgprocessor;

import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.core.service.user.UserRepository;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * " Host Customization Monitor"  is responsible of starting Host Customization and Host clean-up tasks.
 * This background process runs with given frequency, finds eligible Host and submits configure tasks.
 *
 */
public class HostCustomizationMonitor extends BasicBackgroundProcessor {
	private static final Logger logger = Logger.getLogger( HostCustomizationMonitor.class );


	private HostService hostService;
	private AgentServiceProvider agentServiceProvider;
	private UserRepository userService;
	
	/**
	 * The default of 1 second gives a 1000 ms sleep before every pass, including the first.
	 */
	private int runIntervalInSeconds = 1;
	
	private boolean devMode;

	
	@Override 
    protected void doRun() {    	
		logger.info( getClass().getSimpleName() + " started."  );
    	logger.info( "configured to run every " + runIntervalInSeconds + " seconds" );
    	    	
		long pauseInterval = runIntervalInSeconds * 1000;
		// This is a local flag and the inherited stop() is empty, so only an interrupt of the
		// running thread ends the loop.
		boolean shutdown = false;
		
    	while ( !shutdown && !Thread.interrupted()){
    		try {	
    			Thread.sleep( pauseInterval );
    			
    			UserContext uc = getUserCtx();
    			
    			// Customization is submitted before uncustomization within a pass. If either
    			// lookup fails, the Throwable handler below logs it and the rest of that pass is
    			// skipped.
    			List<Host>  hostList = hostService.findHostsToCustomizeForAppliance();
    			configureEligibleHosts( hostList, uc );
    			
    			List<Host>  hostList2 = hostService.findHostsToUncustomizeForAppliance();
    			unconfigureEligibleHosts( hostList2, uc );
    		} 
    		catch (InterruptedException  e) {
    			shutdown = true;
    		}
    		catch ( Throwable t){
    			logger.error( "Unexpected error: ", t );
    		}
    	}
    	
		logger.info( getClass().getSimpleName() + " stopped."  );
	}
	
	
	/**
	 * Built on every pass and shared by all submissions made in that pass.
	 */
	private UserContext getUserCtx() {
		User user = userService.findSystemUser();
		UserContext uc = new UserContext();
		uc.setUser( user );
		uc.setCustomer( null );
		return uc;
	}
	

	/**
	 * Each host is submitted in its own try, so a RuntimeException for one host is logged and the
	 * remaining hosts are still submitted. Other Throwables escape to doRun's handler.
	 */
	private void configureEligibleHosts(List<Host> hostList, UserContext uc) {
		for(Host host : hostList){
			try{
				logger.debug( "hostService.startHostCustomizationForAppliance" + host.getId());
				hostService.startHostCustomizationForAppliance( host.getId(), uc);
			} catch ( RuntimeException e) {
				logger.error("Failed to submit configureHost task", e );
			}
		}			
	}
	

	/**
	 * Uses the same per-host isolation as configureEligibleHosts, but calls the uncustomization
	 * start for each host id.
	 */
	private void unconfigureEligibleHosts( List<Host> hostList, UserContext uc ) {
		for(Host host : hostList){
			try{
				logger.debug( "hostService.startHostUncustomizationAfterAppliance" + host.getId());
				hostService.startHostUncustomizationAfterAppliance( host.getId(), uc);
			} catch ( RuntimeException e) {
				logger.error("Failed to submit cleanupHost task", e );
			}
		}		
	}

	public HostService getHostService() {
		return hostService;
	}
	public void setHostService(HostService hostService) {
		this.hostService = hostService;
	}
	public AgentServiceProvider getAgentServiceProvider() {
		return agentServiceProvider;
	}
	public void setAgentServiceProvider(AgentServiceProvider agentServiceProvider) {
		this.agentServiceProvider = agentServiceProvider;
	}
	
	public void setDevMode(boolean devMode) {
		this.devMode = devMode;
	}
	public boolean isDevMode() {
		return devMode;
	}


	public UserRepository getUserService() {
		return userService;
	}


	public void setUserService(UserRepository userService) {
		this.userService = userService;
	}


	public int getRunIntervalInSeconds() {
		return runIntervalInSeconds;
	}


	/**
	 * Read only when doRun starts, so a change applies to the next run.
	 */
	public void setRunIntervalInSeconds(int runIntervalInSeconds) {
		this.runIntervalInSeconds = runIntervalInSeconds;
	}

}

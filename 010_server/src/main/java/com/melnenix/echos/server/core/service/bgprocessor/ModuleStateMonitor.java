package com.melnenix.echos.server.core.service.bgprocessor;

import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.core.service.user.UserContext;
import com.melnenix.echos.server.api.core.service.user.UserRepository;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceNode;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.model.customer.Customer;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceNodeService;
import com.melnenix.echos.server.api.domain.service.appliance.ModuleService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Monitors module states.<br/>
 *  Checks modules on running hosts and tries to get the updated state from agent.
 */
public class ModuleStateMonitor extends BasicBackgroundProcessor {
	private static final Logger logger = Logger.getLogger( ModuleStateMonitor.class );
		
	@Autowired
	private ApplianceNodeService applianceNodeService;
	@Autowired
	private ModuleService moduleService;
	@Autowired
	private UserRepository userService;
	
	private int refreshIntervalInSeconds = 30;
	private boolean devMode;
	
	private boolean shutdown = false;
	
	/* (non-Javadoc)
	 * @see com.melnenix.echos.server.core.service.bgprocessor.BasicBackgroundProcessor#stop()
	 */
	@Override
	public void stop(){
		shutdown = true;
	}
	
	/* (non-Javadoc)
	 * @see com.melnenix.echos.server.core.service.bgprocessor.BasicBackgroundProcessor#isBAckgroundProcessingAllowed()
	 */
	@Override
	public boolean isBAckgroundProcessingAllowed() {
		// The processor is disabled in dev mode.
		return !isDevMode();
	}
	
    @Override 
    protected void doRun() {    	
    	logger.info( "using refreshIntervalInSeconds=" + refreshIntervalInSeconds );
		// The default of 30 gives a 30,000 ms pause.
		long pauseInterval = refreshIntervalInSeconds * 1000;
		
		// The system user is looked up once. If it is missing, doRun throws before the loop and
		// the processor stops, with running cleared by run().
		User user  = userService.findSystemUser();
		if (user == null){
			throw new RuntimeException( "Failed to find system user" );
		}
    	while ( !shutdown && !Thread.interrupted() ){
    		try {	
    			Thread.sleep( pauseInterval );
    			
				List<ApplianceNode> applianceNodes = applianceNodeService.findAllApplianceNodes();
				for (ApplianceNode applianceNode : applianceNodes) {
					// Locked appliances are skipped entirely.
					if ( applianceNode.isLocked() ){
						logger.debug( "skipping 'check module state' - appliance is locked");
						continue;
					}
					
					Customer customer = applianceNode.getCustomer();
					if ( customer == null){
						// This is caught by the Throwable handler below, so a missing customer
						// ends the pass for all remaining appliances. The pass is retried after
						// the next sleep.
						throw new RuntimeException( "Customer is missing for applianceId: " + applianceNode.getId() );
					}
					
					for(ApplicationNode applicationNode : applianceNode.getAllActiveApplicationNode() ){
						for (ModuleNode moduleNode : applicationNode.getModuleSet() ){
							ModuleRuntimeState currentRuntimeState = moduleNode.getRuntimeStatus();
							// Modules whose state reports isIncosistenState are not checked.
							if ( currentRuntimeState.isIncosistenState() ){
								continue;
							}
							Host host =  moduleNode.getHost();
							if ( host == null){
								logger.warn( "module doesn't have host assigned to it" );
								continue;
							}
							
							// Only hosts in running status are asked for module state.
							if ( !"running".equals( host.getStatus() )){
								logger.debug( "skip check module state - host is not in running status" );
								continue;
							}
							
							
							
							// Only modules with an install path are checked. Each check uses the
							// appliance's customer and the system user.
							if (moduleNode.getInstallPath() != null){
								UserContext uc = new UserContext();
								uc.setCustomer( customer );
								uc.setUser( user );
								moduleService.checkModuleRemoteState(applianceNode.getId(), applicationNode.getName(), moduleNode.getName(), uc);
							}
						}
					}
				}
    		} 
    		catch (InterruptedException e) {
    			shutdown = true;
    		}
    		catch ( Throwable t){
    			// Any error ends only the current pass, and the loop keeps running.
    			logger.error("Error in ModuleStateMonitor.", t );
    		}
    	}
	}
	
	public int getRefreshIntervalInSeconds() {
		return refreshIntervalInSeconds;
	}
	public void setRefreshIntervalInSeconds(int refreshIntervalInSeconds) {
		this.refreshIntervalInSeconds = refreshIntervalInSeconds;
	}
	public void setDevMode(boolean devMode) {
		this.devMode = devMode;
	}
	public boolean isDevMode() {
		return devMode;
	}
}

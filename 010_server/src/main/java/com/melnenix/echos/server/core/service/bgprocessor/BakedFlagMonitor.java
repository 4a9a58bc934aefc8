/*
 * Marks application nodes as baked once they have stayed unbaked for the configured number of
 * minutes. Each pass sleeps for the refresh interval and asks ApplicationNodeService for active
 * application nodes. For each node whose bakedLastUpdated is old enough and that has at least one
 * module not in NOTINSTALLED, it sets baked to 1, stamps the time, saves the node and records an
 * audit event as the system user. stop() takes effect when the loop next checks its flag, after
 * the current sleep and pass.
 */
package com.melnenix.echos.server.core.service.bgprocessor;

import com.melnenix.echos.server.api.core.service.audit.Audit;
import com.melnenix.echos.server.api.core.service.audit.AuditService;
import com.melnenix.echos.server.api.core.service.audit.EventCategoryEnum;
import com.melnenix.echos.server.api.core.service.audit.EventEnum;
import com.melnenix.echos.server.api.core.service.audit.EventSourceEnum;
import com.melnenix.echos.server.api.core.service.user.User;
import com.melnenix.echos.server.api.core.service.user.UserRepository;
import com.melnenix.echos.server.api.domain.model.appliance.ApplicationNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleNode;
import com.melnenix.echos.server.api.domain.model.appliance.ModuleRuntimeState;
import com.melnenix.echos.server.api.domain.service.appliance.ApplicationNodeService;
import com.melnenix.echos.server.core.service.audit.CommonEvent;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Monitors Application nodes that EchOS considers "not baked". 
 * If the amount of time the Application node spends in the "not baked" state has elapsed
 * this Background Processor will attempt to set the appliance "baked" flag to the value "1".
 * If no "Module" of the Application Node is in a state other than NOTINSTALLED, the Baked Flag will remain unchanged.
 */
public class BakedFlagMonitor extends BasicBackgroundProcessor {
	private static final Logger logger = Logger.getLogger( BakedFlagMonitor.class );

	/**
	 * The default -1 keeps the processor disabled until setBakedIntervalInMinutes supplies 1 or
	 * more.
	 */
	private int bakedIntervalInMinutes = -1;
	private int refreshIntervalInMinutes = 30;
		
	/**
	 * Derived once when doRun starts, so later changes to the minutes do not reach a running loop;
	 * 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private long bakedIntervalInMilliSeconds;
	
	@Autowired
	private ApplicationNodeService applicationNodeService;
	@Autowired
	private AuditService auditService;

	@Autowired
	private UserRepository userService;
	
	
	
	private boolean shutdown = false;
	
	/* (non-Javadoc)
	 * @see com.melnenix.echos.server.core.service.bgprocessor.BasicBackgroundProcessor#stop()
	 */
	public void stop(){
		shutdown = true;
	}
	
	/* (non-Javadoc)
	 * @see com.melnenix.echos.server.core.service.bgprocessor.BasicBackgroundProcessor#isBAckgroundProcessingAllowed()
	 */
	public synchronized boolean isBAckgroundProcessingAllowed(){
		// Replaces the inherited flag, so setBackgroundProcessingAllowed has no effect here; any
		// value below 1, including 0 and the default -1, disables the processor.
		if (bakedIntervalInMinutes < 1){
			return false;
		}
		return true;
	}
	
	
	@Override 
    protected void doRun() {    	
		logger.info( getClass().getSimpleName() + " background process started."  );
    	logger.info( "using baked interval minutes = " 
				+ bakedIntervalInMinutes 
				+ " and background refresh interval minutes = "
				+ refreshIntervalInMinutes );
    	
		// The default 30 minutes gives 1,800,000 ms of sleep before every pass, including the
		// first.
		long pauseInterval = refreshIntervalInMinutes * 60 * 1000;
		bakedIntervalInMilliSeconds  = bakedIntervalInMinutes * 60L * 1000;
    	while ( !shutdown && !Thread.interrupted()){
    		try {	
    			Thread.sleep( pauseInterval );
    										
				List<ApplicationNode> applcnNodesToBeBaked = applicationNodeService.findAllActiveApplicationNode( false );
				for (ApplicationNode applicationNode : applcnNodesToBeBaked) {
					if (isBakedIntervalExpired(applicationNode) == true){							
							// bake only if at least one module is in a state other than NOTINSTALLED
							boolean setBakedFlagToTrue = false;
							// Stops at the first module whose status is not NOTINSTALLED. A node
							// with no modules, or with only NOTINSTALLED ones, keeps its flag and
							// is examined again on later passes.
							for (ModuleNode moduleNode : applicationNode.getModuleSet()) {
								if(!moduleNode.getRuntimeStatus().equals(ModuleRuntimeState.NOTINSTALLED)){
									setBakedFlagToTrue = true;
									break;
								}
							}
							if(setBakedFlagToTrue == true){
								applicationNode.setBaked( 1 );
								applicationNode.setBakedLastUpdated(new Date());
								logger.info( "Changed baked flag to true by background processor for application - " + applicationNode.getName() 
										+ ":::" + applicationNode.getId());
								// The node is saved before the audit is written, so a failed audit
								// still leaves the flag change persisted.
								applicationNodeService.saveApplicationNode( applicationNode );
								generateBakedFlagChangeAuditEvent( applicationNode );
							}
						}			
				}
												
    		} 
    		catch (InterruptedException e) {
    			shutdown = true;
    		}
    		catch (Throwable t){
    			logger.error("Error in BackedFlagMonitor Background Processor.", t );
    		}
    	}    	
		logger.info( getClass().getSimpleName() + " background process stopped."  );
	}
	
	/**
	 * Expired once bakedLastUpdated plus the interval is at or before now. For example, with an
	 * update at 10:00 and a 60-minute interval, this returns true from exactly 11:00. Every node
	 * passed in must carry a bakedLastUpdated date.
	 */
	private boolean isBakedIntervalExpired(ApplicationNode applicationNode){
		long now = new Date().getTime();
		long backedLastUpdated = applicationNode.getBakedLastUpdated().getTime();
		if (backedLastUpdated +  bakedIntervalInMilliSeconds <=  now){
			return true;
		}
		return false;
	}

	/**
	 * Builds an audit record that names the node's appliance and application by name and id and is
	 * attributed to the system user. It is saved as a BAKED_FLAG_SET INFO event from the server,
	 * with a one-entry message.
	 */
	private void generateBakedFlagChangeAuditEvent(ApplicationNode applicationNode) {
		User user = userService.findSystemUser();
		
		LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		keyValue.put( "", "Baked Flag Set By Background Processor" );
		CommonEvent event = new CommonEvent();
		event.logEvent(keyValue);
		
		Audit audit = new Audit();
		audit.setAppliance( applicationNode.getApplianceNode().getName() );
		audit.setApplianceId( applicationNode.getApplianceNode().getId() );
		audit.setApplication( applicationNode.getName() );
		audit.setApplicationId( applicationNode.getId() );
		audit.setUser( user.getUsername() );
		auditService.saveAuditData(audit, event, EventEnum.BAKED_FLAG_SET, EventCategoryEnum.INFO, EventSourceEnum.SERVER );
	}


	public void setBakedIntervalInMinutes(int bakedIntervalInMinutes) {
		this.bakedIntervalInMinutes = bakedIntervalInMinutes;
	}
	
	public int getBakedIntervalInMinutes(){
		return bakedIntervalInMinutes;
	}
	
	public void setRefreshIntervalInMinutes( int refreshIntervalInMinutes ){
		this.refreshIntervalInMinutes = refreshIntervalInMinutes;
	}
}

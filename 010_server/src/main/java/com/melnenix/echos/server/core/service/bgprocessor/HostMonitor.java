/*
 * Reconciles stored hosts with the virtual machines reported by the virtualization platform and
 * with each host's agent state. Each pass sleeps, connects with the configured connection
 * properties and loads all host summaries. It then matches each host to a VM by name and refreshes
 * it, and the connection is released in finally. A refresh reloads the host, skips ineligible ones
 * and copies VM placement data into its host info. It then moves the status between running and
 * missing, saving through HostService.
 */
package com.melnenix.echos.server.core.service.bgprocessor;

import com.melnenix.echos.agent.client.AgentClient;
import com.melnenix.echos.agent.client.AgentState;
import com.melnenix.echos.server.api.domain.model.host.Host;
import com.melnenix.echos.server.api.domain.model.host.HostInfo;
import com.melnenix.echos.server.api.domain.model.host.HostSummary;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.melnenix.echos.server.core.service.agentproxy.AgentServiceProvider;
import com.melnenix.echos.server.core.service.virtualization.VirtualizationApiProvider;
import com.melnenix.echos.virtualization.api.ConnectionProperties;
import com.melnenix.echos.virtualization.api.VirtualMachineInfo;
import com.melnenix.echos.virtualization.api.VirtualizationApi;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Host monitoring process.
 */
public class HostMonitor extends BasicBackgroundProcessor {
	private static Logger logger = Logger.getLogger( HostMonitor.class );
	
	private HostService hostService;
	private AgentServiceProvider agentServiceProvider;
	private VirtualizationApiProvider vApiProvider;
	private ConnectionProperties vCenterConnectionProperties;
		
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
		// Depends only on devMode and ignores the inherited flag.
		return !isDevMode();
	}
	
	@Override 
    protected void doRun() {    	
		logger.info( getClass().getSimpleName() + " started."  );
    	logger.info( "using refreshIntervalInSeconds=" + refreshIntervalInSeconds );
		// The default of 30 seconds gives 30,000 ms of sleep before every pass, including the
		// first.
		long pauseInterval = refreshIntervalInSeconds * 1000;
    	
    	while ( !shutdown && !Thread.interrupted()){
    		// Reset on every pass, so finally releases only a connection opened in this pass; if
    		// connect throws, it stays null and nothing is released.
    		VirtualizationApi vApi = null;
    		try {	
    			Thread.sleep( pauseInterval );
    										
    			vApi = getVirtualizationPlatformService();
    			List<HostSummary> hostSummariesList = hostService.findAllHostSummaries();
    			
    			// When the platform returns no VM list, the pass does nothing further.
    			if (vApi.findVirtualMachines() != null){
	    			List<VirtualMachineInfo> vmList = vApi.findVirtualMachines();
	    			// Keyed by VM name; when two VMs share a name, the later one in the list
	    			// replaces the earlier one.
	    			Map<String, VirtualMachineInfo> vmMap = new HashMap<String, VirtualMachineInfo>();
	    			for (VirtualMachineInfo vm : vmList) {
	    				vmMap.put(vm.getName(), vm);
					}  
	    			
	    			for(HostSummary hostSummary : hostSummariesList){
	    				String name = hostSummary.getName();
	    				VirtualMachineInfo hostVM = vmMap.get(name);
	    				
	    				// Per-host try, so a failure for one host, such as the exception for an
	    				// unexpected status, is logged and the others are still refreshed.
	    				try {
							refreshHostData( hostSummary.getId(), hostVM );
						} 
						catch( Throwable t ) {
							logger.error( "Failed to refresh data for host: '" + name + "':" , t );
						}
	    			}
    			} 
    		} 
    		catch ( InterruptedException e) {
    			shutdown = true;
    		}
    		catch ( Throwable t){
    			logger.error( "Unexpected error: ", t );
    		}
    		finally {
    			if (vApi != null){
    				releaseVirtualizationPlatformService( vApi );
    			}
    		}
    	}
    	
		logger.info( getClass().getSimpleName() + " stopped."  );
	}
		
	/**
	 * Reloads the host by id and returns early if the host is gone, has no primary IP, is a debug
	 * host or is still being created. A managed host with no matching VM is marked missing and
	 * returns without an agent check. An unmanaged host with no VM skips the VM refresh but still
	 * gets the agent check.
	 */
	private void refreshHostData( Integer hostId, VirtualMachineInfo hostVM ) {
		Host host = hostService.findHostById( hostId );
		if ( host == null ){
			logger.debug( "failed to find Host - it could have been deleted; hostId="  + hostId );
			return;
		}
		String name = host.getName();
				
		String ipAddress = host.getPrimaryIPAddressString();
		if( ipAddress == null ){
			logger.debug( "Host '" + name + "' doesn't have IP Address assigned to it - skip refresh" );
			return;
		}
		
		if ( host.isDebugHost() ){
			logger.debug( "Host '" + host.getName() + "' is a debug host - skip refresh");
			return;
		}
		
		if ( host.isHostCreationInProgress() ){
			logger.debug( "Host '" + name +  "' is being created - skip refresh");
			return;
		}
		
		
		if ( host.isManaged() && hostVM == null ){
			logger.debug( "Host is managed by EchOS but VM doesn't exists. Host name (VM name): '" + name + "'" );
			changeHostStatus(host, "missing");
			return;
		}

		if (host.isManaged()){
			refreshVMInfo(host, hostVM);
		}
		else if (!host.isManaged() && hostVM != null){
			refreshVMInfo(host, hostVM);
		}
		
		checkAgentAvailability(host);
	}
	
	/**
	 * Copies the VM's host and datastores into the HostInfo and saves it. A failed save is only
	 * logged as a warning, and the caller still goes on to the agent check.
	 */
	private void refreshVMInfo(Host host, VirtualMachineInfo hostVM) {
		HostInfo hi = host.getHostinfo();	
		hi.setBladeinfo( hostVM.getHost() );
		hi.setLuninfo( hostVM.getDatastores() );		
		try {
			hostService.updateHost( host, null );
		}
		catch ( RuntimeException e) {
			logger.warn( "Failed to update host info with information retrieved from vCenter. Will try again later. hostName=" + host.getName(), e);
		}
	}
		
	/**
	 * Handles only running and missing. A running host whose agent is not RUNNING becomes missing,
	 * a missing host with a running agent becomes running, and any other status throws, which
	 * doRun logs for that host.
	 */
	private void checkAgentAvailability(Host host) {
		String ipAddress = host.getPrimaryIPAddressString();
		String port = host.getPort();
		String name = host.getName();
				
		AgentClient agent = agentServiceProvider.getAgentClient( ipAddress, port );			
		AgentState.AGENT_STATE agentState = agent.getAgentState( true ).getState();
		boolean agentRunning = AgentState.AGENT_STATE.RUNNING.equals( agentState );

		if ( "running".equals( host.getStatus() )) {
			//host status is "running"
			if ( agentRunning == false) {
				//host truly is no longer running
				logger.info( "Agent is not running on Host with IP: " + ipAddress + " - consider Host as MISSING. "
						+ "Host name (VM name): '" + name + "'" );
				changeHostStatus(host, "missing");
			}
		}
		else if ( "missing".equals( host.getStatus() )) {
			//host status is "missing" 
			if ( agentRunning == true ){
				logger.info( "Detected running agent on host with IP: " + ipAddress + ", host name: " + name );
				changeHostStatus( host, "running" );
			}
			else {
				logger.info( "Cannot connect to agent on IP: " + ipAddress 
						+ " unmanaged host name: '" + name + "'" 
						+ ". Host will stay in "  + "missing" + " status." );
			}
		}
		else {
			throw new RuntimeException( "Unexpected Host status: " + host.getStatus() );
		}
	}
	
	/**
	 * Status and statusupdated are set on the in-memory host before saving. If the save fails, the
	 * exception is logged and the object keeps the new status.
	 */
	private void changeHostStatus(Host host,String newStatus) {
		String name = host.getName();
		logger.info("Changing host status."
				+ " Host current status: " + host.getStatus() 
				+ " Host new status: " + newStatus
				+ ", Hostname: " + name
				+ ", Host IP Address: " + host.getPrimaryIPAddressString()
				);
		host.setStatus(newStatus);
		host.setStatusupdated(new Date());
		try{
			hostService.updateHost( host, null );
		}
		catch ( Exception e){
			logger.info("Failed to update host status."
					+ "Host current status: " 
					+ host.getStatus() 
					+ " Host new status: " 
					+ newStatus
					+ ", Hostname: " + name
					+ ", Host IP Address: " + host.getPrimaryIPAddressString()
					, e );
		}
	}
	
	
	public int getRefreshIntervalInSeconds() {
		return refreshIntervalInSeconds;
	}
	public void setRefreshIntervalInSeconds(int refreshIntervalInSeconds) {
		this.refreshIntervalInSeconds = refreshIntervalInSeconds;
	}
	public HostService getHostService() {
		return hostService;
	}
	public void setHostService(HostService hostService) {
		this.hostService = hostService;
	}

	public VirtualizationApiProvider getvApiProvider() {
		return vApiProvider;
	}

	public void setvApiProvider(VirtualizationApiProvider vApiProvider) {
		this.vApiProvider = vApiProvider;
	}

	public ConnectionProperties getvCenterConnectionProperties() {
		return vCenterConnectionProperties;
	}

	public void setvCenterConnectionProperties(
			ConnectionProperties vCenterConnectionProperties) {
		this.vCenterConnectionProperties = vCenterConnectionProperties;
	}

	/**
	 * Requires vApiProvider and vCenterConnectionProperties to be set before the loop runs.
	 */
	private VirtualizationApi getVirtualizationPlatformService() {
		VirtualizationApi vApi = vApiProvider.getVirtualizatonApi();
		vApi.connect( vCenterConnectionProperties );
		return vApi;
	}
	
	/**
	 * Disconnect errors are only logged, so they cannot stop the monitoring loop.
	 */
	private void releaseVirtualizationPlatformService(VirtualizationApi vApi) {
		if (vApi != null){
			try {
				vApi.disconnect();
			}
			catch (Exception logOnly){
				logger.error( "Error while closing connection to virtualization platform: ", logOnly );
			}
		}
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
}

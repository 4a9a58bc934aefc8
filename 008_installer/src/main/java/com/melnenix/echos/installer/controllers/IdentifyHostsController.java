/*
 * Drives the page where the user gives each host of the appliance an IP address. Host assignments
 * from the main controller's appliance become HostBean rows, which are cached in hostBeans and
 * passed to the view. The validate button writes the rows back into the assignments, saves the
 * appliance, runs a host validation command in a progress window and saves again. The command
 * reports back through complete, which turns Next on or off and marks failing hosts in the view.
 * In upgrade mode, hosts that had an address when the page first opened stay read-only across
 * rebuilds.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostAssignment;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostBinding;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostCredentials;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.InstallerMode;
import com.melnenix.echos.installer.controllers.beans.HostBean;
import com.melnenix.echos.installer.framework.AbstractController;
import com.melnenix.echos.installer.framework.help.HelpItemImpl;
import com.melnenix.echos.installer.ui.error.ErrorBean;
import com.melnenix.echos.installer.ui.progress.ProgressListener;
import com.melnenix.echos.installer.ui.progress.ProgressStatus;
import com.melnenix.echos.installer.ui.progress.ProgressWindow;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceStateRecoveryService;
import com.melnenix.echos.server.api.domain.service.appliance.HostDescription;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostData;
import com.melnenix.echos.server.api.domain.service.command.type.ValidateHostsCmd;
import com.melnenix.echos.server.api.domain.service.host.DefaultHostIpAddressProvider;
import com.melnenix.echos.server.api.domain.service.host.HostService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * With preConstruction set to true, Spring's aspect injects the autowired services before the
 * constructor body runs, even though the controller is created with new.
 */
@Configurable(preConstruction=true)
public class IdentifyHostsController extends AbstractController implements ProgressListener {
	private final static Logger LOGGER = LoggerFactory.getLogger(IdentifyHostsController.class);
	
	private IdentifyHostsView view;
	/**
	 * Cached rows for the current appliance. A null value means the rows are stale, and getHosts
	 * rebuilds them on its next call.
	 */
	private List<HostBean> hostBeans;
	/**
	 * Rows locked on the first upgrade-mode activation. lockShadowedHosts copies their editable
	 * flag onto newly built rows so the lock survives each rebuild.
	 */
	private List<HostBean> shadowBeans = new ArrayList<HostBean>();
	
	@Autowired
    private CommandService commandService;
	
	@Autowired
	private ApplianceAssemblyService aaService;
	
	@Autowired
	private ApplianceStateRecoveryService recoveryService;
	
	@Autowired
    private HostService hostService;
	
	@Autowired(required=true)
    protected SessionService sessionService;
	
	/**
	 * Stays true until the first activate finishes. In upgrade mode it decides whether to record
	 * locks or reapply the recorded ones.
	 */
	private boolean firstActivation = true;
	boolean skipRootChecked = false;
	boolean sameCredentialsChecked = false;
	// SoftLayer API credentials given in the provisioning window, kept for its next opening
	private String apiUser;
	private String apiKey;
	
	@Autowired
	private DefaultHostIpAddressProvider defaultHostIpAddressProvider;
	
	/**
	 * saveAppliance replaces the appliance and rebuilds hostBeans, so validateHosts works on rows
	 * built from the saved appliance, with the entered addresses already bound.
	 */
	private Button.ClickListener validationListener  = new Button.ClickListener() {
        public void buttonClick(Button.ClickEvent event)
        {
        	saveHosts(hostBeans);
        	saveAppliance();
        	validateHosts();
        	saveAppliance();
        }
    };
	
	public IdentifyHostsController() {
		super();
		view = new IdentifyHostsView();
    }
	
	@Override
	public Component getView() {
		return view;
	}

	@Override
	public Logger getLogger() {
		return LOGGER;
	}
	
	/**
	 * Saves the appliance through the recovery service and installs the returned object as the
	 * current appliance. It then rebuilds the rows, because each row points at a host assignment
	 * of the old object. Upgrade-mode locks are reapplied before the view is redrawn.
	 */
	private void saveAppliance(){
		Appliance currentAppliance = InstallerApplication.getMainApplicationController().getAppliance();
		Appliance newAppliance = recoveryService.saveAppliance( currentAppliance, false );
		InstallerApplication.getMainApplicationController().setAppliance(newAppliance, this);
		//re-load the host beans since we have new appliance object.
		hostBeans = null;
		hostBeans = getHosts();
		if (InstallerMode.UPGRADE == InstallerApplication.getMainApplicationController().getInstallerMode())
			lockShadowedHosts(hostBeans);
		view.buildView(hostBeans, this);
	}
	
	@Override
	public void activate() {
		super.activate();
		
		List<HostBean> hosts = getHosts();
		if (InstallerMode.UPGRADE == InstallerApplication.getMainApplicationController().getInstallerMode())
		{
			if (firstActivation)
				lockConfiguredHosts(hosts);
			else
				lockShadowedHosts(hosts);
		}
		
		view.buildView(hosts, this);
        view.validate();
		// clear removes this listener again.
		view.getValidateButton().addListener(validationListener);
		firstActivation = false;
	}

	/**
	 * Each remembered row finds the first current row it is equivalent to and passes on its
	 * editable flag. Rows with no remembered match keep the flag they already have.
	 */
	private void lockShadowedHosts(List<HostBean> hosts) {
		if (null == shadowBeans)
			return;
		
		for(HostBean shadow:shadowBeans)
		{
			for(HostBean host : hosts)
			{
				if (shadow.equivalant(host))
				{
					host.setEditable(shadow.isEditable());
					break;
				}
			}
		}		
	}

	/**
	 * Any row with a non-null address is locked and remembered, including addresses that
	 * getIpAddress took from the default provider.
	 */
	private void lockConfiguredHosts(List<HostBean> hosts) {
		for(HostBean host : hosts)
		{
			if (null != host.getIpAddress())
			{
				host.setEditable(false);
				shadowBeans.add(host);
			}
		}		
	}

	@Override
	public void deactivate() {
		super.deactivate();
            // Marks the rows stale, so the next getHosts reads the appliance again.
            hostBeans = null;
	}

	/**
	 * Example: memory 4096 and disk 0 give "Host Memory: 4096MB; Disk: N/A". A size of zero or
	 * less counts as unknown, and so does a null OS family.
	 */
	private String buildHostRequirementsText(HostDescription hDesc) {
            StringBuilder b = new StringBuilder();
            b.append("OS: ").append( (hDesc.getOsFamily() != null) ? hDesc.getOsFamily() : "N/A");
            b.append("; ").append("Host Memory: ").append( (hDesc.getTotalMemoryMB() > 0 ) ? hDesc.getTotalMemoryMB() + "MB" : "N/A");
            b.append("; ").append("Disk: ").append( (hDesc.getTotalDiskMB() > 0) ? hDesc.getTotalDiskMB() + "MB" : "N/A");
            return b.toString();
	}
	
        /**
         * Builds the rows lazily, one for each host assignment that has at least one application,
         * and skips unused host configurations. Later calls return the same list until it is reset
         * to null.
         */
        public List<HostBean> getHosts() {
            if (null == hostBeans) {
                hostBeans = new ArrayList<HostBean>();
                Appliance appliance = InstallerApplication.getMainApplicationController().getAppliance();

                List<HostAssignment> hosts = appliance.getHostAssignments();
                for (HostAssignment ha : hosts) {
                    if (ha.getApplicationsForHost().size() == 0) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Host Configuration is not used by the appliance - no need to ask for IP address or show in UI. Host="+ ha);
                        }
                        continue;
                    }

                    String uiHostName = ha.getHostConfigurationName();
                    // Uses the assigned address, or this host configuration's default address when
                    // none is assigned.
                    String uiCurrentIpAddress = getIpAddress(ha);
                    HostDescription hDesc = aaService.getHostDescription(appliance, uiHostName);
                    String uiHostRequirements = buildHostRequirementsText(hDesc);
                    String uiAppsConfiguredForHost = StringUtils.join(hDesc.getApplicationNames(), "; ");

                    HostBean dto = new HostBean();
                    dto.setHostName(uiHostName);
                    dto.setIpAddress(uiCurrentIpAddress);
                    dto.setRequirements(uiHostRequirements);
                    dto.setApplications(uiAppsConfiguredForHost);
                    dto.setHostAssignment(ha);
                    dto.setHostOs(ha.getHostConfiguration().getOsFamily());
                    dto.setHostDescription(hDesc);

                    // supportsAdminUserSpecification returns false, so the else branch runs and
                    // each row gets a null user and a null password.
                    if (supportsAdminUserSpecification(dto)) {
                        HostCredentials hc = null;
                        // hc becomes the first non-null credentials found. Any later module that
                        // has no credentials, or different ones, is given that same set.
                        for (Module m : ha.getModulesForHost()) {

                            if (hc == null) {
                                hc = m.getHostCredentials();
                            } else if (m.getHostCredentials() == null) {
                                m.setHostCredentials(hc);
                            } else if (!hc.equals(m.getHostCredentials())) {
                                LOGGER.error("Found mismatched credentials for a group of modules assigned to host."
                                        + "  Arbitrarily picking one set of credentials.");
                                m.setHostCredentials(hc);
                            }
                        }
                        if (hc != null) {
                            dto.setUser(hc.getUser());
                            dto.setPassword(hc.getPassword());
                        } else {
                            dto.setUser(null);
                            dto.setPassword(null);
                        }
                    } else {
                        dto.setUser(null);
                        dto.setPassword(null);
                    }

                    hostBeans.add(dto);
                }
            }
            return hostBeans;
	}

	/**
	 * The provider is asked only when the assigned address is null or empty. An address made only
	 * of spaces is kept as it is.
	 */
	private String getIpAddress(HostAssignment ha) {
		String ipAddress = ha.getAssignedIpAddress();
		if (StringUtils.isEmpty(ipAddress)) {
                    String hostConfigurationName = ha.getHostConfigurationName();
                    ipAddress = defaultHostIpAddressProvider.getIpAddressForHostConfiguration(hostConfigurationName);
		}
		return ipAddress;
	}
	
	/**
	 * Each row's assignment gets a new binding built from the row's address, which may be null or
	 * blank. It also gets fresh credentials, whose user and password stay null because of the
	 * check below.
	 */
	private void saveHosts(List<HostBean> hosts) {
		for( HostBean dto : hosts ){
			HostAssignment hostAssignment = dto.getHostAssignment();
			String ipAddress = dto.getIpAddress();
			HostBinding hb = new HostBinding(ipAddress);
			HostCredentials hc = new HostCredentials();
			if( supportsAdminUserSpecification( dto ) ){
				hc.setPassword( dto.getPassword() );
				hc.setUser( dto.getUser() );
			} else {
				hc.setPassword( null );
				hc.setUser( null );
			}
			hostAssignment.assignHost( hb );
			hostAssignment.assignCredentials(hc);
		}
		
	}

    /**
     * Adds one entry for each cached row and passes the address only when it is not blank. The
     * command then runs in a progress window that calls complete when it ends.
     */
    private void validateHosts() {
        ValidateHostsCmd cmd = new ValidateHostsCmd();
        for (HostBean bean : hostBeans) {
            ValidateHostData v = new ValidateHostData();
            if (StringUtils.isNotBlank(bean.getIpAddress())) {
                v.setHostIpAddress(bean.getIpAddress());
            }

            v.setAdministrativeUser(bean.getUser());
            v.setAdministrativeUserPassword(bean.getPassword());
            v.setOsFamily(bean.getHostOs());

            cmd.addHostToValidate(v);
        }
            cmd.setAppliance(InstallerApplication.getMainApplicationController().getAppliance());

            ProgressWindow progressWindow = new ProgressWindow("Hosts Validation ", "hosts");
            progressWindow.addProgressListener(this);
            progressWindow.open(commandService, cmd);
            // getWindow needs the view to be attached to a window before this line runs.
            this.getView().getWindow().addWindow(progressWindow);
    }

    /**
     * Next is turned on only after success. A failure with errors also marks the named hosts in
     * the view, and any other status throws.
     */
    public void complete(ProgressStatus status, List<ErrorBean> errors) {
        switch (status) {
        case SUCCEDED:
            getNavigationController().setNextEnabled(true);
            break;
        case ABORTED:
            getNavigationController().setNextEnabled(false);
            break;
        case FAILED_WITH_ERRORS:
            getNavigationController().setNextEnabled(false);
            showErrorHosts(errors);
            break;
        default:
            throw new RuntimeException("Unhandled ProgressStatus: [" + status.toString() + "]");
        }
    }
	
	/**
	 * Each error's host field is a comma-separated list of host names. For example, "hostA,,hostB"
	 * attaches the error to hostA and hostB and skips the empty entry.
	 */
	private void showErrorHosts(List<ErrorBean> errors) {
		for(ErrorBean error : errors)
		{
			error.getMessage();
			String hosts = error.getHost();
			String[] split = hosts.split(",");
			if (null != split)
				for(int i = 0; i < split.length; i++)
				{
					String host = split[i];
					if (StringUtils.isNotBlank(host))
						view.attachValidationError(host, error);
				}
		}			
	}

	@Override
	public void collectHelp(HelpItemImpl helpItem) {
		super.collectHelp(helpItem);
		helpItem.setItemName( "Context help for Identify Host view" );
		helpItem.setItemHelp( "See details below" );
		for(HostBean host : hostBeans)
		{
			HostConfiguration hostConfiguration = host.getHostAssignment().getHostConfiguration();
			HelpItemImpl item = new HelpItemImpl();
			item.setItemName(hostConfiguration.getLabel() ); 
			item.setItemHelp( hostConfiguration.getHelpText() );
			helpItem.addHelpItem(item);
		}
	}
	
	@Override
	public void clear() {
		view.getValidateButton().removeListener(validationListener);
		super.clear();
	}
        
    private boolean supportsAdminUserSpecification( HostBean hb ){
        // Specifying admin credentials is currently disabled for every host.
        return false;
    }

	public boolean isSkipRootChecked() {
		return skipRootChecked;
	}

	public void setSkipRootChecked(boolean skipRootChecked) {
		this.skipRootChecked = skipRootChecked;
	}

	public boolean isSameCredentialsChecked() {
		return sameCredentialsChecked;
	}

	public void setSameCredentialsChecked(boolean sameCredentialsChecked) {
		this.sameCredentialsChecked = sameCredentialsChecked;
	}

	public String getApiUser() {
		return apiUser;
	}

	public void setApiUser(String apiUser) {
		this.apiUser = apiUser;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
}

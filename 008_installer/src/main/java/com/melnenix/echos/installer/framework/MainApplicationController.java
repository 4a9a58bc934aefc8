/*
 * Runs the installer wizard by building a fixed sequence of steps and combining the header,
 * information, step-name, navigation, sidebar and footer controllers into one view. Each step's
 * controller is built only when first needed and then cached by its Step. Navigation events reach
 * the anonymous listener, which deactivates the old step controller, fetches or builds the new one
 * and puts its view in place; sidebar selections are sent back through the navigation controller.
 * The step set and the controller cache are shared state: a new appliance drops the cached
 * settings controllers, the installer mode adds or removes the appliance-state step, and
 * gotoComponent maps a node's id path to a cached settings controller. start activates navigation
 * once the constructor has wired everything, and clear detaches the listeners and empties all
 * state.
 */
package com.melnenix.echos.installer.framework;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Node;
import com.melnenix.echos.installer.InstallerMode;
import com.melnenix.echos.installer.controllers.ApplianceStateRecoveryController;
import com.melnenix.echos.installer.controllers.FinishController;
import com.melnenix.echos.installer.controllers.FooterController;
import com.melnenix.echos.installer.controllers.HeaderController;
import com.melnenix.echos.installer.controllers.IdentifyHostsController;
import com.melnenix.echos.installer.controllers.InformationController;
import com.melnenix.echos.installer.controllers.InstallController;
import com.melnenix.echos.installer.controllers.SelectApplicationsController;
import com.melnenix.echos.installer.controllers.SelectInstallTypeController;
import com.melnenix.echos.installer.controllers.StepNameController;
import com.melnenix.echos.installer.controllers.SummaryController;
import com.melnenix.echos.installer.controllers.WelcomeController;
import com.melnenix.echos.installer.controllers.settings.AbstractSettingsController;
import com.melnenix.echos.installer.controllers.settings.ApplianceSettingsController;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Main controller of the installer application
 * Responsible for step-by-step installation and upgrade wizards
 */
@SuppressWarnings("serial")
public class MainApplicationController extends AbstractController {

	/**
	 * Holds the controller last activated by the navigation listener, so it stays null until the
	 * first step is shown.
	 */
	public Controller getCurrentStepController() {
		return currentController;
	}

	private static final Logger logger = LoggerFactory
			.getLogger(MainApplicationController.class);
	private MainApplicationView appView;
	private HeaderController headerController;
	private StepNameController stepNameController;
	private SidebarMenuController sidebarMenuController;
	private InformationController informationController;
	private FooterController footerController;
	private NavigationController navigationController;
	private Controller currentController;
	/**
	 * Filled lazily by getControllerForStep. An entry leaves only through clear, a new appliance
	 * (settings controllers only), or a disabled step being passed to addNewStepsToStepSet.
	 */
	private HashMap<Step, Controller> controllerCache = new HashMap<Step, Controller>();
	private boolean licenseAccepted = false;
	private Appliance appliance;
	private StepSet stepsSet;
	/**
	 * These Step objects are static, so every instance of this class shares them, along with the
	 * canGoBack flags the constructor sets on them.
	 */
	private static final Step globalSettingsStep = new Step(
			"Configure Global Settings", ApplianceSettingsController.class);
	private static final Step selectInstallTypeStep = new Step(
			"Select Install Type", SelectInstallTypeController.class);
	private static final Step applianceGetStateStep = new Step(
			"Checking appliance state", ApplianceStateRecoveryController.class);
	private static final Step selectApplications = new Step(
			"Select Applications", SelectApplicationsController.class);
	/**
	 * Starts as INSTALL, and the initial step set likewise has no appliance-state step; only
	 * setInstallerMode(UPGRADE) inserts that step.
	 */
	private InstallerMode mode = InstallerMode.INSTALL;
	private String upgradeArchiveName = null;

	private NavigationListener navigationListener = new NavigationListener() {
		public void setActiveStep(Step step) {

			// The old controller is deactivated before the new one is looked up. If the new one
			// cannot be built, the same controller is deactivated and then reactivated below.
			if (currentController != null) {
				currentController.deactivate();
			}
			Controller newCntrl = getControllerForStep(step);
			if (newCntrl == null) {
				// the step's controller could not be built: stay with the current one
				newCntrl = currentController;
			}
			currentController = newCntrl;
			currentController.activate();
			// The sidebar is shown or hidden according to the flag carried by the step being
			// activated.
			sidebarMenuController.getView().setVisible(step.isSidebarVisible());
			appView.setStepView(newCntrl.getView());
			sidebarMenuController.refresh();
		}

		// With no active step, true is returned. Otherwise the step controller's own answer is
		// passed back to the navigation controller.
		public boolean nextPressed() {
			if (currentController != null) {
				return currentController.onNextPressed();
			}
			return true;
		}

		public boolean previousePressed() {
			if (currentController != null) {
				return currentController.onPreviousPressed();
			}
			return true;
		}
	};

	/**
	 * A sidebar click does not swap views here. It goes through the navigation controller, the
	 * same route that gotoComponent uses.
	 */
	private SidebarMenuSelectionListener sidebarListener = new SidebarMenuSelectionListener() {

		public void selectMenuItem(Step step) {
			navigationController.setActiveStep(step);
		}
	};

	/**
	 * Controller that is responsible for application layout, header,
	 * navigation, informational panes etc. Contains main widget layout
	 */
	public MainApplicationController() {
		logger.debug("Main application initialization started");
		// The array order is the wizard order. Three of the shared steps also act as anchors
		// later: added application steps go after global settings, and the appliance-state step
		// goes after Select Applications.
		stepsSet = new StepSet(new Step[] {
				new Step("Welcome", WelcomeController.class, false, true, true),
				selectInstallTypeStep,
				selectApplications,
				globalSettingsStep, 
				new Step("Identify Hosts", IdentifyHostsController.class),
				new Step("Summary",	SummaryController.class),
				new Step("Install",	InstallController.class),
				new Step("Finish",	FinishController.class) });

		// global settings step is special case, it should not allow going back
		globalSettingsStep.setCanGoBack(false);

        // Install type selection is also a one-way step.
        selectInstallTypeStep.setCanGoBack(false);

        // ApplianceStateRecovery step is special case, it should not allow
        // going back
        applianceGetStateStep.setCanGoBack(false);

		// Select applications step is special case, it should not allow
		// going back
		selectApplications.setCanGoBack(false);

		// The child controllers are created first, so that their views exist when the main view is
		// given each one below.
		headerController = new HeaderController();
		informationController = new InformationController();
		stepNameController = new StepNameController();
		navigationController = new NavigationController(stepsSet);
		sidebarMenuController = new SidebarMenuController(stepsSet);
		footerController = new FooterController();
		appView = new MainApplicationView();
		appView.setHeaderView(headerController.getView());
		appView.setInformationView(informationController.getView());
		appView.setStepNameView(stepNameController.getView());
		appView.setNavigationView(navigationController.getView());
		appView.setSidebarMenuView(sidebarMenuController.getView());
		appView.setFooterView(footerController.getView());
		// add listeners
		navigationController.addListener(navigationListener);
		// The step switch, the sidebar and the step name each receive navigation events. clear
		// removes exactly these three listeners and the menu listener.
		navigationController.addListener(sidebarMenuController);
		navigationController.addListener(stepNameController);
		sidebarMenuController.addMenuListener(sidebarListener);

		// setup main controller navigation
		setNavigationController(navigationController);
		logger.debug("Main application initialization finished");
	}

	/**
	 * Activates navigation, should be called from application main
	 */
	public void start() {
		logger.info("Start main application controller");
		navigationController.activate();
	}

	public boolean isLicenseAccepted() {
		return licenseAccepted;
	}

	public void setLicenseAccepted(boolean licenseAccepted) {
		this.licenseAccepted = licenseAccepted;
	}

	/**
	 * Get appliance that is currently selected by wizard
	 * 
	 * @return appliance
	 */
	public Appliance getAppliance() {
		return appliance;
	}

	/**
	 * Set target appliance once appliance was retrieved or loaded
	 * 
	 * @param appliance
	 * @param initiator
	 */
	public void setAppliance(Appliance appliance, Object initiator) {
		// A null appliance is ignored, which leaves the previous appliance and the cache
		// unchanged.
		if (appliance != null) {
			this.appliance = appliance;
			logger.info("Current appliance was changed by" + initiator);
			informationController.refresh();
			// Only settings controllers are evicted, so the next visit to their steps builds them
			// anew; the other cached step controllers are kept.
			clearSettingsControllersCache();
		}
	}

	public void enableNavigation(boolean enable) {
		navigationController.getView().setEnabled(enable);
		sidebarMenuController.getView().setEnabled(enable);
	}

	private void clearSettingsControllersCache() {
		// Keys are collected first and removed afterwards, because removing from controllerCache
		// while iterating its entrySet would throw ConcurrentModificationException.
		List<Step> cntlsToRemove = new ArrayList<Step>();

		for (Map.Entry<Step, Controller> entry : controllerCache.entrySet()) {
			Step key = entry.getKey();
			Controller cntl = entry.getValue();
			if (cntl instanceof AbstractSettingsController) {
				cntlsToRemove.add(key);
			}
		}

		if (CollectionUtils.isEmpty(cntlsToRemove)) {
			return;
		}
		for (Step step : cntlsToRemove) {
			removeControllerForStepFromCache(step);
		}
	}

	public Component getView() {
		return appView;
	}

	public Logger getLogger() {
		return logger;
	}

	public StepSet getStepsSet() {
		return stepsSet;
	}

	/**
	 * Obtain main controller from existing controllers map. Creates controller
	 * if there are no controller associated with needed step
	 * 
	 * @param s
	 * @return the step's controller, or null if it could not be built
	 */
	private Controller getControllerForStep(Step s) {
		// On a cache miss, the controller is made through its class's no-argument constructor. It
		// is given its step and the navigation controller before build, and it is cached only if
		// build returns normally.
		Controller cntrl = getControllerForStepFromCache(s);
		if (cntrl == null) {

			logger.debug("Controller is not in cache yet, for step: "
					+ s.getName());
			try {
				cntrl = s.getController().newInstance();
				cntrl.setStep(s);
				cntrl.setNavigationController(navigationController);
				cntrl.build();
				controllerCache.put(s, cntrl);
			} catch (InstantiationException e) {
				// Reflection failures happen before cntrl is assigned, so null is returned and the
				// user is notified.
				String message = e.getMessage();
				logger.error("Error occured: " + message, e);
				showNotificationError(message);
			} catch (IllegalAccessException e) {
				String message = e.getMessage();
				logger.error("Error occured: " + message, e);
				showNotificationError(message);
			} catch (ApplicationException e) {
				// By this point the instance may already exist, so cntrl is reset to null
				// explicitly. The uncached controller is dropped, and a later visit tries to build
				// it again.
				String message = e.getMessage();
				logger.error("Error occured: " + message, e);
				showNotificationError(message);
				cntrl = null;
			}
		}
		return cntrl;
	}

	private Controller getControllerForStepFromCache(Step s) {
		Controller cntrl = controllerCache.get(s);
		return cntrl;
	}

	private void removeControllerForStepFromCache(Step s) {
		logger.debug("Remove step from cache: " + s);
		controllerCache.remove(s);
	}

	private void removeValidationStep() {
		// refreshStepSet is called after the change so that the navigation and sidebar reflect the
		// shorter step list.
		stepsSet.removeStep(applianceGetStateStep);
		refreshStepSet();
	}

	private void addValidationStep() {
		List<Step> checkApplianceStateStep = new ArrayList<Step>();
		checkApplianceStateStep.add(applianceGetStateStep);
		// The appliance-state step is placed directly after Select Applications, so in upgrade
		// mode it runs before the settings steps.
		stepsSet.addStepsInfoAfter(checkApplianceStateStep, selectApplications);
		refreshStepSet();
	}

	/**
	 * Add new step to step set and refresh UI
	 */
	public void addNewStepsToStepSet(List<Step> steps) {
		logger.debug("Adding installation steps");
		// New steps go directly after global settings. For each disabled step, any cached
		// controller is cleared and evicted, so the step gets a fresh controller if it is enabled
		// again.
		stepsSet.addStepsInfoAfter(steps, globalSettingsStep);
		for (Step step : steps) {
			if (!step.isEnabled()) {
				Controller controllerForStep = getControllerForStepFromCache(step);
				if (controllerForStep != null) {
					controllerForStep.clear();
					removeControllerForStepFromCache(step);
				}
			}
		}
		refreshStepSet();
	}

	/**
	 * Refresh navigation and side bar controllers. Elements stored in the cache
	 * are not refreshed
	 */
	public void refreshStepSet() {
		// Navigation and sidebar are refreshed before the height adjustment, so the height is
		// computed from the sidebar's updated height.
		navigationController.refresh();
		sidebarMenuController.refresh();

		adjustViewHeight();
	}

	private void adjustViewHeight() {
		// Uses the current window height; the public overload below takes the new height when the
		// browser is resized.
		appView.adjustViewHeight(appView.getWindow().getHeight(),
				sidebarMenuController.getViewHeight());
	}

	public void adjustViewHeight(float screenHeight) {
		logger.debug("Adjust view height as browser screen size was changed");
		appView.adjustViewHeight(screenHeight,
				sidebarMenuController.getViewHeight());
	}

	/**
	 * Method that allows to navigate user to specific gui element where
	 * corresponding property should be set
	 * 
	 * @param id
	 *            ID of the component where error occurs
	 * @param msg
	 *            validation error message for the component
	 */
	public void gotoComponent(Integer id, String msg)
			throws ApplicationException {

		// Requires an appliance that has already been set through setAppliance.
		Node node = appliance.findNodeById(id);
        if (node != null) {
        	// The path is joined with ':' and starts at the appliance. For example, "10:42:7"
        	// becomes the queue [10, 42, 7], and a single "10" becomes [10].
        	final String IdPath = node.getIdPath(":");
        	Queue<Integer> idQueue = new LinkedList<Integer>();
        	if (IdPath.contains(":")) {
        		idQueue.addAll(splitPath(IdPath));
        	} else {
        		Integer parsedId = parseIntWithException(IdPath);
        		idQueue.add(parsedId);
        	}
        	
        	//This element of the ID path represents appliance
        	Integer applianceId =  idQueue.poll();
        	// For "10:42:7", id 10 is polled and looked up here, leaving [42, 7] in the queue.
        	Map.Entry<Step, Controller> settingsEntity = findSettingsEntity(applianceId);
        	
        	
        	// Settings controllers are cached only once their steps have been built. On a miss, a
        	// controller is built for every enabled step, which may show error notifications for
        	// failed builds, and the search is repeated.
        	if(settingsEntity == null){
        		for (Step s : stepsSet.getSteps()) {
					if(s.isEnabled()){
						getControllerForStep(s);
					}
				}
        		settingsEntity = findSettingsEntity(applianceId);
        	}
        	
        	if (settingsEntity != null) {
        		
        		Step settingsStep = settingsEntity.getKey();
        		AbstractSettingsController settingsCntrl = (AbstractSettingsController) settingsEntity.getValue();
        		
        		// Only when the match is the appliance-level settings controller and ids remain is
        		// the next id (42 in the example) resolved to an application settings controller;
        		// if none is found, an ApplicationException is thrown.
        		if (settingsCntrl instanceof ApplianceSettingsController && idQueue.size() > 0) {
        			//This element of the ID path represents application
        			Integer applicationId =  idQueue.poll();
        			Map.Entry<Step, Controller> applicationSettingsEntity = findSettingsEntity(applicationId);
        			
        			if (applicationSettingsEntity == null) {
        				String errorMsg = "Application controller was not found for id=" + applicationId;
        				logger.error(errorMsg);
        				throw new ApplicationException(errorMsg);
        			}
        			settingsStep = applicationSettingsEntity.getKey();
        			settingsCntrl =
                            (AbstractSettingsController) applicationSettingsEntity.getValue();
        		}
				// The rest of the path (here [7]) is handed to the controller, and then its step
				// is activated so the user lands on the error.
				settingsCntrl.introduceGlobalValidationError(idQueue, msg);
         		navigationController.setActiveStep(settingsStep);
                return;
        	}
            // Reached when no cached settings controller matches the appliance id, even after
            // building every enabled step.
            String errorMsg = "Settings controller was not found for id=" + id;
            logger.debug(errorMsg);
            throw new ApplicationException(errorMsg);
        }
        String errorMsg = "Node was not found for id=" + id;
        logger.debug(errorMsg);
        throw new ApplicationException(errorMsg);
	}
    
    /**
     * "10:42:7" yields [10, 42, 7]. An empty segment, as in "10::7", or a non-numeric one makes
     * parseIntWithException throw.
     */
    private List<Integer> splitPath(String srcPath) throws ApplicationException {
    	List<Integer> list = new ArrayList<Integer>();
    	
        String[] split = srcPath.split(":");
        for (String strId : split) {
        	Integer intId = parseIntWithException(strId);
        	list.add(intId);
        }
        return list;
    }
    
    /**
     * The NumberFormatException is turned into an ApplicationException with a fixed message, so
     * the bad segment is only visible through the logs.
     */
    private Integer parseIntWithException(String strId) throws ApplicationException {
    	Integer intId;
        try {
            intId = Integer.valueOf(strId);
        } catch (NumberFormatException e) {
        	String errorMsg = "Id path contains not number IDs";
            logger.error(errorMsg); 
            throw new ApplicationException(errorMsg);
        }
        return intId;
    }
    
    /**
     * Scans only the cached settings controllers and returns the first one whose configuration
     * component id equals the given id, or null if none does. Integer.equals compares by value.
     * HashMap iteration order is unspecified, so if two controllers share an id, which one is
     * returned is not fixed.
     */
    private Map.Entry<Step, Controller> findSettingsEntity(Integer id) {
    	Map.Entry<Step, Controller>  settingsEntity = null;
    	Set<Map.Entry<Step, Controller>> entrySet = controllerCache.entrySet();
        for (Map.Entry<Step, Controller> entity : entrySet) {
        	Controller cntrl = entity.getValue();
        	if (!(cntrl instanceof AbstractSettingsController)) {
        		continue;
        	}
        	
        	com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component comp =
        			((AbstractSettingsController)cntrl).getConfigurationComponent();
        	if (comp.getId().equals(id)) {
        		settingsEntity = entity;
        		break;
        	}
        }
        return settingsEntity;
    }
    
    @Override
    public void clear() {
        logger.debug("Cleaning started");
        // The listeners are detached before the children are cleared, so the cleared children no
        // longer receive events from this controller.
        navigationController.removeListener(navigationListener);
        navigationController.removeListener(sidebarMenuController);
        navigationController.removeListener(stepNameController);
        sidebarMenuController.removeMenuListener(sidebarListener);
        headerController.clear();
        informationController.clear();
        stepNameController.clear();
        navigationController.clear();
        sidebarMenuController.clear();
        footerController.clear();
        // Every cached step controller is cleared before the map is emptied. Afterwards stepsSet
        // and appliance are null.
        Collection<Controller> controllers = controllerCache.values();
        for (Controller cntr: controllers) {
        	cntr.clear();
        }
        stepsSet = null;
        appliance = null;
        controllerCache.clear();
        logger.debug("Cleaning finished");
    }

	/**
	 * Allow to set wizard flow - install, upgrade
	 * 
	 * @param mode
	 *            mode of controller
	 */
	public void setInstallerMode(InstallerMode mode) {
		// The mode is stored first. UPGRADE inserts the appliance-state step, INSTALL removes it,
		// and any other value is only logged; both handled branches refresh the step set.
		this.mode = mode;
		switch (mode) {
            case INSTALL:
                removeValidationStep();
                break;
            case UPGRADE:
            	addValidationStep();
                break;
            default:
                logger.warn("Unhandled installer mode: [" + mode.toString() + "]");
                break;
		}
	}

	/**
	 * Get mode in which application works now
	 * 
	 * @return application mode
	 */
	public InstallerMode getInstallerMode() {
		return mode;
	}
	
	public String getApplianceUpgradeArchiveName() {
        // Stays null until setApplianceUpgradeArchiveName is called; nothing else in this
        // controller changes it.
        return upgradeArchiveName;
    }

    /**
     * Sets archive name that should be used for upgrade.
     * 
     * @param archiveName
     */
    public void setApplianceUpgradeArchiveName(String archiveName) {
    	this.upgradeArchiveName = archiveName; 
    }
}

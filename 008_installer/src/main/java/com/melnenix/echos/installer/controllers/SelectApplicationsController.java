/*
 * Drives the installer screen where applications for the current appliance are chosen. Options
 * come from the assembly service, required ones are pre-selected, and the view draws one checkbox
 * per option. Each checkbox writes its selection back into the same option object and then calls
 * valueChange. Each change or activation re-checks whether Next is allowed and, if it is, sends
 * the selections to the server. Pressing Next turns the options into settings steps.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.controllers.settings.ApplicationSettingsController;
import com.melnenix.echos.installer.framework.AbstractController;
import com.melnenix.echos.installer.framework.Step;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplicationOption;
import com.vaadin.data.Property;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Controller for select application screen.
 * 
 */
@Configurable(preConstruction = true)
public class SelectApplicationsController extends AbstractController implements Property.ValueChangeListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(SelectApplicationsController.class);
	private SelectApplicationsView view;
	private Appliance appliance;
	/**
	 * Shared with the view, whose checkboxes set the selected flag on these same objects, so the
	 * controller reads the current choices here. Null until a load succeeds.
	 */
	private List<ApplicationOption> options;

	@Autowired(required = true)
	private ApplianceAssemblyService aAssemblyService;	
	
	public SelectApplicationsController() {
		// The view has to exist first, because loading fills it.
		view = new SelectApplicationsView();	
		loadOptionsAndBuildView();
		view.setListener(this);
	}
	
	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		adjustNavigation();
	}

	@Override
	public void activate() {	
		// Reloads on every activation, replacing the options and rebuilding the checkboxes.
		loadOptionsAndBuildView();
		adjustNavigation();
	}

	private void loadOptionsAndBuildView(){
		// If a step fails, options keep their previous value (null on the first load) and the
		// error message is shown to the user.
		try {
			appliance = InstallerApplication.getMainApplicationController().getAppliance();
			options = aAssemblyService.getApplicationOptions(appliance);
			for(ApplicationOption o : options){
				if(LOGGER.isInfoEnabled()){
					LOGGER.info("Loaded application option: "+ o);
				}
				// Set before the view is built, so required boxes are drawn ticked.
				if(o.isRequired()){
					o.setSelected(true);
				}
			}
			view.buildView(options);
		}catch(Exception e){
			LOGGER.error("Server side error: "+ e.getMessage(), e);
			showNotificationError(e.getMessage());
		}
	}
	
	private void adjustNavigation(){
		// Next is allowed only when at least one option is selected and no required option is
		// unavailable. For example, A required and selected with B required but unavailable gives
		// false and an error naming B.
		boolean nextEnabled = false;
		if(options != null){
			for(ApplicationOption option : options){
				if(option.isSelected()){
					nextEnabled = true;
					break;
				}
			}
			if(nextEnabled){
				for(ApplicationOption option : this.options){
					if(option.isRequired() && !option.isAvailable()){
						nextEnabled = false;
						// The error is shown only once the view is attached to a window.
						if(this.getView().getWindow() != null){
							showNotificationError("Required application is missing from repository ["+ option.getName() +"]");
						}
					}
				}
			}
		}
		// Selections are saved to the server only when the screen is valid.
		if(nextEnabled){
			saveSelectOptions();
		}
		getNavigationController().setNextEnabled(nextEnabled);
	}
	
	@Override
	public Component getView() {
		return view;
	}
	
	@Override
	public Logger getLogger() {
		return LOGGER;
	}
	
	@Override
	public boolean onNextPressed() {
		super.onNextPressed();
		try {
			createStepsInfo(options);
		} catch (Exception e) {
			LOGGER.error("Server side error: "+e.getMessage(), e);
			showNotificationError(e.getMessage());
			// Returning false keeps the wizard on this screen.
			return false;
		}
		return true;
	}
	
	
	/**
	 * Selected options will be persisted on server.
	 */
	private void saveSelectOptions(){
		aAssemblyService.updateApplications(appliance, options);
		// The XML is built only when debug logging is on.
		if(LOGGER.isDebugEnabled()){
			String applianceXml = aAssemblyService.toXml(appliance);
			LOGGER.debug("*** Appliance configuration ***\n"+ applianceXml +"\n ***");
		}
	}
	
	/**
	 * Builds information about the steps, which will be rendered for enabled (selected) options.
	 * @param options applications to enable configuration pages for.
     */
	private void createStepsInfo(List<ApplicationOption> options){
		List<Step> steps = new ArrayList<Step>(options.size());
		for(ApplicationOption option : options) {
            // Every option gets a step, and its selected flag is passed as the third argument, so
            // unselected options are added too.
            Step step = new Step(option.getName(), ApplicationSettingsController.class, option.isSelected());
            steps.add(step);
        }
		InstallerApplication.getMainApplicationController().addNewStepsToStepSet(steps);
	}
	
	
}

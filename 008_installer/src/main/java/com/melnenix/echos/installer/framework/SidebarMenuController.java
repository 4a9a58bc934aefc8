/*
 * Runs the sidebar menu of steps. SidebarMenuView builds one button per step. Clicks on these
 * buttons are mapped back to their Step and passed to every SidebarMenuSelectionListener, and the
 * abort button closes the application. As a NavigationListener it enables and selects the button
 * of each newly active step and never vetoes Previous or Next. refresh rebuilds the menu from the
 * main controller's step set, and clear detaches the button listeners.
 */
package com.melnenix.echos.installer.framework;

import com.melnenix.echos.installer.InstallerApplication;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SidebarMenuController extends AbstractController implements NavigationListener {
	
	public static int DEFAULT_SIDEBAR_HEIGHT = 330;
	
	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(SidebarMenuController.class);
	
	private SidebarMenuView view;
	private Map<Step, Button> menuItems;
	/**
	 * Passed to buildMenu and added to by setActiveStep for steps that allow going back; sized at
	 * the start to the number of steps.
	 */
	private List<Step> enabledMenuItems;

	private List<SidebarMenuSelectionListener> controllerListeners = new ArrayList<SidebarMenuSelectionListener>();
	
	public SidebarMenuController(StepSet stepsSet){
		view = new SidebarMenuView();
		
		enabledMenuItems = new ArrayList<Step>(stepsSet.getSteps().length);
		
		createMenu(stepsSet);
		
		view.getAbortButton().addListener(abortListener);
	}

	/**
	 * buildMenu returns the step-to-button map. Each button gets the shared click listener, which
	 * relies on this map to find its step.
	 */
	private void createMenu(StepSet stepsSet) {
		menuItems = view.buildMenu(stepsSet, enabledMenuItems);
		
		for (Button menuItem : menuItems.values()) {
			menuItem.addListener(menuItemListener);
		}
	}

	public float getViewHeight() {
		return view.getViewHeight();
	}
	
	@Override
	public Component getView() {
		return view;
	}
	
	@Override
	public org.slf4j.Logger getLogger() {
		return LOGGER;
	}

	@Override
	public void refresh(){
		super.refresh();
		
		StepSet stepsSet = InstallerApplication.getMainApplicationController().getStepsSet();
		createMenu(stepsSet);
	}
	
	/**
	 * Steps flagged always-disabled are left untouched; any other step must have a button in
	 * menuItems.
	 */
	@Override
	public void setActiveStep(final Step step) {
		if(!step.isAlwaysDisable()) {
			
	    	if (step.canGoBack()) {
				enabledMenuItems.add(step);
			}
			Button menuItem = menuItems.get(step);
			menuItem.setEnabled(true);
			view.selectMenuItem(menuItem);
		}
	}
	
	@Override
	public boolean nextPressed() {
		return true;
	}
	
	@Override
	public boolean previousePressed() {
		return true;
	}
	
	public void addMenuListener(SidebarMenuSelectionListener listener){
		if(listener != null){
			controllerListeners.add(listener);
		}
	}

	public void removeMenuListener(SidebarMenuSelectionListener listener){
		if(listener != null){
			controllerListeners.remove(listener);
		}
	}
	
	private Button.ClickListener menuItemListener = new Button.ClickListener() {
		
		@Override
		public void buttonClick(Button.ClickEvent event) {
			Step selectedStep = null;
			
			// The clicked button is matched against the map by a linear search; a button not in
			// the map is ignored.
			Button source = (Button) event.getButton();

			Set<Map.Entry<Step, Button>> values = menuItems.entrySet();
			for (Map.Entry<Step, Button> value : values) {
				if(source.equals(value.getValue())) {
					selectedStep = value.getKey();
					break;
				}
			}

			if(selectedStep != null) {
				for (SidebarMenuSelectionListener lst : controllerListeners) {
					LOGGER.info("Select step: " +selectedStep.getName());
					lst.selectMenuItem(selectedStep);
				}

			} else {
				return;
			}
		}
	};
	
	private Button.ClickListener abortListener = new Button.ClickListener() {
		
		@Override
		public void buttonClick(Button.ClickEvent event) {
			InstallerApplication.getInstance().closeApplication();
		}
	};
	
	/**
	 * Detaches the click listener from the buttons now in menuItems and from the abort button.
	 */
	@Override
	public void clear() {
		for (Button menuItem : menuItems.values()) {
			menuItem.removeListener(menuItemListener);
		}
		
		view.getAbortButton().removeListener(abortListener);
		
		super.clear();
	}
}

/*
 * Lays out the installer page as a full-width vertical stack: header, information panel, step
 * name, a borderless panel wrapping a 2x2 grid, and footer. In the grid, column 0 holds the step
 * content above the navigation bar, and column 1 holds the sidebar menu above a filler space.
 * Every slot starts as an empty SmallUI.Space placeholder. Each setter swaps in the new component,
 * points the slot's field at it and adds the slot's style name. adjustViewHeight stretches the
 * sidebar over the height the other slots leave.
 */
package com.melnenix.echos.installer.framework;

import com.melnenix.echos.installer.ui.SmallUI;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

public class MainApplicationView extends VerticalLayout {
	/**
	 * Each slot field must reference the component actually placed in the layout, because the
	 * setters pass it to replaceComponent to find what to swap out.
	 */
	private Component header = new SmallUI.Space();
	private Component information = new SmallUI.Space();
	
	private Component stepName = new SmallUI.Space();
	private Component step = new SmallUI.Space();
	private Component navigation = new SmallUI.Space();
	private Component sidebarMenu = new SmallUI.Space();
	
	private Component footer = new SmallUI.Space();
	
	private GridLayout content = new GridLayout(2, 2);

	public MainApplicationView() {
        
        setWidth("100%");
        setSpacing(false);
        setMargin(false);
        
        addStyleName("echos-app-style");

        header.addStyleName("header-style");
        addComponent(header);

        information.addStyleName("info-panel-style");
        addComponent(information);

        stepName.addStyleName("step-name-style");
        addComponent(stepName);
        // The step name and the content panel both get ratio 1, so any spare height this layout
        // has is split equally between them.
        setExpandRatio(stepName, 1);

        Panel panel = new Panel();
        panel.setStyleName("light");
        panel.setContent(content);
        
        content.setWidth(100, UNITS_PERCENTAGE);
        content.setMargin(true);
        content.addStyleName("main-content-style");
        
        sidebarMenu.addStyleName("sidebar-menu-style");
        content.addComponent(sidebarMenu, 1, 0);
        content.setComponentAlignment(sidebarMenu, Alignment.TOP_RIGHT);
        
        // Fills the grid cell under the sidebar, so the second row has a component in column 1
        // beside the navigation bar.
        SmallUI.Space space = new SmallUI.Space();
        space.setSizeFull();
        space.addStyleName("sidebar-menu-space-style");
        content.addComponent(space, 1, 1);
        content.setComponentAlignment(space, Alignment.BOTTOM_CENTER); 

        step.addStyleName("step-content-style");
        content.addComponent(step, 0, 0);
        content.setComponentAlignment(step, Alignment.TOP_LEFT);
        
        navigation.addStyleName("navigation-style");
        content.addComponent(navigation, 0, 1);
        content.setComponentAlignment(navigation, Alignment.BOTTOM_CENTER);
        
        // Only column 0 and row 0 get ratios, so the step content cell takes all spare width and
        // height while the sidebar column and navigation row keep their own sizes.
        content.setColumnExpandRatio(0, 1);
        content.setRowExpandRatio(0, 5);
        
        addComponent(panel);
        setExpandRatio(panel, 1);

        footer.addStyleName("footer-panel-style");
        addComponent(footer);
	}
	
	
	public void setHeaderView(Component headerView) {
		// A null view becomes an empty placeholder, so the slot is never vacant and the next
		// replaceComponent still finds something to swap.
		if (headerView == null) {
			headerView = new SmallUI.Space();
		}
		replaceComponent(header, headerView);
		header = headerView;
		header.addStyleName("header-style");
	}
	
	public void setInformationView(Component newInfoView) {
		if (newInfoView == null) {
			newInfoView = new SmallUI.Space();
		}
		replaceComponent(information, newInfoView);
		information = newInfoView;
		information.addStyleName("info-panel-style");
	}
	
	/**
	 * Unlike the other setters, this one substitutes no placeholder, so the caller must pass a
	 * non-null component.
	 */
	public void setStepNameView(Component newStepNameView) {
		replaceComponent(stepName, newStepNameView);
		stepName = newStepNameView;
		stepName.addStyleName("step-name-style");
	}
	
	public void setNavigationView(Component newNavigationView) {
		if (newNavigationView == null) {
			newNavigationView = new SmallUI.Space();
		}
		// Navigation, step and sidebar live inside the grid, so their swaps go through content
		// rather than this layout.
		content.replaceComponent(navigation, newNavigationView);
		navigation = newNavigationView;
		navigation.addStyleName("navigation-style");
	}

	public void setStepView(Component newStepView) {
		if (newStepView == null) {
			newStepView = new SmallUI.Space();
		}
		content.replaceComponent(step, newStepView);
		step = newStepView;
		step.addStyleName("step-content-style");
	}
	
	public void setSidebarMenuView(Component sidebarMenu) {
		if (sidebarMenu == null) {
			sidebarMenu = new SmallUI.Space();
		}
		content.replaceComponent(this.sidebarMenu, sidebarMenu);
		this.sidebarMenu = sidebarMenu;
		this.sidebarMenu.addStyleName("sidebar-menu-style");
	}
	
	public void setFooterView(Component newFooterView) {
		if (newFooterView == null) {
			newFooterView = new SmallUI.Space();
		}
		replaceComponent(footer, newFooterView);
		footer = newFooterView;
		footer.addStyleName("footer-panel-style");
	}
	
	
	/**
	 * Sets the sidebar to the larger of its current height and what is left after the other slots
	 * and 32 more units. Example: screen 900, header 100, info 50, step name 30, navigation 60 and
	 * footer 40 give 900 - 280 - 32 = 588; a current height of 330 becomes 588, but 600 stays 600.
	 */
	public void adjustViewHeight(float screenHeight, float currSidebarHeight) {
		// getHeight returns each component's raw number in its own unit, so the subtraction only
		// makes sense when these slots have pixel heights.
		float headerHeight = header.getHeight();
		float infoHeight = information.getHeight();
		float stepNameHeight = stepName.getHeight();
		float navigationHeight = navigation.getHeight();
		float footerHeight = footer.getHeight();
		
		float possibleSidebarHeight = screenHeight - headerHeight - infoHeight
				- stepNameHeight - navigationHeight - footerHeight - 32;
		
		if (possibleSidebarHeight > currSidebarHeight) {
			// Unit code 0 is Vaadin's pixel unit.
			sidebarMenu.setHeight(possibleSidebarHeight, 0);
		} else {
			sidebarMenu.setHeight(currSidebarHeight, 0);
		}
		
	}

}

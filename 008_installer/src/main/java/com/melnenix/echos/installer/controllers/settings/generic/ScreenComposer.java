/*
 * Composes one screen as a vertical stack of group views. initialize() sets the title, caption and
 * description and can run before the screen has a base node. build() returns early while there is
 * no base node; otherwise it creates a GroupComposer for each group, builds it, adds its view and
 * hides the screen when no group is visible.
 */
package com.melnenix.echos.installer.controllers.settings.generic;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyGroup;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyScreen;
import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenComposer extends ContainerComposer {

    private static final String SCREEN_MUST_NO_BE_BUILD_FOR_NOW = "Screen must no be build for now";
    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenComposer.class);
    private VerticalLayout view;
    /**
     * Set only by initialize(), so getTitle() returns null until that call.
     */
    private String title;

    public ScreenComposer() {
        this.view = new VerticalLayout();
        view.setWidth(100, Sizeable.UNITS_PERCENTAGE);
    }
    
    @Override
    public String getTitle()
    {
    	return title;
    }
    
    

    @Override
    public AbstractComponent getView() {
        return view;
    }

    public void initialize(String screenName, String description) {
    	title = screenName;
        view.setCaption(screenName);
        view.setDescription(description);
    }

    @Override
    public void build() {
        // Allows build() to be called on a screen that has only been initialized; it must be
        // called again once a base node is set.
        if (getBaseNode() == null) {
            //screen is initialized, build must be called at later stage if needed
            LOGGER.debug(SCREEN_MUST_NO_BE_BUILD_FOR_NOW);
            return;
        }
        super.build();
        PropertyScreen propertyScreen = (PropertyScreen) getBaseNode();
        // if all the property group composers are invisible, then set the 
        // screen composer to be invisible.
        boolean hasVisibleGroup = false;
        List<PropertyGroup> groups = propertyScreen.getGroups();
        for (PropertyGroup propertyGroup : groups) {
            GroupComposer composer = new GroupComposer();
            // Building the group before reading its view matters: collapsible groups create their
            // disclosure panel in build(), and reading earlier would add the bare form.
            buildChild(propertyGroup, composer);
            view.addComponent(composer.getView());
            // A screen with no groups, or with only hidden groups, is hidden as well.
            hasVisibleGroup = hasVisibleGroup || composer.isVisible();
        }
        if (!hasVisibleGroup) {
            this.setVisible(false);
        }
    }
}

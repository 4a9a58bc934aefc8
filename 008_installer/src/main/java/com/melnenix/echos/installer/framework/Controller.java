package com.melnenix.echos.installer.framework;

import com.melnenix.echos.installer.framework.help.HelpItemImpl;
import com.vaadin.ui.Component;

import org.slf4j.Logger;

/**
 * Interface in to represent controller that belongs to one step in the
 * installer architecture. Defines methods for component creation, activation,
 * closure. Controller can handle navigation events.
 * 
 */
public interface Controller {

    /**
     * Used by the default lifecycle methods in AbstractController to log each stage.
     */
    Logger getLogger();

	/**
     * Return a view component for this controller
     * 
     * @return the UI component for specific widget
     */
    Component getView();

    Step getStep();

    /**
     * MainApplicationController sets this before build when it creates the controller for a step.
     */
    void setStep(Step step);
    
    /**
     * Load/create additionaly components for controller if it is required
     * 
     * @throws ApplicationException
     */
    void build() throws ApplicationException;
    
    /**
     * Activates the view for this controller
     */
    void activate();
    
    /**
     * Refreshes the components in view for this controller
     */
    void refresh();
    
    /**
     * Deactivates the view for this controller
     */
    void deactivate();
    
    /**
     * listener for the Previous button.
     * 
     * @return Navigation return code. True means navigation should be allowed.
     */
    boolean onPreviousPressed();

    /**
     * listener for the Next button.
     * 
     * @return Navigation return code. True means navigation should be allowed.
     */
    boolean onNextPressed();

    NavigationController getNavigationController();

    /**
     * Set before build. AbstractController.activate uses it to disable Next, so it must be
     * non-null by then.
     */
    void setNavigationController(NavigationController navigationController);
    
    /**
     * Clears the view components of the controller to free memory.
     */
    void clear();
    
    /**
     * Collects help information if it is possible for the controller
     * @param helpItem help item where controller should put the help info
     */
    void collectHelp(HelpItemImpl helpItem);

}

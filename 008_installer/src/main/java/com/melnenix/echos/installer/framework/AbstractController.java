/*
 * Gives wizard step controllers default behaviour: it stores the navigation controller and step
 * that the main controller assigns, logs each lifecycle call, lets both navigation buttons
 * proceed, and empties a container view on clear. Subclasses still provide getView and getLogger.
 * They usually override the lifecycle hooks while calling these versions to keep the logging and
 * the button handling.
 */
package com.melnenix.echos.installer.framework;

import com.melnenix.echos.installer.framework.help.HelpItemImpl;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Window;

/**
 * Controller that allows to leave out common controller functionality. Provides
 * default implementation for navigation handling and help collection
 * 
 */
public abstract class AbstractController implements Controller {

    private static final String ACTIVATE_CONTROLLER = "Activate controller";
    private static final String RESHRESH_CONTROLLER = "Reshresh controller";
    private static final String DEACTIVATE_CONTROLLER = "Deactivate controller";
    private static final String GET_HELP_FOR_THE_PAGE = "Get help for the page";
    private static final String BUILD_CONTROLLER = "Build the controller";
    private static final String CLEAR_CONTROLLER = "Clear the controller";

    private NavigationController navigationController;
    private Step step;

    @Override
    public abstract Component getView();

    @Override
    public NavigationController getNavigationController() {
        return navigationController;
    }

    @Override
    public void setNavigationController(NavigationController navigationController) {
        this.navigationController = navigationController;
    }

    @Override
    public Step getStep() {
        return step;
    }

    @Override
    public void setStep(Step step) {
        this.step = step;
    }

    @Override
    public void activate() {
        getLogger().info(ACTIVATE_CONTROLLER);
        // Every step starts with Next disabled, so a subclass must enable it again once its input
        // is acceptable; the navigation controller has to be set before activate runs.
        getNavigationController().setNextEnabled(false);
    }

    @Override
    public void build() throws ApplicationException {
        getLogger().info(BUILD_CONTROLLER);
    }

    @Override
    public void refresh() {
        getLogger().info(RESHRESH_CONTROLLER);
    }

    @Override
    public void deactivate() {
        getLogger().info(DEACTIVATE_CONTROLLER);
    }

    @Override
    public boolean onPreviousPressed() {
        return true;
    }

    @Override
    public boolean onNextPressed() {
        return true;
    }

    protected void showNotificationError(String message) {
        // Newlines become HTML breaks because the notification shows its text as HTML; the view
        // must already be attached to a window for the notification to appear.
        message = message.replace("\n", "<BR>");
        Window.Notification notification = new Window.Notification("Error: ", message,
                Window.Notification.TYPE_ERROR_MESSAGE);
        getView().getWindow().showNotification(notification);
    }

    @Override
    public void collectHelp(HelpItemImpl helpItem) {
        getLogger().info(GET_HELP_FOR_THE_PAGE);
    }
    
    @Override
    public void clear() {
        getLogger().info(CLEAR_CONTROLLER);
        Component view = getView();
        // Only container views are emptied; other view types are left as they are.
        if (view instanceof ComponentContainer) {
            ((ComponentContainer)view).removeAllComponents();
        }
    }
}

/*
 * Drives the bar shown above each installer step. It puts the active step's name into a
 * StepNameView label and turns a press of its help button into help for whichever step controller
 * is current. Help comes from two sources: a static text file found through the locale's help
 * resource bundle, and items that the current controller adds to a HelpItemImpl. When both are
 * empty, only a notification is shown. As a NavigationListener it never blocks moving forward or
 * back.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.framework.AbstractController;
import com.melnenix.echos.installer.framework.Controller;
import com.melnenix.echos.installer.framework.NavigationListener;
import com.melnenix.echos.installer.framework.Step;
import com.melnenix.echos.installer.framework.help.HelpItemImpl;
import com.melnenix.echos.installer.ui.HelpWindow;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepNameController extends AbstractController implements NavigationListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(StepNameController.class);
    
    private StepNameView view = new StepNameView();
    
    public StepNameController() {
        // The listener is wired once here, so each press runs showHelp against the step that is
        // current at press time, not at construction.
        view.getHelpButton().addListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                showHelp();
            }
        });
    }
    
    private void showHelp() {
        Controller currentStepController = InstallerApplication.getMainApplicationController().getCurrentStepController();
        
        final String staticHelp = getStaticHelp(currentStepController.getClass().getSimpleName());
        final HelpItemImpl compositeHelp = new HelpItemImpl();            
        currentStepController.collectHelp(compositeHelp);
        
        // The notification appears only when the static text is null or blank and the controller
        // added no items; either source alone is enough to open the help window.
        if (!StringUtils.isNotBlank(staticHelp) && compositeHelp.isEmpty()) {
            getView().getWindow().showNotification("No help available for current step!");
        } else {
            // The window must be added to the application before it has a URL to open. It is then
            // opened as a separate borderless browser window of 650 by 300 pixels.
            final HelpWindow helpWindow = new HelpWindow(staticHelp, compositeHelp);
            final InstallerApplication installer = InstallerApplication.getInstance();
            installer.addWindow(helpWindow);
            installer.getMainWindow().open(new ExternalResource(helpWindow.getURL()), "_blank", 650, 300, Window.BORDER_NONE);                
            // Removing it on close keeps the application from holding one extra window for every
            // help press.
            helpWindow.addListener(new Window.CloseListener() {
                @Override
                public void windowClose(Window.CloseEvent e) {
                    installer.removeWindow(helpWindow);
                }
            });
        }
    }
    
    /**
     * Maps the controller's simple class name to a relative path through the bundle, then reads
     * the whole file under the HELP folder of the context base directory. It returns null for an
     * unknown key, a missing file or a read error, and each of these is logged.
     */
    private String getStaticHelp(final String classSimpleName) {
        String helpPath = getLocalizedHelpPath(classSimpleName);
        if(StringUtils.isNotBlank(helpPath)) {
            try {
                File baseDirectory = InstallerApplication.getInstance().getContext().getBaseDirectory();
                FileReader reader = new FileReader(new File(baseDirectory, "/HELP/" + helpPath));
    
                return IOUtils.toString(reader);
            } catch (FileNotFoundException e) {
                getLogger().error("Static help is not found for " + classSimpleName);
            } catch (IOException e) {
                getLogger().error("Static can't be loaded for " + classSimpleName, e);
            }
        }
        return null;
    }
    
    /**
     * Looks the key up in the help bundle for the application's locale, using the normal
     * ResourceBundle fallback. A missing bundle or key gives null instead of an exception.
     */
    private String getLocalizedHelpPath(String key) {
        try {
            Locale locale = InstallerApplication.getInstance().getLocale();
            ResourceBundle bundle = ResourceBundle.getBundle("help", locale);
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            getLogger().error("Help property is not found for key=" + key, e);
            return null;
        }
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
    public void setActiveStep(Step step) {
        // Called on each step change, so the label always shows the step now active.
        view.getNameLabel().setValue(step.getName());
    }
    
    /**
     * This bar never vetoes moving in either direction.
     */
    @Override
    public boolean nextPressed() {
        return true;
    }
    
    @Override
    public boolean previousePressed() {
        return true;
    }
}

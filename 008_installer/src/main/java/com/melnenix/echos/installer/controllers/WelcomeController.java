/*
 * Drives the license step of the installer. The constructor loads the license text from the web
 * application's directory into the view. activate wires the Accept checkbox and sets the Next
 * button from the stored acceptance, and deactivate unwires the checkbox. Each checkbox change is
 * saved on the main application controller and enables or disables Next, so the choice persists
 * when the user returns to this step.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.framework.AbstractController;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * preConstruction lets Spring inject dependencies before the constructor body runs, so the
 * constructor can use them.
 */
@Configurable(preConstruction = true)
@SuppressWarnings("serial")
public class WelcomeController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(WelcomeController.class);

    private WelcomeView view;

    private Button.ClickListener listener = new Button.ClickListener() {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            // The checkbox value is a Boolean; it is both stored as the accepted flag and used to
            // toggle Next.
            final Boolean value = (Boolean) event.getButton().getValue();
            InstallerApplication.getMainApplicationController().setLicenseAccepted(value);
            getNavigationController().setNextEnabled(value);
        }
    };

    public WelcomeController() {
        view = new WelcomeView();
        // If the file cannot be read, an error notification is shown and the failure is logged,
        // and the label stays empty.
        try {
            final File baseDirectory = InstallerApplication.getInstance().getContext().getBaseDirectory();
            String absolutePath = baseDirectory.getAbsolutePath();
            final File file = new File(absolutePath + "/WEB-INF/LICENSE.txt");
            final FileInputStream fis = new FileInputStream(file);
            String license;
            try {
                license = IOUtils.toString(fis);
            } finally {
                IOUtils.closeQuietly(fis);
            }

            // The label renders XHTML, so line breaks become br tags to keep the text's layout.
            license = license.replace("\n", "<br />");
            final Calendar calendar = GregorianCalendar.getInstance();

            // Fills every "<CURRENT_YEAR>" placeholder with the year from the server's clock.
            license = license.replaceAll("<CURRENT_YEAR>", String.valueOf(calendar.get(Calendar.YEAR)));
            view.getLicenseLabel().setValue(license);

        } catch (IOException e) {
            String message = e.getMessage();
            showNotificationError(message);
            LOGGER.error("License file can't be found: " + message, e);
        }
    }

    @Override
    public void activate() {
        super.activate();
        // Added on each activation and removed in deactivate, so the listener is never attached
        // twice.
        view.getAcceptedCheckBox().addListener(listener);
        boolean licenseAccepted = InstallerApplication.getMainApplicationController().isLicenseAccepted();
        getNavigationController().setNextEnabled(licenseAccepted);
    }

    @Override
    public boolean onNextPressed() {
        // Returns true without further checks; Next can only be pressed once it has been enabled
        // by accepting the license.
        return true;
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
    public void deactivate() {
        super.deactivate();
        view.getAcceptedCheckBox().removeListener(listener);
    }
}

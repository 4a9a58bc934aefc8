/*
 * Runs the installer's summary step. It shows a read-only text listing the applications to install
 * and the hosts they go on, and lets the user print that summary or save the appliance
 * configuration as an archive. The print and save listeners are attached on activate and detached
 * on deactivate. Saving happens in a SaveDialog; when it reports success, Next is enabled and the
 * save button is disabled. Leaving without a save is held back once by a warning.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.HostAssignment;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.framework.AbstractController;
import com.melnenix.echos.installer.save.SaveDialog;
import com.melnenix.echos.installer.ui.Constants;
import com.melnenix.echos.server.api.domain.service.appliancearchive.ApplianceArchiveService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Window;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Summary controller.
 */
@Configurable
public class SummaryController extends AbstractController {
    private static final Logger logger = LoggerFactory.getLogger(SummaryController.class);

    /**
     * Spring injects this even though the controller is created with new, which the Configurable
     * annotation permits; it is passed on to the save dialog.
     */
    @Autowired(required = true)
    private ApplianceArchiveService aaService;

    private SummaryView view;

    /**
     * Taken from the dialog when it closes; it decides both the saved notice and whether Next
     * passes without a warning.
     */
    private boolean saved;
    /**
     * Makes the unsaved warning a one-time block, so the second Next press goes through.
     */
    private boolean msgShown;
    private Button.ClickListener printListener;
    private Button.ClickListener saveListener;

    /**
     * Default constructor for summary controller. Sets up button listeners and
     * default text to be shown in text field to the user.
     */
    public SummaryController() {
        this.saved = false;
        this.msgShown = false;
        this.printListener = new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // A new print window controller is made for each press.
                SummaryPrintWindowController cntr = new SummaryPrintWindowController();
                cntr.showWindow();
            }
        };
        this.saveListener = new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                Appliance appliance = InstallerApplication.getMainApplicationController().getAppliance();
                // the dialog saves it as a zip, or encrypted with a password when secure values are kept
                final SaveDialog dialog = new SaveDialog(Constants.SAVE_CONFIGURATION_WITH_NAME);
                // The archive name is read from the save field at press time, so any edit to the
                // suggested name is used.
                dialog.open(aaService, appliance);
                dialog.setArchiveName((String) view.getSaveField().getValue());
                // Only on close does the dialog's saved flag replace the controller's own.
                dialog.addListener(new Window.CloseListener() {
                    @Override
                    public void windowClose(Window.CloseEvent e) {
                        saved = dialog.isSaved();
                        showSavedNotification();
                    }
                });
                view.getWindow().addWindow(dialog);
            }
        };
        this.view = new SummaryView();
        // The field is filled once, so the suggested name keeps the time at which the controller
        // was built.
        view.getSaveField().setValue(generateFileName());
    }

    /**
     * Generates a default file name for the installation file.
     *
     * @return the default file name
     */
    private String generateFileName() {
        // Date.toString gives a form like EEE MMM dd HH:mm:ss zzz yyyy. Spaces become underscores
        // and colons become dashes, so HH:mm:ss turns into HH-mm-ss and the name has no spaces or
        // colons.
        String date = new Date().toString();
        date = date.replace(" ", "_");
        date = date.replace(":", "-");

        return date;
    }

    @Override
    public Component getView() {
        return view;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void activate() {
        super.activate();
        // Next is enabled and then disabled again, so the step opens with Next off; only a
        // successful save turns it back on.
        getNavigationController().setNextEnabled(true);
        // Added here and removed in deactivate, so repeated activations do not stack duplicate
        // listeners.
        view.getPrintButton().addListener(printListener);
        view.getSaveButton().addListener(saveListener);
        view.getSaveButton().setEnabled(true);
        // Read-only must be lifted to change the value, then restored so the user cannot edit the
        // summary.
        view.getInfo().setReadOnly(false);
        view.getInfo().setValue(getInfo());
        view.getInfo().setReadOnly(true);
        getNavigationController().setNextEnabled(false);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        view.getPrintButton().removeListener(printListener);
        view.getSaveButton().removeListener(saveListener);
    }

    /**
     * Gets the information that has to be printed on the summary view UI.
     *
     * @return the information to be printed in the text field
     */
    private String getInfo() {
        // Example: host h1 with apps A and B, and host h2 with none, gives "Ready To Install A, B
        // applications on h1" followed by the save prompt; h2 is left out entirely.
        StringBuilder applicationsBuilder = new StringBuilder();

        applicationsBuilder.append("Ready To Install");
        applicationsBuilder.append(" ");

        StringBuilder ipBuilder = new StringBuilder();

        Appliance appliance = InstallerApplication.getMainApplicationController().getAppliance();

        List<HostAssignment> hosts = appliance.getHostAssignments();

        for (HostAssignment ha : hosts) {
            List<Application> apps = ha.getApplicationsForHost();
            // A host without applications adds neither a name nor an address.
            if (apps.size() == 0) {
                continue;
            }
            ipBuilder.append(ha.getAssignedIpAddress());
            ipBuilder.append(", ");

            for (Application app : apps) {
                applicationsBuilder.append(app.getName());
                applicationsBuilder.append(", ");
            }
        }

        // Removes the trailing separator left by the loops. With no applications there is none, so
        // nothing is cut.
        cutLastToken(applicationsBuilder, ", ");

        cutLastToken(ipBuilder, ", ");

        applicationsBuilder.append(" applications on ");
        applicationsBuilder.append(ipBuilder);
        applicationsBuilder.append("<BR><BR>").append(Constants.SAVE_CONFIGURATION_TO_CONTINUE);

        return applicationsBuilder.toString();
    }

    /**
     * Cuts the last token from the applications builder.
     *
     * @param applicationsBuilder
     */
    private void cutLastToken(StringBuilder applicationsBuilder, String token) {
        // Deletes from the last occurrence to the end. StringBuilder.delete clamps the end index
        // to the length, so the extra one does not throw.
        int lastIndex = applicationsBuilder.lastIndexOf(token);
        if (lastIndex != -1) {
            applicationsBuilder.delete(lastIndex, applicationsBuilder.length() + 1);
        }
    }

    @Override
    public boolean onNextPressed() {
        // The first Next press without a save shows a notice that stays until dismissed (delay -1)
        // and vetoes navigation. Any later press proceeds, whether or not a save happened.
        if ((!saved) && (!msgShown)) {
            Window.Notification notification = new Window.Notification("Configuration was not saved.", 1);
            notification.setDelayMsec(-1);
            view.getWindow().showNotification(notification);
            msgShown = true;
            return false;
        }

        return true;
    }

    /**
     * Show saved configuration notification only when the configuration has actually been saved
     * and saved successfully
     */
    private void showSavedNotification() {
        // A dialog closed without success shows nothing and leaves Next and the save button as
        // they were.
        if (saved) {
            Window.Notification notif = new Window.Notification("Configuration saved.", 1);
            notif.setDelayMsec(1500);
            view.getWindow().showNotification(notif);
            getNavigationController().setNextEnabled(true);
            view.getSaveButton().setEnabled(false);
        }
    }
}

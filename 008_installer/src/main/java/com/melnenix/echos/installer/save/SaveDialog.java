/*
 * Builds a modal Vaadin window that asks for an archive name and whether secure values should be
 * included, then exports an appliance through an ApplianceArchiveService. The constructor lays out
 * the grid and wires the listeners, and open must then supply the service, because the Save click
 * calls it. Ticking the secure checkbox reveals a PasswordForm. The form's validation callback and
 * the checkbox listener together decide whether Save is enabled. A Save click that returns
 * normally sets the saved flag, shows a short notification on the parent window and removes the
 * dialog, so callers can check isSaved afterwards.
 */
package com.melnenix.echos.installer.save;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.controllers.PasswordForm;
import com.melnenix.echos.installer.ui.Constants;
import com.melnenix.echos.server.api.domain.service.appliancearchive.ApplianceArchiveService;
import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog to support saving of appliances.
 * 
 */
public class SaveDialog extends Window implements PasswordForm.PasswordFormValidationCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(SaveDialog.class);
    private CheckBox saveSecureField;
    private TextField saveField;
    private Button okButton = new Button("");
    private Button cancelButton = new Button("Cancel");
    private GridLayout mainLayout;
    private PasswordForm pwordForm;
    /**
     * Set only after exportApplianceArchive returns without throwing; read by isSaved and by
     * showSavedNotification.
     */
    private boolean saved = false;
    /**
     * Package-private and assigned by open; the Save listener calls it, so open must run before
     * Save can be clicked.
     */
    ApplianceArchiveService applianceArchiveService;
    Appliance appliance;
    
    public SaveDialog(String caption) {
        super(caption);
        init();
    }

    /*
     * Initialize the dialog.
     */
    private void init() {
        // Make it modal
        setModal(true);
        setClosable(true);
        setResizable(false);
        center();
        
        // Five columns by eight rows: row 1 holds the name, row 2 the checkbox, rows 3 to 6 the
        // password form and row 7 the buttons, while row 0 gets no component.
        mainLayout = new GridLayout(5, 8);
        setContent(mainLayout);
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);
        // Empty size strings leave the size undefined, so the layout shrinks to fit its
        // components.
        mainLayout.setHeight("");
        mainLayout.setWidth("");

        // Filename
        Label saveLabel = new Label("Save Configuration with Name");
        saveLabel.setWidth("");
        saveField = new TextField();
        saveField.setWidth("");
        saveField.setMaxLength(200);

        okButton = new Button(Constants.SAVE);
        okButton.setWidth("");
        cancelButton = new Button("Cancel");
        cancelButton.setWidth("");

        mainLayout.addComponent(saveLabel, 0,1);
        mainLayout.setComponentAlignment(saveLabel, Alignment.TOP_RIGHT);
        mainLayout.addComponent(saveField, 1,1);
        mainLayout.setComponentAlignment(saveField, Alignment.TOP_LEFT);

        GridLayout buttonLayout = new GridLayout(2, 1);
        buttonLayout.setWidth("100%");
        buttonLayout.setSpacing(true);
        buttonLayout.addComponent(okButton,0,0);
        buttonLayout.setComponentAlignment(okButton, Alignment.TOP_LEFT);
        buttonLayout.addComponent(cancelButton, 1, 0);
        buttonLayout.setComponentAlignment(cancelButton, Alignment.TOP_LEFT);
        mainLayout.addComponent(buttonLayout, 1, 7);

        // Reads the name field and checkbox when clicked, so edits made at any time before the
        // click are used.
        okButton.addListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                String name = (String) saveField.getValue();
                Boolean saveSecureFields = (Boolean)  saveSecureField.getValue();

                Appliance appliance = InstallerApplication.getMainApplicationController().getAppliance();

                // For an appliance named demo the archive comment becomes "archive for appliance
                // name: demo".
                String archiveComment = "archive for appliance name: "+ appliance.getName();
                // The password stays null unless the password form returns one; the form is read
                // whether or not the secure checkbox is ticked.
                char[] archivePassword = (char[]) null;
                String pwrdString = pwordForm.getPassword();
                if(pwrdString != null) {
                    archivePassword= pwrdString.toCharArray();
                }
                // If the export throws, the next two lines are skipped, so saved stays false and
                // the dialog stays open.
                applianceArchiveService.exportApplianceArchive(name, appliance, archiveComment, saveSecureFields, archivePassword);
                saved = true;
                showSavedNotification();
            }
        });

        cancelButton.addListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The window is found through the clicked button; saved is left false, so isSaved
                // reports false after a cancel.
                Window w = event.getButton().getWindow();

                // Close the window the button belongs to.
                w.getParent().removeWindow(w);
            }
        });

        // Save Secure Fields.
        Label saveSecureLabel = new Label("Include secure values in saved configuration?");
        mainLayout.addComponent(saveSecureLabel, 0, 2);
        saveSecureLabel.setWidth("");
        saveSecureField = new CheckBox();
        // Immediate mode sends each toggle to the server at once, so the value listener below can
        // show or hide the password form without waiting for another request.
        saveSecureField.setImmediate(true);
        saveSecureField.setValue(Boolean.FALSE);
        mainLayout.addComponent(saveSecureField, 1,2);

        // create password form.
        pwordForm = new PasswordForm("Please enter a password for this file.", this);
        pwordForm.setWidth("100%");
        pwordForm.setHeight("100%");
        // Hidden until the secure checkbox is ticked.
        pwordForm.setVisible(false);
        // Spans columns 0 to 2 and rows 3 to 6 of the main grid.
        mainLayout.addComponent(pwordForm, 0,3, 2,6);

        // Added after the checkbox was set to false, so that initial value triggers no change
        // event.
        saveSecureField.addListener(new Property.ValueChangeListener() {

            @Override
            public void valueChange(final Property.ValueChangeEvent event) {
                final boolean showPasswordForm = Boolean.TRUE.equals(event.getProperty().getValue());
                pwordForm.setVisible(showPasswordForm);
                // While the form is shown, Save is enabled only if the form is already valid;
                // unticking always re-enables Save, even after an invalid password was typed.
                okButton.setEnabled(!showPasswordForm || pwordForm.isValid());
            }
        });

        // let column 3 take up the remaining width.
        mainLayout.setColumnExpandRatio(3, 1);
                
        // The default name is built from the current time, so each new dialog proposes a fresh
        // name unless setArchiveName replaces it.
        saveField.setValue(SaveUtils.generateFileName());
    }


    /**
     * Show the dialog.
     */
    public void open(ApplianceArchiveService applianceArchiveService, Appliance appliance) {
        
        // The service is stored before the appliance is checked, so a null appliance throws after
        // the service field has already been set.
        if(applianceArchiveService == null) {
            throw new IllegalArgumentException("applianceService must be not null!");
        }
        
        this.applianceArchiveService = applianceArchiveService;
        
        if (appliance == null) {
            throw new IllegalArgumentException("appliance must be not null!");
        }

        this.appliance = appliance;
        
        // The guard skips building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Saving Appliance " + appliance.getName());
        }

    }


    /**
     * Sets the name that the configuration is saved with.
     */
    public void setArchiveName(String name) {
        saveField.setValue(name);
    }

    /**
     * Tells whether the configuration was saved.
     */
    public boolean isSaved() {
        return saved;
    }

    /**
     * Called by the PasswordForm whenever its validity changes; it enables or disables Save
     * directly, without looking at the checkbox.
     */
    @Override
    public void isPasswordFieldValid(final boolean valid) {
        okButton.setEnabled(valid);
    }
    
    /**
     * Shows notification that the settings have been saved and closes the dialog.
     */
    private void showSavedNotification() {
        // When reached from the Save listener this is always true, because the listener sets saved
        // first.
        if (saved) {
            Window w = getParent();
            Notification notif = new Notification("Configuration saved.", Notification.TYPE_HUMANIZED_MESSAGE);
            // The notification stays visible for 1500 ms.
            notif.setDelayMsec(1500);
            w.showNotification(notif);
            // The notification is queued on the parent window before this dialog is removed from
            // it, so the message outlives the dialog.
            w.removeWindow(this);
        }
    }
}

/*
 * Drives the installer step where the user picks how to get an appliance: build a new one
 * (optionally cloned from a saved archive), load a saved archive to upgrade it, or import an
 * uploaded file. The constructor wires listeners on the view's option group, both combo boxes and
 * the upload, and these keep the Next button's state and the chosen archive names in fields. On
 * Next, onNextPressed dispatches on currentInstallationType to one of three builders, each handing
 * the resulting appliance to the main application controller. previousInstallationType remembers
 * the last type that built successfully, and the combo and upload-success listeners clear it so
 * changed input is rebuilt.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.InstallerMode;
import com.melnenix.echos.installer.framework.AbstractController;
import com.melnenix.echos.installer.ui.error.ErrorBean;
import com.melnenix.echos.installer.ui.progress.ProgressListener;
import com.melnenix.echos.installer.ui.progress.ProgressStatus;
import com.melnenix.echos.installer.ui.progress.ProgressWindow;
import com.melnenix.echos.server.api.core.service.session.SessionService;
import com.melnenix.echos.server.api.domain.model.appliance.ApplianceImport;
import com.melnenix.echos.server.api.domain.model.appliancearchive.ApplianceArchiveSummary;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceAssemblyService;
import com.melnenix.echos.server.api.domain.service.appliance.ApplianceStateRecoveryService;
import com.melnenix.echos.server.api.domain.service.appliancearchive.ApplianceArchiveService;
import com.melnenix.echos.server.api.domain.service.command.CommandService;
import com.melnenix.echos.server.api.domain.service.command.type.CheckForNewInstallablePackagesCmd;
import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.Component;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Upload;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(preConstruction = true)
public class SelectInstallTypeController extends AbstractController implements Property.ValueChangeListener, ProgressListener {
    /**
     * One value per caption in the view's option group; valueChange maps the captions onto these.
     */
    private enum InstallationType {CREATE_NEW, LOAD_PREV, IMPORT}

    private final static Logger LOGGER = LoggerFactory.getLogger(SelectInstallTypeController.class);

    private SelectInstallTypeView view;

    /**
     * Starts as CREATE_NEW to agree with the option the view preselects.
     */
    private InstallationType currentInstallationType;
    /**
     * Type whose build last succeeded on Next, or null once an input has changed since;
     * onNextPressed skips all work while it equals currentInstallationType.
     */
    private InstallationType previousInstallationType;

    /**
     * Archive names picked in the two combos, null when the combo is blank; loadPrevConfig also
     * decides whether the password form shows and whether Next can be enabled.
     */
    private String loadPrevConfig;
    private String loadCloneConfig;

    /**
     * Holds the bytes of the latest upload; importConfig reads the whole buffer, and its size
     * decides whether Next is enabled for IMPORT.
     */
    private ByteArrayOutputStream uploadStream;

    /** the saved archives that are encrypted, whose password the form asks for */
    private Set<String> encryptedArchives = new HashSet<String>();
    private PasswordForm archivePasswordForm;
    private String uploadedFileName;

    @Autowired(required = true)
    private ApplianceAssemblyService aAssemblyService;

    @Autowired(required = true)
    private ApplianceArchiveService aArchiveRepository;

    @Autowired(required = true)
    private ApplianceStateRecoveryService recoveryService;

    @Autowired(required = true)
    protected SessionService sessionService;

    private Property.ValueChangeListener loadPrevConfigComboListener;
    private Property.ValueChangeListener loadCloneConfigComboListener;

    @Autowired
    private CommandService commandService;

    @Override
    public void complete(ProgressStatus status, List<ErrorBean> errors) {
        switch (status) {
            case ABORTED:
                break;

            case SUCCEDED:
                break;

            default:
                break;
        }
    }

    @Override
    public void activate() {
        // Next is enabled whenever the step is activated, whatever type is currently selected.
        super.activate();
        getNavigationController().setNextEnabled(true);
    }

    @Override
    public Component getView() {
        return view;
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    public SelectInstallTypeController() {
        currentInstallationType = InstallationType.CREATE_NEW;
        previousInstallationType = null;

        // A blank selection disables Next; after any change the password form is shown or hidden
        // for the new archive, and when shown Next follows the form's validity instead.
        loadPrevConfigComboListener = new Property.ValueChangeListener() {
            public void valueChange(Property.ValueChangeEvent event) {
                String value = (String) event.getProperty().getValue();
                if (StringUtils.isNotBlank(value)) {
                    getNavigationController().setNextEnabled(true);
                    loadPrevConfig = value;
                } else {
                    getNavigationController().setNextEnabled(false);
                    loadPrevConfig = null;
                }
                previousInstallationType = null;
                showArchivePasswordForm();
            }
        };

        // The clone choice is optional for CREATE_NEW, yet a blank value here still disables Next
        // until another input or the type selector enables it again.
        loadCloneConfigComboListener = new Property.ValueChangeListener() {
            public void valueChange(Property.ValueChangeEvent event) {
                String value = (String) event.getProperty().getValue();
                if (StringUtils.isNotBlank(value)) {
                    getNavigationController().setNextEnabled(true);
                    loadCloneConfig = value;
                } else {
                    getNavigationController().setNextEnabled(false);
                    loadCloneConfig = null;
                }
                previousInstallationType = null;
            }
        };
        view = new SelectInstallTypeView();

        // Next is enabled only when the password is valid and a saved archive is chosen.
        archivePasswordForm = new PasswordForm("Please enter the password for this archive.",
                new PasswordForm.PasswordFormValidationCallback() {
                    public void isPasswordFieldValid(boolean valid) {
                        getNavigationController().setNextEnabled(valid && loadPrevConfig != null);
                    }
                });
        archivePasswordForm.setVisible(false);
        // Placed in row 3, spanning columns 1 and 2 of the view's 4x4 grid, below the rows of
        // per-type inputs.
        view.addComponent(archivePasswordForm, 1, 3, 2, 3);

        OptionGroup typeSelect = view.getTypeSelect();
        typeSelect.addListener(this);

        // Both combos share this one container, so they list the same archive names; if loading
        // failed before a container existed, the combos get neither data nor listeners.
        Container data = loadPreviouslySavedConfigurations();
        if (data != null) {
            view.getLoadPrevConfigCombo().setContainerDataSource(data);
            view.getLoadPrevConfigCombo().addListener(loadPrevConfigComboListener);

            view.getLoadCloneConfigCombo().setContainerDataSource(data);
            view.getLoadCloneConfigCombo().addListener(loadCloneConfigComboListener);
        }

        // One buffer is reused across uploads; the receiver resets it rather than creating a new
        // one.
        uploadStream = new ByteArrayOutputStream();
        view.getUploadConfig().setReceiver(new Upload.Receiver() {
            public OutputStream receiveUpload(String filename, String mimeType) {
                uploadedFileName = filename;
                // drop the content of any earlier upload
                uploadStream.reset();
                return uploadStream;
            }
        });

        view.getUploadConfig().addListener(new Upload.SucceededListener() {
            public void uploadSucceeded(Upload.SucceededEvent event) {
                view.getUploadedFile().setValue(uploadedFileName);
                previousInstallationType = null;
                getNavigationController().setNextEnabled(true);
            }
        });

        // A failed upload swaps in an empty buffer, so the IMPORT check on size sees 0 until
        // another upload succeeds.
        view.getUploadConfig().addListener(new Upload.FailedListener() {
            public void uploadFailed(Upload.FailedEvent event) {
                getNavigationController().setNextEnabled(false);
                uploadStream = new ByteArrayOutputStream();
                uploadedFileName = null;
                view.getUploadedFile().setValue(null);
            }
        });
    }

    private void refreshAction() {
        CheckForNewInstallablePackagesCmd cmd = new CheckForNewInstallablePackagesCmd();
        ProgressWindow progressWindow = new ProgressWindow("New Builds Checking", "new builds");
        progressWindow.addProgressListener(this);
        progressWindow.open(commandService, cmd);
        getView().getWindow().addWindow(progressWindow);
    }

    /**
     * Fills an IndexedContainer with the non-blank archive names and records the encrypted ones in
     * encryptedArchives for showArchivePasswordForm. A null or empty list yields an empty
     * container; an exception is logged and shown to the user, and null is returned only if
     * findAllArchives itself threw.
     */
    private Container loadPreviouslySavedConfigurations() {
        Container c = null;
        try {
            List<ApplianceArchiveSummary> aaList = aArchiveRepository.findAllArchives();
            c = new IndexedContainer();

            if (aaList != null && !aaList.isEmpty()) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(" Previously saved configuration count: " + aaList.size());
                }

                for (Iterator<ApplianceArchiveSummary> i = aaList.iterator(); i.hasNext();) {
                    ApplianceArchiveSummary summary = i.next();
                    String name = summary.getArchiveName();

                    if (StringUtils.isNotBlank(name)) {
                        c.addItem(name);
                        if (summary.isEncrypted()) {
                            encryptedArchives.add(name);
                        }
                    }
                }
                return c;
            }
        } catch (Exception e) {
            LOGGER.error("Server side error: " + e.getMessage(), e);
            showNotificationError(e.getMessage());
        }
        return c;
    }

    /**
     * Compares the selected caption with the three strings SelectInstallTypeView puts in the
     * option group, so they must stay identical; an unknown caption only logs an error. Each
     * branch shows that type's widgets and sets Next from what the type still needs: nothing for
     * CREATE_NEW, a chosen archive (and a valid password if encrypted) for LOAD_PREV, a non-empty
     * upload for IMPORT.
     */
    public void valueChange(Property.ValueChangeEvent event) {
        String selected = (String) event.getProperty().getValue();

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Installation type selected: " + selected);
        }

        if ("Create New Appliance Configuration".equals(selected)) {
            view.showCreateNewConfig();
            archivePasswordForm.setVisible(false);
            currentInstallationType = InstallationType.CREATE_NEW;
            getNavigationController().setNextEnabled(true);
        } else if ("Update/Upgrade Previously Saved Configuration".equals(selected)) {
            view.showLoadedConfigs();
            currentInstallationType = InstallationType.LOAD_PREV;
            getNavigationController().setNextEnabled(loadPrevConfig != null);
            showArchivePasswordForm();
        } else if ("Import Configuration".equals(selected)) {
            view.showImportConfig();
            archivePasswordForm.setVisible(false);
            currentInstallationType = InstallationType.IMPORT;
            // Restores the name of an earlier upload, since the label is hidden, not cleared,
            // while another type is shown.
            view.getUploadedFile().setValue(uploadedFileName);
            getNavigationController().setNextEnabled(uploadStream.size() > 0);
        } else {
            LOGGER.error("Selected install type is not exist: " + selected);
        }
    }

    /**
     * Returns true to move on and false to stay. Example: with LOAD_PREV chosen, the first press
     * loads the archive and sets previousInstallationType to LOAD_PREV; pressing again with
     * nothing changed finds the types equal and reloads nothing, while picking another archive
     * clears previousInstallationType so the next press loads it.
     */
    @Override
    public boolean onNextPressed() {
        super.onNextPressed();

        if (currentInstallationType.equals(previousInstallationType)) {
            LOGGER.debug("No changes in Installation Type selection.");
            return true;
        }

        try {

            switch (currentInstallationType) {
                case CREATE_NEW:
                    createNewConfig();
                    break;
                case LOAD_PREV:
                    loadPreviousConfig();
                    break;
                case IMPORT:
                    importConfig();
                    break;
            }
        } catch (Exception e) {
            LOGGER.error("Server side error: " + e.getMessage(), e);
            showNotificationError(e.getMessage());
            return false;
        }

        previousInstallationType = currentInstallationType;

        return true;
    }

    /**
     * With a clone archive chosen, imports that archive and builds the appliance from it under a
     * generated default name; otherwise a fresh appliance is made with that name. Both paths then
     * go through recoveryService.doUpgrade before the appliance reaches the main controller in
     * INSTALL mode.
     */
    private void createNewConfig() {
        Appliance appliance;
        String clonedConfig = getSavedArchiveNameForCloneFromView();
        if (clonedConfig != null){
            ApplianceImport applianceImport = aArchiveRepository.importApplianceArchive(clonedConfig);
            appliance= aAssemblyService.newApplianceFromImport(applianceImport, aAssemblyService.generateDefaultApplianceName());
        } else {
            String applianceName = aAssemblyService.generateDefaultApplianceName();

            //use default name
            appliance = aAssemblyService.newAppliance(applianceName);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("created appliance: applianceName=" + appliance.getName() + ", applianceTemplate=" + appliance.getTemplateKey());
            }
        }
        appliance = recoveryService.doUpgrade(appliance, true);
		// new appliance created - switch to install mode
        InstallerApplication.getMainApplicationController().setAppliance(appliance, this);
        InstallerApplication.getMainApplicationController().setInstallerMode(InstallerMode.INSTALL);
    }

    /**
     * A non-null password from the form selects loadAppliance with the current user context;
     * otherwise the archive is read by loadFromArchive with "INSTALLED". Besides UPGRADE mode, the
     * archive name is stored in the main controller as the upgrade archive.
     */
    private void loadPreviousConfig() {
        String archiveName = getSavedArchiveNameFromView();
        String password = archivePasswordForm.getPassword();
        Appliance appliance;
        if (password != null) {
            // an encrypted archive, loaded with its password
            appliance = recoveryService.loadAppliance(archiveName, password.toCharArray(), null,
                    sessionService.getCurrentUserContext(), false, true);
        } else {
            appliance = recoveryService.loadFromArchive(archiveName, "INSTALLED", true);
        }
		// saved appliance loaded - switch to upgrade mode
        InstallerApplication.getMainApplicationController().setAppliance(appliance, this);
        InstallerApplication.getMainApplicationController().setInstallerMode(InstallerMode.UPGRADE);
        InstallerApplication.getMainApplicationController().setApplianceUpgradeArchiveName(archiveName);
    }

    /**
     * Shows the password form when the saved archive chosen is encrypted; Next then waits for the password.
     */
    private void showArchivePasswordForm() {
        // Only an archive recorded as encrypted when the combos were filled shows the form; while
        // it is hidden, Next keeps whatever state the caller set.
        boolean encrypted = loadPrevConfig != null && encryptedArchives.contains(loadPrevConfig);
        archivePasswordForm.setVisible(encrypted);
        if (encrypted) {
            getNavigationController().setNextEnabled(archivePasswordForm.isValid());
        }
    }

    /**
     * Reads the combo's value directly, the same name the combo listener keeps in loadPrevConfig.
     */
    private String getSavedArchiveNameFromView(){
        return (String) view.getLoadPrevConfigCombo().getValue();    
    }

    private String getSavedArchiveNameForCloneFromView() {
        return (String) view.getLoadCloneConfigCombo().getValue();
    }
    

    /**
     * Imports the whole uploaded buffer and builds an appliance under a generated default name;
     * unlike the other two builders it sets no installer mode.
     */
    private void importConfig() {
        ApplianceImport applianceImport = aArchiveRepository.importApplianceArchive(uploadStream.toByteArray());

        Appliance appliance = aAssemblyService.newApplianceFromImport(applianceImport, aAssemblyService.generateDefaultApplianceName());
        InstallerApplication.getMainApplicationController().setAppliance(appliance, this);
    }
}

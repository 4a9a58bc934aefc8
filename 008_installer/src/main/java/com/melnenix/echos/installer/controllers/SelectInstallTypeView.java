/*
 * Lays out the install-type step as a 4x4 grid: an option group with three captions in column 0
 * and, in column 1, one input per type (clone combo in row 0, saved-archive combo in row 1, upload
 * button in row 2 with the uploaded-file label beside it). Only one type's inputs are visible at a
 * time; the three show methods switch between them, and the controller calls them as the option
 * changes. The controller fills the combos, listens to every input and adds its own password form
 * in row 3.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.ui.SmallUI;
import com.vaadin.data.Container;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Upload;

public class SelectInstallTypeView extends GridLayout {

    private OptionGroup typeSelect;
    private ComboBox loadPrevConfigCombo;
    private ComboBox loadCloneConfigCombo;
    private Upload uploadConfig;
    private Label uploadedFile;

    public SelectInstallTypeView() {
        super(4, 4);
        setWidth(100, Sizeable.UNITS_PERCENTAGE);
        setSpacing(true);
        setMargin(true);
        setImmediate(true);

        typeSelect = new OptionGroup();
        Container container = new IndexedContainer();
        // The controller's valueChange compares these captions verbatim, so changing one here
        // alone leaves that option only logging an error.
        container.addItem("Create New Appliance Configuration");
        container.addItem("Update/Upgrade Previously Saved Configuration");
        container.addItem("Import Configuration");

        typeSelect.setContainerDataSource(container);
        // With null selection off and the first caption preselected, a type is always chosen,
        // matching the controller's CREATE_NEW start.
        typeSelect.setNullSelectionAllowed(false);
        typeSelect.select("Create New Appliance Configuration");
        typeSelect.setImmediate(true);
        // Spans rows 0 to 2 of column 0, the height of the three per-type input rows.
        addComponent(typeSelect, 0, 0, 0, 2);


        SmallUI.Space space = new SmallUI.Space();
        space.setHeight("10px");
        addComponent(space, 2, 0);


        loadCloneConfigCombo = new ComboBox();
        loadCloneConfigCombo.setVisible(false);
        loadCloneConfigCombo.setImmediate(true);
        loadCloneConfigCombo.setInputPrompt("Select optional template...");
        addComponent(loadCloneConfigCombo, 1, 0);
        setComponentAlignment(loadCloneConfigCombo, Alignment.MIDDLE_LEFT);

        loadPrevConfigCombo = new ComboBox();
        loadPrevConfigCombo.setVisible(false);
        loadPrevConfigCombo.setImmediate(true);
        loadPrevConfigCombo.setInputPrompt("Select saved appliance...");
        addComponent(loadPrevConfigCombo, 1, 1);
        setComponentAlignment(loadPrevConfigCombo, Alignment.MIDDLE_LEFT);

        uploadConfig = new Upload();
        uploadConfig.setImmediate(true);
        uploadConfig.setVisible(false);
        uploadConfig.setButtonCaption("File Upload");
        addComponent(uploadConfig, 1, 2);
        setComponentAlignment(uploadConfig, Alignment.BOTTOM_LEFT);

        uploadedFile = new Label();
        uploadedFile.setImmediate(true);
        uploadedFile.setVisible(false);
        addComponent(uploadedFile, 2, 2);
        setComponentAlignment(uploadedFile, Alignment.MIDDLE_LEFT);

        // Column 2 takes all spare width, so the input column keeps its natural size.
        setColumnExpandRatio(2, 1.0f);

        // Starts in the CREATE_NEW layout to agree with the preselected option.
        showCreateNewConfig();

    }

    public OptionGroup getTypeSelect() {
        return typeSelect;
    }

    public ComboBox getLoadPrevConfigCombo() {
        return loadPrevConfigCombo;
    }

    public ComboBox getLoadCloneConfigCombo() {
        return loadCloneConfigCombo;
    }

    public Upload getUploadConfig() {
        return uploadConfig;
    }

    public Label getUploadedFile() {
        return uploadedFile;
    }


    public void showLoadedConfigs(){
         loadPrevConfigCombo.setVisible(true);
         loadCloneConfigCombo.setVisible(false);
         uploadConfig.setVisible(false);
         uploadedFile.setVisible(false);
    }

    /**
     * Only the clone combo is shown, since a new configuration needs at most an optional archive
     * to copy.
     */
    public void showCreateNewConfig() {
        loadPrevConfigCombo.setVisible(false);
        loadCloneConfigCombo.setVisible(true);
        uploadConfig.setVisible(false);
        uploadedFile.setVisible(false);
    }

    public void showImportConfig() {
        loadPrevConfigCombo.setVisible(false);
        loadCloneConfigCombo.setVisible(false);
        uploadConfig.setVisible(true);
        uploadedFile.setVisible(true);
    }
}

package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.InstallerApplication;
import com.melnenix.echos.installer.InstallerMode;
import com.melnenix.echos.server.api.domain.service.appliance.ApplicationOption;
import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;

import java.util.List;

/**
 * Visual component, which renders application selection panel.
 * 
 */
public class SelectApplicationsView extends GridLayout {

	private static final int MAIN_COLUMN_INDEX = 0;
	private static final int DESC_COLUMN_INDEX = 1;
	private static final int COLUMNS_COUNT = 2;
	
	private Property.ValueChangeListener controllerListener;

	/**
	 * Constructor.
	 */
	public SelectApplicationsView() {
		setWidth("100%");
		setSpacing(true);
		setMargin(true);
		setImmediate(true);
	}
	
	/**
	 * Builds application selection panel, making checkboxes for each specified application and text with descriptions.
	 * @param options applications to select from.
	 */
	public void buildView(List<ApplicationOption> options){
		// activate rebuilds the grid each time, so old rows must be cleared first.
		removeAllComponents();
		// For example, 3 options give 4 rows: rows 0 to 2 hold options and row 3 is the expanding
		// filler.
		int rows = options.size() + 1; // 1 - placeholder row for full screen
		setRows(rows);
		setColumns(COLUMNS_COUNT);
		int i = 0;
		for(final ApplicationOption option : options){
			buildApplicationOption(i, option);
			i++;
		}
		setColumnExpandRatio(DESC_COLUMN_INDEX, 1.0f ); // Description will expand as required
		setRowExpandRatio(rows-1, 3.0f); // Place holder will expand
	}
	
	/**
	 * Builds a single application option row.
	 * @param num row number
	 * @param option application option to build UI for 
     */
	private void buildApplicationOption(final int num, final ApplicationOption option){
		final CheckBox checkBox = new CheckBox(option.getName());
		checkBox.setImmediate(true);
		// The value is set before the listener is added, so the initial state does not fire change
		// events.
		checkBox.setValue(option.isSelected());
		checkBox.setEnabled(option.isAvailable() && !option.isRequired()); // enabled only for optional and available
		if(option.isAvailable() && option.isRequired()){ // required apps styled
			checkBox.addStyleName("required-app-checkbox");
		}
		// dependencies required for upgrade must be styled and disabled
		if(option.isSelected() && InstallerMode.UPGRADE == InstallerApplication.getMainApplicationController().getInstallerMode()){
			checkBox.setEnabled(false);
			checkBox.addStyleName("required-app-checkbox");
		}
		
		checkBox.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(final Property.ValueChangeEvent event) {
				final Boolean isSelected = (Boolean) event.getProperty().getValue();
				option.setSelected(isSelected);
				// Checkbox changes made before setListener only update the option.
				if(controllerListener != null) {
					controllerListener.valueChange(event);
				}
			}
		});
		addComponent(checkBox, MAIN_COLUMN_INDEX, num);

		final Label text = new Label(option.getDescription());
		addComponent(text, DESC_COLUMN_INDEX, num);
	}

	/**
	 * Only one listener is held, and a later call replaces it.
	 */
	public void setListener(final Property.ValueChangeListener listener) {
		this.controllerListener = listener;
	}
}

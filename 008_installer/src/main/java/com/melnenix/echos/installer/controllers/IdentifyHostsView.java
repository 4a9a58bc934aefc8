package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.controllers.beans.HostBean;
import com.melnenix.echos.installer.ui.error.ErrorBean;
import com.vaadin.data.Property;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Visual component of the Identify Hosts step: one row per host of the appliance (name,
 * requirements, applications, IP address to enter) and the button that validates the hosts.
 */
public class IdentifyHostsView extends GridLayout {

    private static final int HOST_COLUMN_INDEX = 0;
    private static final int REQUIREMENTS_COLUMN_INDEX = 1;
    private static final int APPLICATIONS_COLUMN_INDEX = 2;
    private static final int IP_COLUMN_INDEX = 3;
    private static final int COLUMNS_COUNT = 4;

    private Button validateButton;
    private List<HostBean> hosts = new ArrayList<HostBean>();
    private List<TextField> ipFields = new ArrayList<TextField>();

    public IdentifyHostsView() {
        setWidth("100%");
        setSpacing(true);
        setMargin(true);

        validateButton = new Button("Validate");
        validateButton.setDescription("Check that the hosts can be reached and fit the applications");
        validateButton.setEnabled(false);
    }

    /**
     * Builds a row for each host; the IP address entered goes into the host's bean.
     * 
     * @param hostBeans hosts to show
     * @param controller controller of the step
     */
    public void buildView(List<HostBean> hostBeans, final IdentifyHostsController controller) {
        removeAllComponents();
        hosts = new ArrayList<HostBean>(hostBeans);
        ipFields = new ArrayList<TextField>();

        int rows = hosts.size() + 2; // header row and button row
        setRows(rows);
        setColumns(COLUMNS_COUNT);

        addComponent(label("<b>Host</b>", Label.CONTENT_XHTML), HOST_COLUMN_INDEX, 0);
        addComponent(label("<b>Requirements</b>", Label.CONTENT_XHTML), REQUIREMENTS_COLUMN_INDEX, 0);
        addComponent(label("<b>Applications</b>", Label.CONTENT_XHTML), APPLICATIONS_COLUMN_INDEX, 0);
        addComponent(label("<b>IP Address</b>", Label.CONTENT_XHTML), IP_COLUMN_INDEX, 0);

        int row = 1;
        for (final HostBean host : hosts) {
            addComponent(label(host.getHostName(), Label.CONTENT_TEXT), HOST_COLUMN_INDEX, row);
            addComponent(label(host.getRequirements(), Label.CONTENT_TEXT), REQUIREMENTS_COLUMN_INDEX, row);
            addComponent(label(host.getApplications(), Label.CONTENT_TEXT), APPLICATIONS_COLUMN_INDEX, row);

            final TextField ipField = new TextField();
            ipField.setNullRepresentation("");
            ipField.setValue(StringUtils.trimToEmpty(host.getIpAddress()));
            ipField.setRequired(true);
            ipField.setRequiredError("IP address of host " + host.getHostName() + " is required");
            ipField.setImmediate(true);
            ipField.addListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    host.setIpAddress(StringUtils.trimToNull((String) event.getProperty().getValue()));
                    ipField.setComponentError(null);
                    // hosts must be validated again before going on
                    controller.getNavigationController().setNextEnabled(false);
                    validate();
                }
            });
            ipField.setReadOnly(!host.isEditable());
            addComponent(ipField, IP_COLUMN_INDEX, row);
            setComponentAlignment(ipField, Alignment.MIDDLE_LEFT);
            ipFields.add(ipField);
            row++;
        }

        addComponent(validateButton, IP_COLUMN_INDEX, row);
        setComponentAlignment(validateButton, Alignment.TOP_LEFT);
        setColumnExpandRatio(APPLICATIONS_COLUMN_INDEX, 1.0f);
    }

    /** a label as wide as its text (a label of full width would get no room in a column that does not expand) */
    private static Label label(String text, int contentMode) {
        Label label = new Label(text, contentMode);
        label.setSizeUndefined();
        return label;
    }

    /**
     * Enables the Validate button when an IP address is entered for every host.
     * 
     * @return true when every host has an IP address
     */
    public boolean validate() {
        boolean valid = !hosts.isEmpty();
        for (HostBean host : hosts) {
            if (StringUtils.isBlank(host.getIpAddress())) {
                valid = false;
            }
        }
        validateButton.setEnabled(valid);
        return valid;
    }

    public Button getValidateButton() {
        return validateButton;
    }

    /**
     * Shows a validation error on the IP address of the host it is about.
     * 
     * @param host IP address (or name) of the host
     * @param error the error
     */
    public void attachValidationError(String host, ErrorBean error) {
        String message = error.getMessage() != null ? error.getMessage() : error.getFailedOperation();
        for (int i = 0; i < hosts.size(); i++) {
            HostBean bean = hosts.get(i);
            if (host.trim().equals(bean.getIpAddress()) || host.trim().equals(bean.getHostName())) {
                ipFields.get(i).setComponentError(new UserError(message));
            }
        }
    }
}

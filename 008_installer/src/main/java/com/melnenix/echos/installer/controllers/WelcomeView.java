/*
 * Lays out the welcome page: a centered license label that renders XHTML, above an Accept checkbox
 * placed in a 400-pixel row and aligned to its bottom right. The class only builds the widgets;
 * the controller fills the label and listens to the checkbox.
 */
package com.melnenix.echos.installer.controllers;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

@SuppressWarnings("serial")
public class WelcomeView extends VerticalLayout {

    private Label licenseLabel;
    private CheckBox acceptedCheckBox;

    public WelcomeView() {
        setSpacing(true);
        setMargin(true);

        setWidth(100, UNITS_PERCENTAGE);
        addStyleName("welcome-page-style");

        licenseLabel = new Label();
        // XHTML mode makes markup in the loaded license, such as line breaks, render instead of
        // showing as text.
        licenseLabel.setContentMode(Label.CONTENT_XHTML);

        licenseLabel.setWidth(90, UNITS_PERCENTAGE);
        addComponent(licenseLabel);
        setComponentAlignment(licenseLabel, Alignment.TOP_CENTER);

        final HorizontalLayout hl = new HorizontalLayout();
        hl.setWidth(400, UNITS_PIXELS);
        acceptedCheckBox = new CheckBox();
        acceptedCheckBox.setCaption("Accept");
        // Immediate, so each click is sent to the server at once and the controller's listener can
        // update the Next button right away.
        acceptedCheckBox.setImmediate(true);
        acceptedCheckBox.addStyleName("accept-checkbox-style");
        hl.addComponent(acceptedCheckBox);
        hl.setComponentAlignment(acceptedCheckBox, Alignment.BOTTOM_RIGHT);

        addComponent(hl);
    }

    public Label getLicenseLabel() {
        return licenseLabel;
    }

    public CheckBox getAcceptedCheckBox() {
        return acceptedCheckBox;
    }
}

/*
 * Lays out a full-width bar, 35 pixels high, with the step name label on the left and a help
 * button on the right. Callers fill the label and attach the button's listener through the
 * getters.
 */
package com.melnenix.echos.installer.controllers;

import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

public class StepNameView extends HorizontalLayout {
    /**
     * The path is resolved relative to the active theme folder, so it climbs out to a sibling icon
     * set.
     */
    private static final ThemeResource HELP_ICON_RSC = new ThemeResource("../echos/echoscustomicons/help-btn.png");

    
    private Label nameLabel = new Label("");
    private Button helpButton = new Button();
    
    public StepNameView() {
        this.setWidth(100, UNITS_PERCENTAGE);
        this.setHeight(35, UNITS_PIXELS);
        
        addComponent(nameLabel);
        // The label is centred vertically, while the button is held to the bottom right of the
        // 35-pixel row.
        setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
        
        helpButton.setCaption("Help");
        helpButton.addStyleName("help-button-style");
        helpButton.setDescription("Press the button for help!");
        helpButton.setIcon(HELP_ICON_RSC);
        addComponent(helpButton);
        setComponentAlignment(helpButton, Alignment.BOTTOM_RIGHT);
    }
    
    public Label getNameLabel() {
        return nameLabel;
    }
    
    public Button getHelpButton() {
        return helpButton;
    }
}

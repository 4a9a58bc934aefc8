/*
 * Lays out a full-width, read-only text area holding the completion message, with spacing and
 * margins around it.
 */
package com.melnenix.echos.installer.controllers;

import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

public class FinishView extends VerticalLayout {

    private TextArea instructions;
    
    public FinishView() {
        super();
        
        setWidth(100, Sizeable.UNITS_PERCENTAGE);
        setSpacing(true);
        setMargin(true);
        
        instructions = new TextArea();
        instructions.setValue("Installation of Example Suite Has Completed Successfully.");
        instructions.setWidth("100%");
        instructions.setImmediate(false);        
        // A disabled area cannot be edited, and the style name lets the theme restyle the message.
        instructions.setEnabled(false);
        instructions.addStyleName("finish-instructions-style");
        
        addComponent(instructions);
    }

}

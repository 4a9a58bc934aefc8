/*
 * Backs a decimal property with a text field whose value follows the typed text and which gets a
 * BigDecimal bound check when the template sets a minimum or maximum.
 */
package com.melnenix.echos.installer.controllers.settings.generic.prop;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.DecimalPropertyTemplate;
import com.melnenix.echos.installer.controllers.settings.generic.validators.BigDecimalBoundValidator;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

public class DecimalPropertyComposer extends PropertyComposer{

    private TextField field;
    
    
    @Override
    public void build()
    {
        super.build();
        field = new TextField();
        // In TIMEOUT mode text-change events fire after a pause in typing; the listener copies the
        // text into the field value, so the value and its validators see input before the field
        // loses focus.
        field.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.TIMEOUT);
        field.addListener(new FieldEvents.TextChangeListener() {
            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                String value = event.getText();
                field.setValue(value);
            }
        });
        
        buildCommon(field);
        
        //add BigDecimal bound validator after the common setup
        DecimalPropertyTemplate template = (DecimalPropertyTemplate)getProperty().getPropertyTemplate();
        String label = template.getLabel();
        // The bound validator is added when at least one bound is set, so one of the two values
        // passed may be null.
        if(template.getMinValue()!=null||template.getMaxValue()!=null)
        {
            
            // The message is built from the template label; a label "Rate" gives "Rate must be
            // decimal".
            field.addValidator(new BigDecimalBoundValidator(template.getMinValue(), template.getMaxValue(), label+" must be decimal"));
        }
        // Input is capped at 500 characters while the visible width stays at 20 columns.
        field.setMaxLength(500);
        field.setColumns(20);
        
    }
    
    @Override
    public Field getView() {
        return field;
    }

}

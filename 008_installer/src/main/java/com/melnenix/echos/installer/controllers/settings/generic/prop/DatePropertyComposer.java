/*
 * Backs a date property with a pop-up date picker limited to whole days, using the template's date
 * format when one is given.
 */
package com.melnenix.echos.installer.controllers.settings.generic.prop;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.DatePropertyTemplate;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Field;
import com.vaadin.ui.PopupDateField;

import org.apache.commons.lang.StringUtils;

public class DatePropertyComposer extends PropertyComposer{

    private PopupDateField field;
    
    @Override
    public void build()
    {
        super.build();
        field = new PopupDateField();
        
        DatePropertyTemplate template = (DatePropertyTemplate)getProperty().getPropertyTemplate();
        
        String format = template.getFormat();
        // A null or blank format leaves the field's default date format in place.
        if(StringUtils.isNotBlank(format))
        {
            field.setDateFormat(format);
        }
        
        // Day resolution means the picker offers no time-of-day fields.
        field.setResolution(DateField.RESOLUTION_DAY);
        buildCommon(field);
    }
    
    @Override
    public Field getView() {
        return field;
    }

}

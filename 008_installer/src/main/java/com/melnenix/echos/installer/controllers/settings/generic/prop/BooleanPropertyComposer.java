/*
 * Backs a boolean property with a StringCheckBox created in build().
 */
package com.melnenix.echos.installer.controllers.settings.generic.prop;

import com.melnenix.echos.installer.ui.StringCheckBox;
import com.vaadin.ui.Field;

/**
 * Property composer for Boolean properties.
 */
public class BooleanPropertyComposer extends PropertyComposer {

    private Field field;

    @Override
    public void build() {
        field = new StringCheckBox();
        // Unlike the other composers, this one creates the field and applies the common setup
        // before calling super.build().
        buildCommon(field);
        super.build();
    }

    @Override
    public Field getView() {
        return field;
    }
}

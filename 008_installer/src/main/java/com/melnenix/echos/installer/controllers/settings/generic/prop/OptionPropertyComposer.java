/*
 * Backs an option property with an OptionGroup holding one item per template option, with options
 * flagged as selected already chosen.
 */
package com.melnenix.echos.installer.controllers.settings.generic.prop;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.Option;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.OptionPropertyTemplate;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;

import org.apache.commons.lang.BooleanUtils;

public class OptionPropertyComposer extends PropertyComposer {

    private OptionGroup field;

    @Override
    public void build() {
        super.build();
        OptionPropertyTemplate template = (OptionPropertyTemplate) getProperty().getPropertyTemplate();
        field = new OptionGroup();
        // isNotTrue makes the group multi-select when the exclusive flag is false or null; only an
        // explicit true gives single selection.
        field.setMultiSelect(BooleanUtils.isNotTrue(template.getExclusive()));
        for (Option option : template.getOptions()) {
            field.addItem(option.getValue());
            if (option.isSelected())
            {
                // Preselection happens while items are added, before buildCommon(field) runs.
                field.select(option.getValue());
            }
        }
        buildCommon(field);

    }

    @Override
    public Field getView() {
        return field;
    }

}

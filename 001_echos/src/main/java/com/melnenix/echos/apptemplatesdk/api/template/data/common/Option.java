package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice of an option property, and whether it is selected.
 */
public class Option {

    private String value;
    private String valueLabel;
    private Boolean selected = Boolean.FALSE;

    /**
     * @return the values of the selected options, in their order
     */
    public static List<String> collectSelectedValues(List<Option> options) {
        List<String> values = new ArrayList<String>();
        if (options != null) {
            for (Option o : options) {
                if (o.isSelected()) {
                    values.add(o.getValue());
                }
            }
        }
        return values;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueLabel() {
        return valueLabel;
    }

    public void setValueLabel(String valueLabel) {
        this.valueLabel = valueLabel;
    }

    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}

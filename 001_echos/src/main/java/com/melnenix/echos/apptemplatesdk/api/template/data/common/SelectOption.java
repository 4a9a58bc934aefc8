package com.melnenix.echos.apptemplatesdk.api.template.data.common;

/**
 * One entry of a select list property, and whether it is the default choice.
 */
public class SelectOption {

    private String value;
    private String valueLabel;
    private boolean defaultValue;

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

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}

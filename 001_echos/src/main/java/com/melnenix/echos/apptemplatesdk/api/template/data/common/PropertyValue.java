package com.melnenix.echos.apptemplatesdk.api.template.data.common;

/**
 * A value that a template gives to a property, by the property's name.
 */
public class PropertyValue {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

package com.melnenix.echos.apptemplatesdk.api.template.data.common;

/**
 * A name and value that a property template carries for the code that shows or handles it.
 */
public class Annotation {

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

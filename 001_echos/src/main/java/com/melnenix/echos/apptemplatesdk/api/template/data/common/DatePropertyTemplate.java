package com.melnenix.echos.apptemplatesdk.api.template.data.common;

/**
 * A property whose value is a date, written in a format.
 */
public class DatePropertyTemplate extends PropertyTemplate {

    private String format;

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}

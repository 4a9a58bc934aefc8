package com.melnenix.echos.apptemplatesdk.api.template.data.common;

/**
 * A property whose value is free text, within a length and a pattern.
 */
public class TextPropertyTemplate extends PropertyTemplate {

    private Integer minLength;
    private Integer maxLength;
    private String pattern;

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}

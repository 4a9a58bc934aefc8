package com.melnenix.echos.apptemplatesdk.api.template.data.common;

/**
 * A property whose value is a whole number, within a range.
 */
public class IntegerPropertyTemplate extends PropertyTemplate {

    private Integer minValue;
    private Integer maxValue;

    public Integer getMinValue() {
        return minValue;
    }

    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }
}

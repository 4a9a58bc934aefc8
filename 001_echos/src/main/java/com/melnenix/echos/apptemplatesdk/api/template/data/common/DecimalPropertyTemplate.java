package com.melnenix.echos.apptemplatesdk.api.template.data.common;

import java.math.BigDecimal;

/**
 * A property whose value is a decimal number, within a range.
 */
public class DecimalPropertyTemplate extends PropertyTemplate {

    private BigDecimal minValue;
    private BigDecimal maxValue;

    public BigDecimal getMinValue() {
        return minValue;
    }

    public void setMinValue(BigDecimal minValue) {
        this.minValue = minValue;
    }

    public BigDecimal getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(BigDecimal maxValue) {
        this.maxValue = maxValue;
    }
}

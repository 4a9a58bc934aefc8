package com.melnenix.echos.installer.controllers.settings.generic.validators;

import java.math.BigDecimal;

/**
 * Validator allow to check if string input is valid big decimal value and
 * checks if value is between min and max limits.
 * 
 */
public class BigDecimalBoundValidator extends NumberBoundValidator {

    public BigDecimalBoundValidator(BigDecimal minValue, BigDecimal maxValue,
            String errorMessage) {
        super(minValue, maxValue, errorMessage);
    }

    /**
     * Input must be a String. Malformed text raises NumberFormatException, which the base class
     * reports as a format error.
     */
    @Override
    protected Number getNumericValue(Object value) {
        BigDecimal decimal = new BigDecimal((String) value);
        return decimal;
    }

}

package com.melnenix.echos.installer.controllers.settings.generic.validators;

/**
 * Validator allows to check if string input is valid integer value and checks if
 * value is between min and max limits.
 * 
 */
public class IntegerBoundValidator extends NumberBoundValidator  {

    public IntegerBoundValidator(Integer minValue, Integer maxValue, String errorMessage) {
        super(minValue, maxValue, errorMessage);
    }

	/**
	 * Input must be a String. Text outside the int range, such as "2147483648", also fails as a
	 * format error.
	 */
	@Override
	protected Number getNumericValue(Object value) {
		int integer = Integer.valueOf((String) value);
		return integer;
	}
}

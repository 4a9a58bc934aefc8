/*
 * Checks that an input parses as a number within optional inclusive bounds, and subclasses supply
 * only getNumericValue to do the parsing. isValidNumber parses the value, compares it with each
 * limit as a double, and stores a failure message in errorMessage, which validate then throws.
 */
package com.melnenix.echos.installer.controllers.settings.generic.validators;

import com.vaadin.data.Validator;

/**
 * Validator allows to check if string input is valid number value and checks if
 * value is between min and max limits.
 * 
 */
public abstract class NumberBoundValidator implements Validator {

        private Number minNumber;
        private Number maxNumber;
        private String invalidFormatMessage;
        /**
         * Holds the message from the latest failed check; validate reads it right after isValid
         * returns false.
         */
        private String errorMessage = "";

        /**
         * A null bound leaves that side unchecked.
         */
        public NumberBoundValidator(Number minValue, Number maxValue, String invalidFormatMessage) {
            this.minNumber = minValue;
            this.maxNumber = maxValue;
            this.invalidFormatMessage = invalidFormatMessage;
        }

        public void validate(Object value) throws InvalidValueException {
            if (!isValid(value)) {
                throw new InvalidValueException(errorMessage);
            }
        }

        public boolean isValid(Object value) {
            return isValidNumber(value);
        }

        private boolean isValidNumber(Object value) {
            Number number = null;
            try {
                // Only NumberFormatException is turned into the format message; any other
                // exception from the subclass reaches the caller.
                number = getNumericValue(value);
            } catch (NumberFormatException e) {
                setErrorMessage(invalidFormatMessage);
                return false;
            }
            if ((minNumber != null) && (number.doubleValue() < minNumber.doubleValue())) {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("Provided value[");
				errorMessage.append(number);
				errorMessage.append("] is less than min limit[");
				errorMessage.append(minNumber);
				errorMessage.append("].");
                setErrorMessage(errorMessage.toString());
                return false;
            }

            // A value equal to a limit passes; with a max of 10, the input "12" yields "Provided
            // value[12] is greater than max limit[10]."
            if ((maxNumber != null) && (number.doubleValue() > maxNumber.doubleValue())) {
            	StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("Provided value[");
				errorMessage.append(number);
				errorMessage.append("] is greater than max limit[");
				errorMessage.append(maxNumber);
				errorMessage.append("].");
                setErrorMessage(errorMessage.toString());
                return false;
            }
            return true;
        }

        private void setErrorMessage(String errorMsg) {
            this.errorMessage = errorMsg;
        }

		protected abstract Number getNumericValue(Object value);
    }

/*
 * Asks an integer property, checks it parses as an int and lies within the template's optional
 * bounds, and stores the text as typed.
 */
package com.melnenix.echos.appbuilder.cli.input;

import com.melnenix.echos.appbuilder.ValidationException;
import com.melnenix.echos.appbuilder.cli.ConsoleUI;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.IntegerPropertyTemplate;

public class IntegerPropertyInputHandler extends BaseInputHandler {

    protected IntegerPropertyInputHandler(ConsoleUI cUI) {
        super(cUI);
    }

    @Override
    public String prompt(Property prop) throws ValidationException {

        IntegerPropertyTemplate propT = (IntegerPropertyTemplate) prop.getPropertyTemplate();

        String result = cUI.prompt(propT.getLabel(),
                                   !propT.getOptional(),
                                   propT.getSecure(),
                                   getDefaultValue(prop));

        if(result != null) {
            Integer value = null;

            try {
                // Integer.parseInt accepts an optional sign and decimal digits only; 1.0, 1e3 or
                // values outside the int range, such as 3000000000, throw and are reported as
                // invalid.
                value = Integer.parseInt(result);

            } catch(NumberFormatException nfe) {
                throw new ValidationException("Must specify a valid integer value.");
            }

            // Both bounds are inclusive: with max 10 and min 1, 10 and 1 pass while 11 and 0 fail.
            if((propT.getMaxValue() != null) && (value > propT.getMaxValue())) {
                throw new ValidationException("Input must be less than [" + propT.getMaxValue() + "]");
            } else if((propT.getMinValue() != null) && (value < propT.getMinValue())) {
                throw new ValidationException("Input must be greater than [" + propT.getMinValue() + "]");
            }
        }

        return result;
    }
}

/*
 * Asks a decimal property, checks it parses as a BigDecimal and lies within the template's
 * optional bounds, and stores the text as typed.
 */
package com.melnenix.echos.appbuilder.cli.input;

import com.melnenix.echos.appbuilder.ValidationException;
import com.melnenix.echos.appbuilder.cli.ConsoleUI;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DecimalPropertyTemplate;

import java.math.BigDecimal;

public class DecimalPropertyInputHandler extends BaseInputHandler {

    protected DecimalPropertyInputHandler(ConsoleUI cUI) {
        super(cUI);
    }

    @Override
    public String prompt(Property prop) throws ValidationException {

        DecimalPropertyTemplate propT = (DecimalPropertyTemplate) prop.getPropertyTemplate();

        String result = cUI.prompt(propT.getLabel(),
                                   !propT.getOptional(),
                                   propT.getSecure(),
                                   getDefaultValue(prop));

        if(result != null) {
            BigDecimal value = null;

            try {
                // BigDecimal accepts plain and exponent forms such as 1.5 or 1E3; text like 1,5
                // throws NumberFormatException.
                value = new BigDecimal(result);

            } catch(NumberFormatException nfe) {
                throw new ValidationException("Must specify a valid decimal value.");
            }

            // compareTo returns -1, 0 or 1, so this rejects only values above the maximum: with
            // max 10, 10 passes and 10.5 fails. The minimum test rejects equal values too: with
            // min 0, 0 fails and 0.1 passes.
            if((propT.getMaxValue() != null) && (value.compareTo(propT.getMaxValue()) >= 1)) {
                throw new ValidationException("Input must be less than [" + propT.getMaxValue() + "]");
            } else if((propT.getMinValue() != null) && (value.compareTo(propT.getMinValue()) <= 0)) {
                throw new ValidationException("Input must be greater than [" + propT.getMinValue() + "]");
            }
        }

        return result;
    }
}

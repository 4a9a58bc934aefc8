/*
 * Prompts for a text property and checks the answer against the template's optional pattern, then
 * its maximum length, then its minimum length. The first failed check raises ValidationException.
 * A null answer skips every check and is returned unchanged.
 */
package com.melnenix.echos.appbuilder.cli.input;

import com.melnenix.echos.appbuilder.ValidationException;
import com.melnenix.echos.appbuilder.cli.ConsoleUI;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TextPropertyTemplate;

import java.util.regex.Pattern;

/**
 * CLI input handler for text properties.
 * 
 */
public class TextPropertyInputHandler extends BaseInputHandler {

    protected TextPropertyInputHandler(ConsoleUI cUI) {
        super(cUI);
    }

    public String prompt(Property prop) throws ValidationException {

        TextPropertyTemplate propT = (TextPropertyTemplate) prop
                .getPropertyTemplate();
        String result = cUI.prompt(propT.getLabel(), !propT.getOptional(),
                propT.getSecure(), getDefaultValue(prop));
        if (result != null) {
            String validationPattern = propT.getPattern();
            if (validationPattern != null) {
                // matches() requires the whole input to fit the pattern, not just a substring, and
                // the pattern is compiled again on every call.
                if (!Pattern.compile(validationPattern).matcher(result)
                        .matches())
                    throw new ValidationException(
                            "Input contains an invalid value.");
            }

            // Both bounds are inclusive and count Java chars. With a maximum of 5, "abcde" passes
            // and "abcdef" fails.
            if (propT.getMaxLength() != null
                    && result.length() > propT.getMaxLength())
                throw new ValidationException("Input is too long.  Must be at most "
                        + propT.getMaxLength() + " characters.");

            if (propT.getMinLength() != null
                    && result.length() < propT.getMinLength())
                throw new ValidationException("Input is too short.  Must be at least "
                        + propT.getMinLength() + " characters.");
        }

        return result;
    }

}

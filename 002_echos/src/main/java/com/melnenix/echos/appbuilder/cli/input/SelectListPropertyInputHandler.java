/*
 * Asks the console user to pick one option of a select-list property by number, and returns that
 * option's stored value rather than its label. Options are numbered from 1 in template order and
 * printed as a menu. If an option's value equals the property's default, its number is offered as
 * the prompt default. A non-integer answer, or a number outside 1..count, raises
 * ValidationException. A null answer is returned as null.
 */
package com.melnenix.echos.appbuilder.cli.input;

import com.melnenix.echos.appbuilder.ValidationException;
import com.melnenix.echos.appbuilder.cli.ConsoleUI;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.SelectListPropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.SelectOption;

import java.util.HashMap;
import java.util.Map;

/**
 * CLI input handler for select list properties.
 * 
 */
public class SelectListPropertyInputHandler extends BaseInputHandler {

    protected SelectListPropertyInputHandler(ConsoleUI cUI) {
        super(cUI);
    }

    public String prompt(Property prop) throws ValidationException {

        SelectListPropertyTemplate propT = (SelectListPropertyTemplate) prop
                .getPropertyTemplate();

        String defaultValue = getDefaultValue(prop);
        // Keys run from 1 to the option count. Each array holds the option value at index 0 and
        // its label at index 1.
        Map<Integer, String[]> optionsToValues = new HashMap<Integer, String[]>();
        Integer idx = 0;
        // Stays 0 when no option value equals the default, and 0 later means no default is passed
        // to the prompt.
        Integer defaultIdx = idx;
        int maxLabelSize = 0;
        for (SelectOption o : propT.getOptions()) {
            // Pre-increment makes the first key 1, so with three options idx ends at 3. If several
            // options share the default value, the last of them becomes the default.
            optionsToValues.put(++idx, new String[] { o.getValue(),
                    o.getValueLabel() });
            maxLabelSize = Math.max(maxLabelSize, o.getValueLabel().length());
            if (o.getValue().equals(defaultValue))
                defaultIdx = idx;
        }

        Integer maxIdx = idx;

        cUI.newline();
        cUI.logInfo("Please enter the numerical id corresponding to your selection:");
        cUI.newline();
        for (int i = 1; i <= maxIdx; i++)
            cUI.logInfo("(" + i + "): " + optionsToValues.get(i)[1]);

        // Required is the inverse of the template's optional flag. If the second option matches
        // the default, "2" is offered as the default answer.
        String result = cUI.prompt(propT.getLabel(), !propT.getOptional(),
                propT.getSecure(), (defaultIdx == 0 ? null : defaultIdx
                        .toString()));

        Integer value = null;
        if (result != null) {
            try {
                value = Integer.parseInt(result);
            } catch (NumberFormatException e) {
                throw new ValidationException("Must specify a valid integer value.");
            }

            // With three options, "0" and "4" are rejected here. A null answer skips parsing and
            // this check.
            if (value > maxIdx || value < 1)
                throw new ValidationException(
                        "Specified value does not correspond to any available option.");
        }

        if (value == null)
            return null;

        // Maps the chosen number back to the stored value, e.g. input "2" returns the second
        // option's value, not its label.
        return optionsToValues.get(value)[0];
    }

}

/*
 * Asks a yes/no property and stores it as the text true or false.
 */
package com.melnenix.echos.appbuilder.cli.input;

import com.melnenix.echos.appbuilder.ValidationException;
import com.melnenix.echos.appbuilder.cli.ConsoleUI;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.BooleanPropertyTemplate;

public class BooleanPropertyInputHandler extends BaseInputHandler {

    protected BooleanPropertyInputHandler(ConsoleUI cUI) {
        super(cUI);
    }

    @Override
    public String prompt(Property prop) throws ValidationException {
        BooleanPropertyTemplate propT = (BooleanPropertyTemplate) prop.getPropertyTemplate();
        // Stored values true/false in any case become Y/N so the default shown matches the
        // accepted answers; other defaults pass through unchanged.
        String defaultValue = getDefaultValue(prop);
        if("true".equalsIgnoreCase(defaultValue)) {
            defaultValue = "Y";
        } else if("false".equalsIgnoreCase(defaultValue)) {
            defaultValue = "N";
        }
        String result = cUI.prompt(propT.getLabel() + " [Y/N]",
                                   !propT.getOptional(),
                                   propT.getSecure(),
                                   defaultValue);
        // Case-insensitive: y gives "true", n gives "false"; anything else throws so ConsoleUI
        // re-asks. A null answer (optional, no default) is returned as null.
        if(result != null) {
        	if("y".equalsIgnoreCase(result)) {
        		result = "true";
        	} else if ("n".equalsIgnoreCase(result)) {
        		result = "false";
        	} else {
        		throw new ValidationException("Must specify either Y or N.");
        	}
        }
    	return result;
    }

}

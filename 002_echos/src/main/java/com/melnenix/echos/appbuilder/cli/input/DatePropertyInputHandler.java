/*
 * Asks a date property, accepting only text the default-locale date format can parse, and stores
 * the text as typed.
 */
package com.melnenix.echos.appbuilder.cli.input;

import com.melnenix.echos.appbuilder.ValidationException;
import com.melnenix.echos.appbuilder.cli.ConsoleUI;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DatePropertyTemplate;

import java.text.DateFormat;
import java.text.ParseException;

public class DatePropertyInputHandler extends BaseInputHandler {

    protected DatePropertyInputHandler(ConsoleUI cUI) {
        super(cUI);
    }

    @Override
    public String prompt(Property prop) throws ValidationException {

        DatePropertyTemplate propT = (DatePropertyTemplate) prop.getPropertyTemplate();

        String result = cUI.prompt(propT.getLabel(),
                                   !propT.getOptional(),
                                   propT.getSecure(),
                                   getDefaultValue(prop));

        if(result != null) {
            try {
                // DateFormat.getDateInstance uses the JVM default locale and medium style, so the
                // accepted layout depends on the machine's locale; the parsed Date is discarded
                // and only the original text is returned.
                DateFormat df = DateFormat.getDateInstance();
                df.parse(result);
            } catch(ParseException pe) {
                throw new ValidationException("Must specify a valid date.");
            }
        }

        return result;
    }
}

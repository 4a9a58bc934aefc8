/*
 * Terminal front end for the app builder: prints plain, error and heading output, and reads typed
 * or masked input through whichever Console implementation is usable. Property values are read by
 * delegating to an InputHandlerFactory, which must be injected once through setInputHandlerFactory
 * after both objects exist, since the factory itself takes this ConsoleUI. Handlers call back into
 * the generic prompt method, and when a handler throws ValidationException the messages are
 * printed and the property is asked again. runValidators applies a component template's UI
 * validators and reports failures as a ValidationException.
 */
package com.melnenix.echos.appbuilder.cli;

import com.melnenix.echos.appbuilder.ValidationException;
import com.melnenix.echos.appbuilder.cli.input.InputHandler;
import com.melnenix.echos.appbuilder.cli.input.InputHandlerFactory;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.BaseNode;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Template;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ValidatorConfiguration;
import com.melnenix.echos.apptemplatesdk.api.validation.Validator;
import com.melnenix.echos.apptemplatesdk.api.validation.ValidatorFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ConsoleUI {

    /**
     * Chosen once in the constructor and used for every read.
     */
    private final Console console;
    /**
     * Null until setInputHandlerFactory is called; prompt(Property) dereferences it, so that call
     * must come first.
     */
    private InputHandlerFactory inputHandlerFactory;

    private static final Logger logger = Logger.getLogger(ConsoleUI.class);

    /**
     * Prefers the JVM's interactive console, which can hide password input; System.console()
     * yields null when there is no terminal (for example with redirected stdin), and then
     * JavaConsole reads System.in instead.
     */
    public ConsoleUI() {
        Console c = new SystemConsole();
        if(!c.isAvailable()) {
            c = new JavaConsole();
        }
        console = c;
    }

    public void logValidationException(ValidationException ve) {
        for(String error: ve.getValidationErrors()) {
            logError(error);
        }
    }

    public void logError(String msg) {
        System.err.println(msg);
    }

    /**
     * Each Throwable's stack trace goes to standard error after the message; a null array prints
     * just the message.
     */
    public void logError(String msg, Throwable... errors) {
        System.err.println(msg);
        if(errors != null) {
            for(Throwable t: errors) {
                t.printStackTrace();
            }
        }
    }

    public void logInfo(String msg) {
        System.out.println(msg);
    }
    
    public void newline() {
        System.out.println();
    }
    
    /**
     * Top-level heading: a blank line, then the label boxed between two rows of asterisks.
     */
    public void logH1(String label) {
        System.out.println();
        System.out.println("***************************");
        System.out.println(label);
        System.out.println("***************************");
    }
    
    public void logH2(String label) {
        System.out.println();
        System.out.println("---" + label + "---");
    }
    
    /**
     * Loops until the handler returns without a ValidationException; each failure's messages go to
     * stderr before the property is asked again. A null return is possible when the handler
     * accepts an empty answer for an optional property.
     */
    public String prompt(Property prop) {

        String result = null;
        boolean hasErrors = false;

        do {
            hasErrors = false;
            try {
                // Looked up on each pass; the factory caches cacheable handlers, so this is
                // usually a map hit.
                InputHandler handler = inputHandlerFactory.getHandler(prop);
                result = handler.prompt(prop);

            } catch(ValidationException ve) {
                hasErrors = true;
                logValidationException(ve);
            }

        } while(hasErrors);

        return result;
    }

    /**
     * Always asks as required, so an empty line is refused and re-asked by prompt; answers are
     * trimmed and lower-cased, so " Y " gives true, while "yes" is rejected and asked again.
     */
    public Boolean promptBoolean(String prompt, boolean required, Object... args) {
        Boolean result = null;
        String input = null;

        while(result == null) {
        	input = prompt(prompt + " [Y/N]", true, false, null, args);
        	input = input.trim().toLowerCase();

        	if(!"y".equals(input) && !"n".equals(input)) {
        		logError("Must specify either Y or N.");
        	} else {
        		result = "y".equals(input);
        	}
        }

        return result;
    }

    /**
     * Reads one trimmed answer, falling back to defaultValue when the line is empty; returns null
     * only when not required and no default exists. Null flags count as false, and the prompt text
     * is used as a format string with args.
     */
    public String prompt(String prompt, Boolean required, Boolean isSecure, String defaultValue, Object... args) {

        String result = null;

        required = required != null ? required : Boolean.FALSE;
        isSecure = isSecure != null ? isSecure : Boolean.FALSE;

        // An empty default would otherwise be returned for an empty line and satisfy a required
        // prompt; clearing it forces a real answer.
        if("".equals(defaultValue) && required) {
            defaultValue = null;
        }

        do {

            // Secure prompts never echo the real default; they show asterisks instead.
            String displayedDefaultValue = isSecure ? "********" : defaultValue;
            // Percent signs in the default are doubled because p is passed as a format string: a
            // default of 50% is displayed as 50% instead of being read as a conversion.
            String p = prompt +
                       (((defaultValue != null) && !"".equals(defaultValue))? " [Default=" + displayedDefaultValue.replace("%", "%%") + "]" : "") +
                       ": ";
            String line = null;

            if(isSecure) {
                // Secret input is read twice and only accepted when both entries match; the pair
                // is re-asked until they do.
                do {
                    String r1 = new String(console.readPassword(p, args));
                    String r2 = new String(console.readPassword("Re-enter " + p, args));

                    if(r1.equals(r2)) {
                        line = r1;
                    } else {
                        logInfo("Input did not match.  Please try again.");
                    }

                } while(line == null);
            } else {
                line = console.readLine(p, args);
            }

            // Example: with default "8080", an input of "   " trims to "", becomes null, and
            // yields "8080"; with required true and no default, the loop asks again.
            result = line.trim();
            result = "".equals(result) ? null : result;
            if(result == null) {
                result = defaultValue;
            }

            if((result == null) && required) {
                logInfo("A response is required.");
            }

        } while((result == null) && required);

        return result;
    }

    /**
     * Runs every UI validator configured on the component's template, in list order, and throws on
     * the first one that reports errors, carrying all of that validator's messages; later
     * validators are not run. Validators whose class cannot be loaded or built are logged at debug
     * level and skipped.
     */
    public void runValidators(BaseNode component) throws ValidationException {
        Template t = component.getTemplate();
        ValidatorFactory factory = new ValidatorFactory();

        for(ValidatorConfiguration vc: t.getValidators()) {
            Validator v = null;

            try {
                // Both the class load check and construction sit inside the try, so any failure
                // only skips this validator.
                Class.forName(vc.getImplClass());
                v = factory.getValidator(vc.getImplClass(), vc.getProperties());
            } catch(Exception e) {
                logger.debug("Could not instantiate validator.",e);
            }

            // Only validators flagged for UI use are applied here.
            if((v != null) && v.isUiValidator()) {
                ValidationMessages errors = new ValidationMessages();

                v.validate(component, errors);
                if(errors.getErrorCount() > 0) {
                    List<String> errorMsgs = new ArrayList<String>(errors.getErrorCount());

                    for(ValidationMessage vMsg: errors.getErrors()) {
                        errorMsgs.add(vMsg.getMessage());
                    }

                    throw new ValidationException(errorMsgs);
                }
            }
        }
    }

    /**
     * Write-once: null is rejected with IllegalArgumentException and a second assignment with
     * IllegalStateException; synchronized so two concurrent setters cannot both see the field as
     * unset.
     */
    public synchronized void setInputHandlerFactory(InputHandlerFactory inputHandlerFactory) {
        if(inputHandlerFactory != null) {
            if(this.inputHandlerFactory == null) {
                this.inputHandlerFactory = inputHandlerFactory;
            } else {
                throw new IllegalStateException("Cannot change an input handler factory after it has been set.");
            }
        } else {
            throw new IllegalArgumentException(InputHandlerFactory.class.getSimpleName() + " must not be null.");
        }
    }
}

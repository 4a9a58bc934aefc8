/*
 * Builds a Validator from a class name known only at runtime. The trimmed name is loaded and
 * instantiated through its no-argument constructor, then each key/value pair from the property
 * maps is set as a bean property through Spring's BeanWrapper. A missing class is logged and
 * rethrown as ClassNotFoundException. Any other failure is wrapped in RuntimeException, including
 * a rejected property or an instance that is not a Validator.
 */
package com.melnenix.echos.apptemplatesdk.api.validation;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class ValidatorFactory {

    protected static final Logger log = Logger.getLogger(ValidatorFactory.class.getSimpleName());


    public Validator getValidator(String className, List<Map<String, String>> props) throws ClassNotFoundException {

        Object o = null;
        Class<?> c = null;

        try {
            className = className.trim();

            log.debug("Constructing validator " + className);

            c = Class.forName(className);
            o = c.newInstance();
            setProperties(o, props);
            // The cast comes after the properties are set, so a class that is not a Validator is
            // still instantiated and configured before failing here.
            return (Validator) o;

        } catch (ClassNotFoundException cnfe) {
            log.error("Validator class not found", cnfe);
            throw cnfe;
        } catch (Exception e) {
            throw new RuntimeException("Failed to load validator: ", e);
        }
    }


    /**
     * Sets each mapped property on the given object as a bean property.
     */
    private void setProperties(Object o, List<Map<String, String>> props) {

        if (props != null) {
            BeanWrapper beanWrapper = new BeanWrapperImpl(o);
            // Maps are applied in list order, so a key repeated in a later map overwrites the
            // earlier value. BeanWrapper converts each string to the target property's type.
            for (Map<String, String> mapping : props) {
                for (Map.Entry<String, String> p : mapping.entrySet()) {
                    beanWrapper.setPropertyValue(p.getKey(), p.getValue());
                }
            }
        }
    }
}

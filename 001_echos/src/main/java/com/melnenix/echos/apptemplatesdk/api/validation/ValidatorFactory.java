/*
 * Creates a validator from a class name and sets its properties by name. getValidator loads the
 * class, builds it through its no-arg constructor, applies each key/value pair with a Spring
 * BeanWrapper and then casts the result to Validator. A missing class is logged and rethrown; any
 * other failure is wrapped in a RuntimeException.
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

        try {
            className = className.trim();
            log.debug("Constructing validator " + className);
            Class<?> clazz = Class.forName(className);
            Object instance = clazz.newInstance();
            setProperties(instance, props);
            return (Validator) instance;
        } catch (ClassNotFoundException cnfe) {
           log.error("Validator class not found", cnfe);
           throw cnfe;
        } catch (Exception e) {
            throw new RuntimeException("Failed to load validator: ", e);
        }
    }

    private void setProperties(Object instance, List<Map<String, String>> props) {

        if (props != null) {
            BeanWrapper bw = new BeanWrapperImpl(instance);
            // Maps are applied in list order, so a key repeated in a later map overrides the
            // earlier value. A key such as "timeout" reaches setTimeout with its string value.
            for (Map<String, String> propSet : props) {
                for (Map.Entry<String, String> entry : propSet.entrySet()) {
                    bw.setPropertyValue(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}

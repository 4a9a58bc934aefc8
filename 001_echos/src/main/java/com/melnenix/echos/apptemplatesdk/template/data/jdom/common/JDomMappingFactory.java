package com.melnenix.echos.apptemplatesdk.template.data.jdom.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class for holding all of the JDomMapping implementations used to
 * convert objects between their Java bean form and their JDOM (XML) form.
 * 
 */
public class JDomMappingFactory {

    /**
     * Keyed by the fully qualified class name. Registering the same class again replaces the
     * earlier mapping.
     */
    Map<String, JDomMapping> mappers = new HashMap<String, JDomMapping>();

    /**
     * Registers a JDomMapping with the factory, to the given java class.
     * 
     * @param c
     *            The class that this mapper knows how to convert.
     * @param mapping
     *            The JDomMapping implementation.
     */
    public void registerMapping(Class<?> c, JDomMapping mapping) {
        mappers.put(c.getName(), mapping);
    }

    /**
     * Returns a JDomMapping for the type of the given object.
     * 
     * @param o
     *            The instance to find a mapping implementation for.
     * @return JDomMapping The correct implementation for the given input
     *         object.
     */
    public JDomMapping getMapping(Object o) {
        // o must not be null. Only the exact runtime class matches: a subclass instance finds no
        // mapping and gets null.
        String key = o.getClass().getName();
        return mappers.get(key);
    }

}

/*
 * Registry of mappings keyed by class name. Lookup uses the object's exact runtime class, so
 * subclasses don't match, and a second registration replaces the first.
 */
package com.melnenix.echos.apptemplatesdk.applianceconfig.data.jdom;

import java.util.HashMap;
import java.util.Map;

class JDomMappingFactory {
    Map<String, JDomMapping> mappers;
    
    public JDomMappingFactory() {
        mappers = new HashMap<String, JDomMapping>();
    }
    
    public void registerMapping(Class<?> c, JDomMapping mapping) {
        mappers.put(c.getName(), mapping);
    }

    public JDomMapping getMapping(Object o) {
        String key = o.getClass().getName();
        return mappers.get(key);
    }
}

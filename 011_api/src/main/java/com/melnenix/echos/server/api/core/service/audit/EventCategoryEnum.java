/*
 * Categories of audit events.
 */
package com.melnenix.echos.server.api.core.service.audit;

import java.util.Comparator;

public enum EventCategoryEnum implements Comparator<EventCategoryEnum> {
    INFO,
    WARNING,
    ERROR;
    
    /**
     * Orders by name text, not declaration order: compare(INFO, ERROR) is positive because "INFO"
     * follows "ERROR", so sorting gives ERROR, INFO, WARNING.
     */
    public int compare(EventCategoryEnum o1, EventCategoryEnum o2) {
        String strEventEnum1 = o1.toString();
        String strEventEnum2 = o2.toString();
        return strEventEnum1.compareTo(strEventEnum2);            
    }
}

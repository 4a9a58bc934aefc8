package com.melnenix.echos.server.api.core.service.audit;

import java.util.Comparator;

public enum EventSourceEnum implements Comparator<EventSourceEnum> {
    USER,
    SERVER,
    AGENT;
    
    public int compare(EventSourceEnum o1, EventSourceEnum o2) {
        String strEventEnum1 = o1.toString();
        String strEventEnum2 = o2.toString();
        return strEventEnum1.compareTo(strEventEnum2);            
    }         
}

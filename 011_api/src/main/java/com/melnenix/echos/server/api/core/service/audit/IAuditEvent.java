/*
 * Contract for an event that gathers audit change pairs and exposes them both as a string and as
 * an EventChangeDetail.
 */
package com.melnenix.echos.server.api.core.service.audit;

import java.util.LinkedHashMap;

public interface IAuditEvent {
 
    public void logEvent(LinkedHashMap<String,String> eventKeyValue);
    
    public void logEvent(String fieldName, String value);
    
    public String getEventChangeString() ;
    
    public EventChangeDetail getEventChangeDetail();
}

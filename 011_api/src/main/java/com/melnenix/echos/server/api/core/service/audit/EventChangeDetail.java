/*
 * Collects the audit changes of one event in the order they are added; EventJDomMapping walks this
 * list to write XML and fills it when reading XML back.
 */
package com.melnenix.echos.server.api.core.service.audit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class EventChangeDetail {

    private List<EventChange> changeList=new ArrayList<EventChange>();
    
    /**
     * A null map still adds an EventChange, one that has no items.
     */
    public void addEventChange(LinkedHashMap<String,String> eventKeyValue){
        EventChange change = new EventChange();
        change.addItem(eventKeyValue);
        changeList.add(change);
    }
    
    public void addEventChange(EventChange eventChange){
        changeList.add(eventChange);
    }
    
    public Iterator<EventChange> getChangeList(){
        return this.changeList.iterator();
        
    }
    
    
}

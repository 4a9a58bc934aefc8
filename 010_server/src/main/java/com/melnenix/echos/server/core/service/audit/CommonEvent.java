/*
 * Collects audit change entries for one event: each logEvent call appends one change, built from
 * an ordered label-to-text map, to an EventChangeDetail. merge appends another event's changes
 * after the existing ones. The collected detail can be rendered as readable text, or converted to
 * and from XML through EventXMLUtil.
 */
package com.melnenix.echos.server.core.service.audit;

import com.melnenix.echos.server.api.core.service.audit.EventChange;
import com.melnenix.echos.server.api.core.service.audit.EventChangeDetail;
import com.melnenix.echos.server.api.core.service.audit.EventXMLUtil;
import com.melnenix.echos.server.api.core.service.audit.IAuditEvent;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class CommonEvent implements IAuditEvent {
	
	private EventChangeDetail eventChangeDetail = new EventChangeDetail(); 
	
	private EventXMLUtil eventXMLUtil = new EventXMLUtil();
	
	/**
	 * Items within a change are joined by ", " and changes are joined by newlines, with no
	 * trailing separator; for example, changes {A=1, B=2} and {C=3} give "A : 1, B : 2\nC : 3".
	 */
	public String getEventChangeString(){
		StringBuffer result = new StringBuffer();
		for (Iterator iterator = eventChangeDetail.getChangeList(); iterator.hasNext();) {
			EventChange eventChange = (EventChange) iterator.next();
			for (Iterator iterator2 = eventChange.getItems(); iterator2.hasNext();) {
				EventChange.Item item = (EventChange.Item) iterator2.next();
				result.append(item.getLabel() + " : "+ item.getText() );
				if(iterator2.hasNext()){
					result.append(", ");
				}
			}
			if(iterator.hasNext()){
				result.append("\n");
			}
		}
		return result.toString();
		
	}
	
	
	
	@Override
	public void logEvent(LinkedHashMap<String, String> eventKeyValue) {
		eventChangeDetail.addEventChange(eventKeyValue);
	}

	@Override
	public EventChangeDetail getEventChangeDetail() {
		return eventChangeDetail;
	}
	
	
	public String toXMLString(){
		return eventXMLUtil.toXML(eventChangeDetail);
	}

	
	/**
	 * Replaces the whole detail, so changes logged before this call are dropped.
	 */
	public void setEventChangeDetail(String eventChangeDetailXML){
		this.eventChangeDetail = eventXMLUtil.fromXML(eventChangeDetailXML);
	}

	/**
	 * Records one label and text pair as a single-entry change.
	 */
	public void logEvent(String label, String text) {
		LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
		keyValue.put(label, text);
		logEvent(keyValue);
		
	}


	/**
	 * Changes from the other event are added in their own order after this event's existing
	 * changes.
	 */
	public void merge(IAuditEvent auditEvent) {
		EventChangeDetail changeDetail = auditEvent.getEventChangeDetail();
		for (Iterator iterator = changeDetail.getChangeList(); iterator.hasNext();) {
			EventChange eventChange = (EventChange) iterator.next();
			this.eventChangeDetail.addEventChange(eventChange);
		}
		
	}
}

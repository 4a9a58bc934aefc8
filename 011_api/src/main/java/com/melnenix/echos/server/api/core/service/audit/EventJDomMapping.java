/*
 * Maps an EventChangeDetail to a JDOM tree and back: each EventChange becomes an eventChange
 * element holding one item element per pair, with label and text children. toElement and
 * fromElement use the same element names, so the output of one can be read by the other.
 */
package com.melnenix.echos.server.api.core.service.audit;

import com.melnenix.echos.apptemplatesdk.template.data.jdom.common.CommonJDomMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdom.Element;

public class EventJDomMapping extends CommonJDomMapping{
    
    /**
     * The object must be an EventChangeDetail, or the cast fails; an empty detail gives an element
     * with no children.
     */
    public Element toElement(Element parent, String elementName, Object o){
        Element e = new Element(elementName);
        EventChangeDetail changeDetails = (EventChangeDetail)o;
        List<Element> elements = new ArrayList<Element>();

        Iterator<EventChange> iterator = changeDetails.getChangeList();
        while(iterator.hasNext()){
            Element eventChangeElement = new Element("eventChange");
            EventChange eventChange = iterator.next();
            Iterator<EventChange.Item> itemIterator = eventChange.getItems();
            while(itemIterator.hasNext()){
                EventChange.Item item = itemIterator.next();
                Element itemElem = new Element("item");
                addContent(itemElem, "label", item.getLabel());
                addContent(itemElem, "text", item.getText());
                eventChangeElement.addContent(itemElem);
            }
            elements.add(eventChangeElement);
        }
        e.addContent(elements);
        // Without a parent the element is returned detached, which is what toElement(String,
        // Object) relies on.
        if (parent != null)
            parent.addContent(e);
        return e;
    }
    
    public Element toElement(String elementName, Object o){
        return toElement(null, elementName, o);
    }
    
    public Object fromElement(Element e){
        if (e == null){
            return null;
        }
        EventChangeDetail changeDetails = new EventChangeDetail();
        @SuppressWarnings("unchecked")
        List<Object> changeList = e.getChildren("eventChange");
        for (Object o:changeList){
            Element elem = (Element)o;
            List<Object> items = elem.getChildren("item");
            EventChange change = new EventChange();
            // Pairs pass through a LinkedHashMap, so a label repeated within one change collapses
            // to a single item at its first position, holding the last text.
            LinkedHashMap<String, String> keyValue = new LinkedHashMap<String, String>();
            for(Object itemObject:items){
                Element itemElem = (Element)itemObject;
                keyValue.put(getString(itemElem, "label"), getString(itemElem, "text"));
            }
            change.addItem(keyValue);
            changeDetails.addEventChange(change);
        }
        return changeDetails;
    }        
}

/*
 * Holds one audit change as an ordered list of label/text pairs, filled one pair at a time or from
 * a map in the map's insertion order, and read back through an iterator.
 */
package com.melnenix.echos.server.api.core.service.audit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class EventChange {
    /**
     * Duplicate labels are kept here as separate items.
     */
    private List<Item> items = new ArrayList<Item>();

    public EventChange() {
    }

    public EventChange(LinkedHashMap<String,String> keyValue){
        addItem(keyValue);
    }
    
    public void addItem(String label, String text){
        items.add(new Item(label, text));
    }

    /**
     * A null map adds nothing; a map {host->a, port->b} adds two items in that order.
     */
    public void addItem(LinkedHashMap<String,String> keyValue){
        if (keyValue == null)
            return;
        for(String key: keyValue.keySet()){
            addItem(key, keyValue.get(key));
        }
    }
    public Iterator<Item> getItems(){
        return items.iterator();
    }
    
    /**
     * A non-static inner class, so each Item is tied to an enclosing EventChange instance.
     */
    public class Item{
        private String label;
        private String text;
        
        public Item(){
        }
        
        public Item(String label, String text){
            this.label =label;
            this.text = text;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
    
    
}

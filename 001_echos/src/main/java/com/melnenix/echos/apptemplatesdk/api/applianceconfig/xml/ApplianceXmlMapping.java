package com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;

/*
 * Defines methods used to map an Appliance java tree structure to / from XML. 
 */
public interface ApplianceXmlMapping {

   /* 
    * Maps a Cloud Appliance object into XML format. 
    * 
    * @param Appliance cloud appliance object 
    * 
    * @return XML representation of the passed in Cloud Appliance
    */
    String toXML(Appliance appliance);

    
    /* 
     * Maps a given XML representation of an Appliance to 
     * while Appliance object.
     * 
     * @param xml XML representation of an Appliance.
     * 
     * @return Appliance version of 'xml' parameter. 
     */
    Appliance fromXML(String xml);

}

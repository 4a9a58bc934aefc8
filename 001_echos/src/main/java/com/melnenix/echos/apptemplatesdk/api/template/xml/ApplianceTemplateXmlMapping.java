package com.melnenix.echos.apptemplatesdk.api.template.xml;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;

/*
 * Defines methods used to map an ApplianceTemplate to / from the XML of its template file.
 */
public interface ApplianceTemplateXmlMapping {

    /*
     * Maps an ApplianceTemplate into XML.
     */
    String toXML(ApplianceTemplate template);

    /*
     * Maps the XML of an appliance template file into an ApplianceTemplate, once the XML is
     * valid against the appliance template schema.
     */
    ApplianceTemplate fromXML(String xml);

}

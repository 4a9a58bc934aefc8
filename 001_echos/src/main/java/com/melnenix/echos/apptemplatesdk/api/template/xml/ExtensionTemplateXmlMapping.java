package com.melnenix.echos.apptemplatesdk.api.template.xml;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;

/*
 * Defines methods used to map an ExtensionTemplate to / from the XML of its template file.
 */
public interface ExtensionTemplateXmlMapping {

    /*
     * Maps an ExtensionTemplate into XML.
     */
    String toXML(ExtensionTemplate template);

    /*
     * Maps the XML of an extension template file into an ExtensionTemplate, once the XML is
     * valid against the extension template schema.
     */
    ExtensionTemplate fromXML(String xml);

}

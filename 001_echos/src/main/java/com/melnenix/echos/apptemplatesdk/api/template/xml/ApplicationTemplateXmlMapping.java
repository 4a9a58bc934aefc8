package com.melnenix.echos.apptemplatesdk.api.template.xml;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;

/*
 * Defines methods used to map an ApplicationTemplate to / from the XML of its template file.
 */
public interface ApplicationTemplateXmlMapping {

    /*
     * Maps an ApplicationTemplate into XML.
     */
    String toXML(ApplicationTemplate template);

    /*
     * Maps the XML of an application template file into an ApplicationTemplate, once the XML is
     * valid against the application template schema.
     */
    ApplicationTemplate fromXML(String xml);

    /*
     * As fromXML, without the property screens, module templates and validators.
     */
    ApplicationTemplate fromXMLHeaderOnly(String xml);
}

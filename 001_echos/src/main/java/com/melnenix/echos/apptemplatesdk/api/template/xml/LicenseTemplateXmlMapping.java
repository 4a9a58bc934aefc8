package com.melnenix.echos.apptemplatesdk.api.template.xml;

import com.melnenix.echos.apptemplatesdk.api.template.data.application.LicenseTemplate;

/*
 * Defines methods used to map a LicenseTemplate to / from the XML of its template file.
 */
public interface LicenseTemplateXmlMapping {

    /*
     * Maps a LicenseTemplate into XML.
     */
    String toXML(LicenseTemplate template);

    /*
     * Maps the XML of a license template file into a LicenseTemplate, once the XML is
     * valid against the license template schema.
     */
    LicenseTemplate fromXML(String xml);

}

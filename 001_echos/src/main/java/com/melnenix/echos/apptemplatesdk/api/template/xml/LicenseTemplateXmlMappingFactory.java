package com.melnenix.echos.apptemplatesdk.api.template.xml;

import com.melnenix.echos.apptemplatesdk.template.data.jdom.application.LicenseTemplateJDomDocMapping;

/*
 * Factory to return a valid LicenseTemplateXmlMapping.
 */
public class LicenseTemplateXmlMappingFactory {

    public LicenseTemplateXmlMapping getLicenseTemplateXmlMapping() {
        return new LicenseTemplateJDomDocMapping();
    }
}

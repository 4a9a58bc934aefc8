package com.melnenix.echos.apptemplatesdk.api.template.xml;

import com.melnenix.echos.apptemplatesdk.template.data.jdom.appliance.ApplianceTemplateJDomDocMapping;

/*
 * Factory to return a valid ApplianceTemplateXmlMapping.
 */
public class ApplianceTemplateXmlMappingFactory {

    public ApplianceTemplateXmlMapping getApplianceTemplateXmlMapping() {
        return new ApplianceTemplateJDomDocMapping();
    }
}

package com.melnenix.echos.apptemplatesdk.api.template.xml;

import com.melnenix.echos.apptemplatesdk.template.data.jdom.application.ApplicationTemplateJDomDocMapping;

/*
 * Factory to return a valid ApplicationTemplateXmlMapping.
 */
public class ApplicationTemplateXmlMappingFactory {

    public ApplicationTemplateXmlMapping getApplicationTemplateXmlMapping() {
        return new ApplicationTemplateJDomDocMapping();
    }
}

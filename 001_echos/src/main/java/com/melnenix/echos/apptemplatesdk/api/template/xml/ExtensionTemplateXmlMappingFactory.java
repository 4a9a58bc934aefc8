package com.melnenix.echos.apptemplatesdk.api.template.xml;

import com.melnenix.echos.apptemplatesdk.template.data.jdom.application.ExtensionTemplateJDomDocMapping;

/*
 * Factory to return a valid ExtensionTemplateXmlMapping.
 */
public class ExtensionTemplateXmlMappingFactory {

    public ExtensionTemplateXmlMapping getExtensionTemplateXmlMapping() {
        return new ExtensionTemplateJDomDocMapping();
    }
}

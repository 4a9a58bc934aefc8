package com.melnenix.echos.apptemplatesdk.api.template.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.LicenseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.SelectListPropertyTemplate;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Each kind of template file loads, validated against its schema, and saves back to the same XML.
 */
public class TemplateXmlMappingTest {

    static String read(String resource) throws IOException {
        return IOUtils.toString(TemplateXmlMappingTest.class.getResourceAsStream(resource), "UTF-8");
    }

    @Test
    public void applicationTemplateRoundTrip() throws IOException {
        ApplicationTemplateXmlMapping m = new ApplicationTemplateXmlMappingFactory().getApplicationTemplateXmlMapping();
        String xml = read("/templates/crm_1.0_1/application-template.xml");
        ApplicationTemplate t = m.fromXML(xml);

        assertEquals(2, t.getModuleTemplates().size());
        SelectListPropertyTemplate theme = (SelectListPropertyTemplate) t.findApplicationPropertyTemplateByName("crm.theme");
        assertEquals("dark", theme.getOptions().get(1).getValue());
        assertEquals("com.example.PortValidator", t.findModuleTemplateByName("web").getPropertyScreens().get(0)
                .findGroupTemplateByName("http").getValidators().get(0).getImplClass());
        assertEquals(xml.trim(), m.toXML(t).trim());

        String option = read("/templates/billing_2.1_7/application-template.xml");
        assertEquals(option.trim(), m.toXML(m.fromXML(option)).trim());
    }

    @Test
    public void applianceTemplateRoundTrip() throws IOException {
        ApplianceTemplateXmlMapping m = new ApplianceTemplateXmlMappingFactory().getApplianceTemplateXmlMapping();
        String xml = read("/templates/shop_1.0_1/appliance-template.xml");
        ApplianceTemplate t = m.fromXML(xml);

        assertEquals("back", t.findModuleConfiguration("invoicer").getTargetHostConfigurationName());
        assertEquals(xml.trim(), m.toXML(t).trim());
    }

    @Test
    public void extensionAndLicenseTemplateRoundTrip() throws IOException {
        ExtensionTemplateXmlMapping e = new ExtensionTemplateXmlMappingFactory().getExtensionTemplateXmlMapping();
        String xml = read("/templates/dbext_1.0_1/extension-template.xml");
        ExtensionTemplate t = e.fromXML(xml);
        assertEquals("db.driver", t.getPropertyGroupTemplates().get(0).getProperties().get(0).getName());
        assertEquals(xml.trim(), e.toXML(t).trim());

        LicenseTemplateXmlMapping l = new LicenseTemplateXmlMappingFactory().getLicenseTemplateXmlMapping();
        String license = read("/templates/crm_1.0_1_license/license-template.xml");
        LicenseTemplate lt = l.fromXML(license);
        assertTrue(lt.getTemplateKey().isLicense());
        assertEquals(license.trim(), l.toXML(lt).trim());
    }

    @Test
    public void templateWithoutRequiredElementIsRejected() throws IOException {
        String xml = read("/templates/dbext_1.0_1/extension-template.xml").replace("<templateVersion>1.0_1</templateVersion>", "");
        try {
            new ExtensionTemplateXmlMappingFactory().getExtensionTemplateXmlMapping().fromXML(xml);
            fail("a template without its version was accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Failed to validate extension template xml document")
                    && e.getMessage().contains("templateVersion"));
        }
    }
}

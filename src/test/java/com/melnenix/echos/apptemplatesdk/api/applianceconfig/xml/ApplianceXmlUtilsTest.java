package com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyScreen;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.validation.ModuleValidator;
import com.melnenix.echos.apptemplatesdk.util.ComponentEnablementHelper;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An appliance configuration of two applications loads with its templates, evaluates its
 * expressions and enable-if rules, carries the validators' messages and saves to XML that loads
 * again the same.
 */
public class ApplianceXmlUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Property property(Module m, String name) {
        return (Property) m.findNode(name, Property.class);
    }

    private static String withoutSecureValue(String xml) {
        return xml.replaceAll("<name>db.password</name>([\\s\\S]*?)<value>[^<]*</value>", "<name>db.password</name>$1");
    }

    @Test
    public void applianceConfigurationLoadsValidatesAndSavesAgain() throws Exception {
        TemplateRepository repository = TestRepository.create(tmp.getRoot(), "shop_1.0_1", "crm_1.0_1", "billing_2.1_7");
        ApplianceXmlUtils utils = new ApplianceXmlUtils();

        Appliance appliance = utils.load(new File("src/test/resources/config/shop-appliance.xml"), repository);

        assertEquals("2.1_7", appliance.findApplicationByName("billing").getApplicationTemplate().getTemplateVersion());
        Module web = appliance.findModule("crm", "web");
        assertEquals("127.0.0.1", web.getHostIpAddress());
        assertEquals("http://shop.example.com:8181/crm", property(web, "web.url").getValue());
        assertTrue(property(web, "web.url").isReadOnly());
        Module db = appliance.findModule("crm", "db");
        assertEquals("s3cret", property(db, "db.password").getValue());

        Application crm = appliance.findApplicationByName("crm");
        Property auditFolder = (Property) crm.findNode("crm.auditFolder", Property.class);
        assertTrue(ComponentEnablementHelper.isEnabled(auditFolder));
        ((Property) crm.findNode("crm.audit", Property.class)).setValue("false");
        assertFalse(ComponentEnablementHelper.isEnabled(auditFolder));

        // the database host is required but left empty: the group's connection validator says so
        ModuleValidator validator = new ModuleValidator();
        validator.setApplication(crm);
        List<ValidationMessage> messages = validator.validate();
        assertEquals(1, messages.size());
        assertEquals("Connection validation failed.", messages.get(0).getMessage());
        assertEquals(db.findNode("account", com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyGroup.class).getId(),
                messages.get(0).getTargetId());

        String xml = utils.toXML(appliance);
        Appliance reloaded = utils.load(xml, repository);
        assertEquals("Connection validation failed.", reloaded.findAllValidationMessages().get(0).getMessage());
        assertEquals("false", ((Property) reloaded.findNode("crm.audit", Property.class)).getValue());
        assertEquals("s3cret", property(reloaded.findModule("crm", "db"), "db.password").getValue());
        assertEquals(withoutSecureValue(xml), withoutSecureValue(utils.toXML(reloaded)));
        assertFalse(xml.contains("s3cret"));

        // a clone gets copies of the appliance's screens; the appliance keeps its own
        PropertyScreen shopScreen = reloaded.getScreens().get(0);
        Appliance clone = Appliance.cloneAppliance(reloaded);
        assertSame(reloaded, shopScreen.getParent());
        assertNotSame(shopScreen, clone.getScreens().get(0));
        assertEquals("admin@example.com", ((Property) clone.findNode("shop.owner", Property.class)).getValue());

        // an application alone, as a module's validation reads it
        ApplicationXmlUtils applicationUtils = new ApplicationXmlUtils();
        Application billing = applicationUtils.load(applicationUtils.toXML(reloaded.findApplicationByName("billing")), repository);
        assertNotNull(billing.findModuleByName("invoicer").getModuleTemplate());
        assertEquals("127.0.0.1", property(billing.findModuleByName("invoicer"), "mail.host").getValue());
    }
}

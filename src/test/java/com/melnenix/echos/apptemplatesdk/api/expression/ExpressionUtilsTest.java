package com.melnenix.echos.apptemplatesdk.api.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.xml.ApplianceXmlUtils;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.util.ComponentEnablementHelper;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of #{name} references and of name=value enable-if expressions.
 */
public class ExpressionUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Appliance appliance;

    @Before
    public void load() throws Exception {
        appliance = new ApplianceXmlUtils().load(new File("src/test/resources/config/shop-appliance.xml"),
                TestRepository.create(tmp.getRoot(), "shop_1.0_1", "crm_1.0_1", "billing_2.1_7"));
    }

    private Property property(String name) {
        return (Property) appliance.findNode(name, Property.class);
    }

    @Test
    public void referencesResolveFromGivenValuesThenNearestPropertyElseEmpty() {
        Property url = property("web.url");
        assertTrue(ExpressionUtils.isExpression("jdbc:mysql://#{host}/#{database}"));
        assertFalse(ExpressionUtils.isExpression("jdbc:mysql://host/db"));

        // given values win over properties of the same name
        assertEquals("http://other:8181/crm",
                ExpressionUtils.evaluateExpression(url.getRawValue(), url, Collections.singletonMap("web.host", "other")));
        // a property of the appliance is found from a module's property
        assertEquals("owner=admin@example.com", ExpressionUtils.evaluateExpression("owner=#{shop.owner}", url, null));
        // a reference that nothing resolves gives nothing
        assertEquals("jdbc:mysql:///crm", ExpressionUtils.evaluateExpression("jdbc:mysql://#{missing}/crm", url, null));
    }

    @Test
    public void enableIfNeedsEnabledNodeAndMatchingValue() {
        Property folder = property("crm.auditFolder");
        assertTrue(ComponentEnablementHelper.isEnabled(folder));

        property("crm.audit").setValue("TRUE");
        assertFalse("values compare exactly", ComponentEnablementHelper.isEnabled(folder));

        property("crm.audit").setValue("true");
        folder.setEnabled(false);
        assertFalse(ComponentEnablementHelper.isEnabled(folder));

        folder.setEnabled(true);
        ((PropertyTemplate) folder.getTemplate()).setEnableIfExpression("crm.audit");
        assertTrue("an expression without a value is ignored", ComponentEnablementHelper.isEnabled(folder));
    }
}

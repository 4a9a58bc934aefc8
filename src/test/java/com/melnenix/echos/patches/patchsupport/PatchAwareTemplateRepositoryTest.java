package com.melnenix.echos.patches.patchsupport;

import static org.junit.Assert.assertEquals;

import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A template that the class path carries a patch for (patch_mapping.dat and the patch's MANIFEST)
 * comes out patched; the others come out as the repository holds them.
 */
public class PatchAwareTemplateRepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void patchedTemplateReplacesTheRepositorysOne() throws Exception {
        TemplateRepository repository = new PatchAwareTemplateRepository(
                TestRepository.create(tmp.getRoot(), "crm_1.0_1", "billing_2.1_7"));
        TemplateKey crm = new TemplateKey("crm", "1.0_1", TemplatePackageType.Application);

        ApplicationTemplate patched = repository.getApplicationTemplate(crm);
        assertEquals("Customer relations, patched", patched.getLabel());
        assertEquals("1.0_1", patched.getTemplateVersion());
        assertEquals(TemplatePackagingType.FULL, patched.getTemplateKey().getTemplatePackagingType());
        assertEquals("Customer relations, patched", repository.getTemplatePackage(crm).loadApplicationTemplate().getLabel());

        assertEquals("Billing", repository.getApplicationTemplate("billing", "2.1_7").getLabel());
    }
}

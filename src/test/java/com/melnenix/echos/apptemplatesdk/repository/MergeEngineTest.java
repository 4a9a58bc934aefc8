package com.melnenix.echos.apptemplatesdk.repository;

import static com.melnenix.echos.apptemplatesdk.TestRepository.template;
import static com.melnenix.echos.apptemplatesdk.TestRepository.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;

import java.io.File;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A hot patch, its fix pack and the full image they patch merge into one full image.
 */
public class MergeEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String patchTemplate(String version, String type, String prereq) {
        return "<t:applicationTemplate xmlns:t=\"http://com.melnenix.echos.apptemplatesdk/schema/application-template\">"
                + "<name>crm</name><templateVersion>" + version + "</templateVersion><maintenanceInfo><packageType>" + type
                + "</packageType><prereqMinVersion>" + prereq + "</prereqMinVersion><prereqMaxVersion>" + prereq
                + "</prereqMaxVersion></maintenanceInfo></t:applicationTemplate>";
    }

    private static String entry(File zip, String name) throws Exception {
        ZipFile z = new ZipFile(zip);
        try {
            return IOUtils.toString(z.getInputStream(z.getEntry(name)), "UTF-8");
        } finally {
            z.close();
        }
    }

    /** the full image crm_1.0_1 and the fix pack 1.1_2 on it (the fix pack's prerequisite version given) */
    private static File fullImageAndFixPack(File packages, String prereq) throws Exception {
        zip(new File(packages, "crm_1.0_1.zip"), "application-template.xml", template("crm_1.0_1", "application-template.xml"),
                "bin/", "bin/run.sh", "v1", "lib/", "lib/a.jar", "a1");
        return zip(new File(packages, "crm_fixpack_2.zip"), "application-template.xml", patchTemplate("1.1_2", "FIXPACK_MERGE", prereq),
                "lib/", "lib/a.jar", "a2");
    }

    @Test
    public void hotPatchMergesWithItsFixPackAndFullImage() throws Exception {
        FileBasedTemplateRepository repository = TestRepository.create(tmp.getRoot());
        File packages = repository.getPackagesRootDir();
        fullImageAndFixPack(packages, "1.0");
        File hotpatch = zip(new File(packages, "crm_hotpatch_3.zip"), "application-template.xml",
                patchTemplate("1.1_3", "HOTPATCH_MERGE", "1.1"), "bin/", "bin/run.sh", "v3");
        ApplicationTemplate selected = repository.getApplicationTemplate(new TemplateKey("crm", "1.1_3",
                TemplatePackageType.Application, TemplatePackagingType.HOTPATCH_MERGE));

        String[] result = new MergeEngine("crm", selected, hotpatch, Collections.singletonList("${1\\..*}"), repository).call();

        assertArrayEquals(new String[] { "crm", "0", "" }, result);
        File merged = new File(packages, "crm_1.1_3.zip");
        assertEquals("v3", entry(merged, "bin/run.sh"));
        assertEquals("a2", entry(merged, "lib/a.jar"));
        TemplatePackageArchive image = new TemplatePackageArchiveBuilder().loadFromZipFile(merged);
        ApplicationTemplate full = image.loadApplicationTemplate();
        assertEquals("FULL", full.getMaintenanceInfoTemplates().getPackageType());
        assertEquals("1.1", full.getMaintenanceInfoTemplates().getPrereqMinVersion());
        assertEquals("the merged image joins the repository", 4, repository.getApplicationTemplates("crm").size());
    }

    @Test
    public void fixPackWithLongerPrereqVersionMergesWithFullImage() throws Exception {
        FileBasedTemplateRepository repository = TestRepository.create(tmp.getRoot());
        File packages = repository.getPackagesRootDir();
        File fixpack = fullImageAndFixPack(packages, "1.0.0");
        ApplicationTemplate selected = repository.getApplicationTemplate(new TemplateKey("crm", "1.1_2",
                TemplatePackageType.Application, TemplatePackagingType.FIXPACK_MERGE));

        String[] result = new MergeEngine("crm", selected, fixpack, Collections.singletonList("${1\\..*}"), repository).call();

        assertArrayEquals(new String[] { "crm", "0", "" }, result);
        assertEquals("a2", entry(new File(packages, "crm_1.1_2.zip"), "lib/a.jar"));
    }
}

package com.melnenix.echos.apptemplatesdk;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.LicensedNode;
import com.melnenix.echos.apptemplatesdk.repository.FileBasedTemplateRepository;
import com.melnenix.echos.server.core.service.license.FeaturePackLicenseEnforcer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * A template repository in a folder of its own, holding the test templates as unpacked packages,
 * with the feature-pack licence enforcer that the programs use (no feature pack: templates that
 * name no licence are enabled).
 */
public class TestRepository {

    public static final File TEMPLATES = new File("src/test/resources/templates");

    public static FileBasedTemplateRepository create(File root, String... packages) throws IOException {
        File packagesDir = new File(root, "Packages");
        packagesDir.mkdirs();
        for (String p : packages) {
            FileUtils.copyDirectory(new File(TEMPLATES, p), new File(packagesDir, p));
        }
        FileBasedTemplateRepository repository = new FileBasedTemplateRepository();
        repository.setEchosRepositoryLocation(root.getAbsolutePath());
        repository.createRepositoryStructure();
        repository.init();
        FeaturePackLicenseEnforcer enforcer = new FeaturePackLicenseEnforcer();
        enforcer.setFeaturePackFileLocation(packagesDir);
        LicensedNode.setLicenseEnforcer(enforcer);
        return repository;
    }
}

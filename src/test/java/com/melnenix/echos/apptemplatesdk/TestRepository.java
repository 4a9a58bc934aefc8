package com.melnenix.echos.apptemplatesdk;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.LicensedNode;
import com.melnenix.echos.apptemplatesdk.repository.FileBasedTemplateRepository;
import com.melnenix.echos.server.core.service.license.FeaturePackLicenseEnforcer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    /**
     * Writes a zip archive of the given entries: name, content, name, content ...; a name that
     * ends with / is a folder and takes no content.
     */
    public static File zip(File zipFile, String... entries) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (int i = 0; i < entries.length; i++) {
                out.putNextEntry(new ZipEntry(entries[i]));
                if (!entries[i].endsWith("/")) {
                    out.write(entries[++i].getBytes("UTF-8"));
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
        return zipFile;
    }

    /** the template XML of a test package */
    public static String template(String pkg, String file) throws IOException {
        return FileUtils.readFileToString(new File(new File(TEMPLATES, pkg), file), "UTF-8");
    }
}

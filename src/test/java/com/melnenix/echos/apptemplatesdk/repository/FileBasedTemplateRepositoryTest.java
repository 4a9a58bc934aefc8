package com.melnenix.echos.apptemplatesdk.repository;

import static com.melnenix.echos.apptemplatesdk.TestRepository.template;
import static com.melnenix.echos.apptemplatesdk.TestRepository.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.echos.apptemplatesdk.TestRepository;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageArchiveResource;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Template packages of each kind (zip, RPM, unpacked directory, generated licence) install into a
 * repository folder and their templates list and load.
 */
public class FileBasedTemplateRepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private FileBasedTemplateRepository repository;

    @Before
    public void createRepository() throws Exception {
        root = tmp.newFolder("repo");
        repository = TestRepository.create(root, "shop_1.0_1");
        repository.setUnpackInstalledPackages(true);
    }

    /** builds an RPM whose payload is the package archive at its place in the repository */
    private File rpm(File zip, String name) throws Exception {
        File top = tmp.newFolder("rpmbuild");
        File target = new File(repository.getPackagesRootDir(), name + ".zip");
        File spec = new File(top, "p.spec");
        FileUtils.writeStringToFile(spec, "Name: " + name + "\nVersion: 1\nRelease: 1\nSummary: p\nLicense: none\n"
                + "BuildArch: noarch\n%description\np\n%install\nmkdir -p %{buildroot}" + target.getParent()
                + "\ncp " + zip.getAbsolutePath() + " %{buildroot}" + target + "\n%files\n" + target + "\n", "UTF-8");
        Process p = new ProcessBuilder("rpmbuild", "-bb", "--quiet", "--define", "_topdir " + top, spec.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        File rpm = new File(tmp.getRoot(), "echos-" + name + ".noarch.rpm");
        FileUtils.moveFile(new File(top, "RPMS/noarch/" + name + "-1-1.noarch.rpm"), rpm);
        return rpm;
    }

    @Test
    public void packagesOfEachKindInstallListAndLoad() throws Exception {
        File drop = tmp.newFolder("drop");
        File crm = zip(new File(drop, "crm_1.0_1.zip"), "application-template.xml",
                template("crm_1.0_1", "application-template.xml"), "license/", "license/LA_en", "Accept this.");
        zip(new File(drop, "billing_2.1_7.zip"), "billing_2.1_7/application-template.xml",
                template("billing_2.1_7", "application-template.xml"));
        FileUtils.writeStringToFile(new File(drop, "notes.txt"), "not a package", "UTF-8");

        repository.installPackage(new InstallableTemplatePackageArchiveResource(FileUtils.getFile(drop, "crm_1.0_1.zip")));
        File dbext = zip(new File(tmp.newFolder("rpmsrc"), "dbext.zip"), "dbext/", "dbext/extension-template.xml",
                template("dbext_1.0_1", "extension-template.xml"));
        for (InstallableTemplatePackageResource r : repository.findInstallableTemplatePackageResources(
                rpm(dbext, "dbext").getParentFile(), true)) {
            repository.installPackage(r);
        }

        // the licence the licence acceptance builds for an application package
        TemplatePackageArchive crmArchive = repository.getTemplatePackageArchive("crm_1.0_1");
        File licenseFiles = tmp.newFolder("license");
        FileUtils.writeStringToFile(new File(licenseFiles, "LA_en"), "Accept this.", "UTF-8");
        TemplatePackageArchive license = TemplatePackageLicenseBuilder.buildLicenseArchive(crmArchive,
                new File(tmp.getRoot(), "crm_1.0_1_license.zip"), licenseFiles, "ACCEPTED");
        repository.installPackage(new InstallableTemplatePackageArchiveResource(license.getTemplatePackageArchiveFile()));

        assertEquals("shop", repository.getApplianceTemplates().get(0).getName());
        assertEquals("1.0_1", repository.getApplicationTemplate("crm", "1.0_1").getTemplateVersion());
        assertEquals("dbext", repository.getExtensionTemplates().get(0).getName());
        assertTrue(new File(repository.getPackagesRootDir(), "dbext/extension-template.xml").isFile());
        assertEquals("ACCEPTED", repository.getLicenseTemplate("crm", "1.0_1").getStatus());
        assertTrue(repository.requiresLicense(TemplatePackageType.Application, "crm", "1.0_1"));
        assertFalse(repository.requiresLicense(TemplatePackageType.Extension, "dbext", "1.0_1"));

        // in the drop folder, the installed package is left out, and what is no package
        List<InstallableTemplatePackageResource> installable = repository.findInstallableTemplatePackageResources(drop, true);
        assertEquals(1, installable.size());
        assertEquals("billing_2.1_7", installable.get(0).getTemplatePackageName());

        // an update of an unpacked package is seen once reloaded
        repository.setUseCache(true);
        File crmTemplate = new File(repository.getPackagesRootDir(), "crm_1.0_1/application-template.xml");
        FileUtils.writeStringToFile(crmTemplate, template("crm_1.0_1", "application-template.xml")
                .replace("<label>Customer relations</label>", "<label>CRM 2</label>"), "UTF-8");
        repository.reload();
        TemplateKey crmKey = new TemplateKey("crm", "1.0_1", TemplatePackageType.Application);
        assertEquals("CRM 2", ((ApplicationTemplate) repository.getTemplate(crmKey)).getLabel());

        // removed: its files go, then the repository forgets it; compacting empties the temporary folder
        FileUtils.deleteDirectory(new File(repository.getPackagesRootDir(), "crm_1.0_1"));
        FileUtils.forceDelete(new File(repository.getPackagesRootDir(), "crm_1.0_1.zip"));
        repository.remove(crmKey);
        assertNull(repository.getApplicationTemplate(crmKey));
        FileUtils.writeStringToFile(new File(repository.getTempRootDir(), "left/over"), "x", "UTF-8");
        repository.compact();
        assertEquals(0, repository.getTempRootDir().list().length);
        assertTrue(repository.getApplicationTemplates().isEmpty());
    }

    @Test
    public void corruptArchiveIsRefused() throws Exception {
        File corrupt = new File(tmp.getRoot(), "broken_1.0_1.zip");
        FileUtils.writeStringToFile(corrupt, "this is no zip archive", "UTF-8");
        try {
            repository.installPackage(new InstallableTemplatePackageArchiveResource(corrupt));
            fail("a corrupt archive was installed");
        } catch (PackageInstallationException e) {
            assertTrue(e.getMessage().contains("broken_1.0_1"));
        }
        assertFalse(new File(repository.getPackagesRootDir(), "broken_1.0_1.zip").exists());
        assertTrue("the refused package file stays where it was", corrupt.isFile());
    }

    @Test
    public void packageWithoutFolderEntriesUnpacks() throws Exception {
        File crm = zip(new File(tmp.getRoot(), "crm_1.0_1.zip"), "application-template.xml",
                template("crm_1.0_1", "application-template.xml"), "lib/a.jar", "a1");
        repository.installPackage(new InstallableTemplatePackageArchiveResource(crm));
        assertEquals("a1", FileUtils.readFileToString(new File(repository.getPackagesRootDir(), "crm_1.0_1/lib/a.jar"), "UTF-8"));
    }
}

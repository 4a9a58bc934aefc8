/*
 * Installs, in a single pass, every package that PackageService reports as new, then logs how many
 * installed and where the repository root is. As a RunOnceProcessor it answers enabled() from a
 * flag that defaults to true and can be changed through setEnabled. A package whose installation
 * throws PackageInstallationException is logged and skipped so the remaining packages still
 * install. Any other exception leaves run at once.
 */
package com.melnenix.echos.server.core.service.bgprocessor;

import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.repository.PackageInstallationException;
import com.melnenix.echos.server.api.domain.service.repository.PackageService;
import com.melnenix.echos.server.core.framework.bgprocessserver.RunOnceProcessor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TemplatePackageInstaller implements RunOnceProcessor {

    private static final Logger logger = LoggerFactory.getLogger(TemplatePackageInstaller.class);

    @Autowired(required = true)
    private PackageService packageService;

    @Autowired(required = true)
    private TemplateRepository templateRepository;

    private boolean enabled = true;

    public TemplatePackageInstaller() {
        super();
    }

    @Override
    public void run() {
        logger.info("checking for available packages in " + packageService.getTransferDir());

        int count = 0;

        List<InstallableTemplatePackageResource> packages = packageService.findNewPackages();
        for (InstallableTemplatePackageResource installableResource : packages) {
            logger.info("found new package: packageName=" + installableResource.getTemplatePackageName() + " url="
                    + installableResource.getResourceUrl() + " installing...");

            try {
                packageService.installPackage(installableResource);
            }
            catch (PackageInstallationException pie) {
                logger.error("Unable to install package [" + installableResource.getResourceFile()
                        + "].  Skipping.", pie);
                // continue skips the increment below, so count holds only successful installs;
                // three packages found with one failure gives a logged total of 2.
                continue;
            }
            count++;
        }
        logger.info("done. installed " + count + " new packages. You can find installed packages in "
                + templateRepository.getRepositoryRootDir());
    }

    @Override
    public boolean enabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

/*
 * Chooses an installer by the runtime type of the resource and creates a new, unconfigured
 * instance on every call, so the caller must set the directories, downloader and repository before
 * installing.
 */
package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageArchiveResource;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageRpmResource;

import org.springframework.util.Assert;

/**
 * TemplatePackageInstallerFactory
 *
 */
class TemplatePackageInstallerFactory {
	public TemplatePackageInstaller getInstaller(InstallableTemplatePackageResource resource) {
		Assert.notNull(resource);
		if (resource instanceof InstallableTemplatePackageArchiveResource) {
			return new TemplatePackageArchiveInstaller();
		} else if (resource instanceof InstallableTemplatePackageRpmResource) {
			return new TemplatePackageRpmInstaller();
		} else {
			// Unknown resource types fail immediately with their class name instead of returning
			// null.
			throw new RuntimeException(new StringBuilder()
					.append("Unsupported installable resource: ").append(resource.getClass().getCanonicalName()).toString());
		}
	}
}

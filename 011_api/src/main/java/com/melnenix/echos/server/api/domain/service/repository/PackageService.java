package com.melnenix.echos.server.api.domain.service.repository;

import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.repository.PackageInstallationException;

import java.net.URL;
import java.util.List;

/**
 * Installs the template packages dropped in the transfer folder and tells where hosts download
 * packages and patches from.
 */
public interface PackageService {

	List<InstallableTemplatePackageResource> findNewPackages();

	void installPackage(InstallableTemplatePackageResource r) throws PackageInstallationException;

	String getTransferDir();

	URL getPackageArchiveDownloadURL(String templatePackageName);

	URL getEchOSPatchDownloadURL(TemplateKey key);
}

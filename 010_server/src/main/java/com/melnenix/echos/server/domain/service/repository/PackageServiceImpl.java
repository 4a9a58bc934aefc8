/*
 * Finds template packages in a configured transfer directory and installs them through the
 * injected TemplateRepository. It also builds download URLs for package archives and patches from
 * base URLs in the server configuration. setTransferDir must be given an existing directory before
 * findNewPackages is called. Both URL builders add a trailing slash to the base when it lacks one,
 * and they rethrow URL errors as RuntimeException.
 */
package com.melnenix.echos.server.domain.service.repository;

import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.repository.PackageInstallationException;
import com.melnenix.echos.server.api.core.framework.configuration.EchosServerConfiguration;
import com.melnenix.echos.server.api.domain.service.repository.PackageService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class PackageServiceImpl implements PackageService {

	private static final Logger logger = LoggerFactory
			.getLogger(PackageServiceImpl.class);

	@Autowired
	private TemplateRepository tR;

	@Autowired
	private EchosServerConfiguration eCfg;

	private String transferDir;

	public List<InstallableTemplatePackageResource> findNewPackages() {
		// Spring's Assert throws IllegalArgumentException when no directory has been set or the
		// path is not a directory.
		Assert.notNull(transferDir);
		File rootDirFile = new File(transferDir);
		Assert.isTrue(rootDirFile.isDirectory());
		List<InstallableTemplatePackageResource> newPackages = tR
				.findInstallableTemplatePackageResources(rootDirFile, true);
		return newPackages;
	}

	public void installPackage(InstallableTemplatePackageResource r)
			throws PackageInstallationException {
		tR.installPackage(r);
	}

	public String getTransferDir() {
		return transferDir;
	}

	public void setTransferDir(String transferDir) {
		this.transferDir = transferDir;
	}

	public URL getPackageArchiveDownloadURL(String templatePackageName) {
		String templatePackageArchiveUrl = eCfg.getPackageDownloadUrl();
		// A base ending in pkgs becomes pkgs/, so the archive name is added as a new path segment
		// instead of being joined onto the last one.
		if (!templatePackageArchiveUrl.endsWith("/")) {
			templatePackageArchiveUrl += "/";
		}
		TemplatePackageArchive tpa = tR
				.getTemplatePackageArchive(templatePackageName);
		File f = tpa.getTemplatePackageArchiveFile();
		// Only the archive file's name goes into the URL, not its directory.
		templatePackageArchiveUrl += f.getName();

		try {
			return new URL(templatePackageArchiveUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}


	public URL getEchOSPatchDownloadURL(TemplateKey key) {
		String templatePackageArchiveUrl = eCfg.getPatchDownloadUrl();
		if (!templatePackageArchiveUrl.endsWith("/")) {
			templatePackageArchiveUrl += "/";
		}
		try {
			String type = URLEncoder.encode(key.getPackageType().toString(), "UTF8");
			// Spaces are removed from the name before encoding. Each value is URL-encoded so that
			// characters such as & or = cannot break the query string.
			String name = URLEncoder.encode(key.getName().replace(" ", ""), "UTF8");
			String version = URLEncoder.encode(key.getVersion(), "UTF8");
			
			return new URL(templatePackageArchiveUrl + "patch?type=" + type + "&name=" + name + "&version=" + version);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

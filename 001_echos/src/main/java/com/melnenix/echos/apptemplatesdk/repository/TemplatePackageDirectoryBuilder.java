/*
 * Builds a TemplatePackageDirectory from an unpacked package folder. It looks for the four
 * template metadata files directly inside the folder, takes the first that exists, reads it as
 * UTF-8, and records it with the folder path, package name and type. Only the folder's top level
 * is checked.
 */
package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackage;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageDirectory;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageNameUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * TemplatePackage builder
 *
 */
class TemplatePackageDirectoryBuilder {
	private static final Logger logger = LoggerFactory.getLogger(TemplatePackageDirectoryBuilder.class);
	/**
	 * Charset used to read the metadata file, matching the UTF-8 decoding applied to zip entries.
	 */
	private String ENCODING = "UTF-8";

	/**
	 * build TemplatePackageDirectory from a directory
	 * 
	 * @param dirFile A template package directory
	 * @return template package directory
	 */
	public TemplatePackageDirectory loadFromDir(File dirFile) {
		// The package name is derived from the directory itself.
		String packageName = TemplatePackageNameUtils.toTemplatePackageNameFromDirectoryFile(dirFile);
		return loadFromDir(packageName, dirFile);
	}

	/**
	 * build TemplatePackageDirectory from a directory
	 * 
	 * @param templatePackageName A template package name
	 * @param dirFile A template package directory
	 * @return template package directory
	 */
	public TemplatePackageDirectory loadFromDir(String templatePackageName, File dirFile) {
		TemplatePackageDirectory templatePackage = null;
		File applianceTemplateFile = new File(dirFile, TemplatePackage.APPLIANCE_TEMPLATE_METADATA_FILENAME);
		File applicationTemplateFile = new File(dirFile, TemplatePackage.APPLICATION_TEMPLATE_METADATA_FILENAME);
		File licenseTemplateFile = new File(dirFile, TemplatePackage.LICENSE_TEMPLATE_METADATA_FILENAME);
		File extensionTemplateFile = new File(dirFile, TemplatePackage.EXTENSION_TEMPLATE_METADATA_FILENAME);
		
		TemplatePackageType type = null;
		File metadataFile = null;
		String templateXml = null;
		// Priority here is fixed: when several metadata files exist, appliance wins, then
		// application, license and extension.
		if (applianceTemplateFile.exists()) {
			type = TemplatePackageType.Appliance;
			metadataFile = applianceTemplateFile;
			templatePackage = new TemplatePackageDirectory();
		} else if (applicationTemplateFile.exists()) {
			type = TemplatePackageType.Application;
			metadataFile = applicationTemplateFile;
			templatePackage = new TemplatePackageDirectory();
		} else if (licenseTemplateFile.exists()) {
			type = TemplatePackageType.License;
			metadataFile = licenseTemplateFile;
			templatePackage = new TemplatePackageDirectory();
		} else if (extensionTemplateFile.exists()) {
			type = TemplatePackageType.Extension;
			metadataFile = extensionTemplateFile;
			templatePackage = new TemplatePackageDirectory();
		}
		// When no file exists, type stays null and Spring's Assert throws
		// IllegalArgumentException, so metadataFile and templatePackage are non-null below.
		Assert.notNull(type, "Appliance template XML or Application template XML file is missing");
		
		try {
			templateXml = FileUtils.readFileToString(metadataFile, ENCODING);
		} catch (IOException e) {
			throw new RuntimeException("Failed to read template metadata", e);
		}
		
		// The absolute directory path becomes the id, just as the archive builder uses the zip
		// path.
		templatePackage.setId(dirFile.getAbsolutePath());
		templatePackage.setTemplatePackageDirFile(dirFile);
		templatePackage.setTemplatePackageName(templatePackageName);
		templatePackage.setTemplatePackageType(type);
		templatePackage.setTemplateXml(templateXml);
		return templatePackage;
	}
}

/*
 * Reads a template package zip and produces a TemplatePackageArchive holding the archive file, its
 * absolute path as id, the package name, the package type and the template XML text.
 * loadFromZipFile first fills the four entry-name lists from the package name.
 * extractTemplateXmlAndTypeFromZipFile then opens the file, and findTemplateInArchive scans the
 * zip entries against those lists. The scan reads the lists from fields, so it depends on that
 * order, and one builder instance carries state between the steps of a call. A zip with no
 * matching entry ends in TemplateFileNotFoundInTemplatePackageException.
 */
package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplateFileNotFoundInTemplatePackageException;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackage;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageNameUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import org.springframework.util.Assert;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TemplatePackageArchive builder
 *
 */
public class TemplatePackageArchiveBuilder {
	private static final Logger logger = LoggerFactory.getLogger(TemplatePackageArchiveBuilder.class);
	
	/**
	 * Entry names accepted for each package type, rebuilt on every loadFromZipFile call; each list
	 * holds the nested form and the root form produced by buildEntryNames.
	 */
	private List<String> entryNamesForApplianceTemplate;
	private List<String> entryNamesForApplicationTemplate;
	private List<String> entryNamesForLicenseTemplate;
	private List<String> entryNamesForExtensionTemplate;
	
	/**
	 * Result of the zip scan: the type chosen by whichever list matched, and the matched entry
	 * decoded as UTF-8.
	 */
	class ExtractedData {
		TemplatePackageType type;
		String templateXml;
	}
	
	/**
	 * build TemplatePackageArchive from a zip file
	 * 
	 * @param zipFile A template package zip file
	 * @return TemplatePackageArchive
	 */
	public TemplatePackageArchive loadFromZipFile(File zipFile) {
		// The package name is derived from the archive file itself, so the expected entry paths
		// follow the file's naming.
		String templatePackageName = TemplatePackageNameUtils.toTemplatePackageNameFromArchiveFile(zipFile);
		return loadFromZipFile(templatePackageName, zipFile);
	}
	
	/**
	 * build TemplatePackageArchive from a zip file
	 * 
	 * @param templatePackageName A template package name used to build the expected entry names
	 * @param zipFile A template package zip file
	 * @return TemplatePackageArchive
	 */
	public TemplatePackageArchive loadFromZipFile(String templatePackageName, File zipFile) {
		Assert.notNull(zipFile);
		Assert.notNull(templatePackageName);
		// These assignments must come before the extraction call, because findTemplateInArchive
		// reads the fields rather than taking the lists as arguments.
		entryNamesForApplianceTemplate = getEntryNameForApplianceTemplate(templatePackageName);
		entryNamesForApplicationTemplate = getEntryNameForApplicationTemplate(templatePackageName);
		entryNamesForLicenseTemplate = getEntryNameForLicenseTemplate(templatePackageName);
		entryNamesForExtensionTemplate = getEntryNameForExtensionTemplate(templatePackageName);
		
		ExtractedData extractedData = extractTemplateXmlAndTypeFromZipFile(templatePackageName, zipFile);
		TemplatePackageArchive archive = new TemplatePackageArchive();
		archive.setTemplatePackageArchiveFile(zipFile);
		// The absolute path serves as id, so two File objects for the same path give archives with
		// equal ids.
		archive.setId(zipFile.getAbsolutePath());
		archive.setTemplatePackageName(templatePackageName);
		archive.setTemplatePackageType(extractedData.type);
		archive.setTemplateXml(extractedData.templateXml);
		return archive;
	}
	
	private ExtractedData extractTemplateXmlAndTypeFromZipFile(String templatePackageName, File zipFile) {
		ExtractedData data = null;
		InputStream archiveIn = null;
		ByteArrayInputStream manifestIn = null;
		
		try {
			// The buffered stream wraps the file stream before ZipInputStream reads it; closing it
			// in the finally block also closes the underlying file stream.
			archiveIn = new BufferedInputStream(new FileInputStream(zipFile));
			data = findTemplateInArchive(templatePackageName, archiveIn);
			
			// A null result means the scan reached the end of the zip without finding an entry
			// whose name is in one of the four lists; the message recomputes and names every
			// accepted path.
			if (data == null) {
				throw new TemplateFileNotFoundInTemplatePackageException(new StringBuilder()
					.append("Template XML file is missing in template package: ").append(zipFile.getAbsolutePath())
					.append(", expected to find ").append(getEntryNameForApplianceTemplate(templatePackageName))
					.append(" or ").append(getEntryNameForApplicationTemplate(templatePackageName))
					.append(" or ").append(getEntryNameForLicenseTemplate(templatePackageName))
					.append(" or ").append(getEntryNameForExtensionTemplate(templatePackageName))
					.toString());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(archiveIn);
			IOUtils.closeQuietly(manifestIn);
		}
		
		return data;
	}
	
	/**
	 * Scans entries in archive order and stops at the first one whose full name equals an accepted
	 * path, so zip order, not type, decides which file is used when an archive holds several
	 * template files.
	 */
	private ExtractedData findTemplateInArchive(String templatePackageName, InputStream archiveIn) {
		ExtractedData data = null;
		ZipInputStream zipInputStream = new ZipInputStream(archiveIn);
		ZipEntry zipEntry = null;
		
		logger.debug(new StringBuilder().append("entry name for appliance template: ").append(entryNamesForApplianceTemplate).toString());
		logger.debug(new StringBuilder().append("entry name for application template: ").append(entryNamesForApplicationTemplate).toString());
		logger.debug(new StringBuilder().append("entry name for license template: ").append(entryNamesForLicenseTemplate).toString());
		logger.debug(new StringBuilder().append("entry name for extension template: ").append(entryNamesForExtensionTemplate).toString());
		
		try {
			// The next entry is read before data is tested, so the loop ends either on the read
			// that follows the match or at the end of the zip.
			while((zipEntry = zipInputStream.getNextEntry()) != null && data == null) {
				String entryName = zipEntry.getName();
				logger.debug(new StringBuilder().append("read entry name from archive: ").append(entryName).toString());
				TemplatePackageType packageType = null;
				if (entryNamesForApplianceTemplate.contains(entryName)) {
					packageType = TemplatePackageType.Appliance;
				} else if (entryNamesForApplicationTemplate.contains(entryName)) {
					packageType = TemplatePackageType.Application;
				} else if (entryNamesForLicenseTemplate.contains(entryName)) {
					packageType = TemplatePackageType.License;
				} else if (entryNamesForExtensionTemplate.contains(entryName)) {
					packageType = TemplatePackageType.Extension;
				}
				if (packageType != null) {
					data = new ExtractedData();
					data.type = packageType;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// ZipInputStream reports end of stream at the end of the current entry, so
					// this copies only the matched template file and not the rest of the archive.
					IOUtils.copy(zipInputStream, baos);
					data.templateXml = baos.toString("UTF-8");
				}
				
				// Closing the entry skips any unread bytes so that getNextEntry starts at the next
				// header.
				zipInputStream.closeEntry();
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to read template xml from template bundle archive.", e);
		}
		
		return data;
	}
	
	/**
	 * Each of these four helpers pairs the package name with one type's metadata file name from
	 * TemplatePackage.
	 */
	private java.util.List<java.lang.String> getEntryNameForApplianceTemplate(String packageName) {
		return buildEntryNames(packageName, TemplatePackage.APPLIANCE_TEMPLATE_METADATA_FILENAME);
	}
	
	private java.util.List<java.lang.String> getEntryNameForApplicationTemplate(String packageName) {
		return buildEntryNames(packageName, TemplatePackage.APPLICATION_TEMPLATE_METADATA_FILENAME);
	}
	
	private java.util.List<java.lang.String> getEntryNameForLicenseTemplate(String packageName) {
		return buildEntryNames(packageName, TemplatePackage.LICENSE_TEMPLATE_METADATA_FILENAME);
	}
	
	private java.util.List<java.lang.String> getEntryNameForExtensionTemplate(String packageName) {
		return buildEntryNames(packageName, TemplatePackage.EXTENSION_TEMPLATE_METADATA_FILENAME);
	}
	
	/**
	 * This method returns list of entry names for template xml following the pattern.
	 * 1. "%packageName%/${TemplateXmlFileName}"
	 * 2. "${TemplateXmlFileName}" 
	 * 
	 * @param packageName package name to build entry name
	 * @param templateName template file name
	 * @return list of entry names
	 */
	private java.util.List<java.lang.String> buildEntryNames(String packageName, String templateName) {
		// Example: package pkg and file name meta.xml give pkg/meta.xml and meta.xml, so the
		// template is accepted either inside a folder named after the package or at the zip root.
		String[] names = new String[] {
			new StringBuilder().append(packageName).append("/").append(templateName).toString(),
			templateName
		};
		// Arrays.asList gives a fixed-size list backed by the array; this class only calls
		// contains and toString on it.
		return Arrays.asList(names);
	}
}

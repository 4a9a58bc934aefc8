/*
 * Turns an application template package into a license package zip. The first overload checks the
 * source archive and reads its header. It then builds a LicenseTemplate from the header and hands
 * it to the second overload. The second overload writes the template as XML to a temporary file
 * and zips that file together with the license files directory. It then reloads the zip as a
 * TemplatePackageArchive. The temporary directory exists only while the zip is built and is
 * removed in a finally block.
 */
package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackage;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.LicenseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.xml.LicenseTemplateXmlMapping;
import com.melnenix.echos.apptemplatesdk.api.template.xml.LicenseTemplateXmlMappingFactory;
import com.melnenix.echos.common.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class TemplatePackageLicenseBuilder {
	
	/**
	 * Builds a license archive for the given application archive. The label and name of the license template
	 * will match the name of the application template. Same with the template version.
	 * 
	 * @param applicationArchive
	 * @param destinationArchiveFile
	 * @param licenseFilesDir
	 * @param licenseStatus
	 * @return
	 * @throws IOException
	 */
    public static TemplatePackageArchive buildLicenseArchive(TemplatePackageArchive applicationArchive,
    		File destinationArchiveFile,
    		File licenseFilesDir,
    		String licenseStatus) throws IOException {
    	// License and appliance archives are rejected with IllegalArgumentException before
    	// anything is read or written, so only other package types get a license.
    	if (applicationArchive.isLicense()) {
    		throw new IllegalArgumentException("Cannot generate a license for a license archive! ["+applicationArchive.getTemplatePackageName()+"]");
    	}
    	if (applicationArchive.isAppliance()) {
    		throw new IllegalArgumentException("Cannot generate a license for appliance archive! ["+applicationArchive.getTemplatePackageName()+"]");
    	}
    	// Only the application template header is loaded; name, versions and format version are
    	// all the license needs.
    	ApplicationTemplate appTemplate = applicationArchive.loadApplicationTemplateHeader();
    	LicenseTemplate licenseTemplate = new LicenseTemplate();
    	licenseTemplate.setLabel(appTemplate.getName());
    	licenseTemplate.setName(appTemplate.getName());
    	licenseTemplate.setTemplateVersion(appTemplate.getTemplateVersion());
    	licenseTemplate.setTemplateFormatVersion(appTemplate.getTemplateFormatVersion());
    	licenseTemplate.setStatus(licenseStatus);
    	// A null template version would throw NullPointerException on the next line.
    	String friendlyBuildName = appTemplate.getTemplateVersion();
    	// Only the first underscore is replaced, so "2.1_347" becomes "2.1 build 347" and
    	// "2.1_347_b" becomes "2.1 build 347_b"; a version with no underscore is left unchanged.
    	friendlyBuildName = friendlyBuildName.replaceFirst("_", " build ");
    	licenseTemplate.setDescription("License package for "+appTemplate.getName()+" version "+friendlyBuildName);
    	TemplatePackageArchive licenseArchive = buildLicenseArchive(licenseTemplate, destinationArchiveFile, licenseFilesDir);
    	return licenseArchive;
    }

	/**
	 * Builds the license package file based on the provided LicenseTemplate and the license files.
	 * 
	 * @param licenseTemplate
	 * @param destinationArchiveFile
	 * @param licenseFilesDir
	 * @return
	 * @throws IOException
	 */
    public static TemplatePackageArchive buildLicenseArchive(LicenseTemplate licenseTemplate,
    		File destinationArchiveFile,
    		File licenseFilesDir) throws IOException {
    	LicenseTemplateXmlMappingFactory licenseFactory = new LicenseTemplateXmlMappingFactory();
    	LicenseTemplateXmlMapping licenseXmlMapping = licenseFactory.getLicenseTemplateXmlMapping();
    	// The XML is produced before any file system change, so a mapping failure leaves nothing
    	// on disk.
    	String licenseXml = licenseXmlMapping.toXML(licenseTemplate);
    	// The destination must have a parent path; a bare file name gives a null parent and the
    	// exists() call throws NullPointerException.
    	File destDir = destinationArchiveFile.getParentFile();
    	if (!destDir.exists()) {
    		// mkdirs is tried only when the directory is missing, and a false result is turned
    		// into an IOException that names the archive.
    		if (!destDir.mkdirs()) {
    			throw new IOException("Could not create archive destination ["+destinationArchiveFile.getAbsolutePath()+"]");
    		}
    	}
    	File tmpDir = null;
    	try {
    		// The XML is encoded as UTF-8 bytes so the written metadata file does not depend on
    		// the platform default charset.
    		InputStream licenseStream = new ByteArrayInputStream(licenseXml.getBytes("UTF-8"));
    		tmpDir = IOUtil.getTempDir();
    		// The file takes the package metadata filename constant from TemplatePackage.
    		File licenseXmlFile = new File(tmpDir, TemplatePackage.LICENSE_TEMPLATE_METADATA_FILENAME);
    		IOUtil.copyInputStreamToFile(licenseStream, licenseXmlFile);
    		File[] licensePackage = new File[] {
    				licenseFilesDir,
        			licenseXmlFile
        	};
    		// The license files directory and the metadata file are zipped together into the
    		// destination archive.
    		IOUtil.zip(licensePackage, destinationArchiveFile);
    		
    	} finally {
    		// tmpDir stays null if getTempDir threw, so there is nothing to delete; otherwise the
    		// temp copy is removed whether zipping succeeded or failed.
    		if (tmpDir != null) {
    			IOUtil.delete(tmpDir);
    		}
    	}
    	// The result is loaded back from the written zip, so the returned archive reflects what is
    	// actually on disk.
    	TemplatePackageArchiveBuilder builder = new TemplatePackageArchiveBuilder();
    	return builder.loadFromZipFile(destinationArchiveFile);
    }    
}

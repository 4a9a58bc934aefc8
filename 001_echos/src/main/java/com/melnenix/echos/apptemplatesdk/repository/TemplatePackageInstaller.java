package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;

import java.io.File;

/**
 * TemplatePackageInstaller
 *
 */
public interface TemplatePackageInstaller {
	/**
	 * An installer needs its install root, temp root and downloader set before installPackage
	 * runs. The archive installer also needs the template repository when the package is an
	 * appliance.
	 */
	public void setPackageInstallRootDir(File dir);
	public File getPackageInstallRootDir();
	
	public void setPackageTempRootDir(File dir);
	public File getPackageTempRootDir();
	
	public void setUnpackInstalledPackageArchive(boolean unpack);
	public boolean isUnpackInstalledPackageArchive();
	
	public void setFileDownloader(FileDownloader downloader);
	public FileDownloader getFileDownloader();
	
	public void setTemplateRepository(TemplateRepository templateRepository);
	public TemplateRepository getTemplateRepository();
	
	/**
	 * Install template package and throws runtime exception if package installation could not be completed.
	 * @param resource the installable template package resource
	 */
	public void installPackage(InstallableTemplatePackageResource resource);
}

/*
 * Installs a template package archive. The archive is copied or downloaded into a per-package
 * temporary directory, moved under the install root, optionally unpacked beside it there, and then
 * parsed to learn its type. For appliance templates, the repository is updated and other versions
 * with the same name are removed so that only the newest remains; installing an older version is
 * undone and rejected. The root directories, downloader and repository are set through the setters
 * before installPackage, which checks three of them. Any failure is rethrown as
 * PackageInstallationException after removing what this call placed under the install root, and
 * the temporary directory is deleted in every case.
 */
package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.exception.AppTemplateSDKException;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageNameUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.common.IOUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Installer for template package archives
 *
 */
class TemplatePackageArchiveInstaller implements TemplatePackageInstaller {
	private static final Logger logger = LoggerFactory.getLogger(TemplatePackageArchiveInstaller.class);
	
	/**
	 * Directory that receives each installed archive and, when unpacking is on, its exploded
	 * directory; both paths come from TemplatePackageNameUtils and the package name.
	 */
	private File packageInstallRootDir;
	private File packageTempRootDir;
	/**
	 * When true, installPackage also unpacks the moved archive into a package directory under the
	 * install root.
	 */
	private boolean unpackInstalledPackageArchive;
	private TemplateRepository templateRepository = null;
	private FileDownloader fileDownloader;
	
	private void doInstallPackageArchive(File srcFile, File installedPackageArchiveFile) {
		try {
			// moveFile takes the downloaded archive out of the temporary directory, so the
			// installed archive is this moved file and not a copy.
			FileUtils.moveFile(srcFile, installedPackageArchiveFile);
		} catch (IOException e) {
			throw new RuntimeException(
					new StringBuilder().append("Failed to move file. srcFile: ")
					.append(srcFile.getAbsolutePath()).append(", destFile: ").append(installedPackageArchiveFile)
					.toString());
		}
	}
	
	/**
	 * Fails with IllegalArgumentException from Spring's Assert when either the archive or the
	 * exploded directory for this package name already exists under the install root.
	 */
	private void assertPackageIsNotAlreadyInstalled(InstallableTemplatePackageResource resource) {
		String packageName = resource.getTemplatePackageName();
		File installedArchiveFile = TemplatePackageNameUtils.toArchiveFileFromTemplatePackageName(packageInstallRootDir, packageName);
		File installedDirectoryFile = TemplatePackageNameUtils.toDirectoryFileFromTemplatePackageName(packageInstallRootDir, packageName);
		
		Assert.isTrue(!installedArchiveFile.exists(), 
				new StringBuilder().append("Failed to install package: ").append(packageName)
				.append(". Installed package archive file already exists: ").append(installedArchiveFile.getAbsolutePath()).toString());
		Assert.isTrue(!installedDirectoryFile.exists(), 
				new StringBuilder().append("Failed to install package: ").append(packageName)
				.append(". Installed package directory already exists: ").append(installedDirectoryFile.getAbsolutePath()).toString());
	}
	
	/**
	 * Confirms that the move left a file at the install path before anything reads it.
	 */
	private void assertPackageArchiveIsInstalled(String packageName, File file) {
		if (!file.exists()) {
			throw new RuntimeException(new StringBuilder()
					.append("Failed to install package: ").append(packageName)
					.append(". Target file doesn't exists: ").append(file.getAbsolutePath()).toString());
		}
	}

	/**
	 * Unpacks into tmpDestDir first and moves the result to destDirFile only at the end, so
	 * partial output stays in the temporary area. If the archive's entries sit inside a folder
	 * named after the package, that folder is used directly; if the files sit at the archive root,
	 * the folder is created here and filled with them.
	 */
	private void doUnpackPackageArchive(String packageName, File srcArchiveFile, File tmpDestDir, File destDirFile) {
		File expectedDirFile = TemplatePackageNameUtils.toDirectoryFileFromTemplatePackageName(tmpDestDir, packageName);
		
		// Stops if the package folder is already present in the temporary directory, so old
		// content is not merged with this archive.
		if (expectedDirFile.exists()) {
			throw new RuntimeException(new StringBuilder()
					.append("Upacked directory already exists: ").append(expectedDirFile.getAbsolutePath()).toString());
		}
		
		RepositoryFileUtils.unpackArchive(srcArchiveFile, tmpDestDir);
		if (!expectedDirFile.exists()) {
			// Create package directory and move all exploded files into it.
			if (tmpDestDir.list().length == 0) {
				throw new RuntimeException(new StringBuilder()
						.append("Expected unpacked directory doesn't exists: ").append(expectedDirFile.getAbsolutePath()).toString());
			}
			
			boolean success = expectedDirFile.mkdir();
			if (!success) {
				throw new RuntimeException(new StringBuilder()
						.append("Failed to create package directory: ").append(expectedDirFile.getAbsolutePath()).toString());
			}
			
			// renameTo is enough here because the source and target both lie under tmpDestDir.
			moveAllFilesIntoSubDirectory(tmpDestDir, expectedDirFile);
		}
		
		try {
			FileUtils.moveDirectory(expectedDirFile, destDirFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Moves every child of dirFile except subdirFile into subdirFile, keeping file names;
	 * subdirFile is skipped because it is itself a child of dirFile. The first rename that fails
	 * throws, and moves already made are left in place.
	 */
	private void moveAllFilesIntoSubDirectory(File dirFile, File subdirFile) {
		for (File file : dirFile.listFiles()) {
			if (!file.equals(subdirFile)) {
				File toFile = new File(subdirFile, file.getName());
				boolean renamed = file.renameTo(toFile);
				if (!renamed) {
					throw new RuntimeException(new StringBuilder().append("Failed to move (rename) file from ")
							.append(file.getAbsolutePath()).append(" to ").append(toFile.getAbsolutePath()).toString());
				}
			}
		}
	}
	
	@Override
	public void installPackage(InstallableTemplatePackageResource resource) {
		// The repository must also be set; it is first used after the archive has been moved into
		// place.
		Assert.notNull(resource);
		Assert.notNull(packageInstallRootDir);
		Assert.notNull(packageTempRootDir);
		Assert.notNull(fileDownloader);

		String packageName = resource.getTemplatePackageName();
		// Scratch area for this install; both the fetched archive and the exploded tree live here,
		// and the finally block deletes it whatever the outcome.
		File packageDownloadDir = RepositoryFileUtils.createPackageTempDir(resource, packageTempRootDir);
		
		File tmpTemplatePackageArchiveFile = TemplatePackageNameUtils.toArchiveFileFromTemplatePackageName(packageDownloadDir, packageName);
		File installedPackageArchiveFile = TemplatePackageNameUtils.toArchiveFileFromTemplatePackageName(packageInstallRootDir, packageName);
		
		File explodedPackageFile = TemplatePackageNameUtils.toDirectoryFileFromTemplatePackageName(packageInstallRootDir, packageName);
		File tmpExplodedPackageArchiveFile = new File(packageDownloadDir, "exploded");
		
		boolean cleanUnpackedDirectory = false;
		boolean cleanInstalledPackage = false;
		boolean failed = false;
		try {
			logger.info(new StringBuilder().append("started package install: ").append(packageName).toString());
			// The package is fetched before the duplicate check, so an already installed package
			// is still copied or downloaded before the call fails.
			obtainPackage(resource, tmpTemplatePackageArchiveFile);
			assertPackageIsNotAlreadyInstalled(resource);
			// The cleanup flags turn on only after the duplicate check passes, so a failed check
			// never deletes the existing installation of the same name.
			cleanInstalledPackage = true;
			cleanUnpackedDirectory = true;
			doInstallPackageArchive(tmpTemplatePackageArchiveFile, installedPackageArchiveFile);
			assertPackageArchiveIsInstalled(packageName, installedPackageArchiveFile);
			
			if (unpackInstalledPackageArchive) {
				doUnpackPackageArchive(packageName, installedPackageArchiveFile, tmpExplodedPackageArchiveFile, explodedPackageFile);
			}
			
			TemplateRepository templateRepository = getTemplateRepository();
			TemplatePackageArchive tpa = new TemplatePackageArchiveBuilder().loadFromZipFile(installedPackageArchiveFile);
			
			if (tpa.isAppliance()) {
				templateRepository.update(installedPackageArchiveFile);
				List<ApplianceTemplate> applianceTemplates = templateRepository.getApplianceTemplates();
				
				// Versions are compared only when the repository holds more than one appliance
				// template; with zero or one, there is nothing to replace.
				if (applianceTemplates != null && applianceTemplates.size() > 1) { // uninstall old version
					ApplianceTemplate newest = templateRepository.getNewestApplianceTemplate(tpa.getTemplateKey());
					
					// Example: if newest reports X 2.0 and the new key is X 2.0, installedNewest
					// is true and the loop below removes other X versions. If the new key is X
					// 1.0, the new package is removed, the repository is reloaded, and the
					// exception sends the call into the failure path.
					boolean installedNewest = newest.getTemplateVersion().equals(tpa.getTemplateKey().getVersion());
					if (!installedNewest) {
						uninstall(tpa.getTemplateKey());
						templateRepository.reload();
						
						throw new AppTemplateSDKException("Attempted to install older appliance template into repository containing a newer version.");
					}
					
					// Only templates that share the newest template's name and have a different
					// version are removed; templates with other names stay.
					for (ApplianceTemplate template: applianceTemplates) {
						if (template.getName().equals(newest.getName()) && !template.getTemplateVersion().equals(newest.getTemplateVersion())) {
							uninstall(template.getTemplateKey());
						}
					}
				}
			}
			
			// A local source file is deleted only after a successful install; on failure it is
			// kept.
			if (resource.isFileUrl()) {
				FileUtils.deleteQuietly(resource.getResourceFile());
			}
			logger.info(new StringBuilder().append("installed package successfully. package name: ").append(packageName).toString());
		} catch (Throwable t) {
			failed = true;
			logger.error(new StringBuilder().append("package install failed. package name: ").append(packageName).toString(), t);
			throw new PackageInstallationException(
					new StringBuilder().append("Failed to install package. package name: ").append(packageName).toString(), t);
		} finally {
			// deleteQuietly is used, so paths that were never created, or were already removed by
			// uninstall, cause no error.
			if (failed && cleanUnpackedDirectory) {
				FileUtils.deleteQuietly(explodedPackageFile);
			}
			if (failed && cleanInstalledPackage) {
				FileUtils.deleteQuietly(installedPackageArchiveFile);
			}
			FileUtils.deleteQuietly(packageDownloadDir);
		}
	}
	
	/**
	 * Removes an installed package's exploded directory and archive from disk, finding the archive
	 * through the repository record for the key; the repository is not reloaded here.
	 */
	private void uninstall(TemplateKey key) {
		TemplatePackageArchive packageArchive = templateRepository.getTemplatePackageArchive(key);
		File archiveFile = packageArchive.getTemplatePackageArchiveFile();
		File explodedPackageFile = TemplatePackageNameUtils.toDirectoryFileFromTemplatePackageName(packageInstallRootDir, packageArchive.getTemplatePackageName());
		
		if (explodedPackageFile.exists()) {
			IOUtil.delete(explodedPackageFile);
		}
		if (archiveFile.exists()) {
			IOUtil.delete(archiveFile);
		}
	}
	
	/**
	 * A file URL resource is copied from its local file; any other resource is fetched from its
	 * URL by the configured FileDownloader.
	 */
	private void obtainPackage(InstallableTemplatePackageResource resource, File destFile) {
		if (resource.isFileUrl()) {
			RepositoryFileUtils.copyPackageFile(resource.getTemplatePackageName(), resource.getResourceFile(), destFile);
		} else {
			downloadPackageFile(resource.getTemplatePackageName(), resource.getResourceUrl(), destFile);
		}
	}
	
	private void downloadPackageFile(String packageName, URL sourceUrl, File targetFile) {
		fileDownloader.downloadFile(sourceUrl, targetFile);
	}

	@Override
	public void setPackageInstallRootDir(java.io.File dir) {
		this.packageInstallRootDir = dir;
		// The argument is dereferenced for logging, so a null directory throws
		// NullPointerException here.
		logger.debug(new StringBuilder().append("PackageInstallRootDir = ").append(dir.getAbsolutePath()).toString());
	}

	@Override
	public java.io.File getPackageInstallRootDir() {
		return this.packageInstallRootDir;
	}

	@Override
	public void setPackageTempRootDir(java.io.File dir) {
		this.packageTempRootDir = dir;
		logger.debug(new StringBuilder().append("PackageTempRootDir = ").append(dir.getAbsolutePath()).toString());
	}

	@Override
	public java.io.File getPackageTempRootDir() {
		return this.packageTempRootDir;
	}

	@Override
	public void setUnpackInstalledPackageArchive(boolean unpack) {
		this.unpackInstalledPackageArchive = unpack;
	}

	@Override
	public boolean isUnpackInstalledPackageArchive() {
		return this.unpackInstalledPackageArchive;
	}

	@Override
	public void setFileDownloader(com.melnenix.echos.apptemplatesdk.repository.FileDownloader downloader) {
		this.fileDownloader = downloader;
	}

	@Override
	public com.melnenix.echos.apptemplatesdk.repository.FileDownloader getFileDownloader() {
		return this.fileDownloader;
	}
	
	@Override
	public void setTemplateRepository(TemplateRepository templateRepository) {
		this.templateRepository = templateRepository;
		// Logging reads the repository root, so the repository must be non-null when it is set.
		logger.debug(new StringBuilder().append("TemplateRepository root = ").append(templateRepository.getRepositoryRootDir()).toString());
	}

	@Override
	public TemplateRepository getTemplateRepository() {
		return this.templateRepository;
	}
}

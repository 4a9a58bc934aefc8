/*
 * Installs a template package delivered as an RPM. installPackage first copies or downloads the
 * package into a per-package temporary directory. It then installs the RPM, checks that the
 * expected archive appeared under the install root, and optionally unpacks it into a sibling
 * directory. The install root, temp root and file downloader must be set through the setters
 * before installPackage, which asserts they are non-null; unpacking is off unless enabled. On any
 * failure it removes the archive and unpacked directory it may have created and wraps the error in
 * PackageInstallationException. The temporary directory is deleted in every case.
 */
package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.exception.AppTemplateSDKException;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageNameUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.taskdefs.condition.Os;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

@Deprecated
class TemplatePackageRpmInstaller implements TemplatePackageInstaller {

	private final static Logger logger = LoggerFactory.getLogger(TemplatePackageRpmInstaller.class);

	private TemplateRepository templateRepository = null;
	
	/**
	 * Root under which the installed archive file and the unpacked directory paths are derived
	 * from the package name.
	 */
	private File packageInstallRootDir;
	
	/**
	 * Parent of the per-package temporary directories used for download and unpacking.
	 */
	private File packageTempRootDir;

	/**
	 * When true, installPackage also unpacks the installed archive into a directory under the
	 * install root.
	 */
	private boolean unpackInstalledPackageArchive;
	
	/**
	 * Used only for resources whose URL is not a file URL.
	 */
	private FileDownloader fileDownloader;

	//
	// Install
	//
	private void doInstallPackageArchive(File tmpTemplatePackageArchiveFile) {
		// The RPM itself is expected to place the archive under packageInstallRootDir;
		// installPackage verifies this right after.
		RepositoryFileUtils.installRpm(tmpTemplatePackageArchiveFile);
	}
	
	/**
	 * Both forms are checked because a package counts as installed if either its archive or its
	 * unpacked directory is present; Spring Assert throws IllegalArgumentException.
	 */
	private void assertPackageIsNotAlreadyInstalled(InstallableTemplatePackageResource installableTemplatePackageResource) {
		String packageName = installableTemplatePackageResource.getTemplatePackageName();
		File installedArchiveFile = TemplatePackageNameUtils.toArchiveFileFromTemplatePackageName(packageInstallRootDir, packageName);
		File installedDirectoryFile = TemplatePackageNameUtils.toDirectoryFileFromTemplatePackageName(packageInstallRootDir, packageName);

		Assert.isTrue(!installedArchiveFile.exists(), "Failed to install package: " + packageName
				+ ". Installed package archive file already exists: " + installedArchiveFile.getAbsolutePath());
		Assert.isTrue(!installedDirectoryFile.exists(), "Failed to install package: " + packageName
				+ ". Installed package directory already exists: " + installedDirectoryFile.getAbsolutePath());
	}

	private void assertPackageArchiveIsInstalled(String packageName, File f) {
		if (!f.exists()) {
			throw new RuntimeException(
					"Failed to install package: " + packageName + ". Target file doesn't exists: " + f.getAbsolutePath());
		}
	}

	private void assertRpmIsAvailable(InstallableTemplatePackageResource installableTemplatePackageResource) {
		// Uses Ant's OS detection; any non-Unix family fails before any download or temp directory
		// is created.
		if (!Os.isFamily(Os.FAMILY_UNIX)) {
			throw new UnsupportedOperationException("Cannot install template package: "
					+ installableTemplatePackageResource.getTemplatePackageName() + " from "
					+ installableTemplatePackageResource.getResourceUrl()
					+ "Installation of RPM packages on non-Unix systems is not supported.");
		}
	}

	/**
	 * Unpacks into tmpDestDir first and then moves the result, so a partial extraction never
	 * appears at destDirFile.
	 */
	private void doUnpackPackageArchive(String packageName, File installedPackageArchiveFile, File tmpDestDir, File destDirFile) {
		File expectedDirFile = TemplatePackageNameUtils.toDirectoryFileFromTemplatePackageName(tmpDestDir, packageName);

		// make sure the directory doesn't exist before we unpack
		if (expectedDirFile.exists()) {
			throw new RuntimeException("Upacked directory already exists: " + expectedDirFile.getAbsolutePath());
		}

		RepositoryFileUtils.unpackArchive(installedPackageArchiveFile, tmpDestDir);
		if (!expectedDirFile.exists()) {
			throw new RuntimeException("Expected unpacked directory doesn't exists: " + expectedDirFile.getAbsolutePath());
		}

		// we must move it to the proper unpacked directory
		try {
			// commons-io moveDirectory fails if destDirFile already exists; its IOException is
			// rethrown unchecked so installPackage's catch handles it.
			FileUtils.moveDirectory(expectedDirFile, destDirFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	public void installPackage(InstallableTemplatePackageResource installableTemplatePackageResource) {

		// Spring Assert throws IllegalArgumentException, so an unconfigured installer fails before
		// touching the file system.
		Assert.notNull(installableTemplatePackageResource);
		Assert.notNull(this.packageInstallRootDir);
		Assert.notNull(this.packageTempRootDir);
		Assert.notNull(this.fileDownloader);

		assertRpmIsAvailable(installableTemplatePackageResource);

		String packageName = installableTemplatePackageResource.getTemplatePackageName();

		File packageDownloadDir = RepositoryFileUtils.createPackageTempDir(installableTemplatePackageResource,
				packageTempRootDir);

		File tmpTemplatePackageArchiveFile = TemplatePackageNameUtils.toArchiveFileFromTemplatePackageName(packageDownloadDir,
				packageName);
		File installedPackageArchiveFile = TemplatePackageNameUtils.toArchiveFileFromTemplatePackageName(packageInstallRootDir,
				packageName);
		File explodedPackageFile = TemplatePackageNameUtils.toDirectoryFileFromTemplatePackageName(packageInstallRootDir,
				packageName);

		// Both cleanup flags are set only after the already-installed check passes, so a failure
		// during download or that check never deletes files belonging to an existing installation.
		boolean cleanUnpackedDirectory = false;
		boolean cleanInstalledPackage = false;
		boolean failed = false;
		try {
			logger.info("started package install: " + packageName);

			// The package is fetched before the already-installed check, so the check runs after
			// the download completes.
			obtainPackage(installableTemplatePackageResource, tmpTemplatePackageArchiveFile);

			assertPackageIsNotAlreadyInstalled(installableTemplatePackageResource);

			cleanInstalledPackage = true;
			cleanUnpackedDirectory = true;

			doInstallPackageArchive(tmpTemplatePackageArchiveFile);
			assertPackageArchiveIsInstalled(packageName, installedPackageArchiveFile);

			if (unpackInstalledPackageArchive) {
				doUnpackPackageArchive(packageName, installedPackageArchiveFile, packageDownloadDir, explodedPackageFile);
			}

			logger.info("installed package successfully. package name: " + packageName);

		} catch (Throwable t) {
			failed = true;
			logger.error("package install failed. package name: " + packageName, t);
			throw new PackageInstallationException("Failed to install package. package name: " + packageName, t);
		} finally {
			// Rollback runs only when failed was set, leaving a successful install untouched.
			if (failed) {
				if (cleanUnpackedDirectory)
					FileUtils.deleteQuietly(explodedPackageFile);
				if (cleanInstalledPackage)
					FileUtils.deleteQuietly(installedPackageArchiveFile);
			}
			// By this point the unpacked directory has been moved out of the temp directory, so
			// deleting it does not remove the installed result.
			FileUtils.deleteQuietly(packageDownloadDir);
		}
	}

	private void obtainPackage(final InstallableTemplatePackageResource templatePackageInfo, final File destFile) {
		// File URLs are copied locally; all other URLs go through the file downloader.
		if (templatePackageInfo.isFileUrl()) {
			RepositoryFileUtils.copyPackageFile(templatePackageInfo.getTemplatePackageName(), templatePackageInfo.getResourceFile(),
					destFile);
		} else {
			downloadPackageFile(templatePackageInfo.getTemplatePackageName(), templatePackageInfo.getResourceUrl(), destFile);
		}
	}

	private void downloadPackageFile(String packageName, URL sourceUrl, File destFile) {
		fileDownloader.downloadFile(sourceUrl, destFile);
	}

	//
	// Accessors/Mutators
	//
	public void setPackageInstallRootDir(File packageInstallRootDir) {
		this.packageInstallRootDir = packageInstallRootDir;
	}

	public File getPackageInstallRootDir() {
		return packageInstallRootDir;
	}

	public void setPackageTempRootDir(File packageTempRootDir) {
		this.packageTempRootDir = packageTempRootDir;
	}

	public File getPackageTempRootDir() {
		return packageTempRootDir;
	}

	public void setUnpackInstalledPackageArchive(boolean unpackInstalledPackageArchive) {
		this.unpackInstalledPackageArchive = unpackInstalledPackageArchive;
	}

	public boolean isUnpackInstalledPackageArchive() {
		return unpackInstalledPackageArchive;
	}

	public void setFileDownloader(FileDownloader fileDownloader) {
		this.fileDownloader = fileDownloader;
	}

	public FileDownloader getFileDownloader() {
		return fileDownloader;
	}

	public void setTemplateRepository(TemplateRepository templateRepository) {
		this.templateRepository = templateRepository;
	}
	
	public TemplateRepository getTemplateRepository() {
		return templateRepository;
	}
}

/*
 * Static helpers that the file-based repository uses to create temporary package directories, copy
 * or move package files, unpack archives and install RPMs. Copy and move failures are logged and
 * rethrown as AppTemplateSDKException. A failed unpack, a failed install or a failure to create a
 * unique directory raises a plain RuntimeException.
 */
package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.exception.AppTemplateSDKException;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class performing file actions on packages on behalf of the file
 * based template repository.
 */
class RepositoryFileUtils {

	private static final Logger logger = LoggerFactory.getLogger(RepositoryFileUtils.class);

	/**
	 * The constructor is private because only the static methods are used; no instance is created.
	 */
	private RepositoryFileUtils() {

	}

	public static File createPackageTempDir(
			InstallableTemplatePackageResource resource, File tempRootDir) {
		File downloadDir = null;
		try {
			// The package name serves as the directory prefix, so the new directory is named after
			// the package followed by a timestamp.
			downloadDir = createUniqueDir(resource.getTemplatePackageName(),
					tempRootDir);
		} catch (IOException e) {
			throw new AppTemplateSDKException(
					"Failed to create temp dir for package download. Package name: "
							+ resource.getTemplatePackageName(), e);
		}
		return downloadDir;
	}

	public static File copyPackageFile(String packageName, File sourceFile,
			File targetFile) {
		try {
			// FileUtils.copyFile leaves the source in place and overwrites an existing target.
			FileUtils.copyFile(sourceFile, targetFile);
			return targetFile;
		} catch (IOException e) {
			String msg = "Failed to copy package " + packageName + ". Source: "
					+ sourceFile.getAbsolutePath() + ", Dest: "
					+ targetFile.getAbsolutePath();
			logger.error(msg, e);
			throw new AppTemplateSDKException(msg, e);
		}
	}

	public static File movePackageFile(String packageName, File sourceFile,
			File targetFile) {
		try {

			// FileUtils.moveFile removes the source and fails with an IOException if the target
			// already exists.
			FileUtils.moveFile(sourceFile, targetFile);
			return targetFile;
		} catch (IOException e) {
			String msg = "Failed to move package " + packageName + ". Source: "
					+ sourceFile.getAbsolutePath() + ", Dest: "
					+ targetFile.getAbsolutePath();
			logger.error(msg, e);
			throw new AppTemplateSDKException(msg, e);
		}
	}

	public static void unpackArchive(File archiveFile, File destDir) {
		ExpandZip expandZip = new ExpandZip(archiveFile, destDir);
		// ExpandZip reports failure through its boolean result, which is turned into an exception
		// here.
		boolean result = expandZip.run();
		if (!result) {
			throw new RuntimeException("Failed to unpack archive: "
					+ archiveFile.getAbsolutePath() + " into directory: "
					+ destDir.getAbsolutePath());
		}
	}
	public static void installRpm(File rpmFile) {
		InstallRpm installRpm = new InstallRpm(rpmFile);
		// InstallRpm also reports failure through a boolean, which becomes a RuntimeException
		// naming the rpm file.
		boolean result = installRpm.run();
		if (!result) {
			throw new RuntimeException("Failed to install rpm file: "
					+ rpmFile.getAbsolutePath());
		}
	}

	/**
	 * Builds each candidate name as prefix followed by the current time in milliseconds, for
	 * example pkg plus the millisecond count for prefix "pkg". Up to five candidates are tried,
	 * and the first one with no existing file of that name is taken. The directory is then created
	 * with mkdirs, which also creates any missing parents of rootDir. Failures to find a free name
	 * or to create the directory throw RuntimeException, not IOException.
	 */
	public static File createUniqueDir(String prefix, File rootDir)
			throws IOException {
		File f = null;
		int n = 0;
		int maxAttempts = 5;
		while (n < maxAttempts && f == null) {
			n++;
			String uniqueName = prefix
					+ String.valueOf(System.currentTimeMillis());

			File tmp = new File(rootDir, uniqueName);
			if (!tmp.exists()) {
				f = tmp;
			}
		}
		if (f == null) {
			throw new RuntimeException(
					"Failed to generate unique name for temp folder after " + n
							+ " attempts in: " + rootDir.getAbsolutePath());
		}

		if (!f.mkdirs()) {
			throw new RuntimeException("Failed to create temporary dir: "
					+ f.getAbsolutePath());
		}
		return f;
	}

}

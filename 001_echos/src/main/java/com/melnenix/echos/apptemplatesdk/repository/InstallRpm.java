package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.repository.RpmUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the files of a template package RPM where the RPM places them (the package archive
 * in the repository's Packages folder), unpacking it with rpm2cpio and cpio.
 */
class InstallRpm {

	private static final Logger logger = LoggerFactory.getLogger(InstallRpm.class);

	private final File rpmFile;

	public InstallRpm(File rpmFile) {
		this.rpmFile = rpmFile;
	}

	/**
	 * @return true when the RPM's files were installed
	 */
	public boolean run() {
		try {
			return RpmUtil.unpack(rpmFile, new File("/")) == 0;
		} catch (Exception e) {
			logger.error("Failed to install " + rpmFile.getAbsolutePath(), e);
			return false;
		}
	}
}

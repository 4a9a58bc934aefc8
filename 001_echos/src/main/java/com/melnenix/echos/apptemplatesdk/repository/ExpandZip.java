package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.common.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unpacks a zip archive into a directory.
 */
class ExpandZip {

	private static final Logger logger = LoggerFactory.getLogger(ExpandZip.class);

	private final File archiveFile;
	private final File destDir;

	public ExpandZip(File archiveFile, File destDir) {
		this.archiveFile = archiveFile;
		this.destDir = destDir;
	}

	/**
	 * @return true when the whole archive was unpacked
	 */
	public boolean run() {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(archiveFile);
			destDir.mkdirs();
			IOUtil.unzip(destDir, zipFile);
			return true;
		} catch (IOException e) {
			logger.error("Failed to unpack " + archiveFile.getAbsolutePath() + " into " + destDir.getAbsolutePath(), e);
			return false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					logger.warn("Failed to close " + archiveFile.getAbsolutePath(), e);
				}
			}
		}
	}
}

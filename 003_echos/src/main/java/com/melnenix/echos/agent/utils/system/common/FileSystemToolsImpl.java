/*
 * Implements FileSystemTools with Apache Commons IO, wrapping checked IOExceptions in
 * RuntimeExceptions that keep the cause.
 */
package com.melnenix.echos.agent.utils.system.common;

import com.melnenix.echos.agent.utils.system.FileSystemTools;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;

public class FileSystemToolsImpl implements FileSystemTools {


    @Override
	public long getVolumeTotalSpaceInMB(final String volume) {
		throw new UnsupportedOperationException("Not implemented yet");
	}
	

	@Override
	public long getVolumeFreeSpaceInMB(final String volume) {
		try {
			final long freeSpaceInKB = FileSystemUtils.freeSpaceKb(volume);
			// Integer division truncates: 2047 KB reports as 1 MB.
			final long freeSpaceInMB = freeSpaceInKB / 1024;
			return freeSpaceInMB;
		}
		catch (IOException e) {
			throw new RuntimeException("Failed to determine free space for volume: " + volume, e);
		}
	}
	

	@Override
	public long getDirectorySize(String path) {
		File directory = new File(path);
        // Returns bytes, not megabytes like the volume methods.
        return FileUtils.sizeOfDirectory(directory);
	}
	

	@Override
	public byte[] loadFileContent(File file) {
		try {
			// Reads the whole file into memory as one array.
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			throw new RuntimeException("Failed to load file content into byte array: ", e);
		}
	}

}

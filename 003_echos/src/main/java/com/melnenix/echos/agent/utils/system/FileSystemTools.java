/*
 * Declares volume space, directory size and file loading operations, implemented by
 * FileSystemToolsImpl.
 */
package com.melnenix.echos.agent.utils.system;

import java.io.File;

public interface FileSystemTools {

	long getVolumeTotalSpaceInMB(String volume);

	long getVolumeFreeSpaceInMB(String volume);

	long getDirectorySize(String path);

	byte[] loadFileContent(File file);

}

/*
 * Lists the direct subdirectories of a root directory and describes each as an installed software
 * package found by a file-system search. Plain files are skipped with a debug log entry, and each
 * descriptor carries only the directory's absolute path and its source.
 */
package com.melnenix.echos.agent.utils;

import com.melnenix.echos.agent.client.messages.SoftwareInstalledLocationSource;
import com.melnenix.echos.agent.client.messages.SoftwarePackageDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstalledSoftwareLocator {

    private static final Logger logger =  LoggerFactory.getLogger(InstalledSoftwareLocator.class);

    public List<SoftwarePackageDescriptor> getInstalledSoftware(final String installedSoftwareRootDir) {
        List<SoftwarePackageDescriptor> spdList = new ArrayList<SoftwarePackageDescriptor>();
        File root = new File(installedSoftwareRootDir);

        File[] files = root.listFiles();
        // listFiles returns null when the root is missing or not a directory, so an empty list is
        // returned instead.
        if (files == null) {
            return spdList;
        }
        for (File aFile : files) {
            if (aFile.isDirectory()) {

                SoftwarePackageDescriptor spd =  new SoftwarePackageDescriptor();
                // Backslashes become forward slashes, e.g. C:\apps\tool becomes C:/apps/tool, so
                // locations look the same on every platform.
                String normalizedPath =  FilenameUtils.separatorsToUnix(aFile.getAbsolutePath());
                spd.setInstalledLocation(normalizedPath);
                spd.setInstalledLocationSource(SoftwareInstalledLocationSource.FILE_SYSTEM_SEARCH);
                spdList.add(spd);
            } else {
                logger.debug("skipping file, only select directories. filename: "+aFile.getAbsolutePath());
            }
        }
        return spdList;
    }
}

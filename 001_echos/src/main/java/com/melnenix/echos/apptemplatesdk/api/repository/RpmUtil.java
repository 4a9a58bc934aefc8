package com.melnenix.echos.apptemplatesdk.api.repository;

import com.melnenix.echos.common.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Reads template package RPMs with rpm2cpio and cpio, without an RPM database.
 */
public class RpmUtil
{
    private RpmUtil()
    {
    }

    /**
     * Unpacks the files of an RPM below a directory, with the paths the RPM gives them.
     *
     * @return the exit code of the unpacking
     */
    public static int unpack(File rpmFile, File destDir) throws IOException, InterruptedException
    {
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", "rpm2cpio \"$0\" | cpio -idmu --quiet", rpmFile.getAbsolutePath());
        pb.directory(destDir);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String output = IOUtils.toString(p.getInputStream());
        int exitCode = p.waitFor();
        if (exitCode != 0)
        {
            throw new IOException("Failed to unpack " + rpmFile.getAbsolutePath() + ": " + output);
        }
        return exitCode;
    }

    /**
     * Takes the template package zip out of an RPM.
     *
     * @return the zip, moved into the given directory, or null if the RPM holds none
     */
    public static File extractZipFromRpm(File rpmFile, File destDir) throws IOException
    {
        File tmpDir = IOUtil.getTempDir();
        try
        {
            unpack(rpmFile, tmpDir);
            Collection<File> zips = FileUtils.listFiles(tmpDir, new String[] { "zip" }, true);
            if (zips.isEmpty())
            {
                return null;
            }
            File zip = zips.iterator().next();
            File target = new File(destDir, zip.getName());
            FileUtils.moveFile(zip, target);
            return target;
        }
        catch (InterruptedException e)
        {
            throw new IOException("Interrupted while unpacking " + rpmFile.getAbsolutePath(), e);
        }
        finally
        {
            IOUtil.delete(tmpDir);
        }
    }
}

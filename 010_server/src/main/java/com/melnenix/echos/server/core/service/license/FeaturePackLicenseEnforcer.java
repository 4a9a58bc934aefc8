/*
 * Decides whether a licenseable component is enabled, using flags read from feature pack files.
 * setFeaturePackFileLocation reads either one file or every .fp file in a directory through
 * FpReader, merges their properties into one table and marks the enforcer initialized, after which
 * further calls are ignored. isLicensed looks up the component's license id in that table and
 * throws if the location was never set, so the setter must run first.
 */
package com.melnenix.echos.server.core.service.license;

import com.melnenix.echos.apptemplatesdk.api.template.data.common.Licenseable;
import com.melnenix.echos.license.fp.FpReader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class FeaturePackLicenseEnforcer extends BaseLicenseEnforcer
{
    public static final String FEATURE_PACK_FILE_EXTENSION = ".fp";
    /**
     * Merged flags from all files read; keys are license ids and values are parsed with
     * Boolean.valueOf.
     */
    private Properties licenseFlags;

    private File featurePackFileLocation;
    /**
     * Set once loading finishes; it makes the location a one-time setting and gates isLicensed.
     */
    private boolean didInit;

    public FeaturePackLicenseEnforcer()
    {
        this.licenseFlags = new Properties();
        this.featurePackFileLocation = null;
        this.didInit = false;
    }

    public synchronized void setFeaturePackFileLocation(File featurePackFileLocation) throws IOException
    {
        if (didInit)
        {
            return;
        }

        this.featurePackFileLocation = featurePackFileLocation;

        this.licenseFlags = new Properties();

        File[] featurePackFiles = new File[0];

        // A location that does not exist leaves the file list empty, so loading still completes
        // and every component with a license id reads as unlicensed.
        if (this.featurePackFileLocation.exists())
        {
            if (this.featurePackFileLocation.isDirectory())
            {
                featurePackFiles = this.featurePackFileLocation.listFiles(new FilenameFilter()
                    {
                        public boolean accept(File dir, String name)
                        {
                            // The match is case-insensitive, so both basic.fp and BASIC.FP are
                            // read.
                            return name.toLowerCase().endsWith(FeaturePackLicenseEnforcer.FEATURE_PACK_FILE_EXTENSION);
                        }
                    }
                );
            }
            else
            {
                featurePackFiles = new File[] { this.featurePackFileLocation };
            }
        }

        // read each file, and add its properties to a common list

        for (File file : featurePackFiles)
        {
            FpReader featurePackReader = new FpReader();
            Properties featurePackFlags = featurePackReader.readFpFile(file);

            for (Map.Entry<Object,Object> entry : featurePackFlags.entrySet())
            {
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();

                // A key already set to true is never overwritten, so true wins across files:
                // X=true in one file and X=false in a later one leaves X true, and false followed
                // by true also ends true.
                if (!Boolean.valueOf(this.licenseFlags.getProperty(key,"false")))
                {
                    this.licenseFlags.put(key,value);
                }
            }
        }

        didInit = true;
    }

    public boolean isLicensed(Licenseable licenseable)
    {
        if (!didInit)
        {
            throw new IllegalStateException("Must set the location for reading feature pack files before calling isLicensed()");
        }

        String licId = licenseable.getComponentLicenseId();
        
        if (licId != null)
        {
            // An id absent from every file defaults to false.
            return Boolean.valueOf(this.licenseFlags.getProperty(licId,"false"));
        }
        else
        {
            // Components without a license id are allowed.
            return true;
        }
    }
}

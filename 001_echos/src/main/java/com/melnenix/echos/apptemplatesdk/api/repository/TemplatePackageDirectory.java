/*
 * Represents a template package unpacked into a directory, and builds every path it hands out
 * relative to the stored directory file. Call setTemplatePackageDirFile before any path or save
 * method, because each one resolves against that File. The application-only operations first run a
 * guard that throws UnsupportedOperationException unless isApplication() is true. Saving an
 * appliance template needs isAppliance() instead. Both save paths turn the template into XML
 * through the inherited mapping and then pass the text to saveTemplateXml, which caches it and
 * writes the metadata file.
 */
package com.melnenix.echos.apptemplatesdk.api.repository;

import com.melnenix.echos.apptemplatesdk.api.exception.AppTemplateSDKException;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Template Package Directory; represents all template package files
 * 
 *
 */
public class TemplatePackageDirectory extends TemplatePackage
{
    private File templatePackageDirFile;
    private String pluginsDir = "echos-plugins";
    private String bootstrapScriptFilename1 = "bootstrap.xml";
    private String bootstrapScriptFilename2 = "build.xml";
    private String installResourcesDir = "application";

    public File getTemplatePackageDirFile()
    {
        return templatePackageDirFile;
    }

    public void setTemplatePackageDirFile(File templatePackageDirFile)
    {
        this.templatePackageDirFile = templatePackageDirFile;
    }

    @Override
    public File getInstallResourcesDirFile()
    {
        operationSupportedOnlyForApplication();
        // Resolves to the "application" subdirectory, whether or not it exists on disk.
        return new File(getTemplatePackageDirFile(), installResourcesDir);
    }

    public boolean isDirectory()
    {
        return true;
    }

    public boolean isArchive()
    {
        return false;
    }

    @Override
    public File getBootstrapScript()
    {
        operationSupportedOnlyForApplication();
        // bootstrap.xml takes precedence; build.xml is tried only when bootstrap.xml is absent. If
        // neither file exists, the exception message names both candidates and the directory's
        // absolute path.
        File bsFile = new File(getTemplatePackageDirFile(), bootstrapScriptFilename1);
        if (bsFile.exists())
            return bsFile;
        bsFile = new File(getTemplatePackageDirFile(), bootstrapScriptFilename2);
        if (bsFile.exists())
            return bsFile;
        throw new AppTemplateSDKException("Application Package doesn't have bootstrap script. Tried filenames:"
                + bootstrapScriptFilename1 + ", " + bootstrapScriptFilename2 + "; application package directory: " + getTemplatePackageDirFile().getAbsolutePath());
    }

    @Override
    public File getPluginsDir()
    {
        operationSupportedOnlyForApplication();
        return new File(getTemplatePackageDirFile(), pluginsDir);
    }

    @Override
    public List<File> getAvailablePluginFiles()
    {
        operationSupportedOnlyForApplication();
        List<File> allPlugins = new ArrayList<File>();
        File dir = getPluginsDir();
        // A missing plugins directory yields an empty list. Otherwise every entry listFiles
        // reports is added, subdirectories included, in the order listFiles returns them.
        if (dir.exists())
            allPlugins.addAll(Arrays.asList(dir.listFiles()));
        return allPlugins;
    }

    @Override
    public String getClasspathForPlugins()
    {
        operationSupportedOnlyForApplication();
        StringBuilder b = new StringBuilder();
        // The separator is a fixed ";" on every platform. For example, plugins a.jar and b.jar
        // under /p give "/p/a.jar;/p/b.jar".
        String separator = ";";
        for(File f : getAvailablePluginFiles())
        {
            b.append(f.getAbsolutePath());
            b.append(separator);
        }
        // Drops the trailing separator appended after the last path. With no plugins the builder
        // stays empty, so "" is returned.
        if (b.length() > 0)
            b.setLength(b.length() - 1);
        return b.toString();
    }

    private File getTemplateMetadataFile()
    {
        // The file name comes from the inherited getTemplateMetadataFilename, joined to the
        // package directory.
        return new File(getTemplatePackageDirFile(), getTemplateMetadataFilename());
    }

    @Override
    public void saveApplicationTemplate(ApplicationTemplate c)
    {
        operationSupportedOnlyForApplication();

        String text = applicationXmlMapping.toXML(c);
        saveTemplateXml(text);
    }

    @Override
    public void saveApplianceTemplate(ApplianceTemplate c)
    {
        operationSupportedOnlyForAppliance();

        String text = applianceXmlMapping.toXML(c);
        saveTemplateXml(text);
    }

    @Override
    public void saveTemplateXml(String text)
    {
        // The in-memory XML is updated before the write. If the write fails, the cached text is
        // already the new one while the file on disk still holds the old content.
        setTemplateXml(text);
        File metadataFile = getTemplateMetadataFile();
        try
        {
            FileUtils.writeStringToFile(metadataFile, text, METADATA_ENCODING);
        }
        catch(IOException e)
        {
            // The IOException is wrapped in the unchecked SDK exception, so callers of the save
            // methods don't declare it.
            throw new AppTemplateSDKException("Failed to save metadata", e);
        }
    }

    private void operationSupportedOnlyForApplication()
    {
        if (!isApplication())
            throw new UnsupportedOperationException("This operation is not supported for non-Application template package");
    }

    private void operationSupportedOnlyForAppliance()
    {
        if (!isAppliance())
            throw new UnsupportedOperationException("This operation is not supported for non-Appliance template package");
    }

    @Override
    public File getTemplatePackageFile()
    {
        // The directory itself serves as the package file for the shared accessor.
        return getTemplatePackageDirFile();
    }

}

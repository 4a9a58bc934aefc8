/*
 * Represents a template package kept as a single archive file rather than an unpacked directory.
 * It stores the archive's File, and it always reports itself as an archive and never as a
 * directory.
 */
package com.melnenix.echos.apptemplatesdk.api.repository;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template Package ZIP Archive; represents all template package files
 * 
 * 
 */
public class TemplatePackageArchive extends TemplatePackage
{
    private static final Logger logger = LoggerFactory.getLogger(TemplatePackageArchive.class);

    private File templatePackageArchiveFile;

    public File getTemplatePackageArchiveFile()
    {
        return templatePackageArchiveFile;
    }

    public void setTemplatePackageArchiveFile(File templatePackageArchiveFile)
    {
        this.templatePackageArchiveFile = templatePackageArchiveFile;
    }

    public boolean isDirectory()
    {
        return false;
    }

    public boolean isArchive()
    {
        return true;
    }

    @Override
    public File getTemplatePackageFile()
    {
        // Hands the shared package-file accessor the stored archive, which is null until
        // setTemplatePackageArchiveFile is called.
        return getTemplatePackageArchiveFile();
    }

}

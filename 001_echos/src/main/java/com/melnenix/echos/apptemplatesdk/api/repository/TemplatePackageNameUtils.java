/*
 * Converts between a template package name and its three on-disk forms: an RPM file
 * "echos-<name>.noarch.rpm", a zip "<name>.zip" and a directory "<name>". The name-to-file methods
 * only concatenate strings and validate nothing. The file-to-name methods first check the file
 * through Spring's Assert, which throws IllegalArgumentException on a null file or an unexpected
 * name. The private constructor keeps the class static-only.
 */
package com.melnenix.echos.apptemplatesdk.api.repository;

import org.springframework.util.Assert;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Utilities for converting to/from template package names
 * 
 *
 */
public class TemplatePackageNameUtils
{

    private TemplatePackageNameUtils()
    {

    }

    private static String rpmFileNamePrefix = "echos-";
    private static String rpmFileNameSuffix = ".noarch.rpm";
    private static String archiveFileNameSuffix = ".zip";

    public static boolean isValidRpmFilename(File f)
    {
        String name = f.getName();
        // isFile() is false for a path that doesn't exist or is a directory, so a correctly named
        // but absent file is rejected.
        if(f.isFile() && name.startsWith(rpmFileNamePrefix) && name.endsWith(rpmFileNameSuffix))
            return true;
        else
            return false;  
    }
    
    public static boolean isValidArchiveFilename(File f)
    {
        String name = f.getName();
        if(f.isFile() && name.endsWith(archiveFileNameSuffix))
            return true;
        else
            return false;
    }
    
    public static String toTemplatePackageNameFromRpmFile(File f)
    {
        // Null is rejected here with IllegalArgumentException before getName() would be reached.
        Assert.notNull(f);
        assertRpmExtension(f);
        String filename = f.getName();
        String baseName = FilenameUtils.getBaseName(filename);
        // Strips two extensions, then the prefix. For example, "echos-foo-1.0.noarch.rpm" becomes
        // "echos-foo-1.0.noarch", then "echos-foo-1.0", and substring(6) leaves "foo-1.0".
        baseName = FilenameUtils.getBaseName(baseName);
        return baseName.substring(rpmFileNamePrefix.length());
    }
    
    public static String toTemplatePackageNameFromArchiveFile(File f)
    {
        Assert.notNull(f);
        assertZipExtension(f);
        // Only the last extension is removed, so "/repo/foo.zip" gives "foo" and "a.b.zip" gives
        // "a.b".
        return FilenameUtils.getBaseName(f.getAbsolutePath());
    }
    
    public static String toTemplatePackageNameFromDirectoryFile(File f)
    {
        Assert.notNull(f);
        // The directory must already exist, because isDirectory() is false for a missing path.
        Assert.isTrue(f.isDirectory());
        return f.getName();
    }
    
    public static String toRpmBasenameFromTemplatePackageName(String templatePackageName)
    {
        // No check on the name. For example, "foo" becomes "echos-foo.noarch.rpm", and null
        // becomes "echos-null.noarch.rpm".
        return rpmFileNamePrefix + templatePackageName + rpmFileNameSuffix;
    }
    
    public static String toArchiveBasenameFromTemplatePackageName(String templatePackageName)
    {
        return templatePackageName + archiveFileNameSuffix;
    }
    
    public static String toDirectoryBasenameFromTemplatePackageName(String templatePackageName)
    {
        return templatePackageName;
    }
    
    public static File toRpmFileFromTemplatePackageName(File rootFile, String templatePackageName)
    {
        String basename = toRpmBasenameFromTemplatePackageName(templatePackageName);
        return new File(rootFile, basename);
    }
    
    public static File toArchiveFileFromTemplatePackageName(File rootFile, String templatePackageName)
    {
        String basename = toArchiveBasenameFromTemplatePackageName(templatePackageName);
        return new File(rootFile, basename);
    }
    
    public static File toDirectoryFileFromTemplatePackageName(File rootFile, String templatePackageName)
    {
        String basename = toDirectoryBasenameFromTemplatePackageName(templatePackageName);
        // The package directory's name is the package name itself, placed under rootFile.
        return new File(rootFile, basename);
    }
    
    private static void assertZipExtension(File f)
    {
        Assert.isTrue(isValidArchiveFilename(f), "Only files with \"zip\" extension supported. Actual filename: " + f.getName());
    }

    private static void assertRpmExtension(File f)
    {
        Assert.isTrue(isValidRpmFilename(f), "Only files with with \"echos-\" prefix and \".rpm\" extension supported. Actual filename: " + f.getName());
    }
    
}

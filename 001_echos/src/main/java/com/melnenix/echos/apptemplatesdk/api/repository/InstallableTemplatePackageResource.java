package com.melnenix.echos.apptemplatesdk.api.repository;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A template package that can be installed into a repository: its name and where it is
 * read from, a local file or a URL to download.
 */
public abstract class InstallableTemplatePackageResource
{
    private String templatePackageName;
    private URL resourceUrl;

    protected InstallableTemplatePackageResource(String templatePackageName, URL resourceUrl)
    {
        this.templatePackageName = templatePackageName;
        this.resourceUrl = resourceUrl;
    }

    protected InstallableTemplatePackageResource(String templatePackageName, File resourceFile)
    {
        this.templatePackageName = templatePackageName;
        try
        {
            this.resourceUrl = resourceFile.toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException("Not a valid file: " + resourceFile, e);
        }
    }

    public String getTemplatePackageName()
    {
        return templatePackageName;
    }

    public URL getResourceUrl()
    {
        return resourceUrl;
    }

    public boolean isFileUrl()
    {
        return "file".equals(resourceUrl.getProtocol());
    }

    /**
     * @return the local file of a resource whose URL is a file URL
     */
    public File getResourceFile()
    {
        try
        {
            return new File(resourceUrl.toURI());
        }
        catch (URISyntaxException e)
        {
            throw new IllegalStateException("Not a file URL: " + resourceUrl, e);
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [name=" + templatePackageName + ", url=" + resourceUrl + "]";
    }
}

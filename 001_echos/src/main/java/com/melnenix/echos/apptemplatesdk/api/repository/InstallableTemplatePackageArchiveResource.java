package com.melnenix.echos.apptemplatesdk.api.repository;

import java.io.File;
import java.net.URL;

/**
 * A template package zip archive to install.
 */
public class InstallableTemplatePackageArchiveResource extends InstallableTemplatePackageResource
{
    public InstallableTemplatePackageArchiveResource(File archiveFile)
    {
        super(TemplatePackageNameUtils.toTemplatePackageNameFromArchiveFile(archiveFile), archiveFile);
    }

    public InstallableTemplatePackageArchiveResource(String templatePackageName, URL archiveUrl)
    {
        super(templatePackageName, archiveUrl);
    }
}

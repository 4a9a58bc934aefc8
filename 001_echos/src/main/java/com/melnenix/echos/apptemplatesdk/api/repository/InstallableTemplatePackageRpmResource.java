package com.melnenix.echos.apptemplatesdk.api.repository;

import java.io.File;

/**
 * A template package RPM to install; installing it lays its archive into the repository.
 */
public class InstallableTemplatePackageRpmResource extends InstallableTemplatePackageResource
{
    public InstallableTemplatePackageRpmResource(File rpmFile)
    {
        super(TemplatePackageNameUtils.toTemplatePackageNameFromRpmFile(rpmFile), rpmFile);
    }
}

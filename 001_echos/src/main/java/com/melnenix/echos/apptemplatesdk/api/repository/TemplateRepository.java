package com.melnenix.echos.apptemplatesdk.api.repository;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.LicenseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Template;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.repository.RepositoryException;

import java.io.File;
import java.util.List;

/**
 * Represents a repository of template package directories/archives and conveniently gathers all
 * template information.
 * 
 * 
 */
public interface TemplateRepository
{

    /**
     * Returns all appliance templates
     * 
     * @return list of appliance templates
     */
    List<ApplianceTemplate> getApplianceTemplates();

    /**
     * Returns all appliance templates matching a name
     * 
     * @param applianceTemplateName
     *            name of the appliance template
     * @return list of matching appliance templates
     */
    List<ApplianceTemplate> getApplianceTemplates(String applianceTemplateName);

    /**
     * Returns the appliance template absolutely identified by key
     * 
     * @param tk
     *            the key
     * @return matching appliance template or null
     */
    ApplianceTemplate getApplianceTemplate(TemplateKey tk);

    /**
     * Returns all application templates
     * 
     * @return a list of application templates
     */
    List<ApplicationTemplate> getApplicationTemplates();

    /**
     * Returns application templates matching a name
     * 
     * @param applicationTemplateName
     *            name of the application template
     * @return list of matching application templates
     */
    List<ApplicationTemplate> getApplicationTemplates(String applicationTemplateName);

    /**
     * Returns application templates matching a name and allowed versions
     * 
     * @param applicationTemplateName
     *            name of the application template
     * @param allowedApplicationTemplateVersions
     *            use null if any version is allowed
     * @return list of matching application templates
     */
    List<ApplicationTemplate> getApplicationTemplates(String applicationTemplateName, List<String> allowedApplicationTemplateVersions);

    /**
     * Returns the application template absolutely identified by key
     * 
     * @param tk
     *            the key
     * @return matching application template or null
     */
    ApplicationTemplate getApplicationTemplate(TemplateKey tk);

    /**
     * Takes a single version string, unlike the list forms, which take allowed versions.
     */
    ApplicationTemplate getApplicationTemplate(String applicationTemplateName, String version);

    /**
     * Same key, three views. The archive and directory forms expose their own file accessors. Only
     * the directory form overrides the bootstrap, plugin and save methods.
     */
    TemplatePackage getTemplatePackage(TemplateKey tk);

    TemplatePackageArchive getTemplatePackageArchive(TemplateKey tk);

    TemplatePackageDirectory getTemplatePackageDirectory(TemplateKey tk);

    String getRepositoryRootDir();

    /**
     * Takes resources of the kind findInstallableTemplatePackageResources returns.
     */
    void installPackage(InstallableTemplatePackageResource templatePackage);

    boolean isPackageAvailable(String packageName);

    List<String> getTemplatePackageNames();

    List<TemplatePackageArchive> getTemplatePackageArchives();

    List<TemplatePackageDirectory> getTemplatePackageDirectories();

    /**
     * Name-based counterparts of the three key lookups above.
     */
    TemplatePackage getTemplatePackage(String templatePackageName);

    TemplatePackageArchive getTemplatePackageArchive(String templatePackageName);

    TemplatePackageDirectory getTemplatePackageDirectory(String templatePackageName);

    void reload();

    void update(File srcDir);

    List<InstallableTemplatePackageResource> findInstallableTemplatePackageResources(File srcDir, boolean createTemplates);

    /**
     * Takes the same name and allowed-version arguments as the list lookup it narrows to one
     * template.
     */
    ApplicationTemplate getNewestApplicationTemplate(String applicationTemplateName, List<String> allowedApplicationTemplateVersions);

    LicenseTemplate getLicenseTemplate(String vendorFeatureId, String licenseFeatureId);

    /**
     * Unlike the application and extension forms, this narrows by a whole key rather than a name
     * and version list.
     */
    ApplianceTemplate getNewestApplianceTemplate(TemplateKey templateKey);

    ExtensionTemplate getNewestExtensionTemplate(String extensionTemplateName, List<String> allowedExtensionTemplateVersions);

    /**
     * Extension counterparts of the application lookups, with the same argument shapes.
     */
    List<ExtensionTemplate> getExtensionTemplates(String extensionTemplateName, List<String> allowedExtensionTemplateVersions);

    ExtensionTemplate getExtensionTemplate(TemplateKey tk);


    /**
     * @param ascending true for the oldest version first, false for the newest first
     */
    List<ApplicationTemplate> getApplicationTemplates(String applicationTemplateName, boolean ascending);

    /**
     * @param ascending true for the oldest version first, false for the newest first
     */
    List<ExtensionTemplate> getExtensionTemplates(String extensionTemplateName, boolean ascending);

    List<ExtensionTemplate> getExtensionTemplates();

    /**
     * @return the template of the package with this key, of the class its type gives, or null
     */
    Template getTemplate(TemplateKey tk);

    /**
     * @return whether the package of that type, name and version ships a licence that must be accepted
     */
    boolean requiresLicense(TemplatePackageType type, String name, String version);

    /**
     * Forgets the package of this key, whose files its caller has removed.
     */
    void remove(TemplateKey tk);

    /**
     * Removes what the repository keeps only while it installs packages.
     */
    void compact();

    /**
     * Declared to throw RepositoryException, unlike the other members.
     */
    void shutdown() throws RepositoryException;

    /**
     * Returned as a File, while getRepositoryRootDir returns a String.
     */
    File getPackagesRootDir();
}

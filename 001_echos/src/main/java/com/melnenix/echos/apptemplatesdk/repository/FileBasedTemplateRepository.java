/*
 * Keeps a file-system store of template packages under a root directory. A Packages folder holds
 * installed archives or unpacked directories, and a Temp folder holds installer leftovers.
 * Appliance, application, extension and license templates are served from an in-memory
 * TemplatePackageCache. Most lookups first call reloadIfNoCacheModeOrNotInitialized, so the first
 * access triggers a reload, and later ones rescan every time unless useCache is on. reload fills
 * the cache in two passes, extensions before everything else, and the isLoadingApplications flag
 * marks the second pass. setEchosRepositoryLocation must run before any method that needs rootDir,
 * and most public methods synchronize on the instance that owns the cache and flags.
 */
package com.melnenix.echos.apptemplatesdk.repository;

import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageArchiveResource;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageRpmResource;
import com.melnenix.echos.apptemplatesdk.api.repository.RpmUtil;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackage;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageDirectory;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageNameUtils;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.LicenseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.BaseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Template;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;
import com.melnenix.echos.apptemplatesdk.api.versionutils.TemplateKeyMatcher;
import com.melnenix.echos.apptemplatesdk.repository.cache.TemplatePackageCache;
import com.melnenix.echos.apptemplatesdk.repository.cache.TemplatePackageCacheEntry;
import com.melnenix.echos.apptemplatesdk.template.data.jdom.ExtensionTemplateJDomValidationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.condition.Os;
import org.springframework.util.Assert;
import org.springframework.util.ResourceUtils;

public class FileBasedTemplateRepository implements TemplateRepository
{
    private static final Logger logger = Logger.getLogger(FileBasedTemplateRepository.class);

    /**
     * Folder names under rootDir; each path getter builds a new File(rootDir, name) on every call
     * instead of keeping one.
     */
    protected static final String PACKAGES_RELATIVE_PATH = "Packages";
    protected static final String TEMP_DIR_RELATIVE_PATH = "Temp";

    /**
     * Both bundle roots alias the Packages folder, so getApplianceBundlesRoot,
     * getApplicationBundlesRoot and getPackagesRootDir all resolve to the same directory.
     */
    protected static final String APPLIANCE_BUNDLES_RELATIVE_PATH = PACKAGES_RELATIVE_PATH;
    protected static final String APPLICATION_BUNDLES_RELATIVE_PATH = PACKAGES_RELATIVE_PATH;

    /**
     * Kept exactly as given, while rootDir holds the File that ResourceUtils resolved from it;
     * only setEchosRepositoryLocation writes both.
     */
    protected String echosRepositoryLocation;
    protected File rootDir;
    /**
     * When false, the default, every lookup after the first rereads the whole Packages folder;
     * when true, the cache is reused until reload, installPackage, compact or isPackageAvailable
     * rescans.
     */
    private boolean useCache = false;
    private boolean unpackInstalledPackages = false;

    /**
     * Entries are looked up by TemplateKey, by package type or by package name; reload clears and
     * refills it.
     */
    private TemplatePackageCache templatePackageCache = new TemplatePackageCache();
    /**
     * Set by the first reloadIfNoCacheModeOrNotInitialized call and cleared by shutdown, so the
     * first read after either one reloads even in cache mode.
     */
    private boolean initialized = false;
    /**
     * True only while reload feeds non-extension packages into the cache; reload's finally block
     * lowers it again.
     */
    private boolean isLoadingApplications = false;
    private RepositoryMode repositoryMode;

    /**
     * Who uses the repository.
     */
    public static enum RepositoryMode
    {
        INSTALLER
    }

    /**
     * Sets nothing; the repository is usable only after setEchosRepositoryLocation has given it a
     * root.
     */
    public FileBasedTemplateRepository()
    {
    }
    
    /**
     * Creates the Packages and Temp folders under rootDir; the location must be set first, because
     * both getters assert rootDir is not null.
     */
    public synchronized void createRepositoryStructure()
    {        
        createDirIfDoesNotExist(getPackagesRootDir());
        createDirIfDoesNotExist(getTempRootDir());
    }
    
    private void createDirIfDoesNotExist(File f)
    {
        if (!f.exists())
        {
            // mkdirs also creates missing parents; a false return makes Spring's Assert throw
            // IllegalArgumentException.
            Assert.isTrue(f.mkdirs());
        }
    }

    private void reloadIfNoCacheModeOrNotInitialized()
    {
    	reloadIfNoCacheModeOrNotInitialized(useCache);
    }

    /**
     * The parameter shadows the field so isPackageAvailable can force a rescan. If the repository
     * is not initialized, it reloads and marks it initialized, whatever the mode. If it is
     * initialized and useCache is false, it reloads. If it is initialized and useCache is true, it
     * keeps the cache as is.
     */
    private void reloadIfNoCacheModeOrNotInitialized(boolean useCache)
    {
    	if (!initialized)
    	{
    		reload();
    		// Set only after reload returns, so if reload throws, the next call tries the first
    		// load again.
    		initialized = true;
    	}
    	else if (!useCache)
    	{
    		reload();
    	}
    }

    /**
     * Returns a new list with one loaded template per cached appliance package, empty when none is
     * cached.
     */
    public synchronized List<ApplianceTemplate> getApplianceTemplates()
    {
        reloadIfNoCacheModeOrNotInitialized();
    	List<TemplatePackageCacheEntry> all = templatePackageCache.getAll(TemplatePackageType.Appliance);
    	List<ApplianceTemplate> selected = new ArrayList<ApplianceTemplate>();
    	for (TemplatePackageCacheEntry e : all)
        {
            ApplianceTemplate t = e.getTemplatePackage().loadApplianceTemplate();
            selected.add(t);
        }
        return selected;
    }


    /**
     * Exact, case-sensitive match on the key's name; a null name still triggers the reload but
     * then yields an empty list.
     */
    public synchronized List<ApplianceTemplate> getApplianceTemplates(String name)
    {
        reloadIfNoCacheModeOrNotInitialized();
    	List<TemplatePackageCacheEntry> all = templatePackageCache.getAll(TemplatePackageType.Appliance);
    	List<ApplianceTemplate> selected = new ArrayList<ApplianceTemplate>();
        if (name != null)
        {
        	for (TemplatePackageCacheEntry e : all)
        	{
        		if (name.equals(e.getTemplateKey().getName()))
        		{
                    ApplianceTemplate t = e.getTemplatePackage().loadApplianceTemplate();
                    selected.add(t);
                }
            }
        	return selected;
        }
        else
        {
            return selected;
        }
    }

    public synchronized List<ApplicationTemplate> getApplicationTemplates()
    {
        reloadIfNoCacheModeOrNotInitialized();
    	List<TemplatePackageCacheEntry> all = templatePackageCache.getAll(TemplatePackageType.Application);
    	List<ApplicationTemplate> selected = new ArrayList<ApplicationTemplate>();
        for (TemplatePackageCacheEntry e : all)
        {
            ApplicationTemplate t = e.getTemplatePackage().loadApplicationTemplate();
            selected.add(t);
        }
        return selected;
    }

    /**
     * Same name filter as the appliance variant; versions are not checked, so every cached version
     * of the named application is returned.
     */
    public synchronized List<ApplicationTemplate> getApplicationTemplates(String name)
    {
        reloadIfNoCacheModeOrNotInitialized();
    	List<TemplatePackageCacheEntry> all = templatePackageCache.getAll(TemplatePackageType.Application);
    	List<ApplicationTemplate> selected = new ArrayList<ApplicationTemplate>();
        if (name != null)
        {
        	for (TemplatePackageCacheEntry e : all)
        	{
        		if (name.equals(e.getTemplateKey().getName()))
        		{
                    ApplicationTemplate t = e.getTemplatePackage().loadApplicationTemplate();
                    selected.add(t);
                }
            }
        	return selected;
        }
        else
        {
            return selected;
        }
    }

    /**
     * Returns the first cached license entry whose key has this exact name and version and reports
     * isLicense; null when none matches or name is null. version.equals runs only after a name
     * matches, so version must be non-null from then on.
     */
    public synchronized LicenseTemplate getLicenseTemplate(String name, String version)
    {
        reloadIfNoCacheModeOrNotInitialized();
    	List<TemplatePackageCacheEntry> all = templatePackageCache.getAll(TemplatePackageType.License);
        if (name != null)
        {
        	for (TemplatePackageCacheEntry e : all)
        	{
        		TemplateKey key = e.getTemplateKey();
        		if (name.equals(key.getName()) && version.equals(key.getVersion()) && key.isLicense())
        		{
        			LicenseTemplate t = e.getTemplatePackage().loadLicenseTemplate();
        			return t;
        		}
        	}
        }
        return null;
    }

    /**
     * Unlike the name-only overload, each cached application key goes to TemplateKeyMatcher with
     * the allowed versions, and only keys it reports compatible are loaded.
     */
    public synchronized List<ApplicationTemplate> getApplicationTemplates(String name, List<String> versions)
    {
        reloadIfNoCacheModeOrNotInitialized();
    	List<TemplatePackageCacheEntry> all = templatePackageCache.getAll(TemplatePackageType.Application);
    	List<ApplicationTemplate> selected = new ArrayList<ApplicationTemplate>();
    	TemplateKeyMatcher templateMatcher = new TemplateKeyMatcher();
        if (name != null)
        {
        	for (TemplatePackageCacheEntry e : all)
        	{
        		if (templateMatcher.isCompatible(e.getTemplateKey(), name, versions))
        		{
                    ApplicationTemplate t = e.getTemplatePackage().loadApplicationTemplate();
                    selected.add(t);
                }
            }
        	return selected;
        }
        else
        {
            return selected;
        }
    }


    /**
     * Skips the reload while reload is loading non-extension packages, so a lookup made during
     * that pass reads the extensions already cached instead of starting a nested rescan. Returns
     * null when the key is not cached or its entry has no package.
     */
    public synchronized ExtensionTemplate getExtensionTemplate(TemplateKey key)
    {
    	if (!isLoadingApplications)
    	{
    		reloadIfNoCacheModeOrNotInitialized();
        }
    	TemplatePackageCacheEntry e = templatePackageCache.get(key);
    	ExtensionTemplate t = null;
    	if (e != null)
    	{
        	TemplatePackage pack = e.getTemplatePackage();
        	if (pack != null)
        	{
            	t = pack.loadExtensionTemplate();
            }
        }
        return t;        
    }
    
    /**
     * Same reload skip as getExtensionTemplate; entries are then filtered by TemplateKeyMatcher
     * for the name and allowed versions.
     */
    public synchronized List<ExtensionTemplate> getExtensionTemplates(String name, List<String> versions)
    {
    	if (!isLoadingApplications)
    	{
    		reloadIfNoCacheModeOrNotInitialized();
        }
    	List<TemplatePackageCacheEntry> all = templatePackageCache.getAll(TemplatePackageType.Extension);
    	List<ExtensionTemplate> selected = new ArrayList<ExtensionTemplate>();
    	TemplateKeyMatcher templateMatcher = new TemplateKeyMatcher();
        if (name != null)
        {
        	for (TemplatePackageCacheEntry e : all)
        	{
        		if (templateMatcher.isCompatible(e.getTemplateKey(), name, versions))
        		{
                    ExtensionTemplate t = e.getTemplatePackage().loadExtensionTemplate();
                    selected.add(t);
                }
            }
        	return selected;
        }
        else
        {
            return selected;
        }
    }
    
    /**
     * Not synchronized itself, but the list it sorts comes from a synchronized lookup.
     * TemplateVersionComparator orders newest first, so index 0 holds the highest version: 1.10_2,
     * 1.9_5 and 1.10_1 sort to 1.10_2, 1.10_1, 1.9_5. Returns null when nothing matches.
     */
    @Override
    public ApplicationTemplate getNewestApplicationTemplate(String applicationTemplateName, List<String> allowedApplicationTemplateVersions)
    {
    	ApplicationTemplate result = null;
    	List<ApplicationTemplate> allMatchingTemplatesList = this.getApplicationTemplates(applicationTemplateName, allowedApplicationTemplateVersions);
    	if (allMatchingTemplatesList.size() > 0)
    	{
        	ApplicationTemplate allMatchingTemplates[] = new ApplicationTemplate[allMatchingTemplatesList.size()];
        	allMatchingTemplates = allMatchingTemplatesList.toArray(allMatchingTemplates);
        	java.util.Arrays.sort(allMatchingTemplates, new FileBasedTemplateRepository.TemplateVersionComparator());
        	result = allMatchingTemplates[0];
    	}
    	return result;
    }
    
    /**
     * Same newest-first pick, over the extensions that TemplateKeyMatcher accepts for the name and
     * versions.
     */
    @Override
    public ExtensionTemplate getNewestExtensionTemplate(String extensionName, List<String> allowedExtensionTemplateVersions)
    {
    	ExtensionTemplate result = null;
    	List<ExtensionTemplate> allMatchingTemplatesList = this.getExtensionTemplates(extensionName, allowedExtensionTemplateVersions);
    	if (allMatchingTemplatesList.size() > 0)
    	{
        	ExtensionTemplate allMatchingTemplates[] = new ExtensionTemplate[allMatchingTemplatesList.size()];
        	allMatchingTemplates = allMatchingTemplatesList.toArray(allMatchingTemplates);
        	java.util.Arrays.sort(allMatchingTemplates, new FileBasedTemplateRepository.TemplateVersionComparator());
        	result = allMatchingTemplates[0];
    	}
    	return result;    	
    }
    
    /**
     * Only the key's name is used, so every cached appliance with that name competes, whatever
     * version the key carries.
     */
    @Override
    public ApplianceTemplate getNewestApplianceTemplate(TemplateKey templateKey)
    {
    	ApplianceTemplate result = null;
    	List<ApplianceTemplate> allMatchingTemplatesList = this.getApplianceTemplates(templateKey.getName());
    	if (allMatchingTemplatesList.size() > 0)
    	{
        	ApplianceTemplate allMatchingTemplates[] = new ApplianceTemplate[allMatchingTemplatesList.size()];
        	allMatchingTemplates = allMatchingTemplatesList.toArray(allMatchingTemplates);
        	java.util.Arrays.sort(allMatchingTemplates, new FileBasedTemplateRepository.TemplateVersionComparator());
        	result = allMatchingTemplates[0];
    	}
    	return result;    	
    }

    /**
     * Direct cache lookup by the full key; null when absent.
     */
    public synchronized ApplianceTemplate getApplianceTemplate(TemplateKey key)
    {
        reloadIfNoCacheModeOrNotInitialized();
    	ApplianceTemplate template = null;
    	TemplatePackageCacheEntry e = templatePackageCache.get(key);
    	if (e != null)
    	{
            template = e.getTemplatePackage().loadApplianceTemplate();
        }
        return template;        
    }

    public synchronized ApplicationTemplate getApplicationTemplate(TemplateKey key)
    {
        reloadIfNoCacheModeOrNotInitialized();
        ApplicationTemplate template = null;
    	TemplatePackageCacheEntry e = templatePackageCache.get(key);
        if (e != null)
        {
            template = e.getTemplatePackage().loadApplicationTemplate();
        }
        return template;
    }
    
    /**
     * Returns the package object itself without loading any template from it.
     */
    public synchronized TemplatePackage getTemplatePackage(TemplateKey key)
    {
        reloadIfNoCacheModeOrNotInitialized();
        TemplatePackageCacheEntry e = templatePackageCache.get(key);
        return e != null ? e.getTemplatePackage() : null;
    }




    // may return null if no match found
    public synchronized ApplicationTemplate getApplicationTemplate(String name, String version)
    {
        // Only keys with FULL packaging type qualify. The loop does not stop at a match, so if
        // several entries match, the last one in cache order wins. A null name or version gives
        // null.
        reloadIfNoCacheModeOrNotInitialized();
    	List<TemplatePackageCacheEntry> all = templatePackageCache.getAll(TemplatePackageType.Application);
        ApplicationTemplate template = null;
        if (name != null && version != null)
        {
        	for (TemplatePackageCacheEntry e : all)
        	{
        		if (name.equals(e.getTemplateKey().getName()) &&
        			version.equals(e.getTemplateKey().getVersion()) &&
        			e.getTemplateKey().getTemplatePackagingType() == TemplatePackagingType.FULL)
        		{
                    template = e.getTemplatePackage().loadApplicationTemplate();
                }
            }
        }
        return template;
    }

    public synchronized String getEchosRepositoryLocation()
    {
        return echosRepositoryLocation;
    }

    /**
     * ResourceUtils.getFile accepts a plain path, a file: URL or a classpath: location. The string
     * is stored before resolving, so after a failure echosRepositoryLocation holds the new value
     * while rootDir keeps the old one.
     */
    public synchronized void setEchosRepositoryLocation(String echosRepositoryLocation)
    {
    	this.echosRepositoryLocation = echosRepositoryLocation;
    	try
    	{
            rootDir = ResourceUtils.getFile(echosRepositoryLocation);
        }
    	catch (FileNotFoundException e)
    	{
    		throw new RuntimeException("Failed to locate template repository directority: " + echosRepositoryLocation, e);
    	}
    }

    public synchronized String getRepositoryRootDir()
    {
        // Spring's Assert throws IllegalArgumentException with this message when no location was
        // ever set.
        Assert.notNull(rootDir, "repository root dir cannot be null");
        return rootDir.getAbsolutePath();
    }

    protected synchronized File getApplicationBundlesRoot()
    {
        Assert.notNull(rootDir, "repository root dir cannot be null");
        return new File(rootDir, APPLICATION_BUNDLES_RELATIVE_PATH);
    }

    protected synchronized File getApplianceBundlesRoot()
    {
        Assert.notNull(rootDir, "repository root dir cannot be null");
        return new File(rootDir, APPLIANCE_BUNDLES_RELATIVE_PATH);
    }


    /**
     * The factory picks an installer for this resource type. The installer gets a downloader, the
     * Packages and Temp folders, the unpack flag and this repository, and then runs. reload runs
     * afterwards even in cache mode, so the new package shows up in the next lookup.
     */
    public synchronized void installPackage(InstallableTemplatePackageResource r)
    {
        TemplatePackageInstallerFactory installerFactory = new TemplatePackageInstallerFactory();
        TemplatePackageInstaller installer = installerFactory.getInstaller(r);
        FileDownloader fd = new FileDownloader();
        installer.setFileDownloader(fd);
        installer.setPackageInstallRootDir(getPackagesRootDir());
        installer.setPackageTempRootDir(getTempRootDir());
        installer.setUnpackInstalledPackageArchive(isUnpackInstalledPackages());
        installer.setTemplateRepository(this);
        installer.installPackage(r);
        reload();
    }

    public synchronized boolean isPackageAvailable(String packageName)
    {
    	return isPackageAvailable(packageName, true); 
    }
    
    /**
     * With forceCacheRefresh, the local useCache=false makes an initialized repository rescan
     * whatever the field says, so packages copied into Packages by other means are seen. A package
     * counts as available when the cache has an entry under that package name.
     */
    private boolean isPackageAvailable(String packageName, boolean forceCacheRefresh)
    {
    	if (forceCacheRefresh)
        {
    		boolean useCache = false;
    		reloadIfNoCacheModeOrNotInitialized(useCache);
        }
    	else
    	{
    		reloadIfNoCacheModeOrNotInitialized();
        }
        if (templatePackageCache.findByTemplatePackageName(packageName) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * Reads the Packages folder directly instead of the cache, so the result follows the disk even
     * in cache mode. listFiles returns null when the folder is absent, so the folder must exist.
     */
    public synchronized List<String> getTemplatePackageNames()
    {
        List<String> packages = new ArrayList<String>();
        File dir = new File(rootDir, PACKAGES_RELATIVE_PATH);
        for (File f : dir.listFiles())
        {
            String packageName = null;
            if (f.isDirectory())
            {
                packageName = TemplatePackageNameUtils.toTemplatePackageNameFromDirectoryFile(f);
            }
            else if (f.isFile())
            {
                packageName = TemplatePackageNameUtils.toTemplatePackageNameFromArchiveFile(f);
            }
            // Every entry must map to a package name, or Spring's Assert throws; a directory and
            // an archive that map to the same name are listed once.
            Assert.notNull(packageName);
            if (!packages.contains(packageName))
            {
                packages.add(packageName);
            }
        }
        return packages;
    }

    public synchronized File getPackagesRootDir()
    {
        Assert.notNull(rootDir, "repository root dir cannot be null");
        return new File(rootDir, PACKAGES_RELATIVE_PATH);
    }

    public synchronized File getTempRootDir()
    {
        Assert.notNull(rootDir, "repository root dir cannot be null");
        return new File(rootDir, TEMP_DIR_RELATIVE_PATH);
    }


    public synchronized boolean isUseCache()
    {
        return useCache;
    }


    public synchronized void setUseCache(boolean useCache)
    {
        this.useCache = useCache;
    }

    public synchronized boolean isUnpackInstalledPackages()
    {
        return unpackInstalledPackages;
    }

    public synchronized void setUnpackInstalledPackages(boolean unpackInstalledPackages)
    {
        this.unpackInstalledPackages = unpackInstalledPackages;
    }

    /**
     * Loads eagerly only in cache mode; otherwise the first lookup loads lazily. initialized stays
     * false here, so the first lookup afterwards reloads once more.
     */
    public synchronized void init()
    {
        if (useCache)
        {
            reload();
        }
    }
    
    /**
     * Parses one entry of Packages into the cache. A regular file not ending in .fp is read as a
     * zip archive, a directory as an unpacked package, and anything else, .fp files included, is
     * ignored. Parse failures go to the caller, and reload decides which ones are only logged.
     */
    public synchronized void update(File f)
    {
        if (f.isFile() && !f.getName().endsWith(".fp"))
        {        
        	TemplatePackageArchiveBuilder tpaB = new TemplatePackageArchiveBuilder();            		
            TemplatePackageArchive tpa = tpaB.loadFromZipFile(f);
            templatePackageCache.put(tpa);
        }
        else if (f.isDirectory())
        {
        	TemplatePackageDirectoryBuilder tpaB = new TemplatePackageDirectoryBuilder();            		
            TemplatePackageDirectory tpd = tpaB.loadFromDir(f);
            templatePackageCache.put(tpd);
        }
    }
    
    /**
     * Parses the entry with the same rules as update only to read its package type, so reload
     * parses every package twice. An ignored entry leaves ptype null and counts as a
     * non-extension.
     */
    private boolean isExtensionPackage(File f)
    {
    	TemplatePackageType ptype = null;
    	
        if (f.isFile() && !f.getName().endsWith(".fp"))
        {        
        	TemplatePackageArchiveBuilder tpaB = new TemplatePackageArchiveBuilder();            		
            TemplatePackageArchive tpa = tpaB.loadFromZipFile(f);
            ptype = tpa.getTemplatePackageType();
            
        }
        else if (f.isDirectory())
        {
        	TemplatePackageDirectoryBuilder tpaB = new TemplatePackageDirectoryBuilder();            		
            TemplatePackageDirectory tpd = tpaB.loadFromDir(f);
            ptype = tpd.getTemplatePackageType();
        }
        
        if (ptype == TemplatePackageType.Extension)
        {
        	return true;
        }
        return false;
    }

    /**
     * Rebuilds the cache from Packages. A missing folder is only logged and leaves the cache
     * untouched. Extensions are cached before any other package, so an extension lookup made while
     * the others load finds them already present.
     */
    public synchronized void reload()
    {    	
        File dir = new File(rootDir, PACKAGES_RELATIVE_PATH);
        if (!dir.isDirectory())
        {
        	logger.info("repository is configured with non-existing directory: " + dir.getAbsolutePath());
            return;
        }
        // A reload entered during the non-extension pass keeps the cache, because clearing it
        // would drop what the outer pass has loaded so far.
        if (!isLoadingApplications)
        {
            templatePackageCache.clear();
        }
        List<File> extensions = new ArrayList<File>();
        List<File> nonExtensions = new ArrayList<File>();
        // listFiles returns a snapshot array. A classification failure other than the extension
        // validation exception is logged, and that file goes into neither list.
        for (File f : dir.listFiles())
        {
        	try
        	{
            	if (isExtensionPackage(f))
                {
                	extensions.add(f);
                }
                else
                {
                	nonExtensions.add(f);
                }
            }
            catch (ExtensionTemplateJDomValidationException e)
            {
            	// Extension validation errors abort the whole reload instead of being logged;
            	// failing here leaves the just-cleared cache empty.
            	throw e;
            }
        	catch (Exception e)
        	{
        		logger.error("Failed to process file: " + f.getAbsolutePath(), e);
            }
        }
        // unless already loading applications, put the extensions in the cache first
        if (!isLoadingApplications)
        {
            // Skipped in a nested reload, where the outer call has already cached the extensions.
            for (File f : extensions) 
	        {
	        	try
	        	{
	            	update(f);
	            }
	            catch (ExtensionTemplateJDomValidationException e)
	            {
	            	// An abort in this pass leaves only the extensions that were put before the
	            	// failing one.
	            	throw e;
	            }
	        	catch (Exception e)
	        	{
	        		logger.error("Failed to process file: " + f.getAbsolutePath(), e);
	            }
	        }         
        }
        // Raised before the second pass, so the extension lookups that check it skip their own
        // reload while packages load.
        isLoadingApplications = true;
        try
        {
            for (File f : nonExtensions) 
            {
	        	try
	        	{
	            	// Here every exception, extension validation errors included, is only logged,
	            	// so one broken package does not stop the rest.
	            	update(f);
	            }
	        	catch (Exception e)
	        	{
	        		logger.error("Failed to process file: " + f.getAbsolutePath(), e);
	            }
	        }         
        }
        finally
        {
            // Lowered in finally so the flag is not left raised when an Error escapes the loop.
            isLoadingApplications = false;
        }
    }

    /**
     * Returns null when the key is absent or its entry has no archive.
     */
    public synchronized TemplatePackageArchive getTemplatePackageArchive(TemplateKey key)
    {
        reloadIfNoCacheModeOrNotInitialized();
        TemplatePackageCacheEntry e = templatePackageCache.get(key);
        return e != null ? e.getArchive() : null;
    }

    public synchronized TemplatePackageDirectory getTemplatePackageDirectory(TemplateKey key)
    {
        reloadIfNoCacheModeOrNotInitialized();
        TemplatePackageCacheEntry e = templatePackageCache.get(key);
        return e != null ? e.getDirectory() : null;        
    }

    /**
     * Entries without an archive are left out.
     */
    public synchronized List<TemplatePackageArchive> getTemplatePackageArchives()
    {
        reloadIfNoCacheModeOrNotInitialized();
        List<TemplatePackageArchive> all = new ArrayList<TemplatePackageArchive>();
        for (TemplatePackageCacheEntry e : templatePackageCache.getAll())
        {
            TemplatePackageArchive a = e.getArchive();
            if (a != null)
            {
                all.add(a);
            }
        }
        return all;
    }

    /**
     * Entries without a directory are left out.
     */
    public synchronized List<TemplatePackageDirectory> getTemplatePackageDirectories()
    {
        reloadIfNoCacheModeOrNotInitialized();
        List<TemplatePackageDirectory> all = new ArrayList<TemplatePackageDirectory>();
        for (TemplatePackageCacheEntry e : templatePackageCache.getAll())
        {
            TemplatePackageDirectory d = e.getDirectory();
            if (d != null)
            {
                all.add(d);
            }
        }
        return all;
    }
    
    /**
     * Scans dir, not its subfolders, for packages that could be installed and wraps each as a
     * resource; nothing is installed here. dir must be an existing directory, or Spring's Assert
     * throws.
     */
    public synchronized List<InstallableTemplatePackageResource> findInstallableTemplatePackageResources(File dir, boolean detectAndExcludeInstalled)
    {
        Assert.isTrue(dir.isDirectory());
        List<InstallableTemplatePackageResource> installablePackages = new ArrayList<InstallableTemplatePackageResource>();
        for (File fileToEval : dir.listFiles())
        {
            logger.info("evaluating file: " + fileToEval.getAbsolutePath());
            InstallableTemplatePackageResource r = null;

            if (TemplatePackageNameUtils.isValidArchiveFilename(fileToEval))
            {
                TemplatePackageArchiveBuilder tpaB = new TemplatePackageArchiveBuilder();
                try
                {
                    // Parsed only to validate; the result is discarded, and any RuntimeException
                    // from the builder means the file is skipped with a debug log.
                    tpaB.loadFromZipFile(fileToEval);

                    r = new InstallableTemplatePackageArchiveResource(fileToEval);
                }
                catch (RuntimeException e)
                {
                    // The zip was not valid.
                    logger.debug("skipping file: " + fileToEval.getAbsolutePath() + " it is not a valid template package");
                }
            }
            else if (TemplatePackageNameUtils.isValidRpmFilename(fileToEval))
            {
                // On non-unix systems, extract the ZIP file from the RPM
                if (!Os.isFamily("unix"))
                {
                    try
                    {
                        logger.info("Attempting to convert RPM [" + fileToEval.getName() + "] to ZIP file...");
                        // The extracted zip is written into dir itself; listFiles already returned
                        // its snapshot, so this call does not evaluate the new file again.
                        File innerZip = RpmUtil.extractZipFromRpm(fileToEval, dir);
                        if (innerZip != null)
                        {
                            // Validate
                            TemplatePackageArchiveBuilder tpaB = new TemplatePackageArchiveBuilder();
                            try
                            {
                                // The extracted zip must pass the same parse check as a plain
                                // archive before it is offered.
                                tpaB.loadFromZipFile(innerZip);

                                r = new InstallableTemplatePackageArchiveResource(innerZip);
                            }
                            catch (RuntimeException e)
                            {
                                // The zip was not valid.
                                logger.debug("skipping file: " + innerZip.getAbsolutePath() + " it is not a valid template package");
                            }
                        }
                        else
                        {
                            // No zip in RPM?
                            logger.warn("Could not extract ZIP file from RPM [" + fileToEval.getName() + "].  Valid Acme RPM?");
                        }
                    }
                    catch (IOException e)
                    {
                        // The zip could not be extracted from the RPM.
                        logger.debug("skipping file: " + fileToEval.getAbsolutePath() + " could not extract ZIP file from RPM");
                    }
                }
                else
                {
                    // On unix the RPM is wrapped as is, without opening or validating its
                    // contents.
                    r = new InstallableTemplatePackageRpmResource(fileToEval);
                }
            }
            else
            {
                // it's not a zip or rpm at all!
                logger.debug("skipping file: " + fileToEval.getAbsolutePath() + " it is not a valid echos template package zip or rpm");
            }
            
            // Exclusion calls the public isPackageAvailable, which forces a full rescan of
            // Packages for each recognized candidate.
            if (detectAndExcludeInstalled)
            {
                if (r != null && !isPackageAvailable(r.getTemplatePackageName()))
                {
                    installablePackages.add(r);
                }
            }
            else
            {
                // Add it regardless.
                if (r != null)
                {
                    installablePackages.add(r);
                }                
            }
        }
        return installablePackages;    	
    }
    
    /**
     * Looks up by package name instead of by TemplateKey.
     */
    public synchronized TemplatePackage getTemplatePackage(String templatePackageName) 
    {
        reloadIfNoCacheModeOrNotInitialized();
    	TemplatePackageCacheEntry e = templatePackageCache.findByTemplatePackageName(templatePackageName);
    	return e != null ? e.getTemplatePackage() : null;
    }
    
    public synchronized TemplatePackageArchive getTemplatePackageArchive(String templatePackageName)
    {
        reloadIfNoCacheModeOrNotInitialized();
    	TemplatePackageCacheEntry e = templatePackageCache.findByTemplatePackageName(templatePackageName);
    	return e != null ? e.getArchive() : null;
    }

    public synchronized TemplatePackageDirectory getTemplatePackageDirectory(String templatePackageName)
    {
        reloadIfNoCacheModeOrNotInitialized();
    	TemplatePackageCacheEntry e = templatePackageCache.findByTemplatePackageName(templatePackageName);
        return e != null ? e.getDirectory() : null;
    }
    
    public synchronized void setRepositoryMode(RepositoryMode repositoryMode)
    {
        this.repositoryMode = repositoryMode;
    }

    /**
     * Uses the name-only lookup, so all versions of the application are sorted: newest first when
     * ascending is false, oldest first when true.
     */
    public synchronized List<ApplicationTemplate> getApplicationTemplates(String name, boolean ascending)
    {
        return sortByVersion(getApplicationTemplates(name), ascending);
    }

    /**
     * Filters all extension templates by exact name; equals(null) is false, so a null name gives
     * an empty list.
     */
    public synchronized List<ExtensionTemplate> getExtensionTemplates(String name, boolean ascending)
    {
        List<ExtensionTemplate> selected = new ArrayList<ExtensionTemplate>();
        for (ExtensionTemplate t : getExtensionTemplates())
        {
            if (t.getName().equals(name))
            {
                selected.add(t);
            }
        }
        return sortByVersion(selected, ascending);
    }

    /**
     * Sorts the given list in place, then reverses it for ascending order, because the comparator
     * puts the newest first. The returned list is the same object. Collections.sort is stable, so
     * equal versions keep their order, and the reverse then flips them.
     */
    private <T extends BaseTemplate> List<T> sortByVersion(List<T> templates, boolean ascending)
    {
        Collections.sort(templates, new TemplateVersionComparator());
        if (ascending)
        {
            Collections.reverse(templates);
        }
        return templates;
    }

    /**
     * Unlike the two extension lookups above, this one does not check isLoadingApplications, so it
     * can reload during the non-extension pass.
     */
    public synchronized List<ExtensionTemplate> getExtensionTemplates()
    {
        reloadIfNoCacheModeOrNotInitialized();
        List<ExtensionTemplate> selected = new ArrayList<ExtensionTemplate>();
        for (TemplatePackageCacheEntry e : templatePackageCache.getAll(TemplatePackageType.Extension))
        {
            selected.add(e.getTemplatePackage().loadExtensionTemplate());
        }
        return selected;
    }

    /**
     * Null when the key is not cached; otherwise the template is loaded from its package.
     */
    public synchronized Template getTemplate(TemplateKey key)
    {
        TemplatePackage pack = getTemplatePackage(key);
        return pack != null ? pack.loadTemplate() : null;
    }

    /**
     * A package requires a licence when it ships a license folder, as the licence acceptance
     * takes its texts from there.
     */
    public synchronized boolean requiresLicense(TemplatePackageType type, String name, String version)
    {
        // The key is built from name, version and type; a package that is not cached is reported
        // as needing no licence.
        TemplatePackage pack = getTemplatePackage(new TemplateKey(name, version, type));
        if (pack == null)
        {
            return false;
        }
        File f = pack.getTemplatePackageFile();
        // For an unpacked package, only a license subdirectory counts, not a file of that name.
        if (f.isDirectory())
        {
            return new File(f, "license").isDirectory();
        }
        ZipFile zf = null;
        try
        {
            zf = new ZipFile(f);
            // The folder may sit at the zip root or under a top folder named after the package;
            // either entry is enough.
            return zf.getEntry("license/") != null || zf.getEntry(pack.getTemplatePackageName() + "/license/") != null;
        }
        catch (IOException e)
        {
            // Read failures surface as RepositoryException instead of returning false.
            throw new RepositoryException("Failed to read template package " + f.getAbsolutePath(), e);
        }
        finally
        {
            try
            {
                if (zf != null)
                {
                    // Closing in finally releases the zip on every path; a close failure is only
                    // logged, so it cannot replace the result or the original exception.
                    zf.close();
                }
            }
            catch (IOException e)
            {
                logger.warn("Failed to close " + f.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Drops the key from the cache only; the package stays on disk, so in no-cache mode the next
     * lookup reads it back.
     */
    public synchronized void remove(TemplateKey key)
    {
        templatePackageCache.remove(key);
    }

    /**
     * Deletes the temporary files that package installs leave, and reads the packages anew.
     */
    public synchronized void compact()
    {
        File tempDir = getTempRootDir();
        if (tempDir.isDirectory())
        {
            // deleteQuietly removes files and whole subdirectories and swallows failures, so
            // entries that cannot be deleted stay without an error.
            for (File f : tempDir.listFiles())
            {
                FileUtils.deleteQuietly(f);
            }
        }
        // The reload runs even when there is no Temp folder.
        reload();
    }

    /**
     * Empties the cache and clears initialized, so the next lookup reloads from disk and the
     * object stays usable.
     */
    public synchronized void shutdown() throws RepositoryException
    {
        templatePackageCache.clear();
        initialized = false;
    }

    /**
     * template version comparator
     *
     */
    public class TemplateVersionComparator implements Comparator<BaseTemplate>
    {
    	/**
    	 * Parses one numeric piece. Anything not a plain int, such as the empty piece in "1..2",
    	 * becomes Integer.MIN_VALUE and so sorts as oldest, and the full version string is logged.
    	 */
    	private int toInt(String val, String fail)
    	{
    		try
    		{
            	return Integer.parseInt(val);
            }
    		catch (NumberFormatException e)
    		{
    			logger.warn("Unsupported template version: [" + fail + "].  Assigning low sort value.");
    			return Integer.MIN_VALUE;
    		}    		
        }
    	
    	/**
    	 * compare two template objects. this is used when we are sorting templates (for example, extension or application template)
    	 * 
    	 * @param t1 first base template object
    	 * @param t2 second base template object
    	 * @return a negative value if t1 is "newer" than t2 (so sorting gives descending order)
    	 *          0  if t1 equals t2
    	 *          a positive value if t2 is "newer" than t1
    	 */
		@Override
		public int compare(BaseTemplate t1, BaseTemplate t2)
		{
			// Each side's version comes from whichever of the four template types it is; any other
			// BaseTemplate subtype makes compare throw.
			String t1TemplateVersion = null;
			String t2TemplateVersion = null;
			
			// get the template versions for both templates
			if (t1 instanceof ApplicationTemplate)
			{
                t1TemplateVersion = (((ApplicationTemplate)t1).getTemplateVersion());
			}
			else if (t1 instanceof ApplianceTemplate)
			{
			    t1TemplateVersion = (((ApplianceTemplate)t1).getTemplateVersion());
            }
			else if (t1 instanceof LicenseTemplate)
			{
                t1TemplateVersion = (((LicenseTemplate)t1).getTemplateVersion());
			}
			else if (t1 instanceof ExtensionTemplate)
			{
                t1TemplateVersion = (((ExtensionTemplate)t1).getTemplateVersion());
            }
			else
			{
				throw new RuntimeException("Unsupported template type [" + t1.getClass().getCanonicalName() + "]");
			}
			if (t2 instanceof ApplicationTemplate)
			{
                t2TemplateVersion = (((ApplicationTemplate)t2).getTemplateVersion());
			}
			else if (t2 instanceof ApplianceTemplate)
			{
			    t2TemplateVersion = (((ApplianceTemplate)t2).getTemplateVersion());
            }
			else if (t2 instanceof LicenseTemplate)
			{
                t2TemplateVersion = (((LicenseTemplate)t2).getTemplateVersion());
			}
			else if (t2 instanceof ExtensionTemplate)
			{
                t2TemplateVersion = (((ExtensionTemplate)t2).getTemplateVersion());
            }
			else
			{
				throw new RuntimeException("Unsupported template type [" + t2.getClass().getCanonicalName() + "]");
			}
			
	        // The version must split into exactly two parts on "_": "2.1_7" gives ["2.1", "7"],
	        // while "2.1" or "2_1_7" is treated as 0_0.
	        String[] t1Version_build = t1TemplateVersion.split("_");
	        String[] t2Version_build = t2TemplateVersion.split("_");
	        
	        // a version not of the form <version>_<build> is treated as 0_0
            if (t1Version_build.length != 2)
            {
                // t1 has no build
                t1Version_build = new String[] {"0", "0"};
            }

            if (t2Version_build.length != 2)
            {
                // t2 has no build
                t2Version_build = new String[] {"0", "0"};                
            }
            
            // Lower-cases, then removes letters and hyphens, so "2.0-RC" compares as "2.0"; the
            // pattern also matches empty runs, which are replaced by nothing.
            String t1Version = t1Version_build[0].toLowerCase().replaceAll("[a-z\\-]*", "");
            String t2Version = t2Version_build[0].toLowerCase().replaceAll("[a-z\\-]*", "");
                        
            // split takes a regex, so the dot is escaped to split on a literal dot.
            final String[] t1VersionComponents = t1Version.split("\\.");
            final String[] t2VersionComponents = t2Version.split("\\.");
            
            // Walks the longer of the two component lists. Components compare as integers, so 1.10
            // is newer than 1.9. When one list runs out with all shared parts equal, the longer
            // version is newer, so 1.2.1 sorts before 1.2.
            for (int i = 0; i < t2VersionComponents.length || i < t1VersionComponents.length; i++)
            {
                if (i < t2VersionComponents.length && i < t1VersionComponents.length)
                {
                    int t1C = toInt(t1VersionComponents[i], t1TemplateVersion);
                    int t2C = toInt(t2VersionComponents[i], t2TemplateVersion);
                    // Integer.compare yields only -1, 0 or 1, so negating it is safe, where
                    // subtracting MIN_VALUE operands would overflow.
                    int diff = Integer.compare(t1C, t2C);

                    if (diff != 0)
                    {
                        // Every other piece is the same so far - this element is different.
                        return -diff;
                    }
                }
                else if (i < t1VersionComponents.length)
                {
                    //-1 means t2 is less than t1
                    return -1;
                }
                else if (i < t2VersionComponents.length)
                {
                    // +1 means t2 is greater than t1
                    return 1;
                }
            }

            // Builds decide only when every version component is equal: 3.0_12 sorts before 3.0_9,
            // because 12 and 9 compare as numbers.
            final int t1Bn = toInt(t1Version_build[1], t1TemplateVersion);
            final int t2Bn = toInt(t2Version_build[1], t2TemplateVersion);
            final int diff = Integer.compare(t1Bn, t2Bn);

            if (diff != 0)
            {
                return -diff;
            }
			// Zero only when versions and builds match numerically, so "1.0_1" and "1.00_01"
			// compare equal.
			return 0;
		}
    }    
    
}

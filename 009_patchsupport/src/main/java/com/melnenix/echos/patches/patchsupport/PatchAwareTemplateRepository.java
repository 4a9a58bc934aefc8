package com.melnenix.echos.patches.patchsupport;

import com.melnenix.echos.apptemplatesdk.api.repository.InstallableTemplatePackageResource;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackage;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageArchive;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageDirectory;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageType;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.LicenseTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DomainTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.Template;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.repository.PackageInstallationException;
import com.melnenix.echos.apptemplatesdk.repository.RepositoryException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.annotation.Primary;

/**
 * Template repository that allows injection of a real template repository bean.  All calls will be delegated to the bean,
 * with patched templates and packages substituted where a patch exists.
 */
@Primary
public class PatchAwareTemplateRepository implements TemplateRepository {
	
	@Resource(name="realTemplateRepository")
	private TemplateRepository templateRepository;
	
	/**
	 * volatile so other threads see the flag only after registration has been done. Two threads
	 * may both register, but both pass the same repository.
	 */
	private volatile boolean initialized = false;
	
	/**
	 * There are two possibilities here.  This class is being used as a patch provider (ie. the real repository injected via Resource 
	 * attribute as a bean) or, as a proxy around a bean that is supplied by an outside party.
	 */
	public PatchAwareTemplateRepository(){}
	
	/**
	 * For use outside the container, where the repository to wrap is passed directly.
	 */
	public PatchAwareTemplateRepository(TemplateRepository templateRepository){
		this();
		this.templateRepository = templateRepository;
	}
	
	/**
	 * Registration is lazy because, with field injection, the repository is set only after
	 * construction. Every delegated call passes through here, so the first one hands the real
	 * repository to EchOSPatchUtils, which needs it to read unpatched maintenance info.
	 */
	private TemplateRepository getRepository(){
		if(!initialized){
			if(templateRepository == null){
				// Fails on every call until a repository has been injected or passed in.
				throw new IllegalStateException("TemplateRepository cannot be null.");
			}
			EchOSPatchUtils.setRealRepository(templateRepository);
			initialized = true;
		}
		
		return templateRepository;
	}
	
	// TemplateRepository interface implementation below
	
	@Override
	public List<ApplianceTemplate> getApplianceTemplates() {
		return doPatch(getRepository().getApplianceTemplates());
	}

	@Override
	public List<ApplianceTemplate> getApplianceTemplates(String name) {
		return doPatch(getRepository().getApplianceTemplates(name));
	}

	@Override
	public ApplianceTemplate getApplianceTemplate(TemplateKey key) {
		return doPatch(getRepository().getApplianceTemplate(key));
	}

	@Override
	public List<ApplicationTemplate> getApplicationTemplates() {
		return doPatch(getRepository().getApplicationTemplates());
	}

	@Override
	public List<ApplicationTemplate> getApplicationTemplates(String name) {
		return doPatch(getRepository().getApplicationTemplates(name));
	}

	@Override
	public List<ApplicationTemplate> getApplicationTemplates(String name, List<String> versions) {
		return doPatch(getRepository().getApplicationTemplates(name, versions));
	}
	
	@Override
	public ApplicationTemplate getApplicationTemplate(TemplateKey key) {
		return doPatch(getRepository().getApplicationTemplate(key));
	}

	@Override
	public ApplicationTemplate getApplicationTemplate(String name, String version) {
		return doPatch(getRepository().getApplicationTemplate(name, version));
	}

	/**
	 * The TemplatePackage object has to be patched slightly differently since its actually a holder for a single metadata file.
	 */
    @Override
    public TemplatePackage getTemplatePackage(TemplateKey key) {
        return doPatchPackage(getRepository().getTemplatePackage(key));
    }

    /**
     * The TemplatePackageArchive object has to be patched slightly differently since its actually a holder for a single metadata file.
     */
    @Override
    public TemplatePackageArchive getTemplatePackageArchive(TemplateKey key) {
        return  doPatchPackage(getRepository().getTemplatePackageArchive(key));
    }

    /**
     * The TemplatePackageDirectory object has to be patched slightly differently since its actually a holder for a single metadata file.
     */
    @Override
    public TemplatePackageDirectory getTemplatePackageDirectory(TemplateKey key) {
        return doPatchPackage(getRepository().getTemplatePackageDirectory(key));
    }
	
	/**
	 * Calls that return no template or package are delegated unchanged.
	 */
	@Override
	public String getRepositoryRootDir() {
		return getRepository().getRepositoryRootDir();
	}

	@Override
	public void installPackage(InstallableTemplatePackageResource packageSource) throws PackageInstallationException {
		getRepository().installPackage(packageSource);
	}

	@Override
	public boolean isPackageAvailable(String packageName) {
		return getRepository().isPackageAvailable(packageName);
	}

	@Override
	public List<String> getTemplatePackageNames() {
		return getRepository().getTemplatePackageNames();
	}

	/**
     * The TemplatePackageArchive object has to be patched slightly differently since its actually a holder for a single metadata file.
     * @see PatchAwareTemplateRepository#getTemplatePackageArchive(TemplateKey)
     */
    @Override
    public List<TemplatePackageArchive> getTemplatePackageArchives() {
        return doPatchPackage(getRepository().getTemplatePackageArchives());
    }
	
	/**
     * The TemplatePackageDirectory object has to be patched slightly differently since its actually a holder for a single metadata file.
     */
    @Override
    public List<TemplatePackageDirectory> getTemplatePackageDirectories() {
        return doPatchPackage(getRepository().getTemplatePackageDirectories());
    }

    /**
     * The TemplatePackage object has to be patched slightly differently since its actually a holder for a single metadata file.
     */
    @Override
    public TemplatePackage getTemplatePackage(String templatePackageName) {
        return doPatchPackage(getRepository().getTemplatePackage(templatePackageName));
    }

    /**
     * The TemplatePackageArchive object has to be patched slightly differently since its actually a holder for a single metadata file.
     */
    @Override
    public TemplatePackageArchive getTemplatePackageArchive(String templatePackageName) {
        return doPatchPackage(getRepository().getTemplatePackageArchive(templatePackageName));
    }
	
    /**
     * The TemplatePackageDirectory object has to be patched slightly differently since its actually a holder for a single metadata file.
     */
    @Override
    public TemplatePackageDirectory getTemplatePackageDirectory(String templatePackageName) {
        return doPatchPackage(getRepository().getTemplatePackageDirectory(templatePackageName));
    }

	@Override
	public void reload() {
		getRepository().reload();
	}

	@Override
	public void update(File packageFile) {
		getRepository().update(packageFile);
	}

	@Override
	public List<InstallableTemplatePackageResource> findInstallableTemplatePackageResources(File dir, boolean detectAndExcludeInstalled) {
		return getRepository().findInstallableTemplatePackageResources(dir, detectAndExcludeInstalled);
	}

	@Override
	public ApplicationTemplate getNewestApplicationTemplate(String applicationTemplateName, List<String> allowedApplicationTemplateVersions) {
		return doPatch(getRepository().getNewestApplicationTemplate(applicationTemplateName, allowedApplicationTemplateVersions));
	}

	@Override
	public List<ApplicationTemplate> getApplicationTemplates(String name, boolean ascending) {
		return doPatch(getRepository().getApplicationTemplates(name, ascending));
	}

	@Override
	public List<ExtensionTemplate> getExtensionTemplates(String name, boolean ascending) {
		return doPatch(getRepository().getExtensionTemplates(name, ascending));
	}

	@Override
	public LicenseTemplate getLicenseTemplate(String name, String version) {
		return doPatch(getRepository().getLicenseTemplate(name, version));
	}

	@Override
	public ApplianceTemplate getNewestApplianceTemplate(TemplateKey templateKey) {
		return doPatch(getRepository().getNewestApplianceTemplate(templateKey));
	}

	@Override
	public ExtensionTemplate getNewestExtensionTemplate(String extensionName, List<String> allowedExtensionTemplateVersions) {
		return doPatch(getRepository().getNewestExtensionTemplate(extensionName, allowedExtensionTemplateVersions));
	}

	@Override
	public List<ExtensionTemplate> getExtensionTemplates(String name, List<String> versions) {
		return doPatch(getRepository().getExtensionTemplates(name, versions));
	}

	@Override
	public ExtensionTemplate getExtensionTemplate(TemplateKey key) {
		return doPatch(getRepository().getExtensionTemplate(key));
	}

	@Override
	public List<ExtensionTemplate> getExtensionTemplates() {
		return doPatch(getRepository().getExtensionTemplates());
	}
	
	@Override
	public Template getTemplate(TemplateKey key) {
		return doPatch(getRepository().getTemplate(key));
	}
	
	@Override
	public boolean requiresLicense(TemplatePackageType type, String name, String version){
		return getRepository().requiresLicense(type, name, version);
	}
	
	@Override
    public void remove(TemplateKey key){
	    getRepository().remove(key);
	}

    @Override
    public void compact(){
        getRepository().compact();
    }

    /**
    * Delegates shutdown to the real repository.
    */
    @Override
    public void shutdown() throws RepositoryException {
        getRepository().shutdown();
    }
     
    @Override
    public File getPackagesRootDir(){
        return getRepository().getPackagesRootDir();
    }
    
    //END REPOSITORY METHODS
  
	/**
	 * If the specified template has a patch resolve it from the patch provider.
	 * 
	 * This is a pass-through if the supplied template does not have a patch.
	 */
	private <T extends Template>T doPatch(T template){
		T result = template;

		// Only DomainTemplate instances are considered. Other Template types and null are returned
		// as given.
		if (template != null && template instanceof DomainTemplate) {
			DomainTemplate dTemplate = (DomainTemplate) template;
			TemplateKey key = dTemplate.getTemplateKey();

			if (EchOSPatchUtils.hasEchOSPatch(key)) {
                // The template is reloaded from the package whose XML was replaced, so the caller
                // gets a new object built from the patch, carrying the real version and the base
                // package's maintenance info.
                TemplatePackage patchedPackage = doPatchPackage(getRepository().getTemplatePackage(key));
                result = (T) patchedPackage.loadTemplate();
			}
		}

		return result;
	}
	
	/**
	 * The TemplatePackage object has to be patched slightly differently since its actually a holder for a single metadata file.
	 */
	private <T extends TemplatePackage> T doPatchPackage(T templatePackage) {
	    T result = templatePackage;

	    if (templatePackage != null) {
	        TemplateKey key = templatePackage.getTemplateKey();
	        // Always false while patches are disabled, which makes every package a pass-through.
	        if (EchOSPatchUtils.hasEchOSPatch(key)) {
	            // The metadata file name comes from the package type, and true keeps the base
	            // package's maintenance info. Results are cached per key, location and flag, so
	            // repeated lookups reuse the bytes.
	            byte[] patchedMetaDataFile = EchOSPatchUtils.getPatchResourceFromManifestEntry(key, templatePackage.getTemplatePackageType().getMetadataFileName(), true);
	            try {
                    // The package instance obtained from the real repository is modified in place
                    // and returned.
                    templatePackage.setTemplateXml(new String(patchedMetaDataFile, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Error patching template XML", e);
                }
	        }
	    }

	    return result;
    }

	
    
    /**
	 * Given a list of templates, return a new list where each template that had a patch is patched.
	 */
	private <T extends DomainTemplate>List<T> doPatch(List<T> templates){
		// A new list in the delegate's order. Null elements stay null.
		List<T> result = new LinkedList<T>();

		for(T template : templates){
			result.add(doPatch(template));
		}

		return result;
	}
	
	/**
	  * Given a list of template packages, return a new list where each package that had a patch is patched.
	  */
	 private <T extends TemplatePackage> List<T> doPatchPackage(List<T> templatePackages) {
	     // Packages are handled the same way as templates above, and null elements pass through
	     // unchanged.
	     List<T> result = new LinkedList<T>();

	        for (T templatePackage : templatePackages) {
	            result.add(doPatchPackage(templatePackage));
	        }

	        return result;
    }
	
}

package com.melnenix.echos.patches.patchsupport;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackage;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.MaintenanceInfoTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.DomainTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplatePackagingType;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ApplianceTemplateXmlMapping;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ApplianceTemplateXmlMappingFactory;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ApplicationTemplateXmlMapping;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ApplicationTemplateXmlMappingFactory;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ExtensionTemplateXmlMapping;
import com.melnenix.echos.apptemplatesdk.api.template.xml.ExtensionTemplateXmlMappingFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for obtaining resources from the patch bundle.
 */
public class EchOSPatchUtils {
	/**
	 * Must stay declared above patchesEnabled, because static initializers run in textual order
	 * and patchesEnabled() logs through this field.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(EchOSPatchUtils.class);
	
	static final Map<String,Map<String,Map<String,String>>> patchMapping = new HashMap<String,Map<String,Map<String,String>>>();
	
	//cache of template key -> (resource location and maintenance info flag -> literal byte content)
	private static Map<TemplateKey, Map<String,byte[]>> patchCache;
	
	/**
	 * Evaluated once at class load, before the static block below reads it, so later changes to
	 * the configuration or system property have no effect.
	 */
	static final boolean patchesEnabled = patchesEnabled();
	
	private static TemplateRepository templateRepository;
	
	
	static{
		if(patchesEnabled){
			try{
				String mappingFileName =   "com/melnenix/echos/patches/patch_mapping.dat";
				ClassLoader cl = getClassLoaderForResource(mappingFileName);
				InputStream inStream = cl.getResourceAsStream(mappingFileName);
				BufferedReader input = new BufferedReader(new InputStreamReader(inStream));
				String line = null;

				
				while((line = input.readLine()) != null){
					line = line.trim();
					
					//skip remark lines
					if(line.startsWith("#") || "".equals(line)) continue;
					
					//Format:  packageType,appName,version,datFolder
					String parts[] = line.split(",");
					
					// Any field count other than four aborts class initialization. String.split
					// drops trailing empty fields, so "a,b,c," counts as three.
					if(parts.length == 4){
						// Fields are not trimmed, so spaces around commas become part of the keys.
						// Lookups lowercase the type and strip spaces from the name, so entries
						// need that form, e.g. "application,MyApp,2.1,myapp_21".
						String type = parts[0];
						String name = parts[1];
						String ver = parts[2];
						String path = parts[3]; 
						
						Map<String,Map<String,String>> nameMapping = patchMapping.get(type);
						if(nameMapping == null){
							nameMapping = new HashMap<String,Map<String,String>>();
							patchMapping.put(type, nameMapping);
						}
						
						Map<String,String> verMapping = nameMapping.get(name);
						if(verMapping == null){
							verMapping = new HashMap<String,String>();
							nameMapping.put(name, verMapping);
						}
						
						// A repeated type, name and version fails initialization instead of
						// replacing the earlier folder.
						if (verMapping.put(ver, path) != null){
							throw new RuntimeException("Duplicate path entry [" + line + "]");
						}
					}else{
						throw new RuntimeException("Bad patch mapping: [" + line + "]");
					}
				}
			}catch(IOException ioe){
				throw new RuntimeException("Error reading patch_mapping.dat", ioe);
			}
		}
		// Created even when patches are disabled, since the public lookups reach getPatchResource
		// regardless.
		patchCache = new WeakHashMap<TemplateKey, Map<String,byte[]>>();
	}
	
	/**
	 * Sets the real repository used to look up unpatched templates and packages.
	 * Called by the patch-aware repository on first access.
	 */
	static void setRealRepository(TemplateRepository templateRepository){
		EchOSPatchUtils.templateRepository = templateRepository;
	}
	
	
	/**
	 * Returns whether patches are enabled and a patch manifest exists for the given template key.
	 */
	public static boolean hasEchOSPatch(TemplateKey key){
		return patchesEnabled && getPatchManifestPath(key) != null;
	}
	
	/**
     * Return whether or not patches can populate template resources.
     * 
     * Returns the value of:
     * 
     * <ul>
     *  <li>&gt; EchosServerConfiguration.isEchosApplicationPatchesEnabled(), if available.</li>
     *  <li>&gt; system property "appPatchesEnabled" with default true, otherwise.</li>
     * </ul>    
     *
     * @return if patching is enabled
     */
    private static boolean patchesEnabled() {
        
        // null means undecided. A missing configuration, a failed reflective call and a null
        // setting all fall through to the system property.
        Boolean result = null;
        
        // The server configuration class is looked up reflectively, as it may not be available
        try {
            Class<?> clazz = Class.forName("com.melnenix.echos.server.api.core.framework.configuration.EchosServerConfiguration");
            Method getInstance = clazz.getMethod("getInstance");
            Method isEchosApplicationPatchesEnabled = clazz.getMethod("isEchosApplicationPatchesEnabled");
            
            Object serverConfig = getInstance.invoke(null);
            if (serverConfig != null) {
                Object value = isEchosApplicationPatchesEnabled.invoke(serverConfig);
                result = (value != null) ? (Boolean) value : null;
            } else {
                LOG.warn("Unable to get EchosServerConfiguration");
            }
        } catch (Exception e) {
            LOG.debug("Unable to reflectively invoke EchosServerConfiguration.isEchosApplicationPatchesEnabled()");
        }
        
        if (result == null) {
            // Boolean.valueOf is true only for "true" in any letter case; any other value, such as
            // "yes", disables patches.
            result = Boolean.valueOf(System.getProperty("appPatchesEnabled", "true"));
        }
        
        return result;
    }
    
	/**
	 * Returns the classpath location of the patch manifest for the given template.
	 * 
	 * The manifest contains location information for each stored patch.
	 * 
	 * @param key Template key for current package.
	 * @return Name of the classloader resource or null if no patches.
	 */
	public static String getPatchManifestPath(TemplateKey key){
		return getPatchResourceClasspathLocation(key, "MANIFEST");
	}
	
	/**
	 * Returns whether the manifest entry is a symbolic reference, i.e. contains a '&gt;'.
	 * 
	 * Symbolic entries start with ${common} and the target path follows the '&gt;'.
	 *
	 * @param manifestEntry Entry from the manifest.
	 * @return if this entry should be looked up in ${common}.
	 */
	public static boolean isManifestEntrySymbolic(String manifestEntry){
		// Only the presence of '>' is checked here. The ${common} prefix is enforced when the
		// location is resolved.
		return manifestEntry.indexOf('>') > -1;
	}
	
	/**
	 * Returns the path to write the resource to in the package dir.
	 * @param manifestEntry Path entry key.
	 * @return  The part after '&gt;' for symbolic entries, otherwise the entry itself, trimmed.
	 */
	public static String getTargetPathFromManifestEntry(String manifestEntry){
		int delimiterIdx = manifestEntry.indexOf('>');
		// "${common}/img/a.png > img/a.png" yields "img/a.png"; "conf/app.xml " yields
		// "conf/app.xml".
		return (delimiterIdx == -1? manifestEntry : manifestEntry.substring(delimiterIdx+1)).trim();
	}
	
	/**
	 * Returns the resource classpath location for a manifest entry.
	 * 
	 * Non-symbolic entries are resolved through the patch mapping of the template; symbolic entries
	 * refer to common resources shared across all patches under ${common}.
	 * 
	 * @param manifestEntry Path entry key
	 * @return classpath location, or null if the template has no patch mapping
	 */
	public static String getPatchResourceClasspathLocation(TemplateKey key, String manifestEntry){
		String patchBaseLocation = "com/melnenix/echos/patches/";
        String result = null;

        if (manifestEntry == null || "".equals(manifestEntry)) {
            throw new IllegalArgumentException("Bad manifest entry");
        }

        manifestEntry = manifestEntry.trim();

        if (!isManifestEntrySymbolic(manifestEntry)) {
        	// A package type printing as APPLICATION with name "My App" and version "2.1" looks up
        	// "application", "MyApp", "2.1". The version is used unchanged.
        	String type = key.getPackageType().toString().toLowerCase();
        	String name = key.getName().replace(" ", "");
        	String version = key.getVersion();

            Map<String, Map<String, String>> nameMapping = patchMapping.get(type);
            if (nameMapping != null) {
                Map<String, String> verMapping = nameMapping.get(name);
                if (verMapping != null) {
                    String path = verMapping.get(version);
                    if (path != null) {
                        result = patchBaseLocation + path + "/" + manifestEntry;
                    }
                }
            }
        } else {
          //symbolic resource reference to common path
        	String commonLocation = patchBaseLocation + "common/";
            String commonPrefix = "${common}/";

            if (manifestEntry.startsWith(commonPrefix)) {
              // The part before the first '>' is trimmed and resolved under common/ regardless of
              // the key, e.g. "${common}/img/a.png > img/a.png" becomes
              // com/melnenix/echos/patches/common/img/a.png.
              String relativePath = manifestEntry.substring(commonPrefix.length(), manifestEntry.indexOf('>')).trim();
              result = commonLocation + relativePath;
            } else {
                throw new IllegalArgumentException("Symbolic references must be prefixed with ${common}");
            }
        }
        return result;
	}
	
	/**
	 * Retrieve the real resource to put in the appropriate location in the package.
	 * 
	 * Template metadata files get the real version and maintenance info applied.
	 * 
	 * @param manifestEntry The manifest entry key.
	 * @param preserveMaintenanceInfo Whether to copy the maintenance info of the unpatched package.
	 * @return Real resource.
	 */
	public static byte[] getPatchResourceFromManifestEntry(TemplateKey key, String manifestEntry, boolean preserveMaintenanceInfo){
		String resourceLocation = getPatchResourceClasspathLocation(key, manifestEntry);
		return getPatchResource(key, resourceLocation, preserveMaintenanceInfo);
	}
	
	public static byte[] getPatchResourceByLocation(TemplateKey key, String resourceLocation, boolean preserveMaintenanceInfo){
	    return getPatchResource(key, resourceLocation, preserveMaintenanceInfo);
	}
	
	/**
	 * Synchronized because patchCache is a WeakHashMap, which is not thread-safe. Loading happens
	 * under the same lock, so concurrent callers wait for each other.
	 */
	private synchronized static byte[] getPatchResource(TemplateKey key, String resourceLocation, boolean preserveMaintenanceInfo){

		Map<String,byte[]> keyCache = patchCache.get(key);
		// The flag is part of the key because metadata files come out differently with and without
		// preserved maintenance info, e.g. ".../myapp_21/MANIFEST|true".
		String cacheKey = resourceLocation + "|" + preserveMaintenanceInfo;

		if(keyCache != null){
			byte[] result = keyCache.get(cacheKey);

			if(result != null){
				// Every caller gets the same cached array, so callers must not modify it.
				return result;
			}
		}else{
			keyCache = new HashMap<String,byte[]>();
			patchCache.put(key, keyCache);
		}


		byte[] buff = new byte[2 * 1024];
		ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
		int read = -1;

		try {
			ClassLoader cl = getClassLoaderForResource(resourceLocation);
			BufferedInputStream in = new BufferedInputStream(cl.getResourceAsStream(resourceLocation), buff.length);

			while ((read = in.read(buff)) >= 0) {
				outputBytes.write(buff, 0, read);
			}

			// Only an exact match of the last path segment with one of the three metadata file
			// names triggers a rewrite. Other files are returned byte for byte.
			String fileName = resourceLocation.substring(resourceLocation.lastIndexOf('/') + 1);
			String templateXml;

			//manipulate application
			if (TemplatePackage.APPLICATION_TEMPLATE_METADATA_FILENAME.equals(fileName)) {
				ApplicationTemplateXmlMappingFactory applicationFactory = new ApplicationTemplateXmlMappingFactory();
				ApplicationTemplateXmlMapping applicationXmlMapping = applicationFactory.getApplicationTemplateXmlMapping();
				templateXml = outputBytes.toString("UTF8");
				ApplicationTemplate template = applicationXmlMapping.fromXML(templateXml);

				//set the real version
				template.setTemplateVersion(key.getVersion());
				//maintenance info
				ApplicationTemplate unpatched = templateRepository.getApplicationTemplate(key);
				// Maintenance info comes from the base package found under the repository's own
				// key. The real repository must be registered through setRealRepository before any
				// metadata file is read.
				handleMaintenanceInfo(template, unpatched.getTemplateKey(), preserveMaintenanceInfo);

				templateXml = applicationXmlMapping.toXML(template);
				// Drops the original bytes so only the rewritten XML is cached and returned.
				outputBytes.reset();
				outputBytes.write(templateXml.getBytes("UTF8"));

				//manipulate extension
			} else if (TemplatePackage.EXTENSION_TEMPLATE_METADATA_FILENAME.equals(fileName)) {
				ExtensionTemplateXmlMappingFactory extensionFactory = new ExtensionTemplateXmlMappingFactory();
				ExtensionTemplateXmlMapping extensionXmlMapping = extensionFactory.getExtensionTemplateXmlMapping();
				templateXml = outputBytes.toString("UTF8");
				ExtensionTemplate template = extensionXmlMapping.fromXML(templateXml);

				//set the real version
				template.setTemplateVersion(key.getVersion());
				//maintenance info
				ExtensionTemplate unpatched = templateRepository.getExtensionTemplate(key);
				handleMaintenanceInfo(template, unpatched.getTemplateKey(), preserveMaintenanceInfo);

				templateXml = extensionXmlMapping.toXML(template);
				outputBytes.reset();
				outputBytes.write(templateXml.getBytes("UTF8"));

				//manipulate appliance
			} else if (TemplatePackage.APPLIANCE_TEMPLATE_METADATA_FILENAME.equals(fileName)) {
				ApplianceTemplateXmlMappingFactory applianceFactory = new ApplianceTemplateXmlMappingFactory();
				ApplianceTemplateXmlMapping applianceXmlMapping = applianceFactory.getApplianceTemplateXmlMapping();
				templateXml = outputBytes.toString("UTF8");
				ApplianceTemplate template = applianceXmlMapping.fromXML(templateXml);

				//set the real version
				template.setTemplateVersion(key.getVersion());
				//maintenance info
				ApplianceTemplate unpatched = templateRepository.getApplianceTemplate(key);
				handleMaintenanceInfo(template, unpatched.getTemplateKey(), preserveMaintenanceInfo);

				templateXml = applianceXmlMapping.toXML(template);
				outputBytes.reset();
				outputBytes.write(templateXml.getBytes("UTF8"));
			}
		} catch (IOException ioe) {
			throw new RuntimeException("Error reading patch.", ioe);
		}

		byte[] bytes = outputBytes.toByteArray();

		// Stored only after a successful read. An exception leaves no entry for this location and
		// flag.
		keyCache.put(cacheKey, bytes);
		return bytes;
	}
	
	/*
	 * if we are supposed to preserve the existing maintenance info then 
	 * just copy it from the base package.  Otherwise mark it as an EchOS patch.
	 */
	private static void handleMaintenanceInfo(DomainTemplate toPatch, TemplateKey unpatchedKey, boolean preserveMaintenanceInfo){
	    // templateRepository is the real, unpatched repository, so this reads the base package
	    // without re-entering patch handling. A missing base package is an error.
	    TemplatePackage tp = templateRepository.getTemplatePackage(unpatchedKey);
	    MaintenanceInfoTemplate mit = null;
	    if(tp != null){
    	    if(preserveMaintenanceInfo){
    	        // Cloned so the patched template does not share this object with the base package
    	        // header. If the base has no maintenance info, the patched template gets none
    	        // either.
    	        mit = ((DomainTemplate)tp.loadTemplateHeader()).getMaintenanceInfoTemplates();
    	        if(mit != null){
    	            mit = mit.clone();
    	        }        
    	    }else{
    	        // Nothing is copied in this case. The template only carries a fresh entry marked
    	        // as ECHOS_PATCH.
    	        mit = new MaintenanceInfoTemplate();
    	        mit.setPackageType(TemplatePackagingType.ECHOS_PATCH);
    	    }
	    }else{
	        throw new IllegalStateException("Attempted to patch resource of missing template [" + toPatch.toString() + "]");
	    }
	    toPatch.setMaintenanceInfoTemplates(mit);
	}

	/**
     * Returns the classloader that we need to get the resource: walking up from the context class loader,
     * the outermost loader that still finds the resource.
     * 
     * @param name Name of the resource.
     * @return Classloader instance, or the context class loader if the resource is not found.
     */
    public static ClassLoader getClassLoaderForResource(String name) {
        ClassLoader baseLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader parentLoader = baseLoader;
        ClassLoader cl = baseLoader;

        // Climbs while the current loader still sees the resource and returns the last loader that
        // did. If the context loader cannot see it, the context loader itself is returned.
        while (cl != null && cl.getResource(name) != null) {
            parentLoader = cl;
            cl = cl.getParent();
        }
        return parentLoader;
    }
}

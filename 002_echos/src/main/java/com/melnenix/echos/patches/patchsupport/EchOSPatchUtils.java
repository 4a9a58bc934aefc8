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
 * Utility class for EchOS patch-related methods.
 */
public class EchOSPatchUtils {
	private static final Logger LOG = LoggerFactory.getLogger(EchOSPatchUtils.class);

	static final Map<String, Map<String, Map<String, String>>> patchMapping = new HashMap<String, Map<String, Map<String, String>>>();

	/**
	 * Static fields initialize in textual order, so this must stay below LOG, which
	 * patchesEnabled() uses, and above the static block that reads it. The flag is fixed once at
	 * class load, so later changes to the configuration or the system property have no effect.
	 */
	static final boolean patchesEnabled = patchesEnabled();

	private static TemplateRepository templateRepository;

	private static Map<TemplateKey, Map<String, byte[]>> patchCache;

	static {
		if (patchesEnabled) {
			try {
				// read patch mappings
				String mappingFileName = "com/melnenix/echos/patches/patch_mapping.dat";

				ClassLoader cl = getClassLoaderForResource(mappingFileName);
				// The mapping file must be on the classpath; any failure in this block makes class
				// loading fail.
				InputStream inStream = cl.getResourceAsStream(mappingFileName);
				BufferedReader input = new BufferedReader(new InputStreamReader(
						inStream));

				String line = null;
				while ((line = input.readLine()) != null) {
					line = line.trim();

					// skip commented and empty entries
					if (line.startsWith("#") || "".equals(line)) {
						continue;
					}

					// Exactly four fields are required, so a path containing a comma is rejected.
					// Fields are not trimmed, so spaces around commas become part of the keys.
					String[] parts = line.split(",");
					if (parts.length == 4) {
						// type, name, version, path

						String type = parts[0];
						String name = parts[1];
						String ver = parts[2];
						String path = parts[3];

						// name -> version -> path
						Map<String, Map<String, String>> nameMapping = patchMapping
								.get(type);
						if (nameMapping == null) {
							nameMapping = new HashMap<String, Map<String, String>>();
							patchMapping.put(type, nameMapping);
						}

						// version -> path
						Map<String, String> verMapping = nameMapping.get(name);
						if (verMapping == null) {
							verMapping = new HashMap<String, String>();
							nameMapping.put(name, verMapping);
						}

						// path
						if (verMapping.put(ver, path) != null) {
							// we do not allow duplicates
							throw new RuntimeException("Duplicate path entry ["
									+ line + "]");
						}
					} else {
						throw new RuntimeException("Bad patch mapping: ["
								+ line + "]");
					}
				}
			} catch (IOException ioe) {
				throw new RuntimeException("Error reading patch_mapping.dat",
						ioe);
			}
		}

		// Weak keys let a key's cached resources be dropped once the TemplateKey is no longer
		// strongly referenced elsewhere. Access is guarded by the synchronized getPatchResource,
		// since neither map type is thread-safe.
		patchCache = new WeakHashMap<TemplateKey, Map<String, byte[]>>();
	}

	/**
	 * Gives access to the real (unpatched) template repository.
	 * 
	 * @param repository
	 */
	static void setRealRepository(TemplateRepository repository) {
		// Called before any template metadata file is patched, since the maintenance info and
		// unpatched keys come from this repository.
		templateRepository = repository;
	}

	/**
	 * Check whether an EchOS patch exists for the specified key.
	 *
	 * @param key
	 * @return
	 */
	public static boolean hasEchOSPatch(TemplateKey key) {
		return patchesEnabled && (getPatchManifestPath(key) != null);
	}

	private static boolean patchesEnabled() {
		Boolean result = null;
		try {
			Class<?> clazz = Class
					.forName("com.melnenix.echos.server.api.core.framework.configuration.EchosServerConfiguration");
			Method getInstance = clazz.getMethod("getInstance");
			Method isEchosApplicationPatchesEnabled = clazz
					.getMethod("isEchosApplicationPatchesEnabled");
			Object serverConfig = getInstance.invoke(null);
			if (serverConfig != null) {

				Object r = isEchosApplicationPatchesEnabled.invoke(serverConfig);
				// A null return from the configuration also falls through to the system property.
				result = (r != null) ? (Boolean) r : null;
			} else {
				LOG.warn("Unable to get EchosServerConfiguration");
			}
		} catch (Exception e) {
			// result already null, do nothing
			LOG.debug("Unable to reflectively invoke EchosServerConfiguration.isEchosApplicationPatchesEnabled()");
		}
		if (result == null) {
			// Used only when the configuration yields no value. Boolean.valueOf is true only for
			// "true", ignoring case, so any other property value disables patches.
			result = Boolean.valueOf(System.getProperty("appPatchesEnabled", "true"));
		}
		return result;
	}

	/**
	 * Retrieve the EchOS patch manifest classpath location for the specified
	 * key.
	 *
	 * @param key
	 * @return
	 */
	public static String getPatchManifestPath(TemplateKey key) {
		return getPatchResourceClasspathLocation(key, "MANIFEST");
	}

	/**
	 * Check whether the specified manifest entry is symbolic. A symbolic
	 * manifest entry is one that refers to an EchOS patch resource shared among
	 * multiple applications.
	 *
	 * A symbolic manifest entry is simply one that contains a '>'.
	 *
	 * @param manifestEntry
	 * @return
	 */
	public static boolean isManifestEntrySymbolic(String manifestEntry) {
		return manifestEntry.indexOf('>') > -1;
	}

	/**
	 * Retrieve the EchOS patch target path for the specified manifest entry.
	 *
	 * For a symbolic entry, this is the substring after the '>' character;
	 * while for a nonsymbolic entry this is simply the manifest entry itself.
	 *
	 * @param manifestEntry
	 * @return
	 */
	public static String getTargetPathFromManifestEntry(String manifestEntry) {
		int delimiterIdx = manifestEntry.indexOf('>');

		// For example, "${common}/a.xml > conf/a.xml" gives "conf/a.xml".
		return ((delimiterIdx == -1) ? manifestEntry : manifestEntry.substring(
				delimiterIdx + 1)).trim();
	}

	/**
	 * Read the patch manifest for the specified template key.
	 *
	 * The map returned is keyed by the target path of each manifest entry, with
	 * the value indicating the classpath location for this EchOS patch resource.
	 *
	 * @param key
	 * @return
	 */
	public static Map<String, String> readPatchManifest(TemplateKey key) {
		Map<String, String> result = new HashMap<String, String>();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		String manifestPath = getPatchManifestPath(key);
		if (manifestPath != null) {
			// add the manifest path itself
			result.put("manifest", manifestPath);

			BufferedReader input = null;

			try {
				input = new BufferedReader(new InputStreamReader(cl.getResourceAsStream(manifestPath)));

				String manifestEntry = null;

				while ((manifestEntry = input.readLine()) != null) {
					manifestEntry = manifestEntry.trim();

					// skip commented and empty entries
					if (manifestEntry.startsWith("#")
							|| "".equals(manifestEntry)) {
						continue;
					}

					String classpathLocation = getPatchResourceClasspathLocation(
							key, manifestEntry);

					// A single unresolvable entry fails the whole manifest. Entries are checked
					// against the context loader, not getClassLoaderForResource.
					if (classpathLocation != null && cl.getResource(classpathLocation) != null) {
						String targetPath = getTargetPathFromManifestEntry(manifestEntry);
						// A later entry with the same target path replaces an earlier one, and a
						// target path of "manifest" replaces the manifest's own location.
						result.put(targetPath, classpathLocation);
					} else {
						throw new IllegalArgumentException(
								"Missing resource for manifest entry: [" + manifestEntry
								                                          + "] resource: [" + classpathLocation + "]");
					}
				}
			} catch (IOException ioe) {
				throw new RuntimeException("Error while reading manifest ["
						+ manifestPath + "]", ioe);
			} finally {
				if(input != null) {
					try {
						input.close();
					} catch(IOException e) {
						LOG.error("Error closing patch MANIFEST [" + manifestPath + "]", e);
					}
				}
			}

			return result;
		} else {
			// Also reached when patches are disabled, since the mapping is then empty; check
			// hasEchOSPatch first.
			throw new IllegalStateException("Missing manifest path for key ["
					+ key.toString() + "]");
		}
	}

	/**
	 * Retrieve the patch resource path for the specified key and manifest entry.
	 *
	 * @param key
	 * @param manifestEntry
	 * @return
	 */
	public static String getPatchResourceClasspathLocation(TemplateKey key, String manifestEntry) {
		String patchBaseLocation = "com/melnenix/echos/patches/";
		String result = null;

		if ((manifestEntry == null) || "".equals(manifestEntry)) {
			throw new IllegalArgumentException("Bad manifest entry");
		}

		// sanitize the entry
		manifestEntry = manifestEntry.trim();

		if (!isManifestEntrySymbolic(manifestEntry)) {
			// The lookup normalizes the key to match mapping-file entries: the type is lowercased,
			// spaces are removed from the name ("My App" becomes "MyApp"), and the version must
			// match exactly.
			String type = key.getPackageType().toString().toLowerCase();
			String name = key.getName().replace(" ","");
			String version = key.getVersion();

			Map<String, Map<String, String>> nameMapping = patchMapping
					.get(type);
			if (nameMapping != null) {
				Map<String, String> verMapping = nameMapping.get(name);
				if (verMapping != null) {
					String path = verMapping.get(version);
					if (path != null) {
						// For example, mapped path "app/1" and entry "MANIFEST" give
						// "com/melnenix/echos/patches/app/1/MANIFEST". The result stays null when
						// type, name or version has no mapping.
						result = patchBaseLocation + path + "/" + manifestEntry;
					}
				}
			}
		} else {
			String commonLocation = patchBaseLocation + "common/";
			String commonPrefix = "${common}/";

			if (manifestEntry.startsWith(commonPrefix)) {
				// remove the prefix and substitute the root of the common
				// patches

				String relativePath = manifestEntry.substring(
						commonPrefix.length(), manifestEntry.indexOf('>')).trim();
				result = commonLocation + relativePath;

			} else {
				throw new IllegalArgumentException("Symbolic references must be prefixed with ${common}");
			}
		}

		return result;
	}

	/**
	 * Retrieve a patch resource for the specified key, manifest entry and
	 * maintenance info flag.
	 *
	 * @param key
	 * @param manifestEntry
	 * @param preserveMaintenanceInfo
	 * @return
	 */
	public static byte[] getPatchResourceFromManifestEntry(TemplateKey key, String manifestEntry,
			boolean preserveMaintenanceInfo) {
		String resourceLocation = getPatchResourceClasspathLocation(key, manifestEntry);

		return getPatchResource(key, resourceLocation, preserveMaintenanceInfo);
	}

	public static byte[] getPatchResourceByLocation(TemplateKey key, String resourceLocation,
			boolean preserveMaintenanceInfo) {
		return getPatchResource(key, resourceLocation, preserveMaintenanceInfo);
	}

	/**
	 * Retrieve a patch resource for the specified key, location and maintenance
	 * info flag.
	 *
	 * @param key
	 * @param resourceLocation
	 * @param preserveMaintenanceInfo
	 * @return
	 */
	private static synchronized byte[] getPatchResource(TemplateKey key,
			String resourceLocation, boolean preserveMaintenanceInfo) {

		// The flag is part of the key because the same metadata file yields different bytes for
		// true and false, e.g. "true:com/melnenix/echos/patches/common/a.xml".
		String cacheKey = preserveMaintenanceInfo + ":" + resourceLocation;
		Map<String, byte[]> keyCache = patchCache.get(key);
		if (keyCache != null) {
			byte[] result = keyCache.get(cacheKey);
			if (result != null) {
				// The cached array itself is returned to every caller, so modifying it changes
				// what later callers receive.
				return result;
			}
		} else {
			keyCache = new HashMap<String, byte[]>();
			patchCache.put(key, keyCache);
		}

		byte[] buff = new byte[2048];

		ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();

		int read = -1;
		try {
			ClassLoader cl = getClassLoaderForResource(resourceLocation);
			BufferedInputStream in = new BufferedInputStream(cl
					.getResourceAsStream(resourceLocation), buff.length);

			while ((read = in.read(buff)) >= 0) {
				outputBytes.write(buff, 0, read);
			}

			// Only the three template metadata files are rewritten; any other resource is returned
			// byte for byte.
			String fileName = resourceLocation.substring(resourceLocation
					.lastIndexOf('/') + 1);

			if (TemplatePackage.APPLICATION_TEMPLATE_METADATA_FILENAME
					.equals(fileName)) {

				ApplicationTemplateXmlMappingFactory applicationFactory = 	new ApplicationTemplateXmlMappingFactory();
				ApplicationTemplateXmlMapping applicationXmlMapping = applicationFactory.getApplicationTemplateXmlMapping();

				String templateXml = outputBytes.toString("UTF8");

				ApplicationTemplate template = applicationXmlMapping.fromXML(templateXml);
				// The patched template reports the requested key's version, whatever the patch
				// file says.
				template.setTemplateVersion(key.getVersion());

				// The real repository must have been set through setRealRepository before any
				// metadata file is requested.
				ApplicationTemplate unpatched = templateRepository
						.getApplicationTemplate(key);

				handleMaintenanceInfo(template, unpatched.getTemplateKey(), preserveMaintenanceInfo);

				templateXml = applicationXmlMapping.toXML(template);

				outputBytes.reset();
				outputBytes.write(templateXml.getBytes("UTF8"));
			} else if (TemplatePackage.EXTENSION_TEMPLATE_METADATA_FILENAME
					.equals(fileName)) {

				ExtensionTemplateXmlMappingFactory extensionFactory = new ExtensionTemplateXmlMappingFactory();
				ExtensionTemplateXmlMapping extensionXmlMapping = extensionFactory.getExtensionTemplateXmlMapping();

				String templateXml = outputBytes.toString("UTF8");

				ExtensionTemplate template = extensionXmlMapping
						.fromXML(templateXml);
				template.setTemplateVersion(key.getVersion());

				ExtensionTemplate unpatched = templateRepository
						.getExtensionTemplate(key);

				handleMaintenanceInfo(template, unpatched.getTemplateKey(),
						preserveMaintenanceInfo);

				templateXml = extensionXmlMapping.toXML(template);

				outputBytes.reset();
				outputBytes.write(templateXml.getBytes("UTF8"));
			} else if (TemplatePackage.APPLIANCE_TEMPLATE_METADATA_FILENAME
					.equals(fileName)) {

				ApplianceTemplateXmlMappingFactory applianceFactory = 	new ApplianceTemplateXmlMappingFactory();
				ApplianceTemplateXmlMapping applianceXmlMapping = applianceFactory.getApplianceTemplateXmlMapping();

				String templateXml = outputBytes.toString("UTF8");

				ApplianceTemplate template = applianceXmlMapping.fromXML(templateXml);
				template.setTemplateVersion(key.getVersion());

				ApplianceTemplate unpatched = templateRepository
						.getApplianceTemplate(key);

				handleMaintenanceInfo(template, unpatched.getTemplateKey(), preserveMaintenanceInfo);

				templateXml = applianceXmlMapping.toXML(template);

				outputBytes.reset();
				outputBytes.write(templateXml.getBytes("UTF8"));
			}
		} catch (IOException ioe) {
			throw new RuntimeException("Error reading patch.", ioe);
		}

		byte[] bytes = outputBytes.toByteArray();
		keyCache.put(cacheKey, bytes);

		return bytes;
	}

	private static void handleMaintenanceInfo(DomainTemplate toPatch,
			TemplateKey unpatchedKey, boolean preserveMaintenanceInfo) {
		// now patch the maintenance info templates

		TemplatePackage tp = templateRepository.getTemplatePackage(unpatchedKey);
		if (tp != null) {
			MaintenanceInfoTemplate mit;

			if (preserveMaintenanceInfo) {
				// The unpatched package header's maintenance info is cloned, so the patched
				// template does not share that object. It may be null, and is then set as null.
				mit = ((DomainTemplate) tp.loadTemplateHeader())
						.getMaintenanceInfoTemplates();
				if (mit != null) {
					mit = mit.clone();
				}
			} else {
				// Without preservation, the maintenance info only marks the package as an EchOS
				// patch.
				mit = new MaintenanceInfoTemplate();
				mit.setPackageType(TemplatePackagingType.ECHOS_PATCH.name());
			}

			toPatch.setMaintenanceInfoTemplates(mit);
		} else {
			throw new IllegalStateException(
					"Attempted to patch resource of missing template ["
							+ toPatch.toString() + "]");
		}
	}

	/**
	 * Get the initial class loader from the current thread's context class
	 * loader (working up the hierarchy) that has access to the resource
	 * specified
	 *
	 * @param name
	 * @return
	 */
	public static ClassLoader getClassLoaderForResource(String name) {
		ClassLoader baseLoader = Thread.currentThread().getContextClassLoader();

		ClassLoader parentLoader = baseLoader;
		ClassLoader cl = baseLoader;

		// Walks up while the loader can still see the resource and returns the topmost such
		// loader. If the context loader cannot see it, the context loader itself is returned.
		while (cl != null && cl.getResource(name) != null) {
			parentLoader = cl;
			cl = cl.getParent();
		}

		return parentLoader;
	}
}

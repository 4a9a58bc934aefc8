package com.melnenix.echos.agent.utils;

import com.melnenix.echos.apptemplatesdk.api.repository.TemplatePackageDirectory;
import com.melnenix.echos.apptemplatesdk.api.repository.TemplateRepository;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ExtensionTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(preConstruction = true)
public class ModuleProperties {
	public static final String APPLICATION_LIB_INSTALL_DIR = "echos.application.shared.code.install.dir";
	public static final String APPLICATION_PERMANENT_LIB_INSTALL_DIR = "echos.application.permanent.shared.code.install.dir";
	public static final String MODULE_PID_FILE = "echos.module.pid.file";
	public static final String MODULE_INSTALL_DIR = "install.destination.dir";
	public static final String APPLICATIONPACKAGE_TEMPLATE_DIR = "application.template.dir";
	public static final String APPLICATIONPACKAGE_INSTALL_RESOURCES_DIR = "install.resource.dir";
	public static final String APPLICATIONPACKAGE_PLUGINS_DIR = "application.template.echos-plugins.dir";
	public static final String ECHOSAGENT_TASK_DIR = "echos.agent.task.dir";
	public static final String ECHOSAGENT_TASK_ATTACHMENTS_DIR = "attachments.dir";
	public static final String APPLICATION_NAME = "echos.application.name";
	public static final String APPLICATION_VERSION = "echos.application.version";
	public static final String MODULE_NAME = "echos.module.name";
	public static final String ECHOS_REPOSITORY_HOME = "echos.templates.home";
	public static final String ECHOS_APPLICATION_CONFIG_XML_FILE = "echos.config.xml.file";
	public static final String ECHOS_APPLICATION_VALIDATED_CONFIG_XML_FILE = "echos.validated.config.xml.file";
	public static final String ECHOS_TEMPLATE_SDK_DIR = "echos.templatesdk.home";
	public static final String ECHOS_EXTENSION_PACKAGE_KEY_EXTENSION = ".echos.extension.package.key";
	
	private Map<String, String> props = null;
	
	@Autowired
	private TemplateRepository templateRepository;
	
	public ModuleProperties() {
		Map<String, String> props = new HashMap<String, String>();
		this.props = props;
		
		/*
		 * For each property, determine this is in reference to an extension 
		 *	 template. If it is, resolve it to an exploded package directory.
		 */
		Map<String, String> extensionProps = new HashMap<String, String>();
		for (Entry<String, String> config : props.entrySet()) {
			if (ExtensionTemplate.isExtensionTemplateRef(config.getValue())) {
				
				String referenceValue = config.getValue();
				
				TemplateKey key = ExtensionTemplate.extensionTemplateRefToTemplateKey(config.getValue());
				TemplateKey legacyKey = new TemplateKey(key.getName(), 
						key.getVersion(), 
						key.getPackageType(), 
						null);
				
				TemplatePackageDirectory extensionArchive = templateRepository != null ? templateRepository.getTemplatePackageDirectory(legacyKey) : null;
				
				if(extensionArchive != null){
					String path = extensionArchive.getTemplatePackageDirFile().getAbsolutePath();
					// replace any '\' with '/'
					path = path.replace('\\','/');
					
					this.props.put(config.getKey(), path);
					
					// Keep the original extension template reference under a derived key
					extensionProps.put(config.getKey() + ECHOS_EXTENSION_PACKAGE_KEY_EXTENSION, 
							referenceValue);
				}
				else {
					// The referenced template could not be found in the repository
					throw new RuntimeException("Unable to resolve extension template reference: [key:" + config.getKey() + ", value:" + config.getValue()  + "]");
				}
			}
		}
		
		// Include the extension template record keys
		props.putAll(extensionProps);
	}
	
	public ModuleProperties(final Map<String, String> props) {
		this.props = props;
		
		/*
		 * For each property, determine this is in reference to an extension 
		 *	 template. If it is, resolve it to an exploded package directory.
		 */
		Map<String, String> extensionProps = new HashMap<String, String>();
		for (Entry<String, String> config : props.entrySet()) {
			if (ExtensionTemplate.isExtensionTemplateRef(config.getValue())) {
				
				String referenceValue = config.getValue();
				
				TemplateKey key = ExtensionTemplate.extensionTemplateRefToTemplateKey(config.getValue());
				TemplateKey legacyKey = new TemplateKey(key.getName(), 
														key.getVersion(), 
														key.getPackageType(), 
														null);
				
				TemplatePackageDirectory extensionArchive = templateRepository != null ? templateRepository.getTemplatePackageDirectory(legacyKey) : null;
				
				if(extensionArchive != null){
					String path = extensionArchive.getTemplatePackageDirFile().getAbsolutePath();
	                // replace any '\' with '/'
	                path = path.replace('\\','/');
	                
					this.props.put(config.getKey(), path);
					
					// Keep the original extension template reference under a derived key
					extensionProps.put(config.getKey() + ECHOS_EXTENSION_PACKAGE_KEY_EXTENSION, 
							referenceValue);
				}
				else {
					// The referenced template could not be found in the repository
					throw new RuntimeException("Unable to resolve extension template reference: [key:" + config.getKey() + ", value:" + config.getValue()  + "]");
				}
			}
		}
		
		// Include the extension template record keys
		props.putAll(extensionProps);
	}
	
	public Map<String, String> getProperties() {
		return props;
	}

	public void setProperties(Map<String, String> props) {
		this.props = props;
	}

	public boolean containsKey(String key) {
		return props.containsKey(key);
	}
	
	public void saveToFile(File file) {
		com.melnenix.echos.common.utils.SortedPropertyWriter writer = new com.melnenix.echos.common.utils.SortedPropertyWriter();
		
		for(Map.Entry<String, String> entry: props.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			
			if(value == null){
				System.err.println("WARNING: Value is null for key " + entry.getKey());
				value = "";
			}
			
			writer.setProperty(key, value);
		}
		try (PrintWriter out = new PrintWriter(new FileOutputStream(file))) {
			writer.store(out, "IBM Melnenix Installation Properties");
		} catch (IOException ioe) {
			throw new RuntimeException("Failed to save file with properties", ioe);
		}
	}
	
	public static ModuleProperties loadFromFile(File file) {
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			properties.load(in);
		} catch (IOException ioe) {
			throw new RuntimeException("Failed to load file with properties", ioe);
		} finally {
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Map<String,String> props = new HashMap<String,String>();
		
		for (Entry<Object, Object> property : properties.entrySet()) {
			props.put((String)property.getKey(), (String)property.getValue());
		}
		
		return new ModuleProperties(props);
	}

	public String getValue(String key) {
		return props.get(key);
	}
}

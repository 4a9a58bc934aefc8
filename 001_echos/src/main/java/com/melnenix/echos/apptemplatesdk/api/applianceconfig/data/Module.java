/*
 * Represents an application's module, created from a module template, and tracks where and how it
 * is deployed on a host. It finds its host configuration by looking up its own name in the
 * appliance template's module configurations. It also reads settings from enabled properties that
 * carry marker annotations: file system paths and a single Java heap size. newInstance builds a
 * new module together with its property screens, and assignTemplatesAfterLoad links templates to a
 * module that already exists.
 */
package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.annotation.AnnotationType;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.annotation.HeapSizeParser;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.HostConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ModuleTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * A module of an {@link Application}, created from a {@link ModuleTemplate} and bound to a host
 * of the appliance.
 */
public class Module extends Component {
	
	/**
	 * Name of the {@link ModuleTemplate module template} this object was created from.
	 */
	private String templateName;

	/**
	 * Configured installation directory for the module.
	 */
	private String installDir;
	
	/**
	 * Configured process id location path.
	 */
	private String pidPath;
	/**
	 * Configured shared library path.
	 */
	private String sharedLibPath;
	/**
	 * Configured permanent library path.
	 */
	private String permanentLibPath;
	
	/**
	 * Null means no host assigned. HostAssignment relies on this to find unassigned modules.
	 */
	private HostBinding hostBinding;
	
	private HostCredentials credentials;
	
	private String shortName;
	
	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public ModuleTemplate getModuleTemplate() {
		return (ModuleTemplate) this.template;
	}

	public Integer getDiskSpaceMB() {
		return this.getModuleTemplate().getDiskSpaceMB();
	}
	
	private void setModuleTemplate(ModuleTemplate moduleTemplate) {
		this.setTemplate(moduleTemplate);
		// Keeps templateName in step with the template so the name stays available alongside it.
		this.templateName = (moduleTemplate != null ? moduleTemplate.getName() : null);
	}

	// ======================================================================
	// CONSTRUCTORS/FACTORY METHODS
	// ======================================================================
	
	void assignTemplatesAfterLoad(ModuleTemplate moduleTemplate) {
		// moduleTemplate must be non-null here, because its screens are read on the next line.
		this.setModuleTemplate(moduleTemplate);
		assignScreenTemplatesAfterLoad(moduleTemplate.getPropertyScreens());
	}
	
	public static Module newInstance(ModuleTemplate moduleTemplate,
									 String name, String shortName,
			                         IdGenerator idGenerator,
			                         Map<String,String> inheritedValues) {
		// New modules start enabled, with the template's label and a generated id.
		Module module = new Module();
		module.setName(name);
		module.setShortName(shortName);
		module.setEnabled(true);
		module.setLabel(moduleTemplate.getLabel());
		module.setModuleTemplate(moduleTemplate);
		// The same generator and inheritedValues are passed to every screen, so screen ids come
		// from the same sequence as the module id.
		module.setId(idGenerator.generateNodeId());
		
		List<PropertyScreen> screens = new ArrayList<PropertyScreen>();
		for(PropertyScreenTemplate screenTemplate : moduleTemplate.getPropertyScreens()) {
			PropertyScreen screen = PropertyScreen.newInstance(screenTemplate, idGenerator, inheritedValues);
			screens.add(screen);
		}
		module.setScreens(screens);
		
		return module;
	}
	
	public HostBinding getHostBinding() {
		return this.hostBinding;
	}

	public void setHostBinding(HostBinding hostBinding) {
		this.hostBinding = hostBinding;
	}
	
	@Override
	public void checkParentNodeType(Node node) {
		// getApplication casts the parent to Application, which depends on this check.
		if(!(node instanceof Application)) {
			throw new IllegalArgumentException("Only " + Application.class.getSimpleName() + " allowed as parent node.");
		}
	}

	public String getInstallDir() {
		return installDir;
	}

	public void setInstallDir(String installDir) {
		this.installDir = installDir;
	}

	public String getPidPath() {
		return pidPath;
	}

	public void setPidPath(String pidPath) {
		this.pidPath = pidPath;
	}

	public String getSharedLibPath() {
		return sharedLibPath;
	}

	public void setSharedLibPath(String sharedLibPath) {
		this.sharedLibPath = sharedLibPath;
	}

	public String getPermanentLibPath() {
		return permanentLibPath;
	}

	public void setPermanentLibPath(String path) {
		this.permanentLibPath = path;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	@Override
	public Application getApplication() {
		// Returns null when the module has no parent yet.
		Node node = this.getParent();
		return (Application) node;
	}

	public HostAssignment findHostAssignmentForModule() {
		HostAssignment ha = null;
		Appliance appliance = this.getAppliance();
		HostConfiguration hc = findHostConfigurationForModule();
		// Takes the first assignment whose host configuration name matches. If none matches, the
		// method throws.
		for(HostAssignment tmp : appliance.getHostAssignments()) {
			if(tmp.hasHostConfiguration(hc)) {
				ha = tmp;
				break;
			}
		}
		if(ha == null) {
			throw new RuntimeException("Failed to find Host <-> Module link in appliance configuration.");
		}
		return ha;
	}

	public HostConfiguration findHostConfigurationForModule() {
		Appliance appliance = this.getAppliance();
		ApplianceTemplate applianceTemplate = appliance.getApplianceTemplate();
		String moduleName = this.getName();
		// The lookup uses the module's name, not its template name.
		ModuleConfiguration mc = applianceTemplate.findModuleConfiguration(moduleName);
		String hcName = mc.getTargetHostConfigurationName();
		HostConfiguration hc = applianceTemplate.findHostConfigurationByName(hcName);
		if(hc == null) {
			throw new RuntimeException("Failed to find Host Configuration for Module in appliance configuration. " +
									   "moduleName=" + moduleName);		
		}
		return hc;
	}
	
	public String getHostIpAddress() {
		String ipAddress = null;
		if(this.hostBinding != null) {
			ipAddress = this.hostBinding.getIpAddress();
		}
		return ipAddress;
	}

	/**
	 * @return the port of the agent on the module's host; null for the default one
	 */
	public String getPort() {
		// Returns null both when no binding is set and when the binding holds no port.
		return this.hostBinding != null ? this.hostBinding.getPort() : null;
	}

	public void setHostIpAddress(String ipAddress, String hostname) {
		// Creates the binding lazily. An existing binding is updated in place, so its other
		// fields, such as the port, are kept.
		if(this.hostBinding == null) {
			this.hostBinding = new HostBinding();
		}
		this.hostBinding.setIpAddress(ipAddress);
		this.hostBinding.setHostname(hostname);
	}

	public void setHostCredentials(HostCredentials credentials) {
		this.credentials = credentials;
	}
	
	public HostCredentials getHostCredentials() {
		return this.credentials;
	}

	public List<String> findConfiguredFileSystemPaths() {
		List<String> all = new ArrayList<String>();
		// Only enabled properties count. Blank and duplicate values are dropped, and first-seen
		// order is kept.
		for(Property p : this.getEnabledProperties()) {
			if(p.hasAnnotation(AnnotationType.FILE_SYSTEM_PATH)) {
				addItemIfHasTextAndNew(all, p.getValue());
			}
		}
		return all;
	}

	private void addItemIfHasTextAndNew(List<String> list, String item) {
		// hasText rejects null, empty and whitespace-only strings.
		if(StringUtils.hasText(item) && !list.contains(item)) {
			list.add(item);
		}
	}

	public Integer findConfiguredHeapSize() {
		Property heapSizeProperty = null;
		for(Property p : this.getEnabledProperties()) {
			if(p.hasAnnotation(AnnotationType.JAVA_HEAP_SIZE)) {
				// At most one heap-size property is allowed, and the error names both properties.
				if(heapSizeProperty != null) {
					throw new RuntimeException(
							"Module " + name + " has more than one property annotated as " +
							AnnotationType.JAVA_HEAP_SIZE + ". Only one is allowed. " +
							"First property name: " + heapSizeProperty.getName() + ", " +
							"Second property name: " + p.getName());
				}
				heapSizeProperty = p;
			}
		}
		Integer heapSize = null;
		// Returns null when no property is annotated. Otherwise the value goes to HeapSizeParser.
		if(heapSizeProperty != null) {
			HeapSizeParser heapSizeParser = new HeapSizeParser();
			heapSize = heapSizeParser.parseText(heapSizeProperty.getValue());
		}
		return heapSize;
	}

}

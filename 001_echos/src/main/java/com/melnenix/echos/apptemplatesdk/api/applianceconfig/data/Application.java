package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ModuleTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An application of an {@link Appliance}, created from an {@link ApplicationTemplate}: its own
 * property screens and the modules chosen from the template.
 */
public class Application extends Component {

	private TemplateKey templateKey;

	private String shortName;

	// an inactive application stays in the configuration but is not installed
	private boolean active = true;

	public TemplateKey getTemplateKey() {
		return templateKey;
	}

	public void setTemplateKey(TemplateKey templateKey) {
		this.templateKey = templateKey;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ApplicationTemplate getApplicationTemplate() {
		return (ApplicationTemplate) getTemplate();
	}

	private void setApplicationTemplate(ApplicationTemplate applicationTemplate) {
		setTemplate(applicationTemplate);
		this.templateKey = applicationTemplate.getTemplateKey();
	}

	public void assignTemplatesAfterLoad(ApplicationTemplate applicationTemplate) {
		setApplicationTemplate(applicationTemplate);
		assignScreenTemplatesAfterLoad(applicationTemplate.getPropertyScreens());
		for (Module m : getModules()) {
			ModuleTemplate mt = applicationTemplate.findModuleTemplateByName(m.getTemplateName());
			if (mt == null) {
				throw new RuntimeException("Could not find module template [" + m.getTemplateName() + "] of module ["
						+ m.getName() + "].  Incompatibility with loaded appliance detected.");
			}
			m.assignTemplatesAfterLoad(mt);
		}
	}

	public static Application newInstance(ApplicationTemplate applicationTemplate, String name, String shortName,
			IdGenerator idGenerator, Map<String, String> inheritedValues) {
		Application application = new Application();
		application.setName(name);
		application.setShortName(shortName);
		application.setEnabled(true);
		application.setLabel(applicationTemplate.getLabel());
		application.setDescription(applicationTemplate.getDescription());
		application.setApplicationTemplate(applicationTemplate);
		application.setId(idGenerator.generateNodeId());
		List<PropertyScreen> screens = new ArrayList<PropertyScreen>();
		for (PropertyScreenTemplate screenTemplate : applicationTemplate.getPropertyScreens()) {
			screens.add(PropertyScreen.newInstance(screenTemplate, idGenerator, inheritedValues));
		}
		application.setScreens(screens);
		return application;
	}

	/**
	 * Adds a module of the given template, its properties inheriting the values that the
	 * module configuration, the appliance and this application give them.
	 */
	public Module addModule(String moduleName, ModuleTemplate moduleTemplate, IdGenerator idGenerator,
			ModuleConfiguration moduleConfiguration) {
		Appliance appliance = getAppliance();
		Map<String, String> inheritedValues = InheritedValueMapBuilder.buildInheritedValuesMapForModule(
				moduleConfiguration.getConfiguredProperties(),
				appliance != null ? appliance.getAllLocalProperties() : null, getAllLocalProperties());
		Module module = Module.newInstance(moduleTemplate, moduleName, moduleConfiguration.getModuleShortName(),
				idGenerator, inheritedValues);
		addChild(module);
		return module;
	}

	public void removeModule(Module module) {
		removeChild(module);
	}

	public List<Module> getModules() {
		List<Module> modules = new ArrayList<Module>();
		for (Node n : selectChildren(Module.class)) {
			modules.add((Module) n);
		}
		return modules;
	}

	public Module findModuleByName(String name) {
		for (Module m : getModules()) {
			if (m.getName().equals(name)) {
				return m;
			}
		}
		return null;
	}

	@Override
	public void checkParentNodeType(Node node) {
		if (!(node instanceof Appliance)) {
			throw new IllegalArgumentException("Only " + Appliance.class.getSimpleName() + " allowed as parent node.");
		}
	}
}

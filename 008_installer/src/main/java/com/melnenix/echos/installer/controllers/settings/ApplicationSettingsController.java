/*
 * Settings step for one application, named after the current step: its first tab is a module
 * selection form, followed by the application's own screens and one initially hidden tab per
 * screen of every configured module. Checking a module creates its module instance if needed,
 * binds each module screen to the matching tab and shows those with any property not hidden in the
 * UI. Unchecking a module that is not required hides and unbinds its tabs and removes the module
 * from the application. Module tabs are found by the name "moduleLabel:screenLabel", so template
 * and instance screen labels must agree. Error paths that begin with a module id lose that id
 * before being routed to a screen.
 */
package com.melnenix.echos.installer.controllers.settings;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyScreen;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplianceTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ApplicationConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.appliance.ModuleConfiguration;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ApplicationTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.application.ModuleTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyGroupTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyScreenTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.PropertyTemplate;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.TemplateKey;
import com.melnenix.echos.installer.controllers.settings.generic.ScreenComposer;
import com.melnenix.echos.installer.framework.ApplicationException;
import com.melnenix.echos.installer.framework.Step;
import com.melnenix.echos.installer.framework.help.HelpItemImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationSettingsController extends AbstractSettingsController {

	private static final Logger LOGGER = LoggerFactory
	.getLogger(ApplicationSettingsController.class);

	private String applicationName;
	private Application application;
	private List<ModuleBean> moduleBeans;
	private String moduleSectionName;

	@Override
	public Logger getLogger() {
		return LOGGER;
	}

	@Override
	public Component getConfigurationComponent() {
		return application;
	}

	@Override
	public void build() throws ApplicationException {
		// Order matters: the application is resolved before getModuleBeans and super.build, which
		// both read it, and the selection form is added before super.build so that it becomes the
		// first tab.
		Step stepInfo = getStep();
		applicationName = stepInfo.getName();
		application = appliance.findApplicationByName(applicationName);
		moduleBeans = getModuleBeans(applicationName);
		// Next starts enabled; later validate() calls overwrite this.
		getNavigationController().setNextEnabled(true);
		moduleSectionName = getModuleSelectionFormName();
		addViewToAccordion(moduleSectionName, buildModulesSelectionForm());
		super.build();
		// Module tabs must exist before showSelectedModules, which looks their composers up by
		// name.
		buildModuleScreens();
		showSelectedModules();
	}

	private void buildModuleScreens() {
		for (ModuleBean moduleDTO : moduleBeans) {
			ModuleTemplate moduleTemplate = moduleDTO.getModuleTemplate();
			List<PropertyScreenTemplate> propertyScreens = moduleTemplate.getPropertyScreens();
			for (PropertyScreenTemplate propertyScreenTemplate : propertyScreens) {
				String screenName = propertyScreenTemplate.getLabel();
				String moduleSectionName = composeModuleSectionName(moduleDTO.getModuleLabel(),
						screenName);
				ScreenComposer composer = instantiateScreenComposer(moduleSectionName, propertyScreenTemplate.getDescription());
				// Module tabs start hidden and without a base node; they are not built until made
				// visible.
				addComposerToAccordion(composer, false);
			}
		}
	}

	private String getModuleSelectionFormName() {
		StringBuilder builder= new StringBuilder();
		// Example: an application named Billing gives "Select Billing Modules".
		builder.append("Select");
		builder.append(" ");
		builder.append(applicationName);
		builder.append(" ");
		builder.append("Modules");
		return builder.toString();
	}

	private String composeModuleSectionName(String moduleName,
			String screenName) {
		// Example: module label "Web" and screen label "Ports" give "Web:Ports".
		StringBuilder name= new StringBuilder();
		name.append(moduleName);
		name.append(":");
		name.append(screenName);
		return name.toString();
	}
	
	private void showSelectedModules() {
		for (ModuleBean moduleDTO : moduleBeans) {
			// Required modules are shown even when they are not selected by default.
			if (moduleDTO.isRequired() || moduleDTO.isSelectedByDefault()) {
				adjustSelectedModuleComposer(moduleDTO);
			} 
		}
	}

	private com.vaadin.ui.Component buildModulesSelectionForm() {
		ModuleSelectionForm moduleComposer = new ModuleSelectionForm();
		moduleComposer.buildComponent(moduleBeans);
		ModuleSelectionListener listener = new ModuleSelectionListener() {

			@Override
			public void checkModule(ModuleBean moduleDTO) {
				moduleSelectedAction(moduleDTO);
			}
		};
		moduleComposer.addListener(listener);
		return moduleComposer.getView();
	}

	/**
	 * Builds one bean per configured module. For an imported appliance a module is selected by
	 * default when any module of the appliance has the same name; otherwise the configuration
	 * decides. In both cases an existing instance of the module in this application is attached
	 * and forces selection.
	 */
	private List<ModuleBean> getModuleBeans(String applicationName) {
		ApplianceTemplate applianceTemplate = appliance
				.getApplianceTemplate();
		boolean applianceIsImported= appliance.isFromImport();
		TemplateKey key = application.getTemplateKey();
		ApplicationConfiguration applicationConfig = applianceTemplate
				.findApplicationConfiguration(key);
		List<ModuleConfiguration> configuredModules = applicationConfig
				.getConfiguredModules();
		List<ModuleBean> dtos = new ArrayList<ModuleBean>();
		for (ModuleConfiguration mc : configuredModules) {
			ModuleBean dto= new ModuleBean();
			dto.setModuleConfiguration(mc);
			dto.setRequired(mc.isRequired());
			if (applianceIsImported) {
				List<Module> modules= appliance.getAllModules();
				for (Module m :modules) {
					if (m.getName().equals(mc.getModuleName())) {
						dto.setSelectedByDefault(true);
						break;
					}
				}
			} else {
				dto.setSelectedByDefault(mc.isSelectedByDefault());
			}
			// lookup module template
			String moduleTemplateName = mc.getModuleTemplateName();
			ApplicationTemplate applicationTemplate = application
					.getApplicationTemplate();
			ModuleTemplate moduleTemplate = applicationTemplate
					.findModuleTemplateByName(moduleTemplateName);
			dto.setModuleTemplate(moduleTemplate);
			// lookup if module instance exists
			String moduleName = mc.getModuleName();
			Module module = appliance
					.findModule(applicationName, moduleName);
			if (module != null) {
				dto.setModule(module);
				dto.setSelectedByDefault(true);
			}
			dto.setDescription(mc.getDescription());
			dto.setModuleName(moduleName);
			dtos.add(dto);
		}
		return dtos;
	}

	private void moduleSelectedAction(ModuleBean moduleDTO) {
		// The bean's visible flag decides between adding the module's screens and removing them.
		boolean visible = moduleDTO.isVisible();
		if (visible) {
			adjustSelectedModuleComposer(moduleDTO);
		} else {
			cleanUnselectedModuleComposer(moduleDTO);
		}
	}

	private void adjustSelectedModuleComposer(ModuleBean moduleDTO) {
		Module module = moduleDTO.getModule();
		String moduleName = moduleDTO.getModuleName();
		if (module == null) {
			ModuleTemplate moduleTemplate = moduleDTO.getModuleTemplate();
			ModuleConfiguration moduleConfiguration = moduleDTO.getModuleConfiguration();
			// Creates the module instance only when the bean has none; later checks reuse it until
			// an uncheck clears it.
			module = application.addModule(moduleName, moduleTemplate, appliance, moduleConfiguration); 
			moduleDTO.setModule(module);
		} 
		List<PropertyScreen> screens = module.getScreens();
		for (PropertyScreen screen: screens) {
			String screenName = screen.getLabel();
			String moduleSectionName = composeModuleSectionName(moduleDTO.getModuleLabel(),
						screenName);
			// Assumes buildModuleScreens made a tab under exactly this name; each setTabVisible
			// call also re-validates the step.
			ScreenComposer composer = (ScreenComposer)extracteCachedComposer(moduleSectionName);
			composer.setBaseNode(screen);
			setTabVisible(moduleSectionName, showPropertyScreen(screen));
		}
	}

	/**
	 * Returns true as soon as any property in any group has hideInUI false; a screen whose
	 * properties are all hidden, or that has no groups, keeps its tab hidden.
	 */
	private boolean showPropertyScreen(PropertyScreen screen) {
		boolean result= false;
		PropertyScreenTemplate screenTemplate = screen.getPropertyScreenTemplate();
		List<PropertyGroupTemplate> groupTemplates = screenTemplate.getProperties();
		for (PropertyGroupTemplate pgt: groupTemplates) {
			List<PropertyTemplate> propTemplates = pgt.getProperties();
			for (PropertyTemplate propTemp: propTemplates) {
				if (propTemp.getHideInUI() == false) {
					result= true;
					break;
				}
			}
			if (result) {
				break;
			}
		}
		return result;
	}

	private void cleanUnselectedModuleComposer(ModuleBean moduleDTO) {
		// Required modules are never removed; an uncheck request for one is only logged.
		if (moduleDTO.isRequired() == false) {
			Module module = moduleDTO.getModule();
			List<PropertyScreen> screens = module.getScreens();
			for (PropertyScreen screen: screens) {
				String screenName = screen.getLabel();
				String moduleSectionName = composeModuleSectionName(moduleDTO.getModuleLabel(),
							screenName);
				// Hiding resets the tab's recorded result to null and re-validates, so the removed
				// screen no longer blocks Next.
				setTabVisible(moduleSectionName, false);
				
				//clean cached propertyScreen
				ScreenComposer composer = (ScreenComposer)extracteCachedComposer(moduleSectionName);
				composer.setBaseNode(null);
			}
			// The bean's module is cleared so that a later check creates a new instance through
			// addModule.
			application.removeModule(module);
			moduleDTO.setModule(null);
		} else {
			LOGGER.debug("Must not happen! Somebody wants to uncheck required module!");
		}
	}


	/**
	 * Only ids of modules that currently have an instance are dropped. Example: with module 3
	 * instantiated, queue [3, 7, 12] reaches the base method as [7, 12].
	 */
	@Override
	public void introduceGlobalValidationError(Queue<Integer> idQueue,
			String msg) throws ApplicationException {
		// skip a leading module id in the path
		if (CollectionUtils.isNotEmpty(idQueue)) {
			Integer componetId = idQueue.peek();
			List<Integer> moduleIds = getModuleIds();
			if (moduleIds.contains(componetId)) {
				idQueue.poll();
			}
		}
		super.introduceGlobalValidationError(idQueue, msg);
		
	}

	private List<Integer> getModuleIds() {
		List<Integer> moduleIds = new ArrayList<Integer>(moduleBeans.size());
		for (ModuleBean bean: moduleBeans) {
			if (bean.getModule() != null ) {
				moduleIds.add(bean.getModule().getId());
			}
		}
		return moduleIds;
	}
	
	@Override
	public void collectHelp(HelpItemImpl help) {
		//if no composer is active - build the module selection help
		if (currentContainerComposer == null) {
			help.setItemName(moduleSectionName);
			help.setItemHelp("See details below");
			for (ModuleBean bean: moduleBeans) {
				HelpItemImpl hcHelpItem= new HelpItemImpl();
				hcHelpItem.setItemName(bean.getModuleConfiguration().getLabel());
				hcHelpItem.setItemHelp(bean.getModuleConfiguration().getHelpText());
				ModuleTemplate moduleTemplate = bean.getModuleTemplate();
				HelpItemImpl mtHelpItem= new HelpItemImpl();
				mtHelpItem.setItemName(bean.getModuleLabel());
				mtHelpItem.setItemHelp(moduleTemplate.getHelpText());
				hcHelpItem.addHelpItem(mtHelpItem);
				help.addHelpItem(hcHelpItem);
			}
		} else {
			super.collectHelp(help);
		}
	}
	
}

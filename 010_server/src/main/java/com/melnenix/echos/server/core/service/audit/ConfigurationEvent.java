/*
 * Compares an old and a new appliance configuration, records one audit entry for each difference,
 * and then sums up the whole change as one event type. logEvent first checks appliance properties.
 * It then matches applications by name, and after that their properties, modules and module
 * properties. For each difference it refills the shared eventKeyValue map and passes it to the
 * inherited logEvent. Along the way it sets the boolean flags that getAuditEvent reads, so
 * getAuditEvent only means something after logEvent has run on the same instance.
 */
package com.melnenix.echos.server.core.service.audit;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.AttachmentPropertyTemplate;
import com.melnenix.echos.server.api.core.service.audit.EventEnum;
import com.melnenix.echos.server.api.domain.model.appliance.Attachment;
import com.melnenix.echos.server.api.domain.service.appliance.AttachmentService;
import com.melnenix.echos.server.core.framework.spring.AppContextHolder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

/**
 * Handle all configuration Events as part of this class.
 */

public class ConfigurationEvent extends CommonEvent {

	private static final Logger logger = Logger
			.getLogger(ConfigurationEvent.class);

	/**
	 * logEvent only ever sets these six flags to true. On one instance they build up across calls,
	 * and they also decide which later diff steps run.
	 */
	boolean applicationAdded = false;

	boolean applicationDeleted = false;

	boolean applicationActivated = false;

	boolean applicationInactivated = false;

	boolean moduleAdded = false;

	boolean moduleDeleted = false;

	/**
	 * One map is cleared and refilled for each entry, and its insertion order keeps "Action" as
	 * the first key.
	 */
	private LinkedHashMap<String, String> eventKeyValue = new LinkedHashMap<String, String>();

	/**
	 * Looked up once when the class is initialised. If the lookup fails, a warning is logged and
	 * the field stays null, so class loading does not fail.
	 */
	private static AttachmentService attachmentService;

	static {
		try {
			attachmentService = (AttachmentService) AppContextHolder
					.getContext().getBean(AttachmentService.class);
		} catch (Exception e) {
			logger.warn("Failed to load attachment service - " + e.toString(),
					e);
		}
	}

	/**
	 * Log the audit for modification on an appliance.
	 * 
	 * @param oldAppliance
	 * @param newAppliance
	 */
	public void logEvent(Appliance oldAppliance, Appliance newAppliance) {

		// Appliance-level properties are diffed before any application change is logged.
		if (oldAppliance != null && newAppliance != null) {
			// Diff appliance properties
			diffProperties(oldAppliance, newAppliance);
		}

		// No old appliance means a new configuration, so one "Configuration Created" entry is
		// written and no further diffing is done.
		if (oldAppliance == null && newAppliance != null) {
			eventKeyValue.clear();

			eventKeyValue.put("Action",
					"Configuration Created");
			eventKeyValue.put("Appliance", newAppliance.getName());
			logEvent(eventKeyValue);
			return;
		}

		// Applications
		List<Application> oldApplications = oldAppliance.getApplications();
		List<Application> newApplications = newAppliance.getApplications();
		boolean applicationFound = false;
		boolean applicationAllFound = true;
		// Each old application is matched to the first new one with the same name. A changed
		// active state logs Activated or Inactivated. No match logs "Disabled" and sets
		// applicationDeleted.
		for (Application oldApplication : oldApplications) {
			applicationFound = false;
			for (Application newApplication : newApplications) {
				if (oldApplication.getName().equals(newApplication.getName())) {
					// Check if Application has been activated or inactivated
					if (oldApplication.isActive() != newApplication.isActive()) {
						if (!newApplication.isActive()) {
							eventKeyValue.clear();

							eventKeyValue.put("Action", "Inactivated");
							eventKeyValue.put("Application",
									newApplication.getName());
							logEvent(eventKeyValue);

							applicationInactivated = true;
						} else {
							eventKeyValue.clear();

							eventKeyValue.put("Action", "Activated");
							eventKeyValue.put("Application",
									newApplication.getName());
							logEvent(eventKeyValue);
							applicationActivated = true;
						}
					}
					applicationFound = true;
					break;
				}
			}
			if (applicationFound == false) {
				applicationAllFound = false;

				eventKeyValue.clear();

				eventKeyValue.put("Action", "Disabled");
				eventKeyValue.put("Application", oldApplication.getName());
				logEvent(eventKeyValue);
				applicationDeleted = true;
			}
		}
		// The search for added applications runs only when an old application went missing or the
		// counts differ. For example, old [A, B] with new [A, B] skips it, old [A] with new [A, B]
		// logs B as Added, and old [A, B] with new [A, C] reaches it through the missing B.
		if (!applicationAllFound || oldApplications.size() != newApplications.size()) {
			for (Application newApplication : newApplications) {
				applicationFound = false;
				for (Application oldApplication : oldApplications) {
					if (newApplication.getName().equals(oldApplication.getName())) {
						applicationFound = true;
						break;
					}
				}
				if (applicationFound == false) {
					eventKeyValue.clear();

					eventKeyValue.put("Action", "Added");
					eventKeyValue.put("Application",
							newApplication.getName());
					logEvent(eventKeyValue);
					applicationAdded = true;
				}
			}
		}
		// Properties and modules are compared only when no application was added or deleted.
		// Otherwise the audit holds only application-level entries.
		if (!applicationDeleted && !applicationAdded) {
			for (Application oldApplication : oldApplications) {
				for (Application newApplication : newApplications) {
					if (oldApplication.getName().equals(
							newApplication.getName())) {
						diffProperties(oldApplication, newApplication);

						// Modules
						List<Module> oldModules = oldApplication.getModules();
						List<Module> newModules = newApplication.getModules();
						// Pairs each old module with its same-named new module for the later
						// property diff. Being a HashMap, it gives module property entries no
						// fixed order.
						Map<Module, Module> oldNewModuleMap = new HashMap<Module, Module>();
						boolean moduleFound = false;
						boolean moduleAllFound = true;
						for (Module oldModule : oldModules) {
							moduleFound = false;

							for (Module newModule : newModules) {
								if (oldModule.getName().equals(
										newModule.getName())) {
									oldNewModuleMap.put(oldModule, newModule);

									moduleFound = true;
									break;
								}
							}
							if (moduleFound == false) {
								moduleAllFound = false;

								eventKeyValue.clear();

								eventKeyValue.put("Action", "Deleted");
								eventKeyValue.put("Module",
										oldModule.getName());
								logEvent(eventKeyValue);
								moduleDeleted = true;
							}
						}
						// Same rule as for applications: added modules are searched only if one
						// went missing or the counts differ.
						if (!moduleAllFound || oldModules.size() != newModules.size()) {
							for (Module newModule : newModules) {
								moduleFound = false;
								for (Module oldModule : oldModules) {
									if (newModule.getName().equals(oldModule.getName())) {
										moduleFound = true;
										break;
									}
								}
								if (moduleFound == false) {
									eventKeyValue.clear();

									eventKeyValue.put("Action", "Added");
									eventKeyValue.put("Module", newModule.getName());
									logEvent(eventKeyValue);
									moduleAdded = true;
								}
							}
						}
						
						if (!moduleDeleted && !moduleAdded) {
							for (Module oldModule : oldNewModuleMap.keySet()) {
								Module newModule = oldNewModuleMap.get(oldModule);
			
								// Check for module properties
								diffProperties(oldModule, newModule);
							}
						}
						// Stops at the first new application with a matching name.
						break;
					}
				}
			}
		}
	}

	/**
	 * Diff property changes in the configuration
	 * 
	 * @param oldComponent
	 * @param newComponent
	 */
	private void diffProperties(Component oldComponent, Component newComponent) {

		// Property maps are keyed by name. Names missing from the new map log "Deleted", changed
		// values log "Changed" with the old and new value, and names found only in the new map log
		// "Added", each under the caption with the property's label.
		Map<String, Property> prop1, prop2;
		prop1 = oldComponent.getLocalProperties();
		prop2 = newComponent.getLocalProperties();
		String caption = "";

		Property property1, property2;

		// Any component that is neither an Appliance nor an Application is captioned as a module
		// property.
		if (oldComponent instanceof Appliance) {
			caption = "Appliance-Property";
		} else if (oldComponent instanceof Application) {
			caption = "Application-Property";
		} else {
			caption = "Module-Property";
		}

		for (String propName : prop1.keySet()) {
			property1 = prop1.get(propName);
			property2 = prop2.get(propName);
			if (property2 == null) {
				eventKeyValue.clear();

				eventKeyValue.put("Action", "Deleted");
				eventKeyValue.put(caption, property1.getLabel());
				logEvent(eventKeyValue);
				continue;
			}

			Object value1, value2;

			// A null value is treated as "", so a change from null to "" counts as unchanged.
			value1 = property1.getValue() == null ? "" : property1.getValue();
			value2 = property2.getValue() == null ? "" : property2.getValue();
			if (!value1.equals(value2)) {
				String prop1Value = getPropertyValue(property1);

				String prop2Value = getPropertyValue(property2);

				eventKeyValue.clear();
				eventKeyValue.put("Action", "Changed");
				eventKeyValue.put(caption, property1.getLabel());
				eventKeyValue.put("Value (was)", prop1Value);

				eventKeyValue.put("Value (new)", prop2Value);
				logEvent(eventKeyValue);
			}
		}
		for (String propName : prop2.keySet()) {
			property1 = prop1.get(propName);
			if (property1 == null) {
				eventKeyValue.clear();
				eventKeyValue.put("Action", "Added");
				eventKeyValue.put(caption, prop2.get(propName).getLabel());
				logEvent(eventKeyValue);
			}
		}
	}

	/**
	 * For attachment-template properties the value is an attachment id. When the attachment loads,
	 * the id is replaced by the CRC32 of its bytes as a decimal string from 0 to 4294967295. A
	 * null or empty id skips the lookup, a failed lookup is logged and keeps the id, and null
	 * comes back as "".
	 */
	private String getPropertyValue(Property property) {
		String value = property.getValue();
		if (property.getPropertyTemplate() instanceof AttachmentPropertyTemplate) {
			Attachment attachment = null;
			if (value != null && !value.equals("")) {
				try {
					attachment = attachmentService
							.findAttachmentById(value);
				} catch (Exception e) {
					logger.warn("Attachment retrival failed for - " + value
							+ ", reason - " + e.toString());
				}
			}
			if (attachment != null) {
				CRC32 crc = new CRC32();
				crc.update(attachment.getData(), 0, attachment.getData().length);
				value = new Long(crc.getValue()).toString();
			}
		}
		return value == null?"":value;
	}

	/**
	 * Get type of Audit event.
	 */
	public EventEnum getAuditEvent() {

		// The default is a plain revision event, which is also the result after the Configuration
		// Created path because that path sets no flag.
		EventEnum eventEnum = EventEnum.CONFIGURATION_REVISION_CREATED;

		// Precedence is fixed: an added application wins over a deleted one, which wins over
		// module changes. An addition together with an inactivation or deletion reads as
		// APPLICATION_UPGRADED, and a deletion together with an activation reads as UNDO_UPGRADE.
		if (applicationAdded) {
			if (applicationInactivated) {
				eventEnum = EventEnum.APPLICATION_UPGRADED;
			} else if (applicationDeleted) {
				eventEnum = EventEnum.APPLICATION_UPGRADED;
			} else {
				eventEnum = EventEnum.APPLICATION_ADDED;
			}
		} else if (applicationDeleted) {
			if (applicationActivated) {
				eventEnum = EventEnum.UNDO_UPGRADE;
			} else {
				eventEnum = EventEnum.APPLICATION_DELETED;
			}
		} else if (moduleAdded) {
			eventEnum = EventEnum.MODULE_ADDED;
		} else if (moduleDeleted) {
			eventEnum = EventEnum.MODULE_DELETED;
		}
		return eventEnum;
	}
}

/*
 * Settings step for the appliance itself: its screens come from the appliance held by the main
 * application controller, and messages go to this class's own logger.
 */
package com.melnenix.echos.installer.controllers.settings;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component;
import com.melnenix.echos.installer.InstallerApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplianceSettingsController extends AbstractSettingsController {

	private static final Logger logger = LoggerFactory.getLogger(ApplianceSettingsController.class);

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Component getConfigurationComponent() {
		return InstallerApplication.getMainApplicationController().getAppliance();
	}


}

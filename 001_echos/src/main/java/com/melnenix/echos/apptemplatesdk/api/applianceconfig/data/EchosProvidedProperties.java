package com.melnenix.echos.apptemplatesdk.api.applianceconfig.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The module properties that EchOS itself sets each time it runs a module command (paths on
 * the agent, names, credentials), in addition to those of the configuration.
 */
public class EchosProvidedProperties {

	private static final Set<String> ECHOS_SERVER_PROPS = new HashSet<String>(Arrays.asList(
			"echos.application.shared.code.install.dir",
			"echos.application.permanent.shared.code.install.dir",
			"echos.module.pid.file",
			"install.destination.dir",
			"application.template.dir",
			"install.resource.dir",
			"application.template.echos-plugins.dir",
			"echos.agent.task.dir",
			"attachments.dir",
			"echos.installation.root.user",
			"echos.installation.root.user.encrypted.password",
			"echos.installation.sudo.askpass",
			"echos.application.name",
			"echos.application.version",
			"echos.module.name",
			"echos.templates.home",
			"echos.config.xml.file",
			"echos.validated.config.xml.file",
			"echos.templatesdk.home"));

	private EchosProvidedProperties() {
	}

	public static Set<String> getEchosServerProps() {
		return new HashSet<String>(ECHOS_SERVER_PROPS);
	}
}

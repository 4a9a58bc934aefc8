/*
 * Checks that the antivirus servers configured on a host's modules can be reached, by running the
 * antivirus validator through the remote proxy and turning the first reported failure into one
 * error message. For each module, run collects the distinct antivirus validator configurations
 * attached to the group templates of its enabled properties. It then resolves host, port, timeout
 * and provider from each configuration and from the module's enabled values, and calls the remote
 * host. The first failure ends the scan; null means all checks passed or none applied.
 */
package com.melnenix.echos.server.domain.service.validator;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyGroup;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ValidatorConfiguration;
import com.melnenix.echos.apptemplatesdk.api.validation.AntiVirusValidator;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxy;
import com.melnenix.framework.security.antivirus.providers.AbstractAntiVirusProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AntiVirusConnectivityValidator extends HostValidator {

	private final List<Module> modules;
	private final RemoteHostProxy remoteProxy;

	public AntiVirusConnectivityValidator(RemoteHostProxy remoteHostProxy, List<Module> modulesAssignedToHost) {
		this.modules = modulesAssignedToHost;
		this.remoteProxy = remoteHostProxy;
	}

	@Override
	public ValidationMessage run() {

		for (Module m : modules) {
			// A set, so a configuration shared by several properties is checked once per module;
			// this depends on ValidatorConfiguration equality.
			Set<ValidatorConfiguration> toValidate = new HashSet<ValidatorConfiguration>();
			for (Property p : m.getEnabledProperties()) {
				// Every enabled property's parent must be a PropertyGroup, or the cast throws
				// ClassCastException.
				for (ValidatorConfiguration c : ((PropertyGroup) p.getParent()).getPropertyGroupTemplate().getValidators()) {
					if (AntiVirusValidator.class.getCanonicalName().equals(c.getImplClass())) {
						toValidate.add(c);
					}
				}
			}

			for (ValidatorConfiguration avValidatorConfig : toValidate) {
				if (avValidatorConfig != null) {
					List<Map<String, String>> validatorPropsList = avValidatorConfig.getProperties();

					Map<String, String> validatorProps = new HashMap<String, String>();

					// Merges the list of maps into one lookup; on a duplicate key, the map listed
					// last wins.
					for (Map<String, String> entry : validatorPropsList) {
						for (Map.Entry<String, String> mapping : entry.entrySet()) {
							validatorProps.put(mapping.getKey(), mapping.getValue());
						}
					}

					String hostPropertyName = validatorProps.get("hostPropertyName");
					String portPropertyName = validatorProps.get("portPropertyName");
					String timeoutPropertyName = validatorProps.get("timeoutPropertyName");
					String antiVirusProviderPropertyName = validatorProps.get("antiVirusProviderPropertyName");
					String antiVirusProviderName = validatorProps.get("antiVirusProviderName");

					// A malformed configuration aborts the whole run with an unchecked exception
					// instead of producing a message.
					if (hostPropertyName == null || portPropertyName == null)
						throw new RuntimeException("Must specify hostPropertyName and portPropertyName");

					if (antiVirusProviderPropertyName == null && antiVirusProviderName == null)
						throw new RuntimeException("Must specify either antiVirusProviderPropertyName or antiVirusProviderName");

					Map<String, String> properties = m.getEnabledPropertiesMap();

					// If the module has no enabled value for the host or port property, this
					// configuration is skipped without a message.
					if (properties.containsKey(hostPropertyName)
							&& properties.containsKey(portPropertyName)) {
						Map<String, String> args = new HashMap<String, String>();

						args.put("host", properties.get(hostPropertyName));
						args.put("port", properties.get(portPropertyName));
						args.put("antiVirusProviderName", properties.get(antiVirusProviderPropertyName));

						// A fixed provider class name in the validator configuration overrides the
						// one read from the module property.
						if (antiVirusProviderName != null) {
							args.put("antiVirusProviderName", antiVirusProviderName);
						}

						// Timeout precedence is a literal timeout in the configuration, then the
						// module property it names; otherwise no timeout is sent.
						String timeout = validatorProps.get("timeout");
						timeout = timeout != null ? timeout : properties
								.get(timeoutPropertyName);
						if (timeout != null)
							args.put("timeout", timeout);

						ValidationMessages allMessages = remoteProxy.runValidator(AntiVirusValidator.class, args);

						// Only a non-empty error list fails; anything else lets the scan continue.
						if (allMessages != null && allMessages.getErrors().size() > 0) {
							String avServerType = " ";
							if (antiVirusProviderName != null) {
								// Gets the provider's display name by instantiating the named
								// class reflectively; on any failure the stack trace is printed
								// and the text keeps a single space.
								try {
									@SuppressWarnings("unchecked")
									Class<? extends AbstractAntiVirusProvider> providerClass = (Class<? extends AbstractAntiVirusProvider>) Class.forName(antiVirusProviderName);
									avServerType = " "
											+ providerClass.newInstance().getProviderCommonName() + " ";
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// The colon between host and port is written as the HTML reference
							// &#58;, so host av1 and port 1344 give "[av1&#58;1344]".
							return createValidationMessage("Could not validate"
									+ avServerType + "antivirus server ["
									+ args.get("host") + "&#58;"
									+ args.get("port") + "]");
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

}

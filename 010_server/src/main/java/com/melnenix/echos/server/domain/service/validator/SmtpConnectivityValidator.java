/*
 * Checks, for each module assigned to a host, that the SMTP servers named by its enabled
 * properties can be reached, by running SmtpValidator on the host through the remote proxy. For
 * each module it gathers the distinct SMTP validator configurations from the templates of the
 * groups that own its enabled properties. It flattens each configuration's list of maps into one
 * lookup, then resolves host, port and timeout from that configuration or from the module's
 * enabled property values. The first check that reports errors ends the run with a failure
 * message, and null is returned otherwise.
 */
package com.melnenix.echos.server.domain.service.validator;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Property;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.PropertyGroup;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessage;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.ValidationMessages;
import com.melnenix.echos.apptemplatesdk.api.template.data.common.ValidatorConfiguration;
import com.melnenix.echos.apptemplatesdk.api.validation.SmtpValidator;
import com.melnenix.echos.server.domain.service.host.RemoteHostProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *         Validate SMTP Connectivity    
 */
public class SmtpConnectivityValidator extends HostValidator {

    // modules assigned to the host
    private final List<Module>  modules;
    /**
     * Executes validators on the host itself; run() makes one remote call for each SMTP
     * configuration whose host property has a value in the module.
     */
    private final RemoteHostProxy remoteProxy;

    /**
     * Constructor.
     * @param remoteHostProxy proxy used to run the validator on the host
     * @param modulesAssignedToHost list of modules assigned to the host
     */
    public SmtpConnectivityValidator(final RemoteHostProxy remoteHostProxy, final List<Module> modulesAssignedToHost) {
        super();
        modules = modulesAssignedToHost;
        remoteProxy = remoteHostProxy;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public ValidationMessage run() {

        for (Module m : modules) {

            // Compile a unique set of smtp validator configurations - using a set avoid dupes
            Set<ValidatorConfiguration> toValidate = new HashSet<>();
            for (Property p : m.getEnabledProperties()) {
                // Each enabled property's parent is cast to PropertyGroup, so any other parent
                // type throws ClassCastException here; configurations repeated across properties
                // collapse in the set only as far as ValidatorConfiguration equality allows.
                for (ValidatorConfiguration c : ((PropertyGroup) p.getParent()).getPropertyGroupTemplate().getValidators()) {
                    if (SmtpValidator.class.getCanonicalName().equals(c.getImplClass())) {
                        toValidate.add(c);
                    }
                }
            }

            for (ValidatorConfiguration avValidatorConfig : toValidate) {
                if (avValidatorConfig != null) {
                    // Validator property list of maps to map of keys & values
                    List<Map<String, String>> validatorPropsList = avValidatorConfig.getProperties();
                    Map<String, String> validatorProps = new HashMap<>();
                    // Later maps overwrite earlier ones with the same key, so for
                    // [{port=25},{port=587}] the merged port is 587.
                    for (Map<String, String> entry : validatorPropsList) {
                        for (Map.Entry<String, String> mapping : entry.entrySet()) {
                            validatorProps.put(mapping.getKey(), mapping.getValue());
                        }
                    }

                    // Get validator configuration property names
                    String hostPropertyName = validatorProps.get("hostPropertyName");
                    String portPropertyName = validatorProps.get("portPropertyName");
                    String timeoutPropertyName = validatorProps.get("timeoutPropertyName");

                    // A configuration without hostPropertyName aborts the whole run with an
                    // exception rather than a validation message, while the port and timeout names
                    // may be absent.
                    if (hostPropertyName == null)
                        throw new RuntimeException("Must specify hostPropertyName");

                    Map<String, String> properties = m.getEnabledPropertiesMap();

                    // When the module has no enabled value under that property name, this
                    // configuration is skipped and does not fail the run.
                    if (properties.containsKey(hostPropertyName)) {
                        Map<String, String> args = new HashMap<>();
                        args.put("host", properties.get(hostPropertyName));

                        // Optional
                        String timeout = validatorProps.get("timeout");
                        // A fixed value in the validator configuration takes precedence over the
                        // module property: timeout 30 in the configuration and 60 in the property
                        // sends 30.
                        timeout = timeout != null ? timeout : properties.get(timeoutPropertyName);
                        if (timeout != null) {
                            args.put("timeout", timeout);
                        }

                        // Optional
                        String port = validatorProps.get("port");
                        port = port != null ? port : properties.get(portPropertyName);
                        if (port != null) {
                            args.put("port", port);
                        }

                        // A null result is treated like a result without errors.
                        ValidationMessages allMessages = remoteProxy.runValidator(SmtpValidator.class, args);

                        if (allMessages != null && allMessages.getErrors().size() > 0) {
                            // Returns at the first failing server, so later configurations and
                            // modules are not checked and the message names only this host.
                            return this.createValidationMessage("Could not validate SMTP server [" + args.get("host") + "]");
                        }

                    }

                }
            }

        }

        // Reached when no check reported errors, including when no module or configuration needed
        // checking.
        return null;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

}

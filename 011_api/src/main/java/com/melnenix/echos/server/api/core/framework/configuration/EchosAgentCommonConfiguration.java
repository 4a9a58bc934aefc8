/*
 * Mutable holder of settings shared by agent code: an install properties file name, the names of
 * the Ant home, Ant Java home and Ant JVM options properties, a default JVM options string, a
 * debug flag and a validated configuration file name. Values go in through setters and come back
 * unchanged through getters, with no checks and no derived values between them. toString lists all
 * seven fields in one line.
 */
package com.melnenix.echos.server.api.core.framework.configuration;

import org.apache.commons.lang.StringUtils;

public class EchosAgentCommonConfiguration {
    private String installPropertiesFilename;
    
    private String bootstrapAntHomePropertyName;
    private String bootstrapAntJavaHomePropertyName;
    /**
     * A default options string kept next to the property name below; the class stores both as
     * plain strings and never combines or compares them.
     */
    private String bootstrapAntJvmOptsDefault;
    private String bootstrapAntJvmOptsPropertyName;
    /**
     * A Boolean object rather than a primitive, so it stays null until the setter is called, and
     * callers that unbox it must handle that case.
     */
    private Boolean bootstrapRunWithDebugOption;
    
    // name of the file on the filesystem
    private String validatedConfigurationFilename;

    public String getInstallPropertiesFilename() {
        return installPropertiesFilename;
    }

    public void setInstallPropertiesFilename(String fileName) {
        // Only this setter trims: Commons Lang trim strips leading and trailing whitespace and
        // passes null through, so "  install.properties " is stored as "install.properties", while
        // every other setter stores its value exactly as given.
        this.installPropertiesFilename = StringUtils.trim(fileName);
    }
    
    public String getBootstrapAntHomePropertyName() {
		return bootstrapAntHomePropertyName;
	}

	public void setBootstrapAntHomePropertyName(String bootstrapAntHomePropertyName) {
		this.bootstrapAntHomePropertyName = bootstrapAntHomePropertyName;
	}

	public String getBootstrapAntJavaHomePropertyName() {
		return bootstrapAntJavaHomePropertyName;
	}

	public void setBootstrapAntJavaHomePropertyName(
			String bootstrapAntJavaHomePropertyName) {
		this.bootstrapAntJavaHomePropertyName = bootstrapAntJavaHomePropertyName;
	}

	public Boolean getBootstrapRunWithDebugOption() {
		return bootstrapRunWithDebugOption;
	}

	public void setBootstrapRunWithDebugOption(Boolean bootstrapRunWithDebugOption) {
		this.bootstrapRunWithDebugOption = bootstrapRunWithDebugOption;
	}

	public String getBootstrapAntJvmOptsPropertyName() {
		return bootstrapAntJvmOptsPropertyName;
	}

	public void setBootstrapAntJvmOptsPropertyName(
			String bootstrapAntJvmOptsPropertyName) {
		this.bootstrapAntJvmOptsPropertyName = bootstrapAntJvmOptsPropertyName;
	}
	
	public String getValidatedConfigurationFilename() {
		return validatedConfigurationFilename;
	}

	public void setValidatedConfigurationFilename(
			String validatedConfigurationFilename) {
		this.validatedConfigurationFilename = validatedConfigurationFilename;
	}

	public String getBootstrapAntJvmOptsDefault() {
		return bootstrapAntJvmOptsDefault;
	}

	public void setBootstrapAntJvmOptsDefault(String bootstrapAntJvmOptsDefault) {
		this.bootstrapAntJvmOptsDefault = bootstrapAntJvmOptsDefault;
	}

	@Override
	public String toString() {
		return "EchosAgentCommonConfiguration [installPropertiesFilename="
				+ installPropertiesFilename + ", bootstrapAntHomePropertyName="
				+ bootstrapAntHomePropertyName + ", bootstrapAntJavaHomePropertyName="
				+ bootstrapAntJavaHomePropertyName + ", bootstrapAntJvmOptsDefault="
				+ bootstrapAntJvmOptsDefault
				+ ", bootstrapAntJvmOptsPropertyName="
				+ bootstrapAntJvmOptsPropertyName
				+ ", bootstrapRunWithDebugOption="
				+ bootstrapRunWithDebugOption
				+ ", validatedConfigurationFilename="
				+ validatedConfigurationFilename + "]";
	}
    
}

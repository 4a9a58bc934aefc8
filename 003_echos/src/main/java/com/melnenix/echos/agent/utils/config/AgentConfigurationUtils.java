/*
 * Locates and loads the agent properties file. If the system property echosagent.configuration is
 * set, its value is used as a URL. Otherwise echos-agent.properties is resolved through
 * ConfigurationUtils.locate. If no URL is found or the file cannot be parsed, a RuntimeException
 * is thrown, so a caller either gets a loaded Configuration or an exception.
 */
package com.melnenix.echos.agent.utils.config;

import com.melnenix.echos.agent.server.ServerRunner;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentConfigurationUtils {

	private static final Logger logger = LoggerFactory.getLogger(ServerRunner.class);

	public static Configuration findConfiguration(){
		Configuration config = null;
		URL configURL = null;

		String defaultPropertiesFile = "echos-agent.properties";
		String configProperty = "echosagent.configuration";
		logger.info("Loading agent configuration file using '" 
				+ configProperty + "' system property");
		String configLocation = System.getProperty(configProperty, null);
		if(configLocation != null){
			logger.info("Agent configuration URL: '" + configLocation + "'");
			try {
				configURL = new URL(configLocation);
			} catch (MalformedURLException e) {
				// A malformed URL is only logged here. configURL stays null, so the null check
				// below throws rather than falling back to the default file.
				logger.error("Invalid agent configuration url: [" + configProperty 
						+ "=" + configLocation + "]", e);
			}
		}else{
			logger.info("System property '" + configProperty + 
					"' is not defined. Using default properties file: " 
					+ defaultPropertiesFile);

			logger.info("Default file should exist in classpath.");
			configURL = ConfigurationUtils.locate(defaultPropertiesFile);
		}


		// configURL is null either after a malformed system-property URL or when locate could not
		// resolve the default file name.
		if(configURL == null){
			logger.error("Failed to load agent configuration from URL using system property "
					+ configProperty + " and from default file " + defaultPropertiesFile);
			throw new RuntimeException("Failed to load agent configuration");
		}

		try {
			config = new PropertiesConfiguration(configURL);
		} catch (ConfigurationException e) {
			logger.error("Failed to load agent properties", e);
			throw new RuntimeException("Failed to load agent properties", e);
		}


		return config;
	}
}

package com.melnenix.echos.apptemplatesdk.archive;

import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Appliance;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Application;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Component;
import com.melnenix.echos.apptemplatesdk.api.applianceconfig.data.Module;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Writes the configuration of an appliance as a properties file, the content of an attachment
 * property that takes another appliance's archive (mime type {@code x-appliance/<prefix>}).
 * <p>
 * Each enabled property with a value gives one key: the prefix, the application's name and the
 * module's name where the property belongs to one, and the property's name, joined by dots.
 */
public class AppliancePropertyFileSerializer {

	private AppliancePropertyFileSerializer() {
	}

	public static byte[] serialize(Appliance appliance, String prefix) throws IOException {
		Properties properties = new Properties();
		addProperties(properties, prefix, appliance);
		for (Application application : appliance.getAllActiveApplication()) {
			String applicationPrefix = prefix + "." + application.getName();
			addProperties(properties, applicationPrefix, application);
			for (Module module : application.getModules()) {
				addProperties(properties, applicationPrefix + "." + module.getName(), module);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		properties.store(out, "Configuration of appliance " + appliance.getName());
		return out.toByteArray();
	}

	private static void addProperties(Properties properties, String prefix, Component component) {
		for (Map.Entry<String, String> property : component.getEnabledPropertiesMap().entrySet()) {
			properties.setProperty(prefix + "." + property.getKey(), property.getValue());
		}
	}
}

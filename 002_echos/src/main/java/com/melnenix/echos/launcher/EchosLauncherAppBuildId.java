/*
 * Reads the version and build number once, in the static initializer, from a properties resource
 * on the classpath and returns them through static getters. If the resource is missing or cannot
 * be read, the error is logged and both values stay null, so callers must allow for null.
 * getLicenseVersion builds one combined string from the two loaded values.
 */
package com.melnenix.echos.launcher;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EchosLauncherAppBuildId {
	private static final Logger logger = LoggerFactory.getLogger(EchosLauncherAppBuildId.class);
	private static String version = null;
	private static String buildNum = null;
	/**
	 * The names of the keys used to store resource bundle properties
	 */
	public static final String PROP_VERSION = "version";
	public static final String PROP_BUILD_NUM = "build_number";

	public final static String resourceName = "/echos-launcher-versioninfo.dat";
	
	static {
		init();
	}
	
	public static String getVersion() {
		return version;
	}
	
	public static String getBuildNum() {
		return buildNum;
	}
	
	/**
	 * getResource returns null when the resource is absent, so openStream throws. The Throwable
	 * handler below catches that, logs it and leaves both fields null.
	 */
	private static void init() {
		InputStream in = null;

		try {
			URL url = EchosLauncherAppBuildId.class.getResource(resourceName);
			Properties p = new Properties();
			in = url.openStream();
			p.load(in);
			version = p.getProperty(PROP_VERSION);
			buildNum = p.getProperty(PROP_BUILD_NUM);
		} catch (Throwable logOnly) {
			logger.error("Failed to load build info from " + resourceName, logOnly);
		} finally {
			closeQuietly(in);
		}

	}

	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (Throwable e) {}
		}
	}
	
	private EchosLauncherAppBuildId() {
	}
	/**
	 * Returns the product and build portion of the version string.
	 * 
	 * @return the product and build portion of the version string.
	 */
	public static String getLicenseVersion() {
		// Example: version "3.1-SNAPSHOT" with build_number "42" gives "3.1_42". A build number
		// that is null or not an integer becomes Integer.MIN_VALUE, giving "3.1_-2147483648".
		String safeVersion = version.replace("-SNAPSHOT", "");
		Integer safeBuildNum = null;
		try{
			safeBuildNum = Integer.valueOf(buildNum);
		} catch (NumberFormatException e) {
			safeBuildNum = Integer.MIN_VALUE;
		}
		
		return safeVersion + "_" + safeBuildNum;
	}

}

/*
 * Reads the server's version and build number once, on class initialization, from a properties
 * resource on the classpath, and serves them through static getters. If the resource is missing or
 * unreadable, the error is only logged and both values stay null, so callers must allow for null.
 */
package com.melnenix.echos.server.core.framework.utils;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EchosServerAppBuildId {

  private static final Logger logger = LoggerFactory.getLogger(EchosServerAppBuildId.class);
  private static String version = null;
  private static String buildNum = null;

  private static final String PROP_VERSION = "version";
  private static final String PROP_BUILD_NUM = "build_number";
  private static final String resourceName = "/echos-server-versioninfo.dat";

  static {
    init();
  }

  public static String getVersion() {
    return version;
  }

  public static String getBuildNum() {
    return buildNum;
  }

  private static void init() {
    InputStream in = null;
    try {
      URL url = EchosServerAppBuildId.class.getResource(resourceName);
      Properties p = new Properties();
      in = url.openStream();
      p.load(in);
      version = p.getProperty(PROP_VERSION);
      buildNum = p.getProperty(PROP_BUILD_NUM);
    } catch (Throwable logOnly) {
      logger.error("Failed to load build info from " + resourceName, logOnly);
    } finally {
      // Runs on success and failure alike; in is still null if getResource or openStream failed,
      // which closeQuietly tolerates.
      closeQuietly(in);
    }
  }

  private static void closeQuietly(InputStream is) {
    if (is != null)
      try {
        is.close();
      } catch (Throwable ignore) {
      }
  }

  private EchosServerAppBuildId() {
  }
}

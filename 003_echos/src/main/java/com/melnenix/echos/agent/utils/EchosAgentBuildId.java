/*
 * Reads the agent version and build number once, when the class is first loaded, from a properties
 * resource on the classpath and exposes them through static getters. If loading fails for any
 * reason, the error is logged and both getters return null.
 */
package com.melnenix.echos.agent.utils;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EchosAgentBuildId {
  private static final Logger logger = LoggerFactory.getLogger(EchosAgentBuildId.class);
  private static String version = null;
  private static String buildNum = null;
  private static final String PROP_VERSION = "version";
  private static final String PROP_BUILD_NUM = "build_number";
  private static final String resourceName = "/echos-agent-versioninfo.dat";

  public static String getVersion() {
    return version;
  }

  public static String getBuildNum() {
    return buildNum;
  }

  static {
    init();
  }

  /**
   * Any failure, including a missing resource that leaves url null, is caught as Throwable and
   * logged so class loading never fails.
   */
  private static void init() {
    InputStream in = null;
    try {
      final URL url = EchosAgentBuildId.class.getResource(resourceName);
      Properties props = new Properties();
      in = url.openStream();
      props.load(in);
  
      version = props.getProperty(PROP_VERSION);
      buildNum = props.getProperty(PROP_BUILD_NUM);
    } catch (Throwable t) {
      logger.error("Failed to load build info from "+resourceName, t);
    } finally {
      closeQuietly(in);
    }
  }

  /**
   * Close errors are swallowed because the values are already loaded or the failure already
   * logged.
   */
  private static void closeQuietly(InputStream is) {
    if (null != is) {
      try {
        is.close();
      } catch (Throwable ignored) {}
    }    
  }

  private EchosAgentBuildId() {
  }
}
